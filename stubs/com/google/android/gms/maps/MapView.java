/*
 * Placeholder for the Google Maps SDK's MapView, only so that richmaps compiles in this branch;
 * the Maps stand-in written in another branch (a FrameLayout that draws its GoogleMap) replaces
 * this file.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
