package com.milenor.runmaster.richmaps;

import android.graphics.Bitmap;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;

import com.google.android.gms.maps.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A shape of a RichLayer: points (each with its own colour) and the stroke they are drawn with.
 * Points may be added from a worker thread while the layer draws on the main thread.
 */
public abstract class RichShape {

    protected final int zIndex;
    protected final List<RichPoint> points = new CopyOnWriteArrayList<>();
    protected final int strokeWidth;
    protected final Paint.Cap strokeCap;
    protected final Paint.Join strokeJoin;
    protected final PathEffect pathEffect;
    protected final MaskFilter maskFilter;
    protected final Shader strokeShader;
    protected final boolean linearGradient;
    protected final Integer strokeColor;
    protected final boolean antialias;
    protected final boolean closed;

    protected RichShape(int zIndex, List<RichPoint> points, int strokeWidth, Paint.Cap strokeCap, Paint.Join strokeJoin, PathEffect pathEffect, MaskFilter maskFilter, Shader strokeShader, boolean linearGradient, Integer strokeColor, boolean antialias, boolean closed) {
        this.zIndex = zIndex;
        if (points != null) this.points.addAll(points);
        this.strokeWidth = strokeWidth;
        this.strokeCap = strokeCap;
        this.strokeJoin = strokeJoin;
        this.pathEffect = pathEffect;
        this.maskFilter = maskFilter;
        this.strokeShader = strokeShader;
        this.linearGradient = linearGradient;
        this.strokeColor = strokeColor;
        this.antialias = antialias;
        this.closed = closed;
    }

    public void add(RichPoint point) {
        points.add(point);
    }

    public List<RichPoint> getPoints() {
        return points;
    }

    public int getZIndex() {
        return zIndex;
    }

    /**
     * Draws the shape into tile, a bitmap of tileX x tileY pixels placed over a map view of
     * shiftX x shiftY pixels (both centred), at the positions the projection gives.
     */
    public abstract void doDraw(Bitmap tile, Projection projection, int tileX, int tileY, int shiftX, int shiftY);
}
