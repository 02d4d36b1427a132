/*
 * Draws a line through RichPoints onto a bitmap tile. Each consecutive pair of points that has a
 * position is projected to screen pixels, shifted into tile coordinates and drawn as one segment.
 * A closing segment back to the first point is added when closed is set. A segment takes its first
 * point's color, or a gradient between both colors when linearGradient is set, and strokeShader
 * overrides both. Stroke settings come from fields held by RichShape.
 */
package com.milenor.runmaster.richmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Shader;

import com.google.android.gms.maps.Projection;

import java.util.List;

public class RichPolyline extends RichShape {


    public RichPolyline(int zIndex, List<RichPoint> points, int strokeWidth, Paint.Cap strokeCap, Paint.Join strokeJoint, PathEffect pathEffect, MaskFilter maskFilter, Shader strokeShader, boolean linearGradient, Integer strokeColor, boolean antialias, boolean closed) {
        super(zIndex, points, strokeWidth, strokeCap, strokeJoint, pathEffect, maskFilter, strokeShader, linearGradient, strokeColor, antialias, closed);
    }



    private void drawSegment(Canvas canvas, Paint paint, Projection projection, RichPoint point1, RichPoint point2, int tileX, int tileY,int shiftX, int shiftY) {
        // The names are crossed: screenPoint1 belongs to point2 and screenPoint0 to point1, so
        // x0,y0 is the segment start.
        Point screenPoint1 = projection.toScreenLocation(point2.getPosition());
        Point screenPoint0 = projection.toScreenLocation(point1.getPosition());

        // Integer halves of the shift and the tile value move the projected point onto the tile.
        // Example: x 300, shiftX 100, tileX 256 gives 300 + 50 - 128 = 222.
        int x0 = screenPoint0.x + (shiftX / 2) - (tileX / 2);
        int y0 = screenPoint0.y + (shiftY / 2) - (tileY / 2);
        int x1 = screenPoint1.x + (shiftX / 2) - (tileX / 2);
        int y1 = screenPoint1.y + (shiftY / 2) - (tileY / 2);

        if (linearGradient) {
            // Unboxes both colors. drawStroke has already filled null colors with strokeColor.
            int[] color = { point1.getColor(), point2.getColor() };
            Shader shader = new LinearGradient(x0, y0, x1, y1, color, null, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        } else {
            paint.setColor(point1.getColor());
        }

        // This is set after the color branch, so it replaces any gradient shader.
        if (strokeShader != null) {
            paint.setShader(strokeShader);
        }

        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    @Override
    public void doDraw(Bitmap tile, Projection projection, int tileX, int tileY,int shiftX, int shiftY) {
        drawStroke(tile, projection, points, tileX, tileY,shiftX, shiftY);
    }


    public void drawStroke(Bitmap tile, Projection projection, List<RichPoint> points, int tileX, int tileY,int shiftX, int shiftY) {
        Canvas canvas = new Canvas(tile);

        Paint paint = getDefaultStrokePaint();

        boolean first = true;
        RichPoint firstPoint = null;
        RichPoint lastPoint = null;

        for (RichPoint point : points) {
            // A fresh Paint for each point keeps a gradient shader from an earlier segment from
            // carrying over.
            paint = getDefaultStrokePaint();
            // Points without a position are skipped, and their neighbours are joined directly: A,
            // null, C draws A to C.
            if (point.getPosition() == null) {
                continue;
            }
            if (first) {
                firstPoint = point;
                first = false;
            }
            // This writes strokeColor into the caller's point, so the change persists after
            // drawing.
            if (point.getColor() == null) {
                point.color(strokeColor);
            }
            if (lastPoint != null) {
                drawSegment(canvas, paint, projection, lastPoint, point, tileX, tileY,shiftX, shiftY);
            }
            lastPoint = point;
        }
        // With a single valid point, lastPoint equals firstPoint and a zero-length segment is
        // drawn.
        if (closed && firstPoint != null) {
            drawSegment(canvas, paint, projection, lastPoint, firstPoint, tileX, tileY,shiftX, shiftY);
        }
    }


    public Paint getDefaultStrokePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(antialias);
        paint.setStrokeCap(strokeCap);
        paint.setStrokeJoin(strokeJoin);
        paint.setPathEffect(pathEffect);
        paint.setMaskFilter(maskFilter);
        return paint;
    }

}
