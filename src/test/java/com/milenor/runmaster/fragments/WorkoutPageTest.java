/*
 * Drives the workout page of MainActivity under Robolectric while the location recorder service
 * runs, feeding it simulated GPS fixes and checking what the page shows. setUp grants permissions,
 * points the weather helper at a local port with nothing listening, enables the GPS provider and
 * stores countdown and auto-pause as off. Each test then calls open(), which builds the activity,
 * starts the recorder through its start command and lets the first fixes arrive. run() advances
 * Robolectric's clock one second per fix and moves the shared lat/lon fields, so later positions,
 * the generated GPX file and the weather check all build on where earlier runs left off. tearDown
 * sends stop, nosave and dismiss statuses whenever a recorder was started.
 */
package com.milenor.runmaster.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import android.net.Uri;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.Marker;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import static org.junit.Assert.assertNull;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.Polyline;
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.activities.CountdownActivity;
import com.milenor.runmaster.activities.MainActivity;
import com.milenor.runmaster.activities.PremiumActivity;
import com.milenor.runmaster.activities.SaveWorkoutActivity;
import com.milenor.runmaster.activities.WeatherActivity;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.service.LocationManagerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseButton;
import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseDrawable;

/** J3 from the screen, J5, J6: the workout page (ItemFragment3_Activity) in MainActivity with the recorder running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented, so that System.currentTimeMillis() in the recorder follows Robolectric's clock
@Config(qualifiers = "w360dp-h720dp",
        instrumentedPackages = {"com.milenor.runmaster.service", "com.milenor.runmaster.locationobject"})
public class WorkoutPageTest {
    // Metres per degree of latitude: one degree in radians times this earth radius, about 111195
    // m. A step of 3 m north therefore adds about 2.70e-5 degrees of latitude.
    private static final double METERS_PER_DEG = Math.toRadians(1) * 6371009.0;

    // Gives each test a fresh directory for the generated GPX file, removed once the test ends.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private App app;
    // Package-name prefix for the extra keys of the app's broadcasts, such as ".status" and
    // ".leavegpx".
    private String pkg;
    // Shadow of the system LocationManager; fix() injects every simulated location through it.
    private ShadowLocationManager gps;
    // Current simulated position, moved by run() and read by gpxFile() and the weather check;
    // JUnit builds a new instance per test, so each test starts at 47 N, 8 E.
    private double lat = 47.0, lon = 8.0;
    // Set only by open(); tearDown takes null to mean no recorder was started and sends no
    // statuses.
    private ServiceController<LocationManagerService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View page;

    @Before
    public void setUp() throws Exception {
        app = App.getInstance();
        pkg = app.get_PACKAGE_NAME();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);
        // the weather request at the start goes to a port of this machine where nothing listens
        try (ServerSocket unused = new ServerSocket(0)) {
            OpenWeatherMapHelper.setBaseUrl("http://127.0.0.1:" + unused.getLocalPort() + "/");
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        gps = shadowOf(lm);
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The flags are stored as 0 or 1 (the long-click test stores 1 to turn its setting on);
        // both are 0 here, so a test gets a countdown or auto-pause only if it stores otherwise.
        app.getdbdata().setDBValue(app.get_FLAG_APP_COUNTDOWN(), 0);
        app.getdbdata().setDBValue(app.get_FLAG_APP_AUTOPAUSE(), 0);
    }

    @After
    public void tearDown() {
        // Stop ends the workout, nosave discards it rather than opening a save, dismiss follows;
        // each status broadcast is idled before the next is sent.
        if (service != null) {
            status("stop");
            status("nosave");
            status("dismiss");
        }
        // Clears the base URL set in setUp so that no later test reuses the closed port.
        OpenWeatherMapHelper.setBaseUrl(null);
    }

    /** MainActivity on the workout page, and the recorder as the service chain starts it, with first fixes. */
    private void open() {
        // setup() runs create, start and resume, so the page is already resumed before the
        // recorder exists, the order the first test depends on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Lets work the activity posted during setup run before the service is built.
        ShadowLooper.idleMainLooper();
        // Creates the service and delivers one start command with flags 0 and start id 1, using
        // the same intent the app would send.
        service = Robolectric.buildService(LocationManagerService.class,
                new Intent(app, LocationManagerService.class)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // requireView throws at once if the page has no view yet, instead of failing later with a
        // null.
        page = workoutPage().requireView();
        // the NMEA timeout passes and the filter delivers its first fixes
        run(16, 3);
    }

    // Searches the fragments currently attached to MainActivity and throws AssertionError rather
    // than returning null when the page is absent.
    private ItemFragment3_Activity workoutPage() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ItemFragment3_Activity) return (ItemFragment3_Activity) f;
        }
        throw new AssertionError("no workout page");
    }

    /** One fix a second, moving north at the speed. */
    private void run(int seconds, double speed) {
        // The single speed is the northward component; east is 0.
        run(seconds, speed, 0);
    }

    /** One fix a second, moving north and east at these speeds (m/s). */
    private void run(int seconds, double north, double east) {
        for (int i = 0; i < seconds; i++) {
            // The clock moves first, so each fix's time stamp is one second after the previous
            // one.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            lat += north / METERS_PER_DEG;
            // A metre east spans more degrees of longitude as latitude grows, hence the division
            // by cos(lat); at 47 N, 3 m east is about 3/(111195 × 0.682) ≈ 3.96e-5 degrees.
            lon += east / (METERS_PER_DEG * Math.cos(Math.toRadians(lat)));
            // The reported speed is the size of the movement: hypot(0, 3) = 3 m/s for a run due
            // east.
            fix(lat, lon, Math.hypot(north, east));
        }
    }

    private void fix(double latitude, double longitude, double speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Altitude, accuracy and bearing stay fixed whatever the direction of movement; only
        // position, speed and time change per fix.
        l.setAltitude(400);
        l.setAccuracy(5f);
        l.setSpeed((float) speed);
        l.setBearing(0f);
        // Both time stamps follow Robolectric's clock, which run() advanced just before.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Idles so that the listeners the simulated location was delivered to have handled it
        // before the next fix.
        ShadowLooper.idleMainLooper();
    }

    private void status(String status) {
        // setPackage limits the broadcast to this app, which also reaches receivers registered as
        // not exported.
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_FRAGMENT()).putExtra(pkg + ".status", status)
                .setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The event sits at (1, 1) in the view's own coordinates and goes straight to the view,
        // bypassing hit testing in the window.
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** A touch at the centre of the view where it shows now, given to the window as a finger gives it. */
    private void touchAt(View v, int action) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        // Dispatched from the decor view, so the window's hit testing decides which view receives
        // it, matching where the button is drawn at that moment.
        main.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        // Down and up follow with no clock time between them, a short press that reaches the plain
        // click handler.
        touch(v, MotionEvent.ACTION_UP);
    }

    private MaterialPlayPauseButton playButton() {
        return page.findViewById(R.id.button1);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private GoogleMap map() {
        // The callback only fills the one-element array; the result is null if getMapAsync has not
        // called back after the idle.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) page.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private List<Polyline> polylines() {
        List<Polyline> lines = new ArrayList<>();
        // Keeps only polylines, in the order objects() lists them; markers() below does the same
        // for markers.
        for (MapObject o : map().objects()) {
            if (o instanceof Polyline) lines.add((Polyline) o);
        }
        return lines;
    }

    /** The countdown screen covers MainActivity; (off in the settings) it sends the page its start at once. */
    private void countdown() {
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CountdownActivity.class.getName(), next.getComponent().getClassName());
        // Pausing MainActivity while the countdown screen is set up and resuming it afterwards
        // mirrors one activity covering another.
        controller.pause();
        Robolectric.buildActivity(CountdownActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void recorderStartedAfterThePageStillFeedsIt() {
        // On first launch the recorder starts after the page resumed; its start feedback makes
        // the page announce itself again, so values arrive without the page being re-shown.
        open();
        status("start");
        run(60, 3);
        double km = Double.parseDouble(text(R.id.tv_distance_1));
        // 60 fixes at 3 m/s add 180 m; the bounds 0.12 to 0.2 km leave slack below that for how
        // the recorder counts the first fixes.
        assertTrue("distance " + km, km > 0.12 && km < 0.2);
    }

    @Test
    public void startPauseResumeStopByTapWhileTheValuesAndTrackFollowTheFixes() throws Exception {
        open();
        CustomViewPager pager = main.findViewById(R.id.viewpager);
        // Item 2 of the pager is the workout page when MainActivity opens.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(workoutPage().isVisible());
        Screens.save(main, "workout_page_before");

        tap(playButton());
        countdown();
        assertEquals(MaterialPlayPauseDrawable.State.Pause, playButton().getState());
        run(60, 3);
        double km = Double.parseDouble(text(R.id.tv_distance_1));
        assertTrue("distance " + km, km > 0.12 && km < 0.2);
        assertTrue(polylines().size() >= 2);
        Screens.save(main, "workout_page_running");

        tap(playButton());
        assertEquals(MaterialPlayPauseDrawable.State.Play, playButton().getState());
        assertEquals(main.getString(R.string.paused_workout), text(R.id.tv_pause));
        // Zero speed while paused: the fixes keep coming but the position does not move.
        run(5, 0);

        tap(playButton());
        assertEquals(MaterialPlayPauseDrawable.State.Pause, playButton().getState());
        // past the first kilometre: one km marker
        run(100, 10);
        List<String> kmMarkers = new ArrayList<>();
        // After the earlier 180 m, 100 fixes at 10 m/s add 1000 m, so the total lies between 1 and
        // 2 km and exactly one title ending in "km" is expected.
        for (Marker m : markers()) {
            if (m.getTitle() != null && m.getTitle().endsWith("km")) kmMarkers.add(m.getTitle());
        }
        assertEquals(List.of("1km"), kmMarkers);

        tap(page.findViewById(R.id.button2));
        // Waits out the 300 ms slide of the buttons before checking the state.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(MaterialPlayPauseDrawable.State.Play, playButton().getState());
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(SaveWorkoutActivity.class.getName(), save.getComponent().getClassName());
        // The save screen receives the id under which the running workout is kept, the same id the
        // trend page reads.
        assertEquals(app.get_LOCATIONOBJECT_TEMP(), save.getLongExtra("locationobject", 0));
    }

    private String toast() {
        // The toast uses a custom view; its text is read from the TextView with id text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Presses, lets the clock run for the time, releases. Animation frames wait for the clock
     * meanwhile (otherwise idling runs the hold's progress bar, and so the hold, to its end).
     */
    private void hold(View v, long millis) {
        ShadowChoreographer.setPaused(true);
        touchAt(v, MotionEvent.ACTION_DOWN);
        // The clock runs for the hold while the finger stays down; this time decides whether the
        // hold counts.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        touchAt(v, MotionEvent.ACTION_UP);
        ShadowChoreographer.setPaused(false);
        // the buttons slide (300 ms) as the state changes; taps wait for that
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void withTheLongClickSettingPauseAndStopNeedAHold() throws Exception {
        // Stored before open(), so the setting is in place when the page is created.
        app.getdbdata().setDBValue(app.get_FLAG_APP_LONGCLICK(), 1);
        open();
        tap(playButton());
        countdown();
        assertEquals(MaterialPlayPauseDrawable.State.Pause, playButton().getState());
        run(10, 3);

        // released too early: nothing happens but the hint
        hold(playButton(), 200);
        // A further 600 ms passes with no input; the state must still be Pause, and the latest
        // toast must be the hint.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(MaterialPlayPauseDrawable.State.Pause, playButton().getState());
        assertEquals(main.getString(R.string.toast_hold_down_to_pause), toast());

        // held for 500 ms: paused; both buttons slide apart and show whole; resume is a plain tap
        hold(playButton(), 600);
        assertEquals(MaterialPlayPauseDrawable.State.Play, playButton().getState());
        View stop = page.findViewById(R.id.button2);
        // The stop button's left edge lies at least one stop-button width to the right of the play
        // button's left edge.
        assertTrue(stop.getX() - playButton().getX() >= stop.getWidth());
        for (View button : new View[]{playButton(), stop}) {
            Rect shown = new Rect();
            // A visible rectangle as wide as the button means nothing clips it horizontally.
            assertTrue(button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth());
        }
        Screens.save(main, "workout_page_paused");
        // Down and up with no clock time between: a plain tap, which resumes without any hold.
        touchAt(playButton(), MotionEvent.ACTION_DOWN);
        touchAt(playButton(), MotionEvent.ACTION_UP);
        assertEquals(MaterialPlayPauseDrawable.State.Pause, playButton().getState());
        run(10, 3);

        hold(playButton(), 600);
        // While paused, a 200 ms hold on stop leaves the state as it was and starts no activity.
        hold(stop, 200);
        assertEquals(MaterialPlayPauseDrawable.State.Play, playButton().getState());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A 600 ms hold on stop ends the workout and starts the save screen.
        hold(stop, 600);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(MaterialPlayPauseDrawable.State.Play, playButton().getState());
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(SaveWorkoutActivity.class.getName(), save.getComponent().getClassName());
    }

    /** Taps the row of the list in the latest dialog. */
    private void pickRow(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.list is the item list of the dialog; performItemClick acts as a tap on that
        // row.
        ListView list = dialog.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        // 600 ms lets the dialog close and the choice be stored before the caller checks it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void activityTypeAndMapStyleDialogsStoreTheChoiceAndTheMenuOpensTheWeather() {
        open();
        shadowOf(main).clickMenuItem(R.id.mainitem1);
        Intent weather = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
        // Within 0.001 degrees, about 111 m of latitude, of the current simulated position.
        assertEquals(lat, weather.getDoubleExtra("weatherLocation_lat", 0), 0.001);
        assertEquals(lon, weather.getDoubleExtra("weatherLocation_lon", 0), 0.001);

        tap(page.findViewById(R.id.ic_activity));
        pickRow(0);
        // Row 0 stores both the activity type and the name of its icon.
        assertEquals("biking", app.getdbdata().getDBValue(app.get_STRING_ACTIVITY_TYPE(), ""));
        assertEquals("ic_biking", app.getdbdata().getDBValue(app.get_STRING_ACTIVITY_IMAGE_NAME(), ""));

        tap(page.findViewById(R.id.ic_layer));
        pickRow(1);
        // Row 1 stores style 1, which the map shows as the satellite type.
        assertEquals(1, app.getdbdata().getDBValue(app.get_VALUE_MAPS_STYLE(), 0));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());

        // styles 3 to 6 are premium: an unpaid user is sent to the premium screen, nothing is stored
        for (int style = 3; style <= 6; style++) {
            // Each premium style is tried on its own; each pick starts PremiumActivity, and
            // getNextStartedActivity consumes that start so the next pass sees only its own.
            tap(page.findViewById(R.id.ic_layer));
            pickRow(style);
            assertEquals(1, app.getdbdata().getDBValue(app.get_VALUE_MAPS_STYLE(), 0));
            Intent premium = shadowOf(main).getNextStartedActivity();
            assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        }

        app.getdbdata().setDBValue(app.get_FLAG_INAPPBILLING(), 1); // test only: a paid user
        // With the paid flag set, each style from 3 to 6 is stored as picked; the last one, 6,
        // leaves the map type NONE.
        for (int style = 3; style <= 6; style++) {
            tap(page.findViewById(R.id.ic_layer));
            pickRow(style);
            assertEquals(style, app.getdbdata().getDBValue(app.get_VALUE_MAPS_STYLE(), 0));
        }
        assertEquals(GoogleMap.MAP_TYPE_NONE, map().getMapType());
    }

    private List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        for (MapObject o : map().objects()) {
            if (o instanceof Marker) markers.add((Marker) o);
        }
        return markers;
    }

    /** The route line: the dotted one. */
    private Polyline route() {
        // The route is the polyline with a non-empty stroke pattern; null when there is none,
        // which importRoute's loop and the delete check rely on.
        for (Polyline p : polylines()) {
            if (p.getPattern() != null && !p.getPattern().isEmpty()) return p;
        }
        return null;
    }

    /** A GPX file with one track of 40 points from here 400 m north. */
    private File gpxFile() throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>north</name><trkseg>");
        // i runs from 0 to 40 inclusive, so 41 points 10 m apart, which the tests assert as the
        // route's size.
        for (int i = 0; i <= 40; i++) {
            // Locale.US keeps a decimal point in the coordinates whatever the default locale is;
            // seven decimals resolve about 1 cm.
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>400</ele></trkpt>",
                    lat + i * 10 / METERS_PER_DEG, lon));
        }
        gpx.append("</trkseg></trk></gpx>");
        File file = new File(tmp.getRoot(), "north.gpx");
        Files.write(file.toPath(), gpx.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Imports a route from the import dialog: the file picker answers with uri. */
    private void importRoute(Uri uri) throws InterruptedException {
        tap(page.findViewById(R.id.ic_gpx));
        AlertDialog importDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The import button in the dialog is what sends the file picker as a chooser intent.
        importDialog.findViewById(R.id.button_import).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Hands the page the picker's answer as if the user had chosen the file at uri.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Up to 100 rounds of 50 ms real sleep plus an idle, about 5 s, stopping once a route line
        // is on the map; the loop never fails itself, the callers assert.
        for (int i = 0; i < 100 && route() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A document provider's names: its URIs end in a document id; the file's name is its display name. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"north.gpx"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/gpx+xml";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aGpxRouteImportsFromADocumentProvider() throws Exception {
        Uri uri = Uri.parse("content://com.example.documents/document/7");
        Robolectric.setupContentProvider(Documents.class, "com.example.documents");
        // The provider gives name and type for the uri; the resolver's shadow serves the file's
        // bytes when the uri is opened.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(gpxFile()));
        open();
        importRoute(uri);
        assertNotNull(route());
        assertEquals(41, route().getPoints().size());
    }

    @Test
    public void aGpxRouteIsDrawnWarnsOffRouteAndIsDeleted() throws Exception {
        open();
        importRoute(Uri.fromFile(gpxFile()));
        assertNotNull(route());
        assertEquals(41, route().getPoints().size());
        // The stored route starts as a JSON array of objects; after deletion the same setting
        // holds "[]".
        assertTrue(app.getdbdata().getDBValue(app.get_STRING_GPX_FILE(), "").startsWith("[{"));
        Screens.save(main, "workout_page_gpx");

        // along the route: no warning; then east, away from it
        tap(playButton());
        countdown();
        List<Integer> warnings = new ArrayList<>();
        // Collects every leavegpx value the recorder broadcasts; registered after the start, so
        // only fixes from the running workout count.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(pkg + ".leavegpx")) warnings.add(intent.getIntExtra(pkg + ".leavegpx", -1));
            }
        };
        ContextCompat.registerReceiver(app, listener, new IntentFilter(app.get_BROADCAST_FROM_LOC_SERVICE()),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // 30 fixes north at 3 m/s cover 90 m of the 400 m route, so warnings arrive but none with
        // the value 1.
        run(30, 3, 0);
        assertTrue(warnings.toString(), !warnings.isEmpty() && !warnings.contains(1));
        // 30 fixes east at 3 m/s move 90 m off the line; the latest warning must be 1.
        run(30, 0, 3);
        assertEquals(Integer.valueOf(1), warnings.get(warnings.size() - 1));
        // the page draws an arrow from here toward the nearest route point, to the west
        Marker arrow = null;
        // Polls up to 100 times with 20 ms sleeps for a marker rotated within 20 degrees of -90,
        // the arrow pointing west back to the route.
        for (int i = 0; i < 100 && arrow == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Marker m : markers()) {
                if (Math.abs(m.getRotation() + 90) < 20) arrow = m;
            }
        }
        assertNotNull(arrow);
        Screens.save(main, "workout_page_off_route");

        // delete: the route goes from the map and the settings
        tap(playButton());
        tap(page.findViewById(R.id.ic_gpx));
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the deletion; the idle lets the map and the setting update.
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(route());
        assertEquals("[]", app.getdbdata().getDBValue(app.get_STRING_GPX_FILE(), ""));
    }
}
