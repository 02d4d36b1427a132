// Stand-in for com.google.android.gms.location.SettingsClient (play-services-location). The real
// client asks Google Play services; this one answers from the device's own LocationManager: the
// check succeeds when the GPS provider is enabled (network too, if a request asks only for
// balanced/low power and the network provider is on), otherwise it fails with a
// ResolvableApiException (RESOLUTION_REQUIRED, 6) whose resolution opens the location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final Context context;

    public SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The task is already complete when it is returned, since the answer comes from
        // LocationManager at once; the library's task completes later, after a call into Play
        // services.
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsPresent = lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean netPresent = lm != null && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gps = gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = netPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean needsGps = false;
        for (LocationRequest r : request.getLocationRequests()) {
            if (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY || r.isWaitForAccurateLocation()) {
                needsGps = true;
            }
        }
        boolean satisfied = gps || (!needsGps && net);
        LocationSettingsStates states = new LocationSettingsStates(gps, net, gpsPresent, netPresent);
        if (satisfied) {
            source.setResult(new LocationSettingsResponse(
                    new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
        } else if (!gpsPresent && needsGps) {
            source.setException(new com.google.android.gms.common.api.ApiException(new Status(
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "SETTINGS_CHANGE_UNAVAILABLE")));
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            source.setException(new ResolvableApiException(new Status(
                    CommonStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED", resolution)));
        }
        return source.getTask();
    }
}
