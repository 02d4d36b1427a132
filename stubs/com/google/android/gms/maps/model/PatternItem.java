/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * one element of a polyline's stroke pattern; length in pixels (a dot is as long as the line is
 * wide).
 */
package com.google.android.gms.maps.model;

public class PatternItem {
    final Float length;

    PatternItem(Float length) {
        this.length = length;
    }

    /** Stand-in only: the length in pixels, or null for a dot. */
    public Float getLength() {
        return length;
    }
}
