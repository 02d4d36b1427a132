/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a gap in a stroke pattern.
 */
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        super(Math.max(0, length));
        this.length = Math.max(0, length);
    }
}
