/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a line on the map; changes are drawn on the next frame.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends MapObject {

    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    /**
     * Geodesic and both caps are fixed at creation here, unlike the SDK's Polyline, which has
     * setGeodesic, setStartCap and setEndCap. The options' clickable flag is not copied, and this
     * stub has no isClickable or setClickable.
     */
    private final boolean geodesic;
    private final Cap startCap;
    private final Cap endCap;
    private List<PatternItem> pattern;
    private Object tag;

    public Polyline(PolylineOptions o, Owner owner) {
        super(owner);
        points = new ArrayList<>(o.getPoints());
        width = o.getWidth();
        color = o.getColor();
        zIndex = o.getZIndex();
        visible = o.isVisible();
        geodesic = o.isGeodesic();
        startCap = o.getStartCap();
        endCap = o.getEndCap();
        pattern = o.getPattern() == null ? null : new ArrayList<>(o.getPattern());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        changed();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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

    public boolean isGeodesic() {
        return geodesic;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        changed();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
