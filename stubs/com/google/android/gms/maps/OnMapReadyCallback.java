/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * the callback that MapView.getMapAsync answers on the main thread.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
