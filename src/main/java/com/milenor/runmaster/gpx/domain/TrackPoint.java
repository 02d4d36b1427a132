package com.milenor.runmaster.gpx.domain;

import org.joda.time.DateTime;

/** A point of a track segment (trkpt). */
public class TrackPoint extends Point {

    public TrackPoint(Double latitude, Double longitude, Double elevation, DateTime time) {
        super(latitude, longitude, elevation, time);
    }
}
