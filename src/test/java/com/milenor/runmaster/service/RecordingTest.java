/*
 * Drives LocationManagerService through whole workouts under Robolectric and checks what it shows
 * and stores. Each test starts the service, feeds it simulated fixes through GpsFeed and sends
 * commands as broadcasts (and once as the notification's own action). It then reads the state from
 * the notification's sub text and the result from the workout database. A local HTTP server stands
 * in for the weather service and counts its requests. The database handlers outlive a test, so
 * setUp snapshots the stored workouts, savedWorkouts subtracts them, and tearDown ends any workout
 * so the service's timer thread stops; the last test calls the calorie code directly.
 */
package com.milenor.runmaster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.fitness.SessionsClient;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.gson.Gson;
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.calories.CalorieCalculation;
import com.milenor.runmaster.calories.CalorieUtils;
import com.milenor.runmaster.locationobject.LocationObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** J3: recording a workout with LocationManagerService, commands by broadcast and notification. */
@RunWith(RobolectricTestRunner.class)
// instrumented, so that System.currentTimeMillis() in the recorder follows Robolectric's clock
@Config(instrumentedPackages = {"com.milenor.runmaster.service", "com.milenor.runmaster.locationobject"})
public class RecordingTest {
    // Canned weather reply served for every request path; the first test expects the city as name
    // plus sys.country and the temperature of temp_max, 22.0, not temp.
    private static final String WEATHER = "{\"coord\":{\"lon\":8.0,\"lat\":47.0},"
            + "\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],"
            + "\"main\":{\"temp\":21.5,\"temp_min\":20.0,\"temp_max\":22.0,\"pressure\":1012,\"humidity\":40},"
            + "\"wind\":{\"speed\":3.1,\"deg\":200},\"sys\":{\"country\":\"CH\"},\"name\":\"Luzern\"}";

    private App app;
    private String pkg;
    private HttpServer server;
    // Incremented on the server's handler thread and read from the test thread, hence atomic;
    // awaitWeather polls it.
    private final AtomicInteger weatherCalls = new AtomicInteger();
    // Set only by tests that start the service; tearDown takes it as the sign that a workout may
    // need ending.
    private ServiceController<LocationManagerService> controller;
    private GpsFeed gps;
    /** Workouts already stored: the database handlers are singletons that outlive one test. */
    private List<String> before;

    @Before
    public void setUp() throws Exception {
        app = App.getInstance();
        pkg = app.get_PACKAGE_NAME();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        // Port 0 lets the system pick a free port, read back below to build the base URL; a
        // backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            weatherCalls.incrementAndGet();
            byte[] body = WEATHER.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every weather request the app makes goes to this local server until tearDown resets the
        // base URL.
        OpenWeatherMapHelper.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        gps = new GpsFeed(app, 47.0, 8.0, 400.0);
        // Auto-pause is off by default so the paused and standing phases in the other tests stay
        // under the test's control; the auto-pause tests switch it on again before starting the
        // service.
        app.getdbdata().setDBValue(app.get_FLAG_APP_AUTOPAUSE(), 0);
        // A copy, so later writes to the database do not change the snapshot.
        before = new ArrayList<>(app.getdblocation().getAllData());
    }

    private List<String> savedWorkouts() {
        List<String> saved = new ArrayList<>(app.getdblocation().getAllData());
        // Leaves only the workouts stored during this test.
        saved.removeAll(before);
        return saved;
    }

    @After
    public void tearDown() {
        // end the workout and the service the program's way, so its timer thread stops
        if (controller != null) {
            status("stop");
            status("nosave");
            status("dismiss");
        }
        // Resetting the static base URL keeps this server's address, which stops below, out of
        // later tests.
        OpenWeatherMapHelper.setBaseUrl(null);
        server.stop(0);
    }

    private void startService() {
        // as BluetoothService starts it
        controller = Robolectric.buildService(LocationManagerService.class,
                new Intent(app, LocationManagerService.class)).create().startCommand(0, 1);
        // the NMEA timeout passes and the filter delivers its first fixes
        gps.run(16, 3, 0);
    }

