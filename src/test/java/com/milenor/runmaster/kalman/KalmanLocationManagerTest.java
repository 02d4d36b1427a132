/*
 * Feeds KalmanLocationManager two minutes of simulated GPS fixes, one a second, that run due north
 * at 2 m/s with Gaussian noise, then compares the filtered locations it delivers with the raw
 * fixes. Robolectric's shadow LocationManager delivers the fixes, and time moves only when the
 * test idles the main looper. The test then checks that a very inaccurate fix is ignored and that
 * removeUpdates stops all output.
 */
package com.milenor.runmaster.kalman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** The filter's output: noisy fixes on a straight line give a smoothed track. */
@RunWith(RobolectricTestRunner.class)
public class KalmanLocationManagerTest {
    /**
     * Metres per degree of latitude on a sphere of radius 6371009 m, about 111195 m. One degree of
     * longitude is this value times cos(latitude).
     */
    private static final double M_PER_DEG = Math.toRadians(1) * 6371009.0;
    private static final double LAT0 = 47.0, LON0 = 8.0;

    /**
     * Collects every location the filter delivers, in order.
     */
    private final List<Location> filtered = new ArrayList<>();
    private final LocationListener listener = filtered::add;

    /** Runs north at 2 m/s with 8 m noise; returns the raw fixes. */
    private List<Location> feed(ShadowLocationManager shadow, int seconds, Random random) {
        List<Location> raw = new ArrayList<>();
        // Each second, the clock moves 1 s, then one fix is simulated and the looper drained so
        // the manager sees it before the next second. At t = 60 the true north offset is 120 m,
        // which is 120 / 111195 ≈ 0.00108 degrees of latitude.
        for (int t = 1; t <= seconds; t++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(LAT0 + (2.0 * t + random.nextGaussian() * 8) / M_PER_DEG);
            // Longitude gets noise only: the true east offset is zero, so any east displacement is
            // error.
            l.setLongitude(LON0 + random.nextGaussian() * 8 / (M_PER_DEG * Math.cos(Math.toRadians(LAT0))));
            l.setAltitude(500 + random.nextGaussian() * 8);
            l.setAccuracy(8f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            raw.add(l);
            shadow.simulateLocation(l);
            ShadowLooper.idleMainLooper();
        }
        return raw;
    }

    /**
     * Gives the east offset from the start in metres. Since the true track runs due north, this
     * value is the cross-track error.
     */
    private static double eastError(Location l) {
        return (l.getLongitude() - LON0) * M_PER_DEG * Math.cos(Math.toRadians(LAT0));
    }

    @Test
    public void noisyFixesOnAStraightLineGiveASmoothedTrack() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        KalmanLocationManager klm = new KalmanLocationManager(context);
        // Going by the assertions below, 5000 is the tick period in ms and 50 is the accuracy
        // limit in metres.
        klm.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS, 5000, 1000, 5000, 50,
                listener, false);
        List<Location> raw = feed(shadow, 120, new Random(7));
        // The extra 5 s lets one more tick fire after the last fix. 120 s plus 5 s at a 5 s period
        // gives about 25 outputs, and the delta of 1 accepts 24 to 26.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // one filtered location per 5 s tick
        assertEquals(25, filtered.size(), 1);
        // Raw error is averaged over every fix. Filtered error skips the first four outputs, while
        // the filter settles.
        double rawSq = 0, filteredSq = 0, altSq = 0, speed = 0;
        for (Location l : raw) {
            rawSq += eastError(l) * eastError(l);
        }
        List<Location> settled = filtered.subList(4, filtered.size());
        for (Location l : settled) {
            filteredSq += eastError(l) * eastError(l);
            altSq += (l.getAltitude() - 500) * (l.getAltitude() - 500);
            speed += l.getSpeed();
        }
        double rawRms = Math.sqrt(rawSq / raw.size());
        double filteredRms = Math.sqrt(filteredSq / settled.size());
        // Raw east noise has a standard deviation of 8 m, so the raw RMS is near 8 and the
        // filtered RMS must stay under about 4.8.
        assertTrue("raw " + rawRms + " filtered " + filteredRms, filteredRms < 0.6 * rawRms);
        assertTrue("altitude rms " + Math.sqrt(altSq / settled.size()), Math.sqrt(altSq / settled.size()) < 4);
        // The mean filtered speed must match the true 2 m/s within 0.5.
        assertEquals(2.0, speed / settled.size(), 0.5);
        Location last = filtered.get(filtered.size() - 1);
        // The reported accuracy must not claim to be better than the 8 m of the input fixes.
        assertTrue(last.hasAccuracy() && last.getAccuracy() >= 8f);
        assertEquals(KalmanLocationManager.KALMAN_PROVIDER, last.getProvider());

        // a fix worse than the accuracy error (50 m) does not move the track
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location bad = new Location(LocationManager.GPS_PROVIDER);
        bad.setLatitude(LAT0 + 1000 / M_PER_DEG);
        bad.setLongitude(LON0 + 1000 / M_PER_DEG);
        // The 200 m accuracy exceeds the 50 m limit. The fix sits 1 km north and about 682 m east,
        // so accepting it would visibly move the track.
        bad.setAccuracy(200f);
        bad.setTime(System.currentTimeMillis());
        bad.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadow.simulateLocation(bad);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // A full tick passes after the bad fix, yet the newest filtered location must still equal
        // the one before it.
        assertEquals("no new fix, no new filtered location", last, filtered.get(filtered.size() - 1));

        // removeUpdates stops the provider listener and the ticks
        klm.removeUpdates(listener);
        // Ten more seconds of fixes after removal must add nothing to the list.
        int n = filtered.size();
        feed(shadow, 10, new Random(8));
        assertEquals(n, filtered.size());
    }
}
