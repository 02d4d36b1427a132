/*
 * Moves a simulated GPS receiver north from a start point, one fix per second of main-looper time,
 * through Robolectric's shadow location manager. The constructor turns location and the GPS
 * provider on. run first advances the looper a second, then moves the position and altitude by the
 * given speed and climb. It then optionally adds Gaussian noise, delivers the fix, and idles so
 * listeners receive it. stand is run at speed zero.
 */
package com.milenor.runmaster.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Random;

/** Feeds one GPS fix per second of (Robolectric) time through the shadow location manager. */
class GpsFeed {
    /**
     * Arc length of one degree on a sphere of this radius: π/180 × 6,371,009 ≈ 111,195 m, so 3 m/s
     * moves the latitude by about 0.000027° per fix.
     */
    static final double METERS_PER_DEG = Math.toRadians(1) * 6371009.0;

    final ShadowLocationManager shadow;
    /**
     * The true track; noise is added only to the reported fix, so it never accumulates.
     */
    double lat, lon, alt;
    float accuracy = 5f;
    /** Gaussian noise of the reported position, m (0: clean). */
    double noise;
    /**
     * A fixed seed makes noisy runs give the same fixes every time.
     */
    private final Random random = new Random(42);

    GpsFeed(Context context, double lat, double lon, double alt) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadow = shadowOf(lm);
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
    }

    /** Moves north at the speed for the seconds (climbing climbPerSec), one fix a second. */
    void run(int seconds, double speed, double climbPerSec) {
        for (int i = 0; i < seconds; i++) {
            // The clock advances before each fix, so consecutive fixes carry times one second
            // apart.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            lat += speed / METERS_PER_DEG;
            alt += climbPerSec;
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat + random.nextGaussian() * noise / METERS_PER_DEG);
            // A degree of longitude shrinks with cos(latitude); at 47°, cos ≈ 0.682, so one metre
            // east is about 1 / (111,195 × 0.682) ≈ 0.0000132°.
            l.setLongitude(lon + random.nextGaussian() * noise / (METERS_PER_DEG * Math.cos(Math.toRadians(lat))));
            l.setAltitude(alt);
            l.setAccuracy(accuracy);
            l.setSpeed((float) speed);
            l.setBearing(0f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadow.simulateLocation(l);
            // Idling runs the location callbacks posted to the main looper before the next second
            // starts.
            ShadowLooper.idleMainLooper();
        }
    }

    void stand(int seconds) {
        run(seconds, 0, 0);
    }
}
