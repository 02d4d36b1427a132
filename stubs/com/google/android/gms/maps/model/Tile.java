/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * one map tile: its size in pixels and its encoded image.
 */
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
