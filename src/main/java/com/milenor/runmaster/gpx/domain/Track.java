package com.milenor.runmaster.gpx.domain;

import java.util.Collections;
import java.util.List;

/** A recorded track (trk): its segments in file order. */
public class Track {

    private final List<TrackSegment> trackSegments;

    public Track(List<TrackSegment> trackSegments) {
        this.trackSegments = Collections.unmodifiableList(trackSegments);
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
