/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a dot in a stroke pattern.
 */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(null);
    }
}
