package com.milenor.runmaster.kalman;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.milenor.runmaster.kalmanfilter.ValueHolderDD;
import com.milenor.runmaster.kalmanfilter.ValueHolderFD;

/**
 * Location updates from GPS and/or the network provider, smoothed by a Kalman filter.
 * <p>
 * The filter runs a constant-velocity model on three axes (north and east in metres on a tangent
 * plane at the first fix, and altitude), each with the state [position, velocity] and white
 * acceleration as process noise. Each provider fix predicts the state to the fix time and corrects
 * it with the fix position (noise = its accuracy) and, when the fix has speed and bearing, with
 * its velocity. Fixes whose accuracy is worse than the accuracy error given to
 * requestLocationUpdates are not used. Network fixes are ignored while GPS fixes arrive.
 * <p>
 * Every filter-time tick, if new fixes came in since the last tick, the listener gets the filtered
 * location: position, altitude, speed and bearing from the state at the last fix. Its accuracy is
 * the filter's position error, but never better than the last fix's accuracy, so callers that
 * gate on accuracy still gate on the receiver's quality. With forwardProviderUpdates the raw fixes
 * are passed on as well.
 */
public class KalmanLocationManager {

    public enum UseProvider {GPS, NET, GPS_AND_NET}

    /** The provider name of the locations this class delivers. */
    public static final String KALMAN_PROVIDER = "kalman";

    /** Process noise: acceleration spectral density, m^2/s^3, horizontal and vertical. */
    private static final double Q_HORIZONTAL = 1.0;
    private static final double Q_VERTICAL = 0.25;
    /** Noise of a fix's speed when it gives none, m/s. */
    private static final double SPEED_NOISE_DEFAULT = 0.5;
    private static final double EARTH_RADIUS = 6371009.0;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocationListener listener;
    private boolean forwardProviderUpdates;
    private long filterTime;
    private long gpsTime;
    private double accuracyError;
    private ProviderListener gpsListener, netListener;

    // filter state
    private Axis north, east, alt;
    private double originLat, originLon;
    private long lastFixNanos = -1;
    private long lastGpsFixNanos = -1;
    private Location lastFix;
    private boolean pending;

