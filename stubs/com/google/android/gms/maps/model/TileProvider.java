/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a source of map tiles. NO_TILE means "no tile here"; null means "not available yet".
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
