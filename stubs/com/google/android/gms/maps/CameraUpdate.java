/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a camera change, worked out against the map (its current camera and view size) when applied.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(GoogleMap map);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
