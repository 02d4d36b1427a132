package com.milenor.runmaster.offlinetiles;

/**
 * One map tile's x, y and zoom z. OfflineTileProvider records them in its saving mode and
 * DownloadService reads a Gson list of them, so the fields keep plain names for Gson.
 */
public class TileCoordinatesObject {
    private final int x;
    private final int y;
    private final int z;

    public TileCoordinatesObject(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
