package com.milenor.runmaster.gpx.domain;

import java.util.Collections;
import java.util.List;

/** One unbroken run of track points (trkseg), in file order. */
public class TrackSegment {

    private final List<TrackPoint> trackPoints;

    public TrackSegment(List<TrackPoint> trackPoints) {
        this.trackPoints = Collections.unmodifiableList(trackPoints);
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
