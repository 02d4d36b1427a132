package com.milenor.runmaster.gpx.domain;

import org.joda.time.DateTime;

/** A point of a route (rtept). */
public class RoutePoint extends Point {

    public RoutePoint(Double latitude, Double longitude, Double elevation, DateTime time) {
        super(latitude, longitude, elevation, time);
    }
}
