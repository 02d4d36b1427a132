// Stand-in for com.google.android.gms.location.LocationSettingsStates (play-services-location):
// which location providers are present and enabled on the device.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsPresent, gpsUsable, networkPresent, networkUsable;

    /**
     * This stub takes only four flags and keeps no Bluetooth LE state, unlike the library's class,
     * whose constructor also takes BLE usable and present flags.
     */
    public LocationSettingsStates(boolean gpsUsable, boolean networkUsable,
                                  boolean gpsPresent, boolean networkPresent) {
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
        this.gpsPresent = gpsPresent;
        this.networkPresent = networkPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkPresent;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }
}
