/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * turns positions into view pixels and back, for the camera the map had when it was asked.
 * Web-Mercator world around the camera target, 256 dp per tile at zoom 0, turned by the bearing.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double centreX;
    private final double centreY;
    private final double scale;
    private final double cos;
    private final double sin;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
        this.scale = 256.0 * density * Math.pow(2, camera.zoom);
        double rad = Math.toRadians(camera.bearing);
        this.cos = Math.cos(rad);
        this.sin = Math.sin(rad);
        this.width = width;
        this.height = height;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    /** Exact (unrounded) view position; used by the map's own drawing. */
    float[] toScreen(LatLng latLng) {
        double dx = worldX(latLng.longitude) - centreX;
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        dx *= scale;
        double dy = (worldY(latLng.latitude) - centreY) * scale;
        // A bearing turns the map so that this compass direction points up.
        double rx = dx * cos + dy * sin;
        double ry = -dx * sin + dy * cos;
        return new float[]{(float) (width / 2.0 + rx), (float) (height / 2.0 + ry)};
    }

    public Point toScreenLocation(LatLng location) {
        float[] p = toScreen(location);
        return new Point(Math.round(p[0]), Math.round(p[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double rx = point.x - width / 2.0;
        double ry = point.y - height / 2.0;
        double dx = rx * cos - ry * sin;
        double dy = rx * sin + ry * cos;
        return new LatLng(latitude(centreY + dy / scale), longitude(centreX + dx / scale));
    }
}
