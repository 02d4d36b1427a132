// Stand-in for com.google.android.gms.location.LocationServices (play-services-location): the
// entry point for the settings client; Play services itself is absent here.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
