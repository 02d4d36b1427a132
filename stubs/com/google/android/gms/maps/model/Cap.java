/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * the shape at a polyline's ends.
 */
package com.google.android.gms.maps.model;

public class Cap {
    Cap() {
    }
}
