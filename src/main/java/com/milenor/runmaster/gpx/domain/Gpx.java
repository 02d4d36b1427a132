package com.milenor.runmaster.gpx.domain;

import java.util.Collections;
import java.util.List;

/** A parsed GPX document: its tracks and routes in file order (empty lists when it has none). */
public class Gpx {

    private final List<Track> tracks;
    private final List<Route> routes;

    public Gpx(List<Track> tracks, List<Route> routes) {
        this.tracks = Collections.unmodifiableList(tracks);
        this.routes = Collections.unmodifiableList(routes);
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
