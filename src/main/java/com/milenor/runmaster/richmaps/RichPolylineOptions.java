package com.milenor.runmaster.richmaps;

import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;

import java.util.List;

/**
 * Builder of a RichPolyline. Points given here (may be null) come first; more are added to the
 * built polyline with RichShape.add. By default: black, 5 px, round caps and joins, antialiased,
 * open, one colour per segment (linearGradient blends the colours of a segment's two ends).
 */
public class RichPolylineOptions {

    private final List<RichPoint> points;
    private int zIndex = 0;
    private int strokeWidth = 5;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    private Paint.Join strokeJoin = Paint.Join.ROUND;
    private PathEffect pathEffect;
    private MaskFilter maskFilter;
    private Shader strokeShader;
    private boolean linearGradient;
    private Integer strokeColor = Color.BLACK;
    private boolean antialias = true;
    private boolean closed;

    public RichPolylineOptions(List<RichPoint> points) {
        this.points = points;
    }

    public RichPolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public RichPolylineOptions strokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public RichPolylineOptions strokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public RichPolylineOptions linearGradient(boolean linearGradient) {
        this.linearGradient = linearGradient;
        return this;
    }

    public RichPolyline build() {
        return new RichPolyline(zIndex, points, strokeWidth, strokeCap, strokeJoin, pathEffect, maskFilter,
                strokeShader, linearGradient, strokeColor, antialias, closed);
    }
}
