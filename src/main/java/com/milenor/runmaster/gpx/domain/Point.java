package com.milenor.runmaster.gpx.domain;

import org.joda.time.DateTime;

/**
 * A GPX point (trkpt or rtept): latitude and longitude in degrees, and the optional elevation in
 * metres and time, which are null when the file has none.
 */
public abstract class Point {

    private final Double latitude;
    private final Double longitude;
    private final Double elevation;
    private final DateTime time;

    Point(Double latitude, Double longitude, Double elevation, DateTime time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.time = time;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public DateTime getTime() {
        return time;
    }
}
