/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a marker on the map; changes are drawn on the next frame.
 */
package com.google.android.gms.maps.model;

public final class Marker extends MapObject {

    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    /**
     * The anchor is fixed at creation in this stub, which has no setAnchor, unlike the SDK's
     * Marker, whose anchor can be changed later.
     */
    private final float anchorU;
    private final float anchorV;
    private boolean flat;
    private boolean visible;
    private float rotation;
    private float alpha;
    private float zIndex;
    private Object tag;

    public Marker(MarkerOptions o, Owner owner) {
        super(owner);
        if (o.getPosition() == null) throw new IllegalArgumentException("no position in MarkerOptions");
        position = o.getPosition();
        title = o.getTitle();
        snippet = o.getSnippet();
        icon = o.getIcon();
        anchorU = o.getAnchorU();
        anchorV = o.getAnchorV();
        flat = o.isFlat();
        visible = o.isVisible();
        rotation = o.getRotation();
        alpha = o.getAlpha();
        zIndex = o.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This stub has a snippet getter but no setSnippet, unlike the SDK's Marker, which can change
     * its snippet after creation.
     */
    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    /** Stand-in only: the image the map draws (null = default pin). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in only. */
    public float getAnchorV() {
        return anchorV;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
