/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a round polyline end.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
    public RoundCap() {
    }
}
