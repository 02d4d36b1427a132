/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * an image for a marker, from a bitmap or a drawable resource read when the map draws it.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class BitmapDescriptor {

    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image itself (stand-in only: the SDK keeps it inside Play services); null if none. */
    public synchronized Bitmap toBitmap(Context context) {
        if (bitmap == null && resourceId != 0 && context != null) {
            Drawable d = ContextCompat.getDrawable(context, resourceId);
            if (d == null) return null;
            int w = Math.max(1, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48);
            int h = Math.max(1, d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