    public KalmanLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @param useProvider          which providers to listen to
     * @param filterTime           interval of the filtered updates, ms
     * @param gpsTime              minimum interval of GPS fixes, ms
     * @param netTime              minimum interval of network fixes, ms
     * @param accuracyError        fixes less accurate than this (m) are not used
     * @param listener             receives the filtered locations
     * @param forwardProviderUpdates also pass the raw provider fixes to the listener
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(UseProvider useProvider, long filterTime, long gpsTime,
                                       long netTime, long accuracyError, LocationListener listener,
                                       boolean forwardProviderUpdates) {
        removeUpdates(this.listener);
        this.listener = listener;
        this.filterTime = Math.max(filterTime, 1);
        this.gpsTime = gpsTime;
        this.accuracyError = accuracyError;
        this.forwardProviderUpdates = forwardProviderUpdates;
        reset();
        if (locationManager == null) {
            return;
        }
        if (useProvider != UseProvider.NET && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            gpsListener = new ProviderListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsTime, 0,
                    gpsListener, Looper.getMainLooper());
        }
        if (useProvider != UseProvider.GPS && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            netListener = new ProviderListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netTime, 0,
                    netListener, Looper.getMainLooper());
        }
        handler.postDelayed(tick, this.filterTime);
    }

    public void removeUpdates(LocationListener listener) {
        if (listener == null || listener != this.listener) {
            return;
        }
        handler.removeCallbacks(tick);
        if (locationManager != null) {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
            if (netListener != null) {
                locationManager.removeUpdates(netListener);
            }
        }
        gpsListener = null;
        netListener = null;
        this.listener = null;
        reset();
    }

    private void reset() {
        north = east = alt = null;
        lastFixNanos = -1;
        lastGpsFixNanos = -1;
        lastFix = null;
        pending = false;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (pending && listener != null) {
                pending = false;
                listener.onLocationChanged(filteredLocation());
            }
            if (listener != null) {
                handler.postDelayed(this, filterTime);
            }
        }
    };

    private static long nanos(Location l) {
        long n = l.getElapsedRealtimeNanos();
        return n > 0 ? n : l.getTime() * 1000000L;
    }

    /** Puts one provider fix into the filter. */
    void onFix(Location fix) {
        if (forwardProviderUpdates && listener != null) {
            listener.onLocationChanged(fix);
        }
        if (!fix.hasAccuracy() || fix.getAccuracy() > accuracyError) {
            return;
        }
        long t = nanos(fix);
        boolean isGps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
        if (isGps) {
            lastGpsFixNanos = t;
        } else if (lastGpsFixNanos >= 0
                && t - lastGpsFixNanos < 2000000L * Math.max(gpsTime, filterTime)) {
            // GPS is delivering: a network fix would only add noise
            return;
        }

        double accVar = (double) fix.getAccuracy() * fix.getAccuracy();
        if (north == null) {
            originLat = fix.getLatitude();
            originLon = fix.getLongitude();
            north = new Axis(0, accVar);
            east = new Axis(0, accVar);
        } else {
            if (t < lastFixNanos) {
                return; // out of order
            }
            double dt = (t - lastFixNanos) / 1e9;
            north.predict(dt, Q_HORIZONTAL);
            east.predict(dt, Q_HORIZONTAL);
            if (alt != null) {
                alt.predict(dt, Q_VERTICAL);
            }
            north.correctPosition(new ValueHolderDD(toNorth(fix.getLatitude()), accVar));
            east.correctPosition(new ValueHolderDD(toEast(fix.getLongitude()), accVar));
        }
        if (fix.hasSpeed() && fix.hasBearing()) {
            double noise = fix.hasSpeedAccuracy() ? fix.getSpeedAccuracyMetersPerSecond() : SPEED_NOISE_DEFAULT;
            ValueHolderFD speed = new ValueHolderFD(fix.getSpeed(), noise * noise);
            double b = Math.toRadians(fix.getBearing());
            north.correctVelocity(new ValueHolderDD(speed.getValue() * Math.cos(b), speed.getNoise()));
            east.correctVelocity(new ValueHolderDD(speed.getValue() * Math.sin(b), speed.getNoise()));
        }
        if (fix.hasAltitude()) {
            double vAcc = fix.hasVerticalAccuracy() ? fix.getVerticalAccuracyMeters() : 1.5 * fix.getAccuracy();
            if (alt == null) {
                alt = new Axis(fix.getAltitude(), vAcc * vAcc);
            } else {
                alt.correctPosition(new ValueHolderDD(fix.getAltitude(), vAcc * vAcc));
            }
        }
        lastFixNanos = t;
        lastFix = fix;
        pending = true;
    }

    private double toNorth(double lat) {
        return Math.toRadians(lat - originLat) * EARTH_RADIUS;
    }

    private double toEast(double lon) {
        return Math.toRadians(lon - originLon) * EARTH_RADIUS * Math.cos(Math.toRadians(originLat));
    }

    private Location filteredLocation() {
        Location l = new Location(KALMAN_PROVIDER);
        l.setLatitude(originLat + Math.toDegrees(north.p / EARTH_RADIUS));
        l.setLongitude(originLon + Math.toDegrees(east.p / (EARTH_RADIUS * Math.cos(Math.toRadians(originLat)))));
        l.setTime(lastFix.getTime());
        l.setElapsedRealtimeNanos(lastFix.getElapsedRealtimeNanos() > 0
                ? lastFix.getElapsedRealtimeNanos() : SystemClock.elapsedRealtimeNanos());
        double std = Math.sqrt(Math.max(north.pp, east.pp));
        l.setAccuracy((float) Math.max(std, lastFix.getAccuracy()));
        if (alt != null) {
            l.setAltitude(alt.p);
        }
        double speed = Math.hypot(north.v, east.v);
        l.setSpeed((float) speed);
        if (speed > 0) {
            double bearing = Math.toDegrees(Math.atan2(east.v, north.v));
            l.setBearing((float) (bearing < 0 ? bearing + 360 : bearing));
        }
        return l;
    }

    /** One axis of the constant-velocity filter: state [p, v] and its covariance. */
    private static final class Axis {
        double p, v;
        double pp, pv, vv;

        Axis(double position, double variance) {
            p = position;
            pp = variance;
            vv = 100; // velocity unknown at the start: about 10 m/s
        }

        void predict(double dt, double q) {
            p += v * dt;
            double npp = pp + 2 * dt * pv + dt * dt * vv + q * dt * dt * dt / 3;
            double npv = pv + dt * vv + q * dt * dt / 2;
            double nvv = vv + q * dt;
            pp = npp;
            pv = npv;
            vv = nvv;
        }

        /** Measurement of the position: value and variance. */
        void correctPosition(ValueHolderDD m) {
            double s = pp + m.getNoise();
            double kp = pp / s, kv = pv / s;
            double y = m.getValue() - p;
            p += kp * y;
            v += kv * y;
            double npp = (1 - kp) * pp;
            double npv = (1 - kp) * pv;
            double nvv = vv - kv * pv;
            pp = npp;
            pv = npv;
            vv = nvv;
        }

        /** Measurement of the velocity: value and variance. */
        void correctVelocity(ValueHolderDD m) {
            double s = vv + m.getNoise();
            double kp = pv / s, kv = vv / s;
            double y = m.getValue() - v;
            p += kp * y;
            v += kv * y;
            double npp = pp - kp * pv;
            double npv = (1 - kv) * pv;
            double nvv = (1 - kv) * vv;
            pp = npp;
            pv = npv;
            vv = nvv;
        }
    }

    private final class ProviderListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (listener != null) {
                listener.onStatusChanged(provider, status, extras);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (listener != null) {
                listener.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (listener != null) {
                listener.onProviderDisabled(provider);
            }
        }
    }
}