    private void status(String status) {
        // The command rides on an extra keyed by the package name plus ".status"; idling the main
        // looper runs the receiver before the caller asserts anything.
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_FRAGMENT()).putExtra(pkg + ".status", status));
        ShadowLooper.idleMainLooper();
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the service's fixed id; assertNotNull fails the test if it
        // was never posted.
        Notification n = shadowOf(nm).getNotification(app.get_NOTI_ID());
        assertNotNull(n);
        return n;
    }

    private String state() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    /** Back in state 0 the notification keeps the last texts but offers start and dismiss again. */
    private void assertReadyActions() {
        Notification n = notification();
        assertEquals("START", String.valueOf(n.actions[0].title));
        assertEquals("DISMISS", String.valueOf(n.actions[4].title));
    }

    private void awaitWeather() throws InterruptedException {
        // Waits up to 100 × 50 ms = 5 s for the first request to reach the server, then 300 ms
        // more for the reply to be handled, and idles the main looper so any result posted back to
        // it is applied.
        for (int i = 0; i < 100 && weatherCalls.get() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    private LocationObject temp() {
        // Reads the workout in progress that the service keeps as JSON under LOCATIONOBJECT_TEMP;
        // tests send refreshlocationobject before reading it.
        return new Gson().fromJson(app.getdbdata().getData(app.get_LOCATIONOBJECT_TEMP()), LocationObject.class);
    }

    @Test
    public void startPauseResumeStopSaveGivesAWorkoutThatFollowsTheFixes() throws Exception {
        startService();
        assertEquals("Ready", state());

        status("start");
        assertEquals("Workout running", state());
        assertEquals("PAUSE", String.valueOf(notification().actions[0].title));
        awaitWeather();
        gps.run(50, 3, 0.2);

        status("pause");
        assertEquals("Workout paused", state());
        gps.stand(10);

        // resume with the notification's START action, as a tap sends it
        Notification.Action start = notification().actions[0];
        assertEquals("START", String.valueOf(start.title));
        // getSavedIntent unwraps the PendingIntent; handing it to the same service instance with a
        // new start id 2 is what a tap on the action delivers.
        Intent action = shadowOf(start.actionIntent).getSavedIntent();
        controller.withIntent(action).startCommand(0, 2);
        assertEquals("Workout running", state());
        gps.run(50, 3, 0.2);

        status("stop");
        assertEquals("Workout stopped", state());
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Distance:"));

        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_ACTIVITY())
                .putExtra(pkg + ".saveWorkout", app.get_LOCATIONOBJECT_TEMP()));
        ShadowLooper.idleMainLooper();
        assertReadyActions();

        // Exactly one new workout id may exist; it is parsed as the long key into the location
        // database.
        List<String> saved = savedWorkouts();
        assertEquals(1, saved.size());
        LocationObject w = new Gson().fromJson(
                app.getdblocation().getData(Long.parseLong(saved.get(0))), LocationObject.class);
        // 100 s of running at 3 m/s, 10 s paused; points come every 5 s
        assertEquals(100000, w.gettotalTime(), 1500);
        assertEquals(10000, (long) w.getPauseTime(), 1500);
        // The window brackets 3 m/s × 100 s = 300 m.
        assertTrue("distance " + w.getDistanceKMH(), w.getDistanceKMH() > 250 && w.getDistanceKMH() < 320);
        // 3 m/s × 3.6 = 10.8 km/h.
        assertEquals(10.8, w.getSpeedMaxKMH(), 1.5);
        assertTrue("avg " + w.getSpeedAvgKMH(), w.getSpeedAvgKMH() > 8.5 && w.getSpeedAvgKMH() < 11.5);
        // 0.2 m/s climb over 100 s: about 20 m, the last few metres lost to altitude averaging
        assertTrue("climb " + w.getAltUpKMH(), w.getAltUpKMH() >= 10 && w.getAltUpKMH() <= 22);
        // No descent, since the fixes only climb.
        assertEquals(0, (int) w.getAltDoKMH());
        assertTrue("kcal " + w.getCalories(), w.getCalories() > 0);
        assertEquals("Luzern, CH", w.getWeatherCity());
        assertEquals("a01d", w.getWeatherIcon());
        // 22.0 is temp_max in WEATHER, not temp 21.5.
        assertEquals(22.0, w.getWeatherTempMetric(), 0.01);
    }

    @Test
    public void noSaveDiscardsTheWorkout() {
        startService();
        status("start");
        gps.run(30, 3, 0);
        status("stop");
        // Discarding after stop must leave the database unchanged and the notification ready
        // again.
        status("nosave");
        assertReadyActions();
        assertEquals(0, savedWorkouts().size());
    }

    @Test
    public void autoPausePausesWhenStandingAndResumesWhenMoving() {
        app.getdbdata().setDBValue(app.get_FLAG_APP_AUTOPAUSE(), 1);
        startService();
        status("start");
        gps.run(20, 3, 0);
        assertEquals("Workout running", state());
        // three slow fixes (one per 5 s filter tick) pause the workout
        gps.stand(20);
        assertEquals("Workout paused", state());
        gps.run(10, 3, 0);
        assertEquals("Workout running", state());
    }

    /** Slow fixes between runs at speed never add up to an auto-pause. */
    @Test
    public void autoPauseCountsOnlySlowFixesInARow() {
        app.getdbdata().setDBValue(app.get_FLAG_APP_AUTOPAUSE(), 1);
        startService();
        status("start");
        gps.run(20, 3, 0);
        // Each round gives only two slow fixes before moving again, one short of the three that
        // pause in the test above, so the count has to restart after each run.
        for (int i = 0; i < 3; i++) {
            gps.stand(10); // two slow fixes
            assertEquals("Workout running", state());
            gps.run(15, 3, 0);
        }
    }

    /** J23: while no fix comes, the weather's location retries keep one request per provider. */
    @Test
    public void weatherLocationRetriesKeepOneRequestPerProvider() {
        controller = Robolectric.buildService(LocationManagerService.class,
                new Intent(app, LocationManagerService.class)).create().startCommand(0, 1);
        // Listener count before the weather command; this local hides the field of the same name.
        int before = gps.shadow.getLocationUpdateListeners().size();
        status("weather");
        // Advancing the looper by 20 s runs every retry scheduled in that time; at most two new
        // listeners may remain.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(gps.shadow.getLocationUpdateListeners().size() <= before + 2);
    }

    @Test
    public void fixesLessAccurateThan24mNeitherStartNorGetRecorded() {
        // 30 m is worse than the 24 m limit in the test name, so start is refused with the
        // waiting-for-GPS toast and the state stays Ready.
        gps.accuracy = 30f;
        startService();
        status("start");
        assertEquals("Ready", state());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(app.getString(R.string.toast_waiting_for_gps), toast.getText().toString());

        gps.accuracy = 5f;
        // Accurate fixes have to arrive before start is accepted.
        gps.run(10, 3, 0);
        status("start");
        assertEquals("Workout running", state());
        gps.run(20, 3, 0);
        // Makes the service write the current track under LOCATIONOBJECT_TEMP so temp() sees it.
        status("refreshlocationobject");
        int points = temp().getArraylist_LAT().size();
        assertTrue(points >= 3);

        gps.accuracy = 30f;
        gps.run(20, 3, 0);
        status("refreshlocationobject");
        // The count is unchanged after more inaccurate fixes, so none of them were recorded.
        assertEquals(points, temp().getArraylist_LAT().size());
    }

    @Test
    public void savingWithGoogleFitUploadsTheSession() throws Exception {
        // Inserted sessions are kept statically, so earlier uploads are cleared first.
        SessionsClient.clearInsertedSessions();
        startService();
        status("start");
        gps.run(30, 3, 0);
        status("stop");
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_ACTIVITY())
                .putExtra(pkg + ".saveWorkout", app.get_LOCATIONOBJECT_TEMP())
                .putExtra(pkg + ".saveWorkoutToFIt", true));
        ShadowLooper.idleMainLooper();
        // the session is built on a worker thread; the result comes back on the main thread
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(app.getString(R.string.toast_google_fit_success), toast.getText().toString());

        List<SessionInsertRequest> sessions = SessionsClient.getInsertedSessions();
        assertEquals(1, sessions.size());
        SessionInsertRequest r = sessions.get(0);
        assertEquals("running", r.getSession().getActivity());
        assertEquals("RUNNING", r.getSession().getName());
        LocationObject w = new Gson().fromJson(app.getdblocation().getData(
                Long.parseLong(savedWorkouts().get(0))), LocationObject.class);
        for (DataSet set : r.getDataSets()) {
            // Each stored point should become one location sample, and the first distance point
            // should carry the stored distance within 0.1.
            if (set.getDataType() == DataType.TYPE_LOCATION_SAMPLE) {
                assertEquals(w.getArraylist_LAT().size(), set.getDataPoints().size());
            }
            if (set.getDataType() == DataType.TYPE_DISTANCE_DELTA) {
                assertEquals(w.getDistanceKMH(), set.getDataPoints().get(0).getValue(Field.FIELD_DISTANCE).asFloat(), 0.1);
            }
        }
        assertEquals(4, r.getDataSets().size()); // location, distance, speed, steps; no heart rate
    }

    /** A fix the given metres north of the start, at the given milliseconds. */
    private static Location fix(double meters, long millis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Metres to degrees of latitude on a sphere of radius 6372800 m: 12 m gives about 1.08e-4
        // degrees; longitude stays fixed, so each distance runs due north.
        l.setLatitude(47.0 + Math.toDegrees(meters / 6372800.0));
        l.setLongitude(8.0);
        l.setTime(millis);
        return l;
    }

    @Test
    public void caloriesFollowTheTimeAndSpeedOfTheFixes() {
        CalorieUtils cu = new CalorieUtils();
        CalorieUtils.ActivityType run = CalorieUtils.ActivityType.RUNNING;
        // As the recorder asks (earlier fix first): the same 4 m/s for 1.5 s and for 3 s, and for 0.5 s.
        double shortPair = cu.getCalorie(fix(0, 0), fix(6, 1500), 70, run, 0, 0);
        double pair = cu.getCalorie(fix(0, 0), fix(12, 3000), 70, run, 0, 0);
        // 6 m in 1.5 s and 12 m in 3 s are both 4 m/s, so doubling the time must double the
        // energy.
        assertEquals(2 * shortPair, pair, 1e-9);
        // 2 m in 0.5 s is again 4 m/s, for a sixth of the 3 s.
        assertEquals(pair / 6, cu.getCalorie(fix(0, 0), fix(2, 500), 70, run, 0, 0), 1e-9);
        // A track summed pair by pair gives what its pairs give.
        assertEquals(2 * pair, cu.getCalorie(Arrays.asList(fix(0, 0), fix(12, 3000), fix(24, 6000)).iterator(),
                70, run, 0, 0), 1e-9);
        // Cycling at 5 m/s for 20 s on the flat, 70 kg rider and 12 kg bike, men's factor 1.5 once.
        double kcalPerMinKg = ((0.0053 * 82 * 9.81 * 5 + 0.185 * 125) * 6.12 * 1.8 / 82 + 7) / 427;
        assertEquals(kcalPerMinKg * 20 / 60 * 82 * 1.5,
                cu.getCalorie(fix(0, 0), fix(100, 20000), 70, CalorieUtils.ActivityType.CYCLING, 0, 0), 1e-4);

        // Walking an hour at 2.75 mph burns as at 3 mph, at 3.35 mph as at 3.45 mph.
        assertEquals(walkingHour(3.0f), walkingHour(2.75f), 1e-3);
        assertEquals(walkingHour(3.45f), walkingHour(3.35f), 1e-3);
    }

    private static float walkingHour(float mph) {
        // mph / 2.23694 gives m/s, and × 3600 the metres covered in the 3,600,000 ms passed; 3 mph
        // gives about 4828 m.
        return CalorieCalculation.calculateEnergyExpenditure(175, 30, 70f, 0, 3_600_000L,
                mph / 2.23694f * 3600, 0, CalorieUtils.ActivityType.WALKING);
    }
}
