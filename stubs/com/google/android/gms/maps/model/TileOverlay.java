/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a layer of tiles on the map. The stand-in map does not fetch tiles (they come from outside
 * servers); it keeps the overlay, its transparency and visibility, and tints the map while one shows.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay extends MapObject {

    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;
    private float transparency;
    private boolean fadeIn;

    public TileOverlay(TileOverlayOptions o, Owner owner) {
        super(owner);
        if (o.getTileProvider() == null) throw new IllegalArgumentException("tileProvider must be set");
        tileProvider = o.getTileProvider();
        zIndex = o.getZIndex();
        visible = o.isVisible();
        transparency = o.getTransparency();
        fadeIn = o.getFadeIn();
    }

    /** Stand-in only. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void clearTileCache() {
        changed();
    }

    @Override
    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        if (transparency < 0 || transparency > 1) throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        this.transparency = transparency;
        changed();
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }
}
