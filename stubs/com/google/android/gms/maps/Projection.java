/*
 * Placeholder for the Google Maps SDK's Projection, only so that richmaps compiles in this branch;
 * the Maps stand-in written in another branch replaces this file.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    Projection() {
    }

    public Point toScreenLocation(LatLng location) {
        throw new UnsupportedOperationException("placeholder: the Maps stand-in provides the projection");
    }
}
