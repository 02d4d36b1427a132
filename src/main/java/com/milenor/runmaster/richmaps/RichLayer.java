package com.milenor.runmaster.richmaps;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws its shapes (e.g. the speed-coloured track) into a bitmap the size of the map view, shown
 * in an image view laid over the map. The bitmap follows the map's camera only when refresh() is
 * called (the screens call it when the camera stops moving and after adding points).
 */
public class RichLayer {

    private final MapView mapView;
    private final GoogleMap map;
    private final int zIndex;
    private final List<RichShape> shapes = new ArrayList<>();
    private final ImageView overlay;

    private RichLayer(Builder builder) {
        this.mapView = builder.mapView;
        this.map = builder.map;
        this.zIndex = builder.zIndex;
        overlay = new ImageView(mapView.getContext());
        overlay.setClickable(false);
        overlay.setFocusable(false);
        overlay.setZ(zIndex);
        mapView.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addShape(RichShape shape) {
        synchronized (shapes) {
            shapes.add(shape);
            Collections.sort(shapes, new Comparator<RichShape>() {
                @Override
                public int compare(RichShape a, RichShape b) {
                    return Integer.compare(a.getZIndex(), b.getZIndex());
                }
            });
        }
    }

    public void removeShape(RichShape shape) {
        synchronized (shapes) {
            shapes.remove(shape);
        }
    }

    /** Removes every shape and clears the picture. */
    public void reset() {
        synchronized (shapes) {
            shapes.clear();
        }
        overlay.setImageBitmap(null);
    }

    /** Draws the shapes again for the map's current camera. Call on the main thread. */
    public void refresh() {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        if (width <= 0 || height <= 0) {
            overlay.setImageBitmap(null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Projection projection = map.getProjection();
        List<RichShape> copy;
        synchronized (shapes) {
            copy = new ArrayList<>(shapes);
        }
        for (RichShape shape : copy) {
            shape.doDraw(bitmap, projection, width, height, width, height);
        }
        overlay.setImageBitmap(bitmap);
    }

    public int getZIndex() {
        return zIndex;
    }

    public static class Builder {
        private final MapView mapView;
        private final GoogleMap map;
        private int zIndex = 0;

        public Builder(MapView mapView, GoogleMap map) {
            this.mapView = mapView;
            this.map = map;
        }

        public Builder zIndex(int zIndex) {
            this.zIndex = zIndex;
            return this;
        }

        public RichLayer build() {
            return new RichLayer(this);
        }
    }
}
