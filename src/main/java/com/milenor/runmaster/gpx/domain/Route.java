package com.milenor.runmaster.gpx.domain;

import java.util.Collections;
import java.util.List;

/** A planned route (rte): its points in file order. */
public class Route {

    private final List<RoutePoint> routePoints;

    public Route(List<RoutePoint> routePoints) {
        this.routePoints = Collections.unmodifiableList(routePoints);
    }

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }
}
