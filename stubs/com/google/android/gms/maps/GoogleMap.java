/*
 * Placeholder for the Google Maps SDK's GoogleMap, only so that richmaps compiles in this branch;
 * the Maps stand-in written in another branch replaces this file.
 */
package com.google.android.gms.maps;

public class GoogleMap {

    GoogleMap() {
    }

    public final Projection getProjection() {
        throw new UnsupportedOperationException("placeholder: the Maps stand-in provides the projection");
    }
}
