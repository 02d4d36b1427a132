/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * the stand-in needs no set-up, so initialize always succeeds (0 = ConnectionResult.SUCCESS).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("context");
        return 0;
    }
}
