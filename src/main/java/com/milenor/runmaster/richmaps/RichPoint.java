/*
 * Pairs a map position with an optional color. color() sets it in place and returns this same
 * point for chaining, and null means no color yet.
 */
package com.milenor.runmaster.richmaps;

import com.google.android.gms.maps.model.LatLng;

public class RichPoint {

    private final LatLng position;
    private Integer color = null;

    public RichPoint(LatLng position) {
        this.position = position;
    }

    public RichPoint color(Integer color) {
        this.color = color;
        return this;
    }

    public Integer getColor() {
        return color;
    }

    public LatLng getPosition() {
        return position;
    }

}
