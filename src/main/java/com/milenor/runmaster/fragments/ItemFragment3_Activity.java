/*
 * Runs the live workout screen: a map showing the recorded track, an imported GPX route and a
 * position marker, three value rows the user can configure, and play, pause and stop buttons.
 * Commands and user settings leave as broadcasts limited to this app's package. State, time,
 * accuracy, location and workout snapshots come back through ReceiverLocationService, which
 * onResume registers and onPause unregisters. A snapshot arrives as a database row id; its JSON is
 * read with Gson, getLocationValues formats it and updatePolyline extends or rebuilds the track.
 * The map arrives later in onMapReady, and GPX parsing, geocoding, nearest-point search and
 * full-track rebuilds run on worker threads that post their map changes back to the main looper.
 */
package com.milenor.runmaster.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.activities.CountdownActivity;
import com.milenor.runmaster.activities.HeartRateANTActivity;
import com.milenor.runmaster.activities.HeartRateActivity;
import com.milenor.runmaster.activities.HeartRateBTActivity;
import com.milenor.runmaster.activities.PremiumActivity;
import com.milenor.runmaster.activities.SaveWorkoutActivity;
import com.milenor.runmaster.activities.SettingsActivity;
import com.milenor.runmaster.activities.WeatherActivity;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.gpx.GPXParser;
import com.milenor.runmaster.gpx.domain.Gpx;
import com.milenor.runmaster.gpx.domain.Point;
import com.milenor.runmaster.gpx.domain.Route;
import com.milenor.runmaster.gpx.domain.RoutePoint;
import com.milenor.runmaster.gpx.domain.Track;
import com.milenor.runmaster.gpx.domain.TrackSegment;
import com.milenor.runmaster.helper.SpinnerAdapter;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.locationobject.LocationObject;
import com.milenor.runmaster.service.LocationManagerService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseButton;
import me.zhanghai.android.materialplaypausedrawable.MaterialPlayPauseDrawable;

/**
 * Keeps the screen state in fields that several callbacks share. sw_flag_run and sw_flag_pause
 * mirror the reported service state, NEWSTATE and OLDSTATE hold the last received and last applied
 * state, and flag_iskmh, flag_north and flag_long are re-read from the database by
 * sendUserDataToService. onCreateView hands back the same root view each time, so the view fields
 * found in onActivityCreated stay valid after the fragment's view is rebuilt.
 */
@SuppressLint("SetTextI18n")
public class ItemFragment3_Activity extends Fragment implements
        OnMapReadyCallback {
    /**
     * One touch listener serves the activity, layer and GPX icons. It dims the pressed icon and
     * acts on release. Because onTouch returns true for every event, it consumes the whole
     * gesture, and the action runs on ACTION_UP even if the finger has left the icon.
     */
    public class MyTouchListener implements View.OnTouchListener {
        private MyTouchListener() {
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press feedback only: the icon whose id matches is dimmed to half opacity until the
            // release or cancel handling below restores it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.ic_activity:
                        ic_activity.setAlpha(0.5f);
                        break;
                    case R.id.ic_layer:
                        ic_layer.setAlpha(0.5f);
                        break;
                    case R.id.ic_gpx:
                        ic_gpx.setAlpha(0.5f);
                        break;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                final int id = v.getId();
                // Release dispatch. A running or paused workout blocks changing the activity type,
                // the layer dialog needs a ready map, and the GPX icon offers to delete a drawn
                // route or, when there is none, to import one.
                if (id == R.id.ic_activity) {
                    ic_activity.setAlpha(1f);
                    if (!sw_flag_run) activityDialog();
                    else toastHelper.showtoast(getString(R.string.info_dialog_workout_allready_run), Toast.LENGTH_LONG);
                } else if (id == R.id.ic_layer) {
                    ic_layer.setAlpha(1f);
                    if (mapGoogle != null) mapsDialog();
                    else
                        toastHelper.showtoast(getString(R.string.info_googlemap_not_initialized), Toast.LENGTH_LONG);
                } else if (id == R.id.ic_gpx) {
                    ic_gpx.setAlpha(1f);
                    // A route counts as loaded only when both the drawn polyline and the point
                    // list exist. clearMap nulls gpxPolyline but then calls drawSavedGPXtrack,
                    // which draws it again from the stored list, so the two normally appear and
                    // disappear together.
                    if (gpxPolyline != null && arrayListGPX.size() > 0)
                        deleteGPXDialog();
                    else importGPXDialog();
                }
            }
            // A cancelled gesture, for example one taken over by a parent view, never gets
            // ACTION_UP, so every icon is restored here rather than only the touched one.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Reset to default
                ic_activity.setAlpha(1f);
                ic_layer.setAlpha(1f);
                ic_gpx.setAlpha(1f);
            }
            return true;
        }
    }

    /**
     * Handles every broadcast on the four actions registered in onResume. A single intent may
     * carry several extras, so each key is tested on its own, in the order written. The state
     * extra is read before the locationobject extra, so when both come in one intent the
     * speed-zeroing decision already uses the new state.
     */
    public class ReceiverLocationService extends BroadcastReceiver {
        private ReceiverLocationService() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // While the page is not visible every broadcast is dropped, including state and
            // heart-rate values. onResume sends a refresh status broadcast when the page comes
            // back.
            if (intent == null || !isVisible()) return;
            Log.d(TAG, "ReceiverLocationService intent.getExtra()" + intent.getAction());
            // newstart means a new track begins: initMapsValues clears the whole map and zeroes
            // both distance-marker counters before the first points of that track arrive.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".newstart")) {
                initMapsValues();
                Log.d(TAG, "ReceiverLocationService .newstart");
            }
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".startfeedback")) {
                // The service started after this page resumed and missed its messages: send them again.
                Intent visible = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
                visible.putExtra(mApp.get_PACKAGE_NAME() + ".status", "activityVisible");
                sendingBroadcast(visible);
                sendUserDataToService();
                forceRefreshStatus();
            }
            // The state is applied before any values carried in the same intent.
            // getLocationServiceStatus ignores a state equal to OLDSTATE, so a repeated state does
            // not run the UI transition again.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".state")) {
                NEWSTATE = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".state", 0);
                getLocationServiceStatus(NEWSTATE);
                Log.d(TAG, "ReceiverLocationService .state: " + NEWSTATE);
            }
            // time is a count of whole seconds, which getLocationServiceTime splits into hours,
            // minutes and seconds for the stopwatch view.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".time")) {
                int time = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".time", 0);
                getLocationServiceTime(time);
                Log.d(TAG, "ReceiverLocationService .time: " + time);
            }
            // getFloatExtra falls back to 500 only when the extra is present but not a float.
            // Larger values mean a less precise position and a redder icon in setGpsQualityImg.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".accuracy")) {
                final float f_accuracy = intent.getFloatExtra(mApp.get_PACKAGE_NAME() + ".accuracy", 500);
                setGpsQualityImg(f_accuracy);
                Log.d(TAG, "ReceiverLocationService .accuracy: " + f_accuracy);
            }
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".location")) {
                // hasExtra has already shown that an extras bundle exists, so requireNonNull does
                // not throw here; only the parcelable itself can be null.
                currentLocation = Objects.requireNonNull(intent.getExtras()).getParcelable(mApp.get_PACKAGE_NAME() + ".location");
                // Asks the host activity to rebuild the options menu whenever a new position
                // arrives.
                fragmentActivity.invalidateOptionsMenu();
                if (currentLocation != null) {
                    // animate true lets animateGoogleMap yield while isZooming is set, so a pan or
                    // zoom by the user is not snapped back by every position update. The live
                    // position also becomes lastLocation, which the weather menu item uses.
                    animateGoogleMap(currentLocation, true, true);
                    lastLocation = currentLocation;
                    Log.d(TAG, "ReceiverLocationService .location: " + currentLocation.toString());
                }
            }
            // lastlocation only stores a position and never moves the map; it gives the weather
            // item a place to use before any live position has arrived.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".lastlocation")) {
                lastLocation = Objects.requireNonNull(intent.getExtras()).getParcelable(mApp.get_PACKAGE_NAME() + ".lastlocation");
                if (lastLocation != null) {
                    Log.d(TAG, "ReceiverLocationService .lastLocation: " + lastLocation.toString());
                }
            }
            // The payload is a database row id, not the data; the row holds a LocationObject
            // serialised as JSON. Speed is forced to zero when the last state is stopped (0),
            // paused (2) or stopped with a pending save screen (4), so only a running workout
            // shows a non-zero current speed.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".locationobject")) {
                long entryID_TEMP = intent.getLongExtra(mApp.get_PACKAGE_NAME() + ".locationobject", mApp.get_LOCATIONOBJECT_TEMP());
                String stringLocationObjectTemp = db.getData(entryID_TEMP);
                LocationObject locationObject;
                // When fromJson yields null the update is skipped instead of failing further down.
                locationObject = new Gson().fromJson(stringLocationObjectTemp, LocationObject.class);
                if (locationObject != null) {
                    getLocationValues(locationObject, NEWSTATE == 0 || NEWSTATE == 2 || NEWSTATE == 4);
                }
                Log.d(TAG, "ReceiverLocationService .locationobject:");
            }
            // saveWorkoutScreen: the final snapshot is shown with zero speed, then, after a short
            // delay, either the save screen opens or a toast reports that nothing was recorded.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".saveWorkoutScreen")) {
                long entryID_TEMP = intent.getLongExtra(mApp.get_PACKAGE_NAME() + ".saveWorkoutScreen", mApp.get_LOCATIONOBJECT_TEMP());
                String stringLocationObjectTemp = db.getData(entryID_TEMP);
                LocationObject locationObject;
                locationObject = new Gson().fromJson(stringLocationObjectTemp, LocationObject.class);
                if (locationObject != null) {
                    getLocationValues(locationObject, true);
                    saveWorkoutScreen(locationObject);
                }
                Log.d(TAG, "ReceiverLocationService .saveWorkoutScreen:");
            }
            // No weather data is read here; only the options menu is rebuilt.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".weather")) {
                fragmentActivity.invalidateOptionsMenu();
                Log.d(TAG, "ReceiverLocationService .weather");
            }
            // Sent once the countdown has finished: close the countdown screen, make sure the
            // location service runs, place the start marker at the current position and then
            // broadcast start. setStartmarker does nothing if a start marker already exists or the
            // map is not ready yet.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".startaftercountdown")) {
                Log.d(TAG, "ReceiverLocationService .startaftercountdown");
                mApp.stopCountdownActivity();
                checkServiceIsRunning();
                if (currentLocation != null)
                    setStartmarker(new LatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude()));
                Intent intent1 = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
                intent1.putExtra(mApp.get_PACKAGE_NAME() + ".status", "start");
                sendingBroadcast(intent1);
            }
            // With a known position the map is re-centred without animation, so an active gesture
            // does not block it, and the accuracy icon is refreshed. Without one, and only while
            // idle with no route loaded, the camera falls back to a country-level view.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".refresh_acknowledge")) {
                Log.d(TAG, "ReceiverLocationService .refresh_acknowledge");
                if (currentLocation != null) {
                    animateGoogleMap(currentLocation, false, true);
                    setGpsQualityImg(currentLocation.getAccuracy());
                } else {
                    if (!sw_flag_run && !sw_flag_pause && arrayListGPX.size() == 0) {
                        initMapsToCoarseLocation();
                    }
                }
            }
            // The extra carries 1 to show a direction arrow towards the route and any other value
            // to only remove the current arrow. The old arrow is removed before a new search
            // starts, and a search runs only with a live position.
            if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".leavegpx")) {
                int number = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".leavegpx", 1);
                if (gpxMarker != null) {
                    gpxMarker.remove();
                    gpxMarker = null;
                }
                if (number == 1 && currentLocation != null) {
                    // The search runs on a worker thread, so it gets a copy of the route list,
                    // which the main thread may clear meanwhile.
                    findNearestPoint(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), new ArrayList<>(arrayListGPX));
                }
            }
            // Heart-rate values arrive on either sensor action and are written to all three rows.
            // The flag of the sensor that delivered a value decides which heart-rate screen the
            // menu item opens; onResume clears both flags.
            if (Objects.equals(intent.getAction(), mApp.get_BROADCAST_FROM_BT_SERVICE())) {
                if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".hrdata")) {
                    int hr_data = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".hrdata", 0);
                    setTextViewValues(tv_hr_1, tv_hr_2, tv_hr_3, String.valueOf(hr_data));
                    flag_bleconnect = true;
                }
            }
            if (Objects.equals(intent.getAction(), mApp.get_BROADCAST_FROM_ANT_SERVICE())) {
                if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".hrdata")) {
                    int hr_data = intent.getIntExtra(mApp.get_PACKAGE_NAME() + ".hrdata", 0);
                    setTextViewValues(tv_hr_1, tv_hr_2, tv_hr_3, String.valueOf(hr_data));
                    flag_antconnect = true;
                }
            }
        }
    }

    /**
     * Log tag taken from the class name, so it follows a rename of the class.
     */
    private final String TAG = ItemFragment3_Activity.class.getSimpleName();
    private FragmentActivity fragmentActivity;
    private Activity activity;
    private View view;
    /**
     * The receiver is created in onCreate and, if it is somehow null, again in onResume before
     * registration.
     */
    private ReceiverLocationService mReceiverLocationService;
    /**
     * Guards against a second registration: onPause skips unregistering while the countdown screen
     * is showing, so onResume may find the receiver still registered.
     */
    private boolean receiverRegistered;
    private AppCompatTextView tv_hr_1, tv_hr_2, tv_hr_3,
            tv_hr_1a, tv_hr_2a, tv_hr_3a,
            tv_speed_1, tv_speed_2, tv_speed_3,
            tv_distance_1, tv_distance_2, tv_distance_3,
            tv_speedavg_1, tv_speedavg_2, tv_speedavg_3,
            tv_pace_1, tv_pace_2, tv_pace_3,
            tv_steps_1, tv_steps_2, tv_steps_3,
            tv_calories_1, tv_calories_2, tv_calories_3,
            tv_altup_1, tv_altup_2, tv_altup_3,
            tv_altdown_1, tv_altdown_2, tv_altdown_3,
            tv_speed_1a, tv_speed_2a, tv_speed_3a, 
            tv_distance_1a, tv_distance_2a, tv_distance_3a,
            tv_speedavg_1a, tv_speedavg_2a, tv_speedavg_3a,
            tv_pace_1a, tv_pace_2a, tv_pace_3a,
            tv_altup_1a, tv_altup_2a, tv_altup_3a,
            tv_altdown_1a, tv_altdown_2a, tv_altdown_3a, v_pause, v_time;
    private AppCompatImageView ic_activity, ic_gpx, ic_layer, ic_gpsstatus;

    private DatabaseHandlerData db;
    /**
     * sw_flag_run is true while a workout runs or is paused and sw_flag_pause only while paused;
     * start_ui, pause_ui and stop_ui set both. flag_north keeps the map facing north, and
     * flag_long requires a 500 ms hold for pause and stop.
     */
    private boolean sw_flag_pause, sw_flag_run, flag_iskmh, flag_north, flag_long, flag_bleconnect, flag_antconnect;

    private ToastHelper toastHelper;
    /**
     * Distance since the last distance marker, in metres in km mode or in mile-scaled units in mph
     * mode, where 1000 units make one mile (see updatePolyline).
     */
    private double distance_1000;
    /**
     * Number of distance markers placed on the current track; its value is the label of the last
     * marker.
     */
    private int distance_1000_count;
    /**
     * NEWSTATE is the last state received from the service, -1 before any arrives. OLDSTATE is the
     * last state applied to the UI; getLocationServiceStatus skips a state equal to it.
     */
    private int NEWSTATE = -1;
    private int OLDSTATE = -1;
    private App mApp;
    private ProgressBar progressBar1, progressBar2;
    private AppCompatSpinner spinner1, spinner2, spinner3;
    private MapView mapView;
    private GoogleMap mapGoogle;
    private Context context;
    /**
     * currentLocation is the last live position from the service. lastLocation is that position or
     * the service's stored last position, whichever came later. lastObjectLocation is the newest
     * track point, used for the end marker.
     */
    private Location currentLocation;
    private Location lastLocation;
    private Location lastObjectLocation;
    /**
     * Icon of the position marker, created in onMapReady and reset to the plain location icon when
     * a route is deleted.
     */
    private BitmapDescriptor markerIconBitmapDescriptor;
    private Marker locationMarker;
    /**
     * Top padding of the map container. The large value leaves room for all value rows, the small
     * one only for the speed row; both are measured in onMapReady once the layout has heights.
     */
    private int mapViewPaddingLarge;
    private int mapViewPaddingSmall;
    /**
     * isZooming is set when any camera move starts and cleared 2 s after the camera goes idle; it
     * blocks animated re-centring. isAnimating is true while the stop button slides and blocks the
     * slide methods and button presses. wasOnResume makes the next track update that reaches the
     * map a full redraw.
     */
    private boolean isZooming, isAnimating, wasOnResume;
    /**
     * zoomlevel_at_start, when above 0, replaces zoomlevel for one camera move and is reset to 0
     * in onCameraIdle. zoomlevel starts at 16 and takes the camera zoom after each move that ends
     * while the one-shot value is 0.
     */
    private float zoomlevel_at_start;
    private float zoomlevel;
    private MaterialPlayPauseButton mPlayPauseButton;
    private MaterialPlayPauseButton mStopButton;
    /**
     * These hold the options used for the start and end markers, not the added Marker objects. A
     * non-null value only records that the marker was already placed on the current track, and
     * clearMap nulls both.
     */
    private MarkerOptions startMarker;
    private MarkerOptions endMarker;
    /**
     * Index 0 to 6 into the style list shared by mapsDialog and loadSavedMapStyle, also stored in
     * the database.
     */
    private int mapstyle;
    /**
     * Two tile overlays stay on the map and are shown or hidden by transparency 0 or 1 instead of
     * being added and removed for each style change.
     */
    private TileOverlay tileOverlayOsm1;
    private TileOverlay tileOverlayOsm2;
    private RelativeLayout layout_maps;
    /**
     * Display size in pixels, used to size the activity dialog and to compute how far the buttons
     * slide when paused.
     */
    private int screenWidth, screenHeight;
    private LinearLayoutCompat l_values;
    private LinearLayoutCompat l_value_below;
    private LinearLayoutCompat l_value_speed;
    private LinearLayoutCompat l_value0_1, l_value1_1, l_value2_1, l_value3_1, l_value4_1, l_value5_1, l_value6_1, l_value7_1, l_value8_1;
    private LinearLayoutCompat l_value0_2, l_value1_2, l_value2_2, l_value3_2, l_value4_2, l_value5_2, l_value6_2, l_value7_2, l_value8_2;
    private LinearLayoutCompat l_value0_3, l_value1_3, l_value2_3, l_value3_3, l_value4_3, l_value5_3, l_value6_3, l_value7_3, l_value8_3;
    /**
     * Transparent tap area over the map; it is visible only in compact mode and a tap on it
     * enlarges the map.
     */
    private View layout_mapViewsTouch;

    /**
     * Width of the recorded track line; the imported route is drawn 1.5 times as wide.
     */
    private final int MAPLINE_WIDTH = 18;
    private Polyline gpxPolyline;
    private Marker gpxEndMarker;
    private Marker gpxStartMarker;
    /**
     * gpxMarker is the direction arrow drawn at the user's position and rotated towards the
     * nearest route point.
     */
    private Marker gpxMarker;
    /**
     * arrayListGPX holds the imported route points and is changed from main-thread code.
     * arrayListLatLng collects the track points during a full rebuild in updatePolyline and is
     * emptied by clearMap.
     */
    private final ArrayList<LatLng> arrayListGPX = new ArrayList<>();
    private final ArrayList<LatLng> arrayListLatLng = new ArrayList<>();

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     */
    public ItemFragment3_Activity() {
    }

    /**
     * Broadcasts setnavbar 1 for the running and paused states; stopNavBar sends 0 for the stopped
     * state.
     */
    private void actionNavBar() {
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        intent.putExtra(mApp.get_PACKAGE_NAME() + ".setnavbar", 1);
        sendingBroadcast(intent);
    }

    /**
     * Shows the twelve activity types and stores the chosen type, display name and icon name. The
     * names resource, the two string arrays and the drawable array are parallel and indexed by
     * list position, so a new activity must go in at the same index in all four; the loop reads
     * exactly 12 entries, so each source needs at least 12.
     */
    @SuppressLint("DefaultLocale")
    private void activityDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_list_item_activity);
        // The dialog is sized relative to the screen; for a 1080 x 2340 screen that is 1080 / 1.25
        // = 864 by 2340 / 1.5 = 1560 pixels.
        Objects.requireNonNull(dialog.getWindow()).setLayout((int) (screenWidth / 1.25), (int) (screenHeight / 1.5));
        AppCompatTextView btn_title = dialog.findViewById(R.id.data);
        btn_title.setText(context.getResources().getString(R.string.choose_activity).toUpperCase());

        String[] stringsActivitiesNames = context.getResources().getStringArray(R.array.activities_names_array);
        // Type keys stored in the database as the activity type; the saved value is compared with
        // them to place the check mark.
        String[] stringsActivitiesTypes = {
                "biking",
                "biking.hand",
                "hiking",
                "biking.mountain",
                "walking.nordic",
                "biking.road",
                "running",
                "skiing",
                "snowboarding",
                "stair_climbing",
                "walking",
                "wheelchair"
        };
        // Drawable names stored in the database; onActivityCreated turns the saved name back into
        // a drawable id with getIdentifier.
        String[] stringsActivitiesImages = {
                "ic_biking",
                "ic_handcycling",
                "ic_hiking",
                "ic_mountain_biking",
                "ic_nordic_walking",
                "ic_road_biking",
                "ic_running",
                "ic_skiing",
                "ic_snowboarding",
                "ic_stair_climbing",
                "ic_walking",
                "ic_wheelchair"
        };
        int[] intsActivityIMAGE = {
                R.drawable.ic_biking,
                R.drawable.ic_handcycling,
                R.drawable.ic_hiking,
                R.drawable.ic_mountain_biking,
                R.drawable.ic_nordic_walking,
                R.drawable.ic_road_biking,
                R.drawable.ic_running,
                R.drawable.ic_skiing,
                R.drawable.ic_snowboarding,
                R.drawable.ic_stair_climbing,
                R.drawable.ic_walking,
                R.drawable.ic_wheelchair
        };
        // Each row stores the drawable id as a string, which SimpleAdapter parses back to an int
        // and sets as the image resource.
        final ArrayList<HashMap<String, String>> data = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("text", stringsActivitiesNames[i]);
            map.put("text1", stringsActivitiesTypes[i]);
            map.put("image", Integer.toString(intsActivityIMAGE[i]));
            data.add(map);
        }
        String[] from = {"image", "text"};
        int[] to = {R.id.list_image, R.id.text};
        final ListView list;
        // Adapter subclass that adds the check mark for the saved type. It reads the stored type
        // from the database for each row it binds, so the mark reflects the value at display time.
        class myAdapter extends SimpleAdapter {
            public myAdapter(Context context, List<HashMap<String, String>> data, int resource, String[]
                    from, int[] to) {
                super(context, data, resource, from, to);
            }

            @SuppressLint("SetTextI18n")
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                AppCompatTextView text = view.findViewById(R.id.text);
                AppCompatImageView ic_check = view.findViewById(R.id.iv_ceck);
                text.setAllCaps(true);
                // Compared with the stored type, or with the default type when none has been saved
                // yet.
                if (stringsActivitiesTypes[position].equals(db.getDBValue(mApp.get_STRING_ACTIVITY_TYPE(),
                        mApp.get_STRING_ACTIVITY_TYPE_DEFAULT())))
                    ic_check.setVisibility(View.VISIBLE);
                else
                    ic_check.setVisibility(View.INVISIBLE);
                return view;
            }

        }
        myAdapter adapter = new myAdapter(context, data, R.layout.list_item_fit, from, to);
        list = dialog.findViewById(android.R.id.list);
        list.setAdapter(adapter);

        // The choice takes effect at once: the icon changes, the three database values are
        // written, the dialog closes and sendUserDataToService broadcasts the new type.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ic_activity.setImageResource(intsActivityIMAGE[position]);
                final String act_type = stringsActivitiesTypes[position];
                final String act_type_name = stringsActivitiesNames[position];
                final String act_image_name = stringsActivitiesImages[position];
                db.setDBValue(mApp.get_STRING_ACTIVITY_TYPE(), act_type);
                db.setDBValue(mApp.get_STRING_ACTIVITY_TYPE_NAME(), act_type_name);
                db.setDBValue(mApp.get_STRING_ACTIVITY_IMAGE_NAME(), act_image_name);
                dialog.dismiss();
                sendUserDataToService();
            }
        });
        dialog.show();

    }

    /**
     * Hides all nine value blocks of one row (1, 2 or 3); any other number does nothing. setLayout
     * calls it before showing the one block its spinner selects.
     */
    private void allViewsInvisible(int line) {
        if (line == 1) {
            l_value0_1.setVisibility(View.GONE);
            l_value1_1.setVisibility(View.GONE);
            l_value2_1.setVisibility(View.GONE);
            l_value3_1.setVisibility(View.GONE);
            l_value4_1.setVisibility(View.GONE);
            l_value5_1.setVisibility(View.GONE);
            l_value6_1.setVisibility(View.GONE);
            l_value7_1.setVisibility(View.GONE);
            l_value8_1.setVisibility(View.GONE);
        }
        if (line == 2) {
            l_value0_2.setVisibility(View.GONE);
            l_value1_2.setVisibility(View.GONE);
            l_value2_2.setVisibility(View.GONE);
            l_value3_2.setVisibility(View.GONE);
            l_value4_2.setVisibility(View.GONE);
            l_value5_2.setVisibility(View.GONE);
            l_value6_2.setVisibility(View.GONE);
            l_value7_2.setVisibility(View.GONE);
            l_value8_2.setVisibility(View.GONE);
        }
        if (line == 3) {
            l_value0_3.setVisibility(View.GONE);
            l_value1_3.setVisibility(View.GONE);
            l_value2_3.setVisibility(View.GONE);
            l_value3_3.setVisibility(View.GONE);
            l_value4_3.setVisibility(View.GONE);
            l_value5_3.setVisibility(View.GONE);
            l_value6_3.setVisibility(View.GONE);
            l_value7_3.setVisibility(View.GONE);
            l_value8_3.setVisibility(View.GONE);
        }
    }

    /**
     * Creates or moves the single location marker and, while the map is compact, re-centres the
     * camera. animate chooses animateCamera over moveCamera, and it is the only mode that yields
     * to an active gesture or animation. newmarkerposition false re-centres without touching any
     * marker, which the coarse country view relies on.
     */
    private synchronized void animateGoogleMap(Location location, boolean animate, boolean newmarkerposition) {
        // Before onMapReady there is no map and the call does nothing, not even fading in the
        // container.
        if (mapGoogle != null) {
            if (newmarkerposition) {
                // The marker is created once and then moved; clearMap nulls the field so the next
                // call creates it again on the cleared map.
                if (locationMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.flat(true);
                    markerOptions.zIndex(5);
                    markerOptions.anchor(0.5f, 0.5f);//center
                    markerOptions.icon(markerIconBitmapDescriptor);
                    markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                    locationMarker = mapGoogle.addMarker(markerOptions);
                } else {
                    locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                // The route arrow moves with the position marker so it stays on the user until it
                // is removed.
                if (gpxMarker != null) {
                    gpxMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
            // The container starts fully transparent in onActivityCreated and is faded in by the
            // first update that reaches the map.
            if (layout_maps.getAlpha() == 0)
                layout_maps.animate().alpha(1f).setDuration(150).start();
            // At this point the marker has already moved; only the camera stays where the gesture
            // or earlier animation left it.
            if (isZooming && animate) return;

            CameraPosition.Builder newcam = new CameraPosition.Builder();
            newcam.target(new LatLng(location.getLatitude(), location.getLongitude()));
            newcam.tilt(mapGoogle.getCameraPosition().tilt);
            // A one-shot zoom, 5 for the country view from initMapsToCoarseLocation, wins over the
            // remembered zoom until onCameraIdle resets it.
            if (zoomlevel_at_start > 0) {
                newcam.zoom(zoomlevel_at_start);
            } else {
                newcam.zoom(zoomlevel);
            }
            // 360 degrees faces north, the same as 0. Only while a workout runs and north-up is
            // off does the map turn with the direction of travel; without a bearing or at zero
            // speed the camera keeps its current bearing instead of turning back to north.
            float bearing = 360;
            if (sw_flag_run && !flag_north) {
                if (location.hasBearing() && location.getSpeed() > 0) bearing = location.getBearing();
                else bearing = mapGoogle.getCameraPosition().bearing;
            }
            newcam.bearing(bearing);

            // Zoom controls are on only in the large-map mode set by toggleMapSize; there the user
            // drives the camera and the map is not re-centred.
            if (!mapGoogle.getUiSettings().isZoomControlsEnabled()) {
                if (animate)
                    mapGoogle.animateCamera(CameraUpdateFactory.newCameraPosition(newcam.build()));
                else mapGoogle.moveCamera(CameraUpdateFactory.newCameraPosition(newcam.build()));
            }
        }
    }

    /**
     * Slides the progress bars and buttons back by the distance stored in each view's tag and then
     * clears the tag. The tag both records the offset and marks a view as moved out, so a second
     * call moves nothing.
     */
    private void animateViewsPositionInside() {
        // Skipped while the stop button slides. Only that view's animation sets isAnimating, and
        // it covers the whole group because all four slides run for the same 300 ms.
        if (isAnimating) return;
        if (progressBar1.getTag() != null) {
            progressBar1.animate()
                    .xBy(-1 * (Float) progressBar1.getTag())
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            progressBar1.setTag(null);
        }
        if (progressBar2.getTag() != null) {
            progressBar2.animate()
                    .xBy(-1 * (Float) progressBar2.getTag())
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            progressBar2.setTag(null);
        }
        // The play button's tag holds a negative offset, so negating it moves the button right,
        // back to where it started.
        if (mPlayPauseButton.getTag() != null) {
            mPlayPauseButton.animate().xBy(-1 * (Float) mPlayPauseButton.getTag())
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            mPlayPauseButton.setTag(null);
        }
        // Only the stop button gets a listener; it maintains isAnimating for the group.
        if (mStopButton.getTag() != null) {
            mStopButton.animate().xBy(-1 * (Float) mStopButton.getTag())
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            isAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            isAnimating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
            mStopButton.setTag(null);
        }
    }

    /**
     * Slides the controls apart for the paused state: both progress bars and the stop button move
     * right and the play button moves left by a fifth of the screen width, 216 pixels on a
     * 1080-pixel screen. Each view's signed offset goes into its tag so the inside slide can undo
     * it exactly.
     */
    private void animateViewsPositionOutside() {
        if (isAnimating) return;
        // Fallback for a call before screenWidth has been read in onActivityCreated.
        if (screenWidth == 0) {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        float translateDistance = screenWidth / 5.0f;
        // Only a view without a tag is moved, so a repeated paused state cannot push the controls
        // further out.
        if (progressBar1.getTag() == null) {
            progressBar1.animate()
                    .xBy(translateDistance)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            progressBar1.setTag(translateDistance);
        }
        if (progressBar2.getTag() == null) {
            progressBar2.animate()
                    .xBy(translateDistance)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            progressBar2.setTag(translateDistance);
        }
        if (mPlayPauseButton.getTag() == null) {
            mPlayPauseButton.animate().xBy(-1 * translateDistance)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            mPlayPauseButton.setTag(-1 * translateDistance);
        }
        if (mStopButton.getTag() == null) {
            mStopButton.animate().xBy(translateDistance)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            isAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            isAnimating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
            mStopButton.setTag(translateDistance);
        }

    }

    /**
     * Draws a vector drawable into a bitmap at its intrinsic size, because the marker icon factory
     * takes a bitmap here rather than a vector drawable.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = context.getDrawable(vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    /**
     * Starts the location service only when it is not listed among running services. From API 26
     * (VERSION_CODES.O) it is started with startForegroundService, before that with startService.
     */
    private void checkServiceIsRunning() {
        // The service is matched by its fully qualified class name, so this string must change if
        // the class is renamed or moved.
        if (!isMyServiceRunning("com.milenor.runmaster.service.LocationManagerService")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, LocationManagerService.class);
                context.startForegroundService(intent);
            } else {
                context.startService(new Intent(context, LocationManagerService.class));
            }
        }
    }

    /**
     * Resets the map with GoogleMap.clear, which removes every marker, line and overlay, then
     * nulls each field that pointed at a removed object so later code creates instead of updates
     * it. The tile overlays and the saved route are added again and the position marker is redrawn
     * at the current position. It needs a ready map.
     */
    private void clearMap() {
        mapGoogle.clear();
        arrayListLatLng.clear();
        gpxPolyline = null;
        gpxMarker = null;
        gpxEndMarker = null;
        gpxStartMarker = null;
        locationMarker = null;
        startMarker = null;
        endMarker = null;
        loadOsmMaps();
        drawSavedGPXtrack();
        if (currentLocation != null) animateGoogleMap(currentLocation, false, true); //center position to current position
    }

    /**
     * Asks before removing the loaded route. On confirm the list is emptied and saved as an empty
     * JSON list, a gpx status broadcast is sent, the route line, its two markers and the arrow are
     * removed, the position marker gets the plain location icon and the GPX icon turns grey again.
     */
    private void deleteGPXDialog() {
        AlertDialog alert;
        alert = new AlertDialog.Builder(context, R.style.MyDialogTheme).create();
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.info_dialog_delete_gpx_file));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                arrayListGPX.clear();
                Gson gson = new Gson();
                // An empty list serialises to an empty JSON array, which drawSavedGPXtrack later
                // reads back as no route.
                String json = gson.toJson(arrayListGPX);
                db.setDBValue(mApp.get_STRING_GPX_FILE(), json);
                Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
                intent.putExtra(mApp.get_PACKAGE_NAME() + ".status", "gpx");
                sendingBroadcast(intent);
                gpxPolyline.remove();
                gpxEndMarker.remove(); //--- end marker
                gpxStartMarker.remove(); //--- start marker
                gpxPolyline = null;
                gpxEndMarker = null;
                gpxStartMarker = null;
                if (gpxMarker != null) {
                    gpxMarker.remove();
                    gpxMarker = null;
                }
                markerIconBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_mylocation);
                if (locationMarker != null)
                    locationMarker.setIcon(markerIconBitmapDescriptor);
                ic_gpx.setBackgroundResource(R.drawable.xml_round_background_grey);
                dialog.dismiss();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Draws a route as a dotted blue line with start and end markers and turns the GPX icon red.
     * The list must hold at least one point, since get(0) throws on an empty list; both callers
     * pass only non-empty lists. A builder comes with a fresh import and fits the camera to the
     * route; a null builder, used when redrawing the saved route, leaves the camera alone.
     */
    private void drawGPXPolyline(ArrayList<LatLng> gpx, LatLngBounds.Builder builder) {
        //------------------ start marker
        MarkerOptions markerStartOptions = new MarkerOptions();
        markerStartOptions.flat(true);
        // Z-indexes stack the layers: tiles 0, route 0.5, route markers 0.6, track 1, distance
        // markers 3, start and end markers 4, direction arrow 4.9 and position marker 5.
        markerStartOptions.zIndex(0.6f);
        markerStartOptions.anchor(0.5f, 0.5f);
        markerStartOptions.position(gpx.get(0));
        markerStartOptions.title("Start");
        markerStartOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));

        //------------------ --- end marker
        MarkerOptions markerEndOptions = new MarkerOptions();
        markerEndOptions.flat(true);
        markerEndOptions.zIndex(0.6f);
        markerEndOptions.anchor(0.5f, 0.5f);
        markerEndOptions.position(gpx.get(gpx.size() - 1));
        markerEndOptions.title("End");
        markerEndOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));

        //Dotted pattern: dot, gap
        List<PatternItem> pattern = Arrays.asList(new Dot(), new Gap(15));
        PolylineOptions polylineOptions = new PolylineOptions()
                .pattern(pattern)
                .startCap(new RoundCap()).endCap(new RoundCap())
                .zIndex(0.5f)
                .width(MAPLINE_WIDTH * 1.5f)
                .color(Color.BLUE)
                .geodesic(true);
        polylineOptions.addAll(gpx);
        gpxPolyline = mapGoogle.addPolyline(polylineOptions);
        gpxStartMarker = mapGoogle.addMarker(markerStartOptions);    //------------------ start marker
        gpxEndMarker = mapGoogle.addMarker(markerEndOptions);  //------------------ end marker
        ic_gpx.setBackgroundResource(R.drawable.xml_round_background_red);

        if (builder != null) {
            // Padding is 0 because the margin is already built into the bounds by expandBounds.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    expandBounds(builder.build(), 1.5), 0);
            mapGoogle.animateCamera(cu);
        }
    }

    /**
     * Loads the route saved in the database into arrayListGPX and draws it without moving the
     * camera. When fromJson yields null the list stays empty and nothing is drawn.
     */
    private void drawSavedGPXtrack() {
        //------- draw saved gpx track
        Type type = new TypeToken<ArrayList<LatLng>>() {
        }.getType();
        Gson gson = new Gson();
        ArrayList<LatLng> gpx = gson.fromJson(db.getDBValue(mApp.get_STRING_GPX_FILE(), ""), type);
        // The list is replaced rather than appended to, because clearMap calls this again after
        // every map reset.
        arrayListGPX.clear();
        if (gpx != null) arrayListGPX.addAll(gpx);
        if (arrayListGPX.size() > 0) {
            drawGPXPolyline(arrayListGPX, null);
        }
    }

    /**
     * Gestures, zoom buttons and compass are on only in large-map mode, and animateGoogleMap reads
     * the zoom-control setting to decide whether to re-centre. The map toolbar stays off in both
     * modes.
     */
    private void enableMapUI(boolean visibilty) {
        mapGoogle.getUiSettings().setAllGesturesEnabled(visibilty); //(re-)enable gestures
        mapGoogle.getUiSettings().setZoomControlsEnabled(visibilty);
        mapGoogle.getUiSettings().setMapToolbarEnabled(false);
        mapGoogle.getUiSettings().setCompassEnabled(visibilty);
    }

    /**
     * Searches on a new thread for the route point nearest to target by great-circle distance; -1
     * means no candidate yet. Example: points 120 m, 40 m and 75 m away leave the 40 m point. With
     * an empty list the target itself is passed on. The result goes to receiveNearestLocation
     * while still on the worker thread.
     */
    private void findNearestPoint(final LatLng target, final List<LatLng> currentPoints) {
        new Thread(new Runnable() {
            public void run() {
                LatLng returnedPoint = target;
                if (returnedPoint != null && currentPoints != null) {
                    double distance = -1;
                    // Iterate over the List
                    for (int i = 0; i < currentPoints.size(); i++) {
                        LatLng testingPoint = currentPoints.get(i);
                        double tempDistance = SphericalUtil.computeDistanceBetween(target, testingPoint);
                        if (distance == -1 || tempDistance < distance) {
                            returnedPoint = testingPoint;
                            distance = tempDistance;
                        }
                    }
                    receiveNearestLocation(target, returnedPoint);
                }
            }
        }).start();
    }

    /**
     * Broadcasts status refresh; called from onResume and when the service reports startfeedback.
     */
    private void forceRefreshStatus() {
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        StringBuilder builder = new StringBuilder();
        final String status = builder.append(mApp.get_PACKAGE_NAME())
                .append(".status").toString();
        intent.putExtra(status, "refresh");
        sendingBroadcast(intent);
    }

    /**
     * Metric icons in the same order as the tags string array. The spinners rely on equal indexes
     * in both lists, and removing the same indexes from both keeps them aligned.
     */
    private ArrayList<Integer> getIconsArray() {
        return new ArrayList<>(Arrays.asList(R.drawable.ic_action_speed1_nodpi, R.drawable.ic_action_distance_nodpi,
                R.drawable.ic_action_speed1_avg_nodpi, R.drawable.ic_action_pace_nodpi, R.drawable.ic_action_steps_nodpi,
                R.drawable.ic_action_calorie_nodpi, R.drawable.ic_action_altup_nodpi, R.drawable.ic_action_altdown_nodpi,
                R.drawable.ic_action_hr_nodpi));
    }

    /**
     * Reads the system location mode. When the setting cannot be read, high accuracy is returned,
     * which lets the play button start without showing the settings dialog.
     */
    private int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
    }

    /**
     * Applies a service state to the UI once per change. OLDSTATE is updated after the switch, so
     * dismiss and unknown states are remembered as well. Example: states 1, 1, 2 run start_ui,
     * nothing, then pause_ui.
     */
    private void getLocationServiceStatus(int LocationServiceState) {
        if (OLDSTATE == LocationServiceState) {
            return;
        }
        // 0 = stopped, 1 = running, 2 = paused, 3 = dismiss, 4 = stopped with pending save screen
        switch (LocationServiceState) {
            case 0:
                Log.i(TAG, "stop_ui");
                stop_ui();
                break;
            case 1:
                Log.i(TAG, "start_ui");
                start_ui();
                break;
            case 2:
                Log.i(TAG, "pause_ui");
                pause_ui();
                break;
            case 3:
                Log.i(TAG, "dismiss");
                break;
            case 4:
                Log.i(TAG,"stop_ui (pending save screen)");
                stop_ui();
                break;
            default:
                break;
        }
        OLDSTATE = LocationServiceState;
        // Store state
    }

    /**
     * Formats seconds as hh:mm:ss. Example: 3725 s gives 1 h, 2 min, 5 s and shows 01:02:05. Hours
     * are not wrapped, so 100 hours print as 100.
     */
    private void getLocationServiceTime(int time) {
        int hh = time / 3600;
        int mm = (time % 3600) / 60;
        int ss = time % 60;
        // v_time is set in onActivityCreated; a time that arrives earlier is dropped.
        if (v_time == null) return;
        updateUI(v_time, String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss));
    }

    @SuppressLint("DefaultLocale")
    private void getLocationValues(LocationObject locationObject, boolean shouldBeZero) {
        double distance_kmh = locationObject.getDistanceKMH();
        double distance_mph = locationObject.getDistanceMPH();
        float speed_kmh = locationObject.getSpeedKMH();
        float speed_mph = locationObject.getSpeedMPH();
        if (shouldBeZero) {
            speed_kmh = 0;
            speed_mph = 0;
        }
        double speedAvg_kmh = locationObject.getSpeedAvgKMH();
        double speedAvg_mph = locationObject.getSpeedAvgMPH();
        int pace_kmh = locationObject.getPaceKMH();
        int pace_mph = locationObject.getPaceMPH();
        int altDo_kmh = locationObject.getAltDoKMH();
        int altUp_kmh = locationObject.getAltUpKMH();
        int altDo_mph = locationObject.getAltDoMPH();
        int altUp_mph = locationObject.getAltUpMPH();
        int calories = locationObject.getCalories();
        int steps = locationObject.getSteps();

        ArrayList<Double> arraylist_LAT = locationObject.getArraylist_LAT();
        ArrayList<Double> arraylist_LNG = locationObject.getArraylist_LNG();
        ArrayList<Float> arraylist_BEAR = locationObject.getArraylist_BEA();

        // Cap pace at 99:59
        if (pace_kmh > 5999) pace_kmh = 5999;
        if (pace_mph > 5999) pace_mph = 5999;

        String s_speed;
        String s_speedAvg;
        String s_pace;
        String s_distance;
        String s_steps;
        String s_calories;
        String s_altUp;
        String s_altDo;

        // flag_iskmh comes from the database through sendUserDataToService, which runs on resume
        // and after an activity change. Locale.US keeps a dot as the decimal separator whatever
        // the device language.
        if (flag_iskmh) {
            s_speed = String.format(Locale.US, "%.2f", speed_kmh);
            s_speedAvg = String.format(Locale.US, "%.2f", speedAvg_kmh);
            // Pace is seconds per unit split into m:ss; example 330 shows 5:30 and the cap 5999
            // shows 99:59.
            s_pace = String.format(Locale.US, "%d:%02d", pace_kmh / 60, pace_kmh % 60);
            // The stored distance is divided by 1000 and shown with two decimals; example 5234
            // shows 5.23.
            s_distance = String.format(Locale.US, "%.2f", distance_kmh / 1000);//distance in meter
            s_steps = String.valueOf(steps);
            s_calories = String.valueOf(calories);
            s_altUp = String.valueOf(altUp_kmh);
            s_altDo = String.valueOf(altDo_kmh);
        } else {
            s_speed = String.format(Locale.US, "%.2f", speed_mph);
            s_speedAvg = String.format(Locale.US, "%.2f", speedAvg_mph);
            s_pace = String.format(Locale.US, "%d:%02d", pace_mph / 60, pace_mph % 60);
            s_distance = String.format(Locale.US, "%.2f", distance_mph / 1000); //distance in meter
            s_steps = String.valueOf(steps);
            s_calories = String.valueOf(calories);
            s_altUp = String.valueOf(altUp_mph);
            s_altDo = String.valueOf(altDo_mph);
        }
        Log.d(TAG, "getLocationValues() speed: " + speed_kmh);
        Log.d(TAG, "getLocationValues() speedavg: " + speedAvg_kmh);

        setTextViewValues(tv_speed_1, tv_speed_2, tv_speed_3, s_speed);
        setTextViewValues(tv_distance_1, tv_distance_2, tv_distance_3, s_distance);
        setTextViewValues(tv_speedavg_1, tv_speedavg_2, tv_speedavg_3, s_speedAvg);
        setTextViewValues(tv_pace_1, tv_pace_2, tv_pace_3, s_pace);
        setTextViewValues(tv_steps_1, tv_steps_2, tv_steps_3, s_steps);
        setTextViewValues(tv_calories_1, tv_calories_2, tv_calories_3, s_calories);
        setTextViewValues(tv_altup_1, tv_altup_2, tv_altup_3, s_altUp);
        setTextViewValues(tv_altdown_1, tv_altdown_2, tv_altdown_3, s_altDo);
        // wasOnResume decides whether the whole track is redrawn. updatePolyline clears it once
        // the map is ready.
        updatePolyline(arraylist_LAT, arraylist_LNG, arraylist_BEAR, wasOnResume);
    }

    /**
     * An overlay counts as visible only at transparency 0; the setters use only 0 and 1.
     */
    private boolean getVisbleMapOsm1() {
        return tileOverlayOsm1 != null && tileOverlayOsm1.getTransparency() == 0F;
    }

    private boolean getVisbleMapOsm2() {
        return tileOverlayOsm2 != null && tileOverlayOsm2.getTransparency() == 0F;
    }

    /**
     * Broadcasts status weather; the weather menu item sends it when no location is known yet.
     */
    private void getweather() {
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        StringBuilder builder = new StringBuilder();
        final String status = builder.append(mApp.get_PACKAGE_NAME())
                .append(".status").toString();
        intent.putExtra(status, "weather");
        sendingBroadcast(intent);
    }

    /**
     * True only when the GPS provider itself is enabled; other location providers do not count.
     */
    private boolean hasGPSenabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * The picker allows 1 to 99 and starts from the App threshold. Its value is stored only when
     * import is pressed. The switch starts on and writes FLAG_GPX_LEAVE when toggled and when
     * import is pressed.
     */
    private void importGPXDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).create();
        @SuppressLint("InflateParams") final View view = View.inflate(context, R.layout.alertdialog_imageview_gpx, null);
        AppCompatTextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.info_dialog_import_gpx_file));

        final NumberPicker numberPicker = view.findViewById(R.id.np1);
        numberPicker.setMaxValue(99);
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);
        // The picker starts from the app's threshold every time, not from the last stored
        // VALUE_GPX_LEAVE, and NumberPicker keeps the value inside 1 to 99 because wrapping is
        // off.
        numberPicker.setValue(mApp.get_LOCATION_THRESHOLD_GPX_DISTANCE());
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d(TAG, "onValueChange: ");
            }
        });

        // Turning the switch off greys out and disables the picker; the flag is written at once
        // and again when import is pressed.
        final SwitchCompat switchCompat = view.findViewById(R.id.switch6);
        switchCompat.setChecked(true);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int value = isChecked ? 1 : 0;
                db.setDBValue(mApp.get_FLAG_GPX_LEAVE(), value);
                numberPicker.setEnabled(isChecked);
                numberPicker.setAlpha(isChecked ? 1f : 0.3f);
            }
        });

        // Import stores both settings, opens the file chooser and closes the dialog without
        // waiting for the file.
        AppCompatTextView gpx_import_button = view.findViewById(R.id.button_import);
        gpx_import_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.setDBValue(mApp.get_VALUE_GPX_LEAVE(), numberPicker.getValue());
                db.setDBValue(mApp.get_FLAG_GPX_LEAVE(), switchCompat.isChecked() ? 1 : 0);
                importGPXFile();
                alertDialog.dismiss();
            }
        });

        // set the custom layout
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        // The positive button is labelled cancel and only closes the dialog; importing goes
        // through the custom import view.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Opens a system chooser for any file type. The picked URI comes back in onActivityResult
     * under the RC_OPENFILE_2 request code, and the .gpx name check happens only later, in
     * parseGPXFile.
     */
    private void importGPXFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(
                Intent.createChooser(intent, ""),
                mApp.get_RC_OPENFILE_2());
    }

    /**
     * Moves the camera to the user's country when no position is known: the locale's display
     * country is geocoded on a worker thread and the result is posted back to the main looper. loc
     * starts at latitude and longitude 0, and a longitude of exactly 0 after the lookup is treated
     * as failure, in which case only the map container is faded in.
     */
    private void initMapsToCoarseLocation() {
        Log.d(TAG, "initMapsToCoarseLocation");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                final Location loc = new Location("location");

                Log.d(TAG, "initMapsToCoarseLocation: " + loc.getLatitude());
                try {
                    Locale locale = Locale.getDefault();
                    String country = locale.getDisplayCountry();

                    // Up to five matches are asked for and the first is used. An empty result
                    // throws IndexOutOfBoundsException and a null one NullPointerException; both
                    // are caught below like a network IOException.
                    List<Address> addresses = geocoder.getFromLocationName(country, 5);
                    final Address address = addresses.get(0);
                    double latitude = address.getLatitude();
                    double longitude = address.getLongitude();
                    loc.setLatitude(latitude);
                    loc.setLongitude(longitude);
                    Log.d(TAG, "initMapsToCoarseLocation: " + loc.getLatitude());
                } catch (IOException | IndexOutOfBoundsException | NullPointerException e) {
                    e.printStackTrace();
                    //location could not be geocoded
                    loc.setLongitude(0);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (loc.getLongitude() != 0) {
                            // Zoom 5 is applied once by animateGoogleMap and reset by
                            // onCameraIdle. newmarkerposition false keeps the position marker off
                            // this guessed point.
                            zoomlevel_at_start = 5f;
                            animateGoogleMap(loc, true, false);
                        } else {
                            if (layout_maps.getAlpha() == 0)
                                layout_maps.animate().alpha(1f).setDuration(150).start();
                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Starts a fresh track display: clears the map and zeroes both distance-marker counters.
     * updatePolyline also calls it before a full rebuild.
     */
    private void initMapsValues() {
        Log.d(TAG, "initMapsValues");
        clearMap();
        distance_1000 = 0;
        distance_1000_count = 0;
    }

    private boolean isMyServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recreates both tile overlays for premium users and keeps each one's shown or hidden state.
     * Visibility is read before the old overlays are removed, so it carries over to the new ones.
     * Without premium the method returns before adding anything, so no tile overlay is created.
     */
    private void loadOsmMaps() {
        Log.d(TAG, "loadOsmMaps()");

        boolean visible1 = getVisbleMapOsm1();
        boolean visible2 = getVisbleMapOsm2();
        if (tileOverlayOsm1 != null && tileOverlayOsm2 != null) {
            tileOverlayOsm1.remove();
            tileOverlayOsm1 = null;
            tileOverlayOsm2.remove();
            tileOverlayOsm2 = null;
        }
        boolean isPremium = db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 1;
        // The billing flag is read at call time, and this method runs only from onMapReady and
        // clearMap.
        if (!isPremium) return;
        Log.d(TAG, "loadOsmMaps() premium");
        // Tiles are requested for zoom levels 0 to 22; outside that range the provider returns
        // none.
        tileOverlayOsm1 = setUpMap(mapGoogle, mApp.get_OSM_URL_OPENCYCLE_OUTDOOR(), 0, 22, visible1);
        tileOverlayOsm2 = setUpMap(mapGoogle, mApp.get_OSM_URL_OPENCYCLE_TRANSPORT_DARK(), 0, 22, visible2);
    }

    /**
     * Applies the stored style index when the map is ready. Styles 0 to 4 use a built-in map type,
     * 3 and 4 with a raw JSON style, and hide both overlays; 5 and 6 turn the base map off with
     * MAP_TYPE_NONE and show one overlay instead. An unknown index changes nothing. It runs after
     * loadOsmMaps, so the overlays it shows already exist for premium users.
     */
    private void loadSavedMapStyle() {
        mapstyle = db.getDBValue(mApp.get_VALUE_MAPS_STYLE(), 0);
        Log.d(TAG, "loadSavedMapStyle(): " + mapstyle);
        switch (mapstyle) {
            case 0:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null); // reset
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null); // reset
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null); // reset
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 3:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(context, R.raw.map_in_night));
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 4:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(context, R.raw.map_in_retro));
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 5:
                mapGoogle.setMapStyle(null); // reset
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                setvisibleMapOsm1(true);
                setvisibleMapOsm2(false);
                break;
            case 6:
                mapGoogle.setMapStyle(null); // reset
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(true);
                break;
        }
    }

    /**
     * Lists the seven map styles, with a check mark on the current one and a premium badge on
     * entries 3 to 6 when the user has no subscription. Choosing such an entry without a
     * subscription opens the premium screen and leaves mapstyle and the stored value unchanged.
     * The list order must match the indexes used below and in loadSavedMapStyle.
     */
    @SuppressLint("DefaultLocale")
    private void mapsDialog() {
        // A local width that hides the field of the same name; the dialog height wraps its
        // content.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_list_item_activity);
        Objects.requireNonNull(dialog.getWindow()).setLayout((int) (screenWidth / 1.25), ViewGroup.LayoutParams.WRAP_CONTENT);
        AppCompatTextView btn_title = dialog.findViewById(R.id.data);
        btn_title.setText(getString(R.string.mapsstyle).toUpperCase());

        String[] strings = new String[]{getString(R.string.mapstyle_normal),
                getString(R.string.mapstyle_satellite), getString(R.string.mapstyle_terrain),
                getString(R.string.mapstyle_dark), getString(R.string.mapstyle_retro),
                getString(R.string.mapstyle_osm), getString(R.string.mapstyle_osm_dark)};
        int[] ints = new int[]{R.drawable.ic_map_default, R.drawable.ic_map_satellite, R.drawable.ic_map_terrain,
                R.drawable.ic_brightness_7_black_24dp, R.drawable.ic_brightness_5_black_24dp,
                R.drawable.ic_map_osm_outdoor, R.drawable.ic_map_osm_transport};
        final ArrayList<HashMap<String, String>> data = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            map.put("text", strings[i]);
            map.put("image", Integer.toString(ints[i]));
            data.add(map);
        }
        String[] from = {"image", "text"};
        int[] to = {R.id.list_image, R.id.text};
        ListAdapter adapter = new SimpleAdapter(context, data, R.layout.list_item_mapselection,
                from, to) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                AppCompatTextView text = view.findViewById(R.id.text);
                AppCompatImageView ic_check = view.findViewById(R.id.iv_ceck);
                AppCompatImageView ic_premium = view.findViewById(R.id.iv_premium);
                ic_premium.setVisibility(View.INVISIBLE);
                text.setAllCaps(true);
                if (position == mapstyle) {
                    ic_check.setVisibility(View.VISIBLE);
                } else {
                    ic_check.setVisibility(View.INVISIBLE);
                }
                // position above 2 covers the night, retro and both tile styles, the ones that
                // need a subscription.
                if (position > 2 && db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 0) {
                    ic_premium.setVisibility(View.VISIBLE);
                }
                return view;
            }
        };
        final ListView list = dialog.findViewById(android.R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                //1 = MAP_TYPE_NORMAL, 2 = MAP_TYPE_SATELLITE, 3 = MAP_TYPE_TERRAIN
                if (mapstyle == position) {
                    dialog.dismiss();
                    return;
                }
                // The container is hidden while the style changes and faded back in over 500 ms
                // after the switch, also when the premium screen was opened instead.
                layout_maps.setAlpha(0);
                // The subscription flag is read from the database at the moment of the click.
                boolean isSubscribed = db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 1;
                switch (position) {
                    case 0:
                        setvisibleMapOsm1(false);
                        setvisibleMapOsm2(false);
                        mapstyle = position;
                        mapGoogle.setMapStyle(null); // reset
                        mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 0);
                        break;
                    case 1:
                        setvisibleMapOsm1(false);
                        setvisibleMapOsm2(false);
                        mapstyle = position;
                        mapGoogle.setMapStyle(null); // reset
                        mapGoogle.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 1);
                        break;
                    case 2:
                        setvisibleMapOsm1(false);
                        setvisibleMapOsm2(false);
                        mapstyle = position;
                        mapGoogle.setMapStyle(null); // reset
                        mapGoogle.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 2);
                        break;
                    case 3:
                        if (!isSubscribed) {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            mapstyle = position;
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(false);
                            mapGoogle.setMapStyle(MapStyleOptions
                                    .loadRawResourceStyle(context, R.raw.map_in_night));
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 3);
                        }
                        break;
                    case 4:
                        if (!isSubscribed) {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            mapstyle = position;
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(false);
                            mapGoogle.setMapStyle(MapStyleOptions
                                    .loadRawResourceStyle(context, R.raw.map_in_retro));
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 4);
                        }
                        break;
                    case 5:
                        if (!isSubscribed) {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            mapstyle = position;
                            mapGoogle.setMapStyle(null); // reset
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                            setvisibleMapOsm1(true);
                            setvisibleMapOsm2(false);
                            db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 5);
                        }
                        break;
                    case 6:
                        if (!isSubscribed) {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            mapstyle = position;
                            mapGoogle.setMapStyle(null); // reset
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(true);
                            db.setDBValue(mApp.get_VALUE_MAPS_STYLE(), 6);
                        }
                        break;
                }
                layout_maps.animate().alpha(1f).setDuration(500).start();
                Log.d(TAG, "loadSavedMapStyle(): " + mapstyle);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks the user to switch location mode to high accuracy; OK opens the system location
     * settings and cancel only closes the dialog.
     */
    private void openLocationSettingsDialog() {
        AlertDialog alert;
        alert = new AlertDialog.Builder(context, R.style.MyDialogTheme).create();
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.info_dialog_set_high_accuracy));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Reads a GPX file from a content URI on a worker thread. When the file yields points they are
     * saved as JSON, a gpx status is broadcast and drawing is posted to the main thread. Tracks
     * take precedence: if the file has any track, its routes are not read. Every failure path ends
     * in a toast posted to the main thread.
     */
    private void parseGPXFile(Uri uri) {
        Log.d(TAG, "gpx uri: " + uri.toString());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects every point so drawGPXPolyline can fit the camera around the whole
                // route.
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Parse the file
                Gpx parsedGpx = null;
                GPXParser parser = new GPXParser();
                final ArrayList<LatLng> gpx = new ArrayList<>();
                try {
                    // Only names ending in lowercase ".gpx" with at least one character before it
                    // pass (see validateInput). A document provider's URI ends in a document id,
                    // so the name it shows the user is checked where it has one. Any exception
                    // while opening or parsing leaves parsedGpx null and ends in the error toast.
                    String filename = uri.getLastPathSegment();
                    // The cursor is closed by try-with-resources; a null or empty cursor leaves
                    // the URI's last path segment as the name.
                    try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) filename = cursor.getString(0);
                    }
                    // A URI with neither a path segment nor a display name gives null,
                    // requireNonNull throws, and the outer catch turns that into the parse-error
                    // toast.
                    if (!validateInput(Objects.requireNonNull(filename))) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                toastHelper.showtoast(getString(R.string.info_error_filname), Toast.LENGTH_LONG);
                            }
                        });
                        return;
                    }
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    parsedGpx = parser.parse(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (parsedGpx != null) {
                    // Collect the points of the parsed file
                    List<Track> tracks = parsedGpx.getTracks();
                    List<Route> routes = parsedGpx.getRoutes();

                    // All tracks and segments are joined into one list in file order; example: one
                    // track with segments of 50 and 30 points gives 80 points.
                    if (tracks.size() > 0) {
                        for (int i = 0; i < tracks.size(); i++) {
                            Track track = tracks.get(i);
                            List<TrackSegment> segments = track.getTrackSegments();
                            for (int j = 0; j < segments.size(); j++) {
                                TrackSegment segment = segments.get(j);
                                for (Point p : segment.getTrackPoints()) {
                                    gpx.add(new LatLng(p.getLatitude(), p.getLongitude()));
                                    builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
                                }
                            }
                        }
                    } else if (routes.size() > 0) {
                        for (int i = 0; i < routes.size(); i++) {
                            Route route = routes.get(i);
                            List<RoutePoint> routePoints = route.getRoutePoints();
                            for (int j = 0; j < routePoints.size(); j++) {
                                RoutePoint point = routePoints.get(j);
                                gpx.add(new LatLng(point.getLatitude(), point.getLongitude()));
                                builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                            }
                        }
                    }
                    // A file that parses but contains no points is reported with the same toast as
                    // a parse failure.
                    if (gpx.size() > 0) {
                        Gson gson = new Gson();
                        String json = gson.toJson(gpx);
                        // The database and the broadcast are updated from this worker thread,
                        // before the line is drawn on the main thread.
                        db.setDBValue(mApp.get_STRING_GPX_FILE(), json);
                        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
                        intent.putExtra(mApp.get_PACKAGE_NAME() + ".status", "gpx");
                        sendingBroadcast(intent);
                        // Adding the points to the route list and drawing them are posted to the
                        // main thread, which alone changes that list.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                arrayListGPX.addAll(gpx);
                                drawGPXPolyline(gpx, builder);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                toastHelper.showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
                            }
                        });
                    }
                } else {
                    Log.e(TAG, "Error parsing gpx track!");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            toastHelper.showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Broadcasts status pause. The UI does not change here; pause_ui runs when state 2 arrives
     * through the receiver.
     */
    private void pause() {
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        StringBuilder builder = new StringBuilder();
        final String status = builder.append(mApp.get_PACKAGE_NAME())
                .append(".status").toString();
        intent.putExtra(status, "pause");
        sendingBroadcast(intent);
    }

    /**
     * Paused look: both flags true, the navigation bar message sent, the controls slid apart, the
     * stop button raised by 8 dp, the play icon shown and the current speed forced to 0.00.
     */
    private void pause_ui() {
        sw_flag_run = true;
        sw_flag_pause = true;
        actionNavBar();
        animateViewsPositionOutside();
        mStopButton.setElevation(mApp.dpToPx(8));
        mPlayPauseButton.setState(MaterialPlayPauseDrawable.State.Play);
        mPlayPauseButton.setBackground(context.getDrawable(R.drawable.play_pause_button_background));
        String speed = String.format(Locale.US, "%.2f", 0f);
        setTextViewValues(tv_speed_1, tv_speed_2, tv_speed_3, speed);
        // The label above the timer shows the paused text; start_ui and stop_ui set it back to the
        // duration label.
        v_pause.setText(getString(R.string.paused_workout));
    }

    /**
     * Builds the direction arrow at the user's position, rotated by the heading from the user to
     * the nearest route point, in degrees clockwise from north, for example 90 for a point due
     * east. It runs on the search thread, so only the options and bitmap are prepared here and
     * adding the marker is posted to the main looper.
     */
    private void receiveNearestLocation(LatLng target, LatLng nearest) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.flat(true);
        markerOptions.zIndex(4.9f);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(target);
        markerOptions.icon(bitmapDescriptorFromVector(context, R.drawable.ic_outline_navigation_72));
        markerOptions.rotation((float) SphericalUtil.computeHeading(target, nearest));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                gpxMarker = mapGoogle.addMarker(markerOptions);
            }
        });
    }

    /**
     * Moves the north-east corner v diagonal lengths due south and the south-west corner the same
     * distance due north, and returns the box spanning the two moved points; longitudes stay the
     * same. Example: a route 1 km tall with a 2 km diagonal and v 1.5 moves each corner 3 km, so
     * the box reaches 2 km beyond the route to the north and to the south.
     */
    private static LatLngBounds expandBounds(LatLngBounds bounds, double v) {
        final double extentLength = SphericalUtil.computeDistanceBetween(bounds.northeast, bounds.southwest);
        final LatLng newNortheast = SphericalUtil.computeOffset(bounds.northeast, v * extentLength, -180);
        final LatLng newSouthwest = SphericalUtil.computeOffset(bounds.southwest, v * extentLength, 0);
        return LatLngBounds.builder().include(newNortheast).include(newSouthwest).build();
    }

    /**
     * After 250 ms opens the save screen when the snapshot has any distance, passing the id of the
     * temporary database row; otherwise shows a toast and broadcasts nosave.
     */
    private void saveWorkoutScreen(final LocationObject locationObject) {
        if (locationObject != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The km-based distance is tested in both unit modes; 0 means nothing was
                    // recorded.
                    if (locationObject.getDistanceKMH() > 0)
                    {
                        startActivity(new Intent()
                                .setClass(activity, SaveWorkoutActivity.class)
                                .putExtra("locationobject", mApp.get_LOCATIONOBJECT_TEMP()));
                        fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    else {
                        toastHelper.showtoast(getString(R.string.toast_no_route_recorded), Toast.LENGTH_LONG);
                        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
                        StringBuilder builder = new StringBuilder();
                        final String status = builder.append(mApp.get_PACKAGE_NAME())
                                .append(".status").toString();
                        intent.putExtra(status, "nosave");
                        sendingBroadcast(intent);
                    }
                }
            }, 250);
        }
    }

    /**
     * Reads the user profile and preferences from the database, keeps the three flags this page
     * uses itself and broadcasts all values in one intent under package-prefixed keys. It runs on
     * resume, on startfeedback and after an activity change.
     */
    private void sendUserDataToService() {
        String[] stringsActivitiesNames = context.getResources().getStringArray(R.array.activities_names_array);
        String act_type = db.getDBValue(mApp.get_STRING_ACTIVITY_TYPE(), mApp.get_STRING_ACTIVITY_TYPE_DEFAULT());
        // The default display name is taken by index from the localised names array.
        String act_type_name = db.getDBValue(mApp.get_STRING_ACTIVITY_TYPE_NAME(), stringsActivitiesNames[mApp.get_STRING_ACTIVITY_TYPE_NAME_DEFAULT()]);
        String act_image_name = db.getDBValue(mApp.get_STRING_ACTIVITY_IMAGE_NAME(), mApp.get_STRING_ACTIVITY_IMAGE_NAME_DEFAULT());
        int weight = db.getDBValue(mApp.get_STRING_USER_WEIGHT(), mApp.get_STRING_USER_WEIGHT_DEFAULT());
        int gender = db.getDBValue(mApp.get_STRING_USER_GENDER(), mApp.get_STRING_USER_GENDER_DEFAULT());
        boolean isFit = db.getDBValue(mApp.get_FLAG_APP_FIT(), 0) == 1;
        boolean iskmh = db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;
        boolean isPause = db.getDBValue(mApp.get_FLAG_APP_AUTOPAUSE(), 0) == 1;
        boolean isNorth = db.getDBValue(mApp.get_FLAG_APP_MAP_NORTH(), 0) == 1;
        boolean isPauseVib = db.getDBValue(mApp.get_FLAG_APP_AUTOPAUSE_VIB(), 0) == 1;
        boolean isLong = db.getDBValue(mApp.get_FLAG_APP_LONGCLICK(), 0) == 1;
        int pauseSens = db.getDBValue(mApp.get_FLAG_APP_AUTOPAUSE_SEN(), 1);
        // These cached flags drive units, map rotation and hold-to-confirm on this page;
        // setUnitsTotextViews in onResume depends on flag_iskmh being set here first.
        flag_iskmh = iskmh;
        flag_north = isNorth;
        flag_long = isLong;

        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        StringBuilder builder = new StringBuilder();
        final String name = builder.append(mApp.get_PACKAGE_NAME())
                .append(".activity").toString();
        intent.putExtra(name, act_type);
        builder = new StringBuilder();
        final String name_activity_name = builder.append(mApp.get_PACKAGE_NAME())
                .append(".activity_name").toString();
        intent.putExtra(name_activity_name, act_type_name);
        builder = new StringBuilder();
        final String name_activity_image_name = builder.append(mApp.get_PACKAGE_NAME())
                .append(".activity_image_name").toString();
        intent.putExtra(name_activity_image_name, act_image_name);
        builder = new StringBuilder();
        final String name_weight = builder.append(mApp.get_PACKAGE_NAME())
                .append(".weight").toString();
        intent.putExtra(name_weight, weight);
        builder = new StringBuilder();
        final String name_gender = builder.append(mApp.get_PACKAGE_NAME())
                .append(".gender").toString();
        intent.putExtra(name_gender, gender);
        builder = new StringBuilder();
        final String name_iskmh = builder.append(mApp.get_PACKAGE_NAME())
                .append(".iskmh").toString();
        intent.putExtra(name_iskmh, iskmh);
        builder = new StringBuilder();
        final String isPauseString = builder.append(mApp.get_PACKAGE_NAME())
                .append(".isPause").toString();
        intent.putExtra(isPauseString, isPause);
        intent.putExtra(mApp.get_PACKAGE_NAME()
                + ".isFit", isFit);
        intent.putExtra(mApp.get_PACKAGE_NAME()
                + ".isPauseVib", isPauseVib);
        intent.putExtra(mApp.get_PACKAGE_NAME()
                + ".PauseSen", pauseSens);

        sendingBroadcast(intent);
    }

    /**
     * Limits each broadcast to this app's package, so only its own receivers get it; this page's
     * receiver is registered as not exported in onResume.
     */
    private void sendingBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Called from the posted end of a full rebuild so appending continues from the rebuilt marker
     * count.
     */
    private void set1kmCounter(int counter) {
        distance_1000_count = counter;
    }

    /**
     * Called with the distance left over after the last marker of a full rebuild.
     */
    private void set1kmDistance(double distance) {
        distance_1000 = distance;
    }

    /**
     * Adds the end marker at the newest track point once per track, only when a start marker
     * exists, and zeroes the speed. clearMap nulls endMarker, so the next track can get its own.
     */
    private void setEndMarker() {
        if (endMarker == null && startMarker != null && lastObjectLocation != null && mapGoogle != null) {
            endMarker = new MarkerOptions();
            endMarker.flat(true);
            endMarker.zIndex(4);
            endMarker.anchor(0.5f, 0.5f);
            endMarker.position(new LatLng(lastObjectLocation.getLatitude(), lastObjectLocation.getLongitude()));
            endMarker.title("End");
            endMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));
            mapGoogle.addMarker(endMarker);   //------------------ --- end marker
            String speed = String.format(Locale.US, "%.2f", 0f);
            setTextViewValues(tv_speed_1, tv_speed_2, tv_speed_3, speed);
        }
    }

    /**
     * Maps accuracy in metres to a three-colour icon: up to threshold 1 green, up to threshold 2
     * yellow, above that red. Threshold 2 is also the largest accuracy at which the play button
     * starts a new workout.
     */
    private void setGpsQualityImg(float accuracyQuality) {
        Log.d(TAG, "setGpsQualityImg accuracy: " + accuracyQuality);
        if (accuracyQuality <= mApp.get_LOCATION_THRESHOLD_ACCURACY_1()) {
            ic_gpsstatus.setImageDrawable(context.getDrawable(R.drawable.gps_status_green_nodpi));
        } else if (accuracyQuality <= mApp.get_LOCATION_THRESHOLD_ACCURACY_2()) {
            ic_gpsstatus.setImageDrawable(context.getDrawable(R.drawable.gps_status_yellow_nodpi));
        } else {
            ic_gpsstatus.setImageDrawable(context.getDrawable(R.drawable.gps_status_red_nodpi));
        }
    }

    /**
     * Shows exactly one of the nine value blocks in a row: all are hidden first, then the block
     * for textItem. A textItem of -1, which indexOf returns for an item not in the list, leaves
     * the row empty.
     */
    private void setLayout(int itemDigit, int textItem) {
        allViewsInvisible(itemDigit);
        if (itemDigit == 1) {
            switch (textItem) {
                case 0:
                    l_value0_1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    l_value1_1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    l_value2_1.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    l_value3_1.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    l_value4_1.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    l_value5_1.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    l_value6_1.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    l_value7_1.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    l_value8_1.setVisibility(View.VISIBLE);
                    break;
            }
        }
        if (itemDigit == 2) {
            switch (textItem) {
                case 0:
                    l_value0_2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    l_value1_2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    l_value2_2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    l_value3_2.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    l_value4_2.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    l_value5_2.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    l_value6_2.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    l_value7_2.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    l_value8_2.setVisibility(View.VISIBLE);
                    break;
            }
        }
        if (itemDigit == 3) {
            switch (textItem) {
                case 0:
                    l_value0_3.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    l_value1_3.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    l_value2_3.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    l_value3_3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    l_value4_3.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    l_value5_3.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    l_value6_3.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    l_value7_3.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    l_value8_3.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds the start marker once per track; clearMap nulls startMarker so a new track gets a new
     * one.
     */
    private void setStartmarker(LatLng start) {
        if (startMarker == null && mapGoogle != null) {
            startMarker = new MarkerOptions();
            startMarker.flat(true);
            startMarker.zIndex(4);
            startMarker.anchor(0.5f, 0.5f);
            startMarker.position(start);
            startMarker.title("Start");
            startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
            mapGoogle.addMarker(startMarker);
        }
    }

    /**
     * Every metric has one view in each of the three rows, and all three always get the same text.
     */
    private void setTextViewValues(AppCompatTextView tv_value1, AppCompatTextView tv_value2, AppCompatTextView tv_value3, String value) {
        tv_value1.setText(value);
        tv_value2.setText(value);
        tv_value3.setText(value);
    }

    /**
     * Sets the unit labels for the chosen unit system and resets the heart rate to 0 until a
     * sensor broadcast arrives.
     */
    private void setUnitsTotextViews(boolean SpeedUnit_kmh) {
        String unitSpeed = SpeedUnit_kmh ? "km/h" : "mph";                 //speed
        String unitDistance = SpeedUnit_kmh ? "km" : "mi";                 //distance covered
        String unitSpeedAvg = SpeedUnit_kmh ? "\u00D8" + "km/h" : "\u00D8" + "mph";         //average speed
        String unitPace = SpeedUnit_kmh ? "min/km" : "min/mi";            //average pace
        String unitAltitude = SpeedUnit_kmh ? "m" : "ft";                   //altitude
        String unitHeartRate = SpeedUnit_kmh ? "s/min" : "bpm";                 //heart rate

        setTextViewValues(tv_speed_1a, tv_speed_2a, tv_speed_3a, unitSpeed);
        setTextViewValues(tv_distance_1a, tv_distance_2a, tv_distance_3a, unitDistance);
        setTextViewValues(tv_speedavg_1a, tv_speedavg_2a, tv_speedavg_3a, unitSpeedAvg);
        setTextViewValues(tv_pace_1a, tv_pace_2a, tv_pace_3a, unitPace);
        setTextViewValues(tv_altup_1a, tv_altup_2a, tv_altup_3a, unitAltitude);
        setTextViewValues(tv_altdown_1a, tv_altdown_2a, tv_altdown_3a, unitAltitude);
        setTextViewValues(tv_hr_1a, tv_hr_2a, tv_hr_3a, unitHeartRate);
        setTextViewValues(tv_hr_1, tv_hr_2, tv_hr_3, String.valueOf(0));
    }

    /**
     * Adds a tile overlay with 256-pixel tiles that fills the {z}, {x} and {y} placeholders of the
     * template URL. Example: a template ending in /{z}/{x}/{y}.png with z 12, x 2200 and y 1343
     * ends in /12/2200/1343.png. Returning null outside the zoom range gives no tile there.
     */
    private TileOverlay setUpMap(GoogleMap googleMap, final String overlaySource, int minZoom, int maxZoom, boolean visible) {
        final TileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int z) {
                String s = overlaySource.replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);
                if (z < minZoom || z > maxZoom)
                    return null;
                try {
                    return new URL(s);
                } catch (final MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
        tileOverlayOptions.zIndex(0F);
        TileOverlay tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
        // Transparency 1 keeps the overlay on the map but invisible; 0 shows it fully.
        tileOverlay.setTransparency(visible ? 0 : 1);
        return tileOverlay;
    }

    private void setvisibleMapOsm1(boolean show) {
        if (tileOverlayOsm1 != null)
            tileOverlayOsm1.setTransparency(show ? 0 : 1);
    }

    private void setvisibleMapOsm2(boolean show) {
        if (tileOverlayOsm2 != null)
            tileOverlayOsm2.setTransparency(show ? 0 : 1);
    }

    /**
     * When nothing runs and GPS is on, the countdown screen comes first and the start broadcast is
     * sent later from the receiver's startaftercountdown branch. Otherwise, for a resume from
     * pause or with GPS off, the service is started if needed and start is broadcast at once.
     */
    private void start() {
        if (!sw_flag_run && !sw_flag_pause && hasGPSenabled()) {
            // onPause checks mApp.isCountdownActivity() and keeps the receiver registered while
            // the countdown screen is up, so startaftercountdown still reaches this page.
            mApp.startCountdownActivity();
            startActivity(new Intent()
                    .setClass(context, CountdownActivity.class));
            fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            checkServiceIsRunning();
            Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
            StringBuilder builder = new StringBuilder();
            final String status = builder.append(mApp.get_PACKAGE_NAME())
                    .append(".status").toString();
            intent.putExtra(status, "start");
            sendingBroadcast(intent);
        }
    }

    /**
     * Running look: run flag on, pause flag off, navigation bar message sent, controls slid back,
     * stop button flat and the pause icon shown.
     */
    private void start_ui() {
        sw_flag_run = true;
        sw_flag_pause = false;
        actionNavBar();
        animateViewsPositionInside();
        mStopButton.setElevation(mApp.dpToPx(0));
        mPlayPauseButton.setState(MaterialPlayPauseDrawable.State.Pause);
        mPlayPauseButton.setBackground(context.getDrawable(R.drawable.play_pause_button_background2));
        v_pause.setText(getString(R.string.duration));
    }

    /**
     * Broadcasts status stop; stop_ui runs when state 0 or 4 arrives through the receiver.
     */
    private void stop() {
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        StringBuilder builder = new StringBuilder();
        final String status = builder.append(mApp.get_PACKAGE_NAME())
                .append(".status").toString();
        intent.putExtra(status, "stop");
        sendingBroadcast(intent);
    }

    private void stopNavBar() {
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        intent.putExtra(mApp.get_PACKAGE_NAME() + ".setnavbar", 0);
        sendingBroadcast(intent);
    }

    /**
     * Idle look: both flags off, controls slid back, play icon shown, and the end marker placed at
     * the last track point if a start marker exists.
     */
    private void stop_ui() {
        sw_flag_pause = false;
        sw_flag_run = false;
        stopNavBar();
        animateViewsPositionInside();
        mStopButton.setElevation(mApp.dpToPx(0));
        mPlayPauseButton.setState(MaterialPlayPauseDrawable.State.Play);
        mPlayPauseButton.setBackground(context.getDrawable(R.drawable.play_pause_button_background));
        v_pause.setText(getString(R.string.duration));
        setEndMarker();
    }

    /**
     * Draws a number centred on a translucent grey disc for the distance markers. The side of the
     * square bitmap is the descent plus 1.5 times the ascent; with an ascent of 40 and a descent
     * of 10 it is 70 pixels, the radius 35, and the text is centred at x 35 with its baseline at y
     * 50.
     */
    private Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // A solid color used to draw in the background.
        Paint fillpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillpaint.setColor(0xFFCCCCCC);
        // Alpha 180 out of 255 makes the disc about 70 percent opaque.
        fillpaint.setAlpha(180);

        float baseline = -paint.ascent(); // ascent() is negative
        float size = 1.5f * baseline;
        Bitmap image = Bitmap.createBitmap((int) (paint.descent() + size), (int) (paint.descent() + size), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        int width = image.getWidth();
        int height = image.getHeight();
        float radius = Math.min(height, width) / 2;
        canvas.drawCircle(width / 2f, height / 2f, radius, fillpaint);
        canvas.drawText(text, radius, baseline * 1.25f, paint);
        return image;
    }

    /**
     * Enlarges the map: hides the lower value rows and the tap area, animates the top padding from
     * large to small over 180 ms, fades the layer and GPX icons in again and turns on map
     * gestures. It does nothing while the rows are already hidden; a tap on the values area in
     * onActivityCreated reverses it.
     */
    private void toggleMapSize() {
        if (mapGoogle == null) return;
        if (l_value_below.getVisibility() == View.VISIBLE) {
            l_value_below.setVisibility(View.GONE);
            layout_mapViewsTouch.setVisibility(View.GONE);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(mapViewPaddingLarge, mapViewPaddingSmall);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(180);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    layout_maps.setPadding(0, (Integer) animator.getAnimatedValue(), 0, 0);
                }
            });
            // Start Animation
            valueAnimator.start();
            ic_layer.setAlpha(0f);
            ic_layer.animate().alpha(1f).setDuration(150).setStartDelay(250).start();
            ic_gpx.setAlpha(0f);
            ic_gpx.animate().alpha(1f).setDuration(150).setStartDelay(250).start();

            enableMapUI(true);

        }
    }

    /**
     * Extends or rebuilds the drawn track from the snapshot's coordinate arrays, keeps the
     * distance markers counting, places the start marker once and re-centres the map. The
     * latitude, longitude and bearing arrays are parallel; with fewer than two points nothing is
     * drawn.
     */
    private void updatePolyline(final ArrayList<Double> arraylist_LAT,
                                final ArrayList<Double> arraylist_LNG,
                                final ArrayList<Float> arraylist_BEAR,
                                final boolean redrawWholeTrack) {
        Log.d(TAG, "updatePolyline recreate: " + redrawWholeTrack);
        if (mapGoogle == null) return;
        // Cleared once the map is ready, so that only the first location object after onResume
        // that reaches the map takes the full-rebuild branch. Every later call appends just the
        // newest segment.
        wasOnResume = false;
        // A single point has no segment to draw; wasOnResume is already false at this point.
        if (arraylist_LAT.size() < 2) {
            return;
        }

        if (layout_maps.getAlpha() == 0)
            layout_maps.animate().alpha(1f).setDuration(150).start();

        Location locationStart = new Location("");
        locationStart.setLatitude(arraylist_LAT.get(0));
        locationStart.setLongitude(arraylist_LNG.get(0));
        Location locationPrevious = new Location("");
        locationPrevious.setLatitude(arraylist_LAT.get(arraylist_LAT.size() - 2));
        locationPrevious.setLongitude(arraylist_LNG.get(arraylist_LNG.size() - 2));
        Location locationNew = new Location("");
        locationNew.setLatitude(arraylist_LAT.get(arraylist_LAT.size() - 1));
        locationNew.setLongitude(arraylist_LNG.get(arraylist_LNG.size() - 1));
        // The bearing array needs an entry for the newest point; get on an empty list throws.
        locationNew.setBearing(arraylist_BEAR.get(arraylist_BEAR.size() - 1));

        LatLng locationPrevious_latLng = new LatLng(locationPrevious.getLatitude(), locationPrevious.getLongitude());
        LatLng locationNew_latLng = new LatLng(locationNew.getLatitude(), locationNew.getLongitude());

        final LatLng startLatLng = new LatLng(locationStart.getLatitude(), locationStart.getLongitude());

        // redrawWholeTrack is the wasOnResume flag. When false, the map still holds the earlier
        // segments and one segment is appended. When true, the else branch calls initMapsValues,
        // which clears the whole map and zeroes both distance counters before the track is rebuilt
        // in the background, so the rebuilt markers are not doubled.
        if (!redrawWholeTrack) {
            mapGoogle.addPolyline(new PolylineOptions()
                    .add(locationPrevious_latLng, locationNew_latLng)
                    .width(MAPLINE_WIDTH)
                    .color(ContextCompat.getColor(context, R.color.colorAccent))
                    .zIndex(1f)
                    .startCap(new RoundCap())
                    .endCap(new RoundCap())
                    .geodesic(true));

            // scale so that 1000 units mark one mile in mph mode
            double distanceStep = mApp.getDistanceMeter(locationPrevious, locationNew);
            if (!flag_iskmh) distanceStep *= 0.62137119224;
            // Example in km mode: at 980 a step of 30 gives 1010, marker 1 is placed at the new
            // point and the counter restarts at 0, so the 10 over are not carried, unlike the
            // rebuild below.
            distance_1000 += distanceStep;
            if (distance_1000 >= 1000) {
                distance_1000 = 0;
                distance_1000_count += 1;
                final MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.zIndex(3);
                markerOptions.position(locationNew_latLng);
                String number = String.valueOf(distance_1000_count);
                // Marker title such as 3km or 3mi, shown when the marker is tapped.
                markerOptions.title(number + (flag_iskmh ? "km" : "mi"));

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(number, 50f, Color.BLACK)));

                mapGoogle.addMarker(markerOptions);
            }
        } else {
            //Run file in background thread
            initMapsValues();
            // The unit is fixed before the thread starts, so every rebuilt marker uses the same
            // unit.
            final String temp_unit = flag_iskmh ? "km" : "mi";
            new Thread(new Runnable() {
                public void run() {
                    final PolylineOptions polylineOptions = new PolylineOptions()
                            .startCap(new RoundCap())
                            .endCap(new RoundCap())
                            .zIndex(1f)
                            .width(MAPLINE_WIDTH)
                            .color(ContextCompat.getColor(context, R.color.colorAccent))
                            .geodesic(true);
                    double distanceCounter = 0;
                    int thousandCounter = 0;
                    // Point 0 is paired with itself, so the first step is 0 and the rebuild count
                    // starts at the track's first point.
                    for (int i = 0; i < arraylist_LAT.size(); i++) {


                        Location locationBefore = new Location("");
                        if (i > 0) {
                            locationBefore.setLatitude(arraylist_LAT.get(i - 1));
                            locationBefore.setLongitude(arraylist_LNG.get(i - 1));
                        } else {
                            locationBefore.setLatitude(arraylist_LAT.get(i));
                            locationBefore.setLongitude(arraylist_LNG.get(i));
                        }
                        Location locationnew = new Location("");
                        locationnew.setLatitude(arraylist_LAT.get(i));
                        locationnew.setLongitude(arraylist_LNG.get(i));

                        // Points go into the shared list that initMapsValues emptied just before
                        // this thread started.
                        arrayListLatLng.add(new LatLng(locationnew.getLatitude(), locationnew.getLongitude()));
                        // scale so that 1000 units mark one mile in mph mode
                        double distanceStep = mApp.getDistanceMeter(locationBefore, locationnew);
                        if (!flag_iskmh) distanceStep *= 0.62137119224;
                        distanceCounter += distanceStep;
                        if (distanceCounter >= 1000) {
                            // The overshoot is carried into the next kilometre or mile: at 1010
                            // the counter continues from 10.
                            distanceCounter = distanceCounter - 1000;
                            thousandCounter += 1;
                            final int finalCounter = thousandCounter;
                            // Map objects are touched only on the main thread, so each distance
                            // marker is posted there. finalCounter freezes the count because the
                            // loop keeps changing thousandCounter.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    mapGoogle.addMarker(new MarkerOptions()
                                            .zIndex(3)
                                            .position(new LatLng(locationnew.getLatitude(), locationnew.getLongitude()))
                                            .title(finalCounter + temp_unit)
                                            .icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(String.valueOf(finalCounter), 50f, Color.BLACK))));
                                }
                            });
                        }

                    }
                    // The whole track becomes one polyline, added on the main looper after the
                    // loop; the marker posts from inside the loop are queued ahead of it.
                    polylineOptions.addAll(arrayListLatLng);

                    final int finalCounter1 = thousandCounter;
                    final double finalDistanceLeft = distanceCounter;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            mapGoogle.addPolyline(polylineOptions);
                            // Hands the rebuilt totals to the live counters so later appends
                            // continue the same count and distance.
                            set1kmCounter(finalCounter1);
                            set1kmDistance(finalDistanceLeft);
                        }
                    });
                }
            }).start();
        }

        // Runs in both branches; after a rebuild clearMap has nulled startMarker, so the start
        // marker is drawn again at the first track point.
        if (startMarker == null && mapGoogle != null) setStartmarker(startLatLng);

        // The camera prefers the live position and falls back to the newest track point.
        if (currentLocation != null) {
            animateGoogleMap(currentLocation, true, true);
        } else {
            animateGoogleMap(locationNew, true, true);
        }
        // Kept for setEndMarker when the workout stops.
        lastObjectLocation = locationNew;
    }

    private void updateUI(AppCompatTextView view, String str_activity_time) {

        view.setText(str_activity_time);

    }

    /**
     * Accepts names of at least five characters that end in .gpx, compared case-sensitively.
     * Example: a.gpx passes, while .gpx, only four characters long, and route.GPX fail.
     */
    private boolean validateInput(String filename) {
        if (filename.length() < 5)
            return false;
        return filename.substring(filename.length() - 4).equals(".gpx");
    }

    /**
     * Short haptic pulse in milliseconds; API 26 and later take a VibrationEffect, older versions
     * the plain duration.
     */
    private void vibrate(long time) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(time);
            }
        }
    }

    /**
     * Builds the page once: map view, value rows, buttons and spinners. view and mapView survive
     * view recreation, so a later call returns early and keeps the listeners and state already set
     * up.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // onCreateView normally supplies the view; getView is the fallback.
        if (view == null) view = getView();
        if (view == null) return;
        // Already built on an earlier call.
        if (mapView != null) return;

        mapView = view.findViewById(R.id.mapView);
        // No saved state is passed to the MapView. getMapAsync ends in onMapReady, and the
        // lifecycle methods below forward to the MapView once it exists.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        zoomlevel = 16f;

        layout_mapViewsTouch = view.findViewById(R.id.layout_mapViewsTouch);
        layout_mapViewsTouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapSize();
            }
        });
        layout_maps = view.findViewById(R.id.layout_mapViews);
        // Transparent until onMapReady or the first location update fades it in.
        layout_maps.setAlpha(0); //setting animation
        l_value_speed = view.findViewById(R.id.l_value_speed);
        l_value_below = view.findViewById(R.id.l_value_below);
        l_values = view.findViewById(R.id.l_values);
        // A tap on the values shrinks the map again: rows shown, top padding animated from small
        // to large over 250 ms, map gestures switched off, and the camera re-centred once the
        // animation ends.
        l_values.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l_value_below.getVisibility() == View.GONE) {
                    l_value_below.setVisibility(View.VISIBLE);
                    layout_mapViewsTouch.setVisibility(View.VISIBLE);
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(mapViewPaddingSmall, mapViewPaddingLarge);
                    valueAnimator.setInterpolator(new LinearInterpolator());
                    valueAnimator.setDuration(250);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            layout_maps.setPadding(0, (Integer) animator.getAnimatedValue(), 0, 0);
                        }
                    });
                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (currentLocation != null)
                                animateGoogleMap(currentLocation, true, true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // Start Animation
                    valueAnimator.start();
                    ic_layer.setAlpha(0f);
                    ic_layer.animate().alpha(1f).setDuration(150).setStartDelay(250).start();
                    ic_gpx.setAlpha(0f);
                    ic_gpx.animate().alpha(1f).setDuration(150).setStartDelay(250).start();

                    enableMapUI(false);
                }
            }
        });

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // A tap on the GPS icon opens the system location settings.
        ic_gpsstatus = view.findViewById(R.id.ic_gpsstatus);
        ic_gpsstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        v_pause = view.findViewById(R.id.tv_pause);
        v_time = view.findViewById(R.id.stopwatch1sw);
        //row1
        tv_speed_1 = view.findViewById(R.id.tv_speed_1);
        tv_distance_1 = view.findViewById(R.id.tv_distance_1);
        tv_speedavg_1 = view.findViewById(R.id.tv_speedavg_1);
        tv_pace_1 = view.findViewById(R.id.tv_pace_1);
        tv_steps_1 = view.findViewById(R.id.tv_steps_1);
        tv_calories_1 = view.findViewById(R.id.tv_calories_1);
        tv_altup_1 = view.findViewById(R.id.tv_altup_1);
        tv_altdown_1 = view.findViewById(R.id.tv_altdown_1);
        tv_hr_1 = view.findViewById(R.id.tv_hr_1);
        tv_hr_1a = view.findViewById(R.id.tv_hr_1a);
        tv_speed_1a = view.findViewById(R.id.tv_speed_1a);
        tv_distance_1a = view.findViewById(R.id.tv_distance_1a);
        tv_speedavg_1a = view.findViewById(R.id.tv_speedavg_1a);
        tv_pace_1a = view.findViewById(R.id.tv_pace_1a);
        tv_altup_1a = view.findViewById(R.id.tv_altup_1a);
        tv_altdown_1a = view.findViewById(R.id.tv_altdown_1a);
        //row2
        tv_speed_2 = view.findViewById(R.id.tv_speed_2);
        tv_distance_2 = view.findViewById(R.id.tv_distance_2);
        tv_speedavg_2 = view.findViewById(R.id.tv_speedavg_2);
        tv_pace_2 = view.findViewById(R.id.tv_pace_2);
        tv_steps_2 = view.findViewById(R.id.tv_steps_2);
        tv_calories_2 = view.findViewById(R.id.tv_calories_2);
        tv_altup_2 = view.findViewById(R.id.tv_altup_2);
        tv_altdown_2 = view.findViewById(R.id.tv_altdown_2);
        tv_hr_2 = view.findViewById(R.id.tv_hr_2);
        tv_hr_2a = view.findViewById(R.id.tv_hr_2a);
        tv_speed_2a = view.findViewById(R.id.tv_speed_2a);
        tv_distance_2a = view.findViewById(R.id.tv_distance_2a);
        tv_speedavg_2a = view.findViewById(R.id.tv_speedavg_2a);
        tv_pace_2a = view.findViewById(R.id.tv_pace_2a);
        tv_altup_2a = view.findViewById(R.id.tv_altup_2a);
        tv_altdown_2a = view.findViewById(R.id.tv_altdown_2a);
        //row3
        tv_speed_3 = view.findViewById(R.id.tv_speed_3);
        tv_distance_3 = view.findViewById(R.id.tv_distance_3);
        tv_speedavg_3 = view.findViewById(R.id.tv_speedavg_3);
        tv_pace_3 = view.findViewById(R.id.tv_pace_3);
        tv_steps_3 = view.findViewById(R.id.tv_steps_3);
        tv_calories_3 = view.findViewById(R.id.tv_calories_3);
        tv_altup_3 = view.findViewById(R.id.tv_altup_3);
        tv_altdown_3 = view.findViewById(R.id.tv_altdown_3);
        tv_hr_3 = view.findViewById(R.id.tv_hr_3);
        tv_hr_3a = view.findViewById(R.id.tv_hr_3a);
        tv_speed_3a = view.findViewById(R.id.tv_speed_3a);
        tv_distance_3a = view.findViewById(R.id.tv_distance_3a);
        tv_speedavg_3a = view.findViewById(R.id.tv_speedavg_3a);
        tv_pace_3a = view.findViewById(R.id.tv_pace_3a);
        tv_altup_3a = view.findViewById(R.id.tv_altup_3a);
        tv_altdown_3a = view.findViewById(R.id.tv_altdown_3a);
        //form line1
        l_value0_1 = view.findViewById(R.id.l_value_1_0);
        l_value1_1 = view.findViewById(R.id.l_value_1_1);
        l_value2_1 = view.findViewById(R.id.l_value_1_2);
        l_value3_1 = view.findViewById(R.id.l_value_1_3);
        l_value4_1 = view.findViewById(R.id.l_value_1_4);
        l_value5_1 = view.findViewById(R.id.l_value_1_5);
        l_value6_1 = view.findViewById(R.id.l_value_1_6);
        l_value7_1 = view.findViewById(R.id.l_value_1_7);
        l_value8_1 = view.findViewById(R.id.l_value_1_8);
        //form line2
        l_value0_2 = view.findViewById(R.id.l_value_2_0);
        l_value1_2 = view.findViewById(R.id.l_value_2_1);
        l_value2_2 = view.findViewById(R.id.l_value_2_2);
        l_value3_2 = view.findViewById(R.id.l_value_2_3);
        l_value4_2 = view.findViewById(R.id.l_value_2_4);
        l_value5_2 = view.findViewById(R.id.l_value_2_5);
        l_value6_2 = view.findViewById(R.id.l_value_2_6);
        l_value7_2 = view.findViewById(R.id.l_value_2_7);
        l_value8_2 = view.findViewById(R.id.l_value_2_8);
        //form line3
        l_value0_3 = view.findViewById(R.id.l_value_3_0);
        l_value1_3 = view.findViewById(R.id.l_value_3_1);
        l_value2_3 = view.findViewById(R.id.l_value_3_2);
        l_value3_3 = view.findViewById(R.id.l_value_3_3);
        l_value4_3 = view.findViewById(R.id.l_value_3_4);
        l_value5_3 = view.findViewById(R.id.l_value_3_5);
        l_value6_3 = view.findViewById(R.id.l_value_3_6);
        l_value7_3 = view.findViewById(R.id.l_value_3_7);
        l_value8_3 = view.findViewById(R.id.l_value_3_8);

        // All blocks start hidden; the spinner selection callbacks then show the chosen block in
        // each row.
        allViewsInvisible(1);//A
        allViewsInvisible(2);//B
        allViewsInvisible(3);//C

        progressBar1 = view.findViewById(R.id.progressBar);
        progressBar2 = view.findViewById(R.id.progressBar2);
        // The second progress bar is shown only while play or stop is held.
        progressBar2.setVisibility(View.INVISIBLE);

        mPlayPauseButton = view.findViewById(R.id.button1);
        mStopButton = view.findViewById(R.id.button2);

        // Replays the last received state once the stop button has been laid out, so buttons and
        // icons match a state that arrived before layout.
        mStopButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (NEWSTATE > -1) {
                    getLocationServiceStatus(NEWSTATE);
                }
            }
        });

        mStopButton.setState(MaterialPlayPauseDrawable.State.Stop);

        // In the play state a press starts a workout if the map is ready and, with GPS on, the
        // position is accurate enough. In the pause state with hold-to-confirm on, the user must
        // hold for 500 ms while the progress bar fills from 0 to 500, and an early release cancels
        // and shows a hint; without it a press pauses at once.
        mPlayPauseButton.setOnTouchListener(new View.OnTouchListener() {
            // The animator and handler live as long as the listener and are reused for each press;
            // removeCallbacksAndMessages drops any earlier pending hold before a new one starts.
            final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar1, "progress", 0, 500);
            final Handler handler = new Handler(Looper.getMainLooper());
            final int longClickDuration = 500; //Milisecond
            public boolean isLongPress;

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrate(5);
                    v.setPressed(true);
                    // While the controls slide a press only vibrates and shows as pressed.
                    if (isAnimating) return true;
                    if (mPlayPauseButton.getState() == MaterialPlayPauseDrawable.State.Play) {
                        if (mapGoogle == null) {
                            toastHelper.showtoast(getString(R.string.info_googlemap_not_initialized), Toast.LENGTH_LONG);
                            return true;
                        }
                        // With GPS off start is called anyway, and start then skips the countdown
                        // and broadcasts start directly.
                        if (!hasGPSenabled()) {
                            start();
                        } else if (currentLocation != null
                                && currentLocation.getAccuracy() <= mApp.get_LOCATION_THRESHOLD_ACCURACY_2()) {
                            // With an accurate position the system location mode must also be high
                            // accuracy; otherwise a dialog offers the settings.
                            if (getLocationMode(context) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                                start();
                            else openLocationSettingsDialog();
                        } else if (sw_flag_run && currentLocation != null) {
                            start();
                        } else
                            toastHelper.showtoast(getString(R.string.toast_waiting_for_gps), Toast.LENGTH_LONG);
                    } else {
                        if (flag_long) {
                            isLongPress = true;
                            animation.setDuration(longClickDuration);
                            animation.start();
                            progressBar2.setVisibility(View.VISIBLE);
                            progressBar1.setProgressDrawable(context.getDrawable(R.drawable.progressbar_pause));

                            handler.removeCallbacksAndMessages(null);
                            // Fires only if the finger is still down after 500 ms; a release or
                            // cancel clears isLongPress first.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLongPress) {
                                        isLongPress = false;
                                        vibrate(5);
                                        pause();
                                        animation.cancel();
                                        progressBar1.setProgress(0);
                                        progressBar2.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }, longClickDuration);

                        } else
                            pause();
                    }
                }
                // Released before the hold finished: the pending pause is cancelled, the bars are
                // reset and a toast explains that holding is needed.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    if (isLongPress) {
                        isLongPress = false;
                        toastHelper.showtoast(getString(R.string.toast_hold_down_to_pause), Toast.LENGTH_LONG);
                        handler.removeCallbacksAndMessages(null);
                        animation.cancel();
                        progressBar1.setProgress(0);
                        progressBar2.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });
        // set on-click listener

        mStopButton.setOnTouchListener(new View.OnTouchListener() {
            // Stop button: the same hold logic as pause with the stop progress drawable, and
            // without hold-to-confirm a press stops at once.
            final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar1, "progress", 0, 500);
            final Handler handler = new Handler(Looper.getMainLooper());
            final int longClickDuration = 500; //Milisecond
            public boolean isLongPress;

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Stop is sent whatever the current state.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrate(5);
                    v.setPressed(true);
                    if (isAnimating) return true;
                    if (flag_long) {
                        isLongPress = true;
                        animation.setDuration(longClickDuration);
                        animation.start();
                        progressBar2.setVisibility(View.VISIBLE);
                        progressBar1.setProgressDrawable(context.getDrawable(R.drawable.progressbar_stop));

                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isLongPress) {
                                    isLongPress = false;
                                    vibrate(5);
                                    stop();
                                    animation.cancel();
                                    progressBar1.setProgress(0);
                                    progressBar2.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, longClickDuration);

                    } else
                        stop();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isLongPress) {
                        isLongPress = false;
                        toastHelper.showtoast(getString(R.string.toast_hold_down_to_stop), Toast.LENGTH_LONG);
                        handler.removeCallbacksAndMessages(null);
                        animation.cancel();
                        progressBar1.setProgress(0);
                        progressBar2.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });

        // The saved icon name is turned back into a drawable id; getIdentifier returns 0 for a
        // name it cannot find.
        String imageName = db.getDBValue(mApp.get_STRING_ACTIVITY_IMAGE_NAME(), mApp.get_STRING_ACTIVITY_IMAGE_NAME_DEFAULT());
        int imageId = context.getResources().getIdentifier(imageName, "drawable", mApp.get_PACKAGE_NAME());
        ic_activity = view.findViewById(R.id.ic_activity);
        // Each icon gets its own MyTouchListener; the instances share only the fragment's fields.
        ic_activity.setOnTouchListener(new MyTouchListener());
        ic_activity.setImageResource(imageId);
        ic_layer = view.findViewById(R.id.ic_layer);
        ic_layer.setOnTouchListener(new MyTouchListener());

        ic_gpx = view.findViewById(R.id.ic_gpx);
        ic_gpx.setOnTouchListener(new MyTouchListener());

        spinner1 = view.findViewById(R.id.spinner_1);
        spinner2 = view.findViewById(R.id.spinner_2);
        spinner3 = view.findViewById(R.id.spinner_3);

        ArrayList<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
        //Integer images need to be an array list in order to be adjusted by remove(index)
        ArrayList<Integer> images = getIconsArray();
        // All three spinners start with one full adapter; a touch swaps in a filtered adapter for
        // that spinner.
        SpinnerAdapter adapter = new SpinnerAdapter(context, R.layout.spinner_item, tags, images, true);
        // Apply the adapter to the spinner
        spinner1.setAdapter(adapter);
        spinner2.setAdapter(adapter);
        spinner3.setAdapter(adapter);
        // Stored selections are indexes into the full tags list; the defaults 0, 1 and 2 give
        // three different metrics.
        spinner1.setSelection(db.getDBValue(mApp.get_VALUE_SPINNER1_SELECTION(), 0));
        spinner2.setSelection(db.getDBValue(mApp.get_VALUE_SPINNER2_SELECTION(), 1));
        spinner3.setSelection(db.getDBValue(mApp.get_VALUE_SPINNER3_SELECTION(), 2));

        // Before the spinner opens, its list is rebuilt without the metrics chosen in the other
        // two spinners, so no metric shows in two rows. The larger index is removed first so the
        // smaller one still points at the same item; example: with the others at 2 and 5, index 5
        // goes first, then 2. The old selection is then found again by its text.
        spinner1.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Object oldValue = spinner1.getSelectedItem();
                    ArrayList<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
                    ArrayList<Integer> images = getIconsArray();
                    int selected2 = tags.indexOf(spinner2.getSelectedItem());
                    int selected3 = tags.indexOf(spinner3.getSelectedItem());
                    // If the other spinners' items are not found in tags, the list is left as it
                    // is.
                    if (selected2 >= 0 && selected3 >= 0) {
                        if (selected2 > selected3) {
                            tags.remove(selected2);
                            tags.remove(selected3);
                            images.remove(selected2);
                            images.remove(selected3);
                        } else {
                            tags.remove(selected3);
                            tags.remove(selected2);
                            images.remove(selected3);
                            images.remove(selected2);
                        }
                        // change the array list dataset and create new adapter
                        SpinnerAdapter adapter = new SpinnerAdapter(context, R.layout.spinner_item, tags, images, true);
                        spinner1.setAdapter(adapter);
                        int selected = tags.indexOf(oldValue);
                        spinner1.setSelection(selected);
                    }
                }
                // Returning false lets the spinner handle the touch itself and open its list.
                return false;
            }
        });
        spinner2.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Object oldValue = spinner2.getSelectedItem();
                    ArrayList<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
                    ArrayList<Integer> images = getIconsArray();
                    int selected1 = tags.indexOf(spinner1.getSelectedItem());
                    int selected3 = tags.indexOf(spinner3.getSelectedItem());
                    if (selected1 >= 0 && selected3 >= 0) {
                        if (selected1 > selected3) {
                            tags.remove(selected1);
                            tags.remove(selected3);
                            images.remove(selected1);
                            images.remove(selected3);
                        } else {
                            tags.remove(selected3);
                            tags.remove(selected1);
                            images.remove(selected3);
                            images.remove(selected1);
                        }
                        // change the array list dataset and create new adapter
                        SpinnerAdapter adapter = new SpinnerAdapter(context, R.layout.spinner_item, tags, images, true);
                        spinner2.setAdapter(adapter);
                        int selected = tags.indexOf(oldValue);
                        spinner2.setSelection(selected);
                    }
                }
                return false;
            }
        });
        spinner3.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Object oldValue = spinner3.getSelectedItem();
                    ArrayList<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
                    ArrayList<Integer> images = getIconsArray();
                    int selected2 = tags.indexOf(spinner2.getSelectedItem());
                    int selected1 = tags.indexOf(spinner1.getSelectedItem());
                    if (selected2 >= 0 && selected1 >= 0) {
                        if (selected2 > selected1) {
                            tags.remove(selected2);
                            tags.remove(selected1);
                            images.remove(selected2);
                            images.remove(selected1);
                        } else {
                            tags.remove(selected1);
                            tags.remove(selected2);
                            images.remove(selected1);
                            images.remove(selected2);
                        }
                        // change the array list dataset and create new adapter
                        SpinnerAdapter adapter = new SpinnerAdapter(context, R.layout.spinner_item, tags, images, true);
                        spinner3.setAdapter(adapter);
                        int selected = tags.indexOf(oldValue);
                        spinner3.setSelection(selected);
                    }
                }
                return false;
            }
        });

        // The adapter may be a filtered list, so position is not the metric index; the selected
        // text is looked up in the full tags list instead, and that index picks the block and is
        // stored.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                List<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
                int selected = tags.indexOf(spinner1.getSelectedItem());
                setLayout(1, selected);
                db.setDBValue(mApp.get_VALUE_SPINNER1_SELECTION(), selected);
                Log.d(TAG, "1 onItemSelected pos: " + selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Row 2 uses the same text-to-index lookup as row 1.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                List<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
                int selected = tags.indexOf(spinner2.getSelectedItem());
                setLayout(2, selected);
                db.setDBValue(mApp.get_VALUE_SPINNER2_SELECTION(), selected);
                Log.d(TAG, "2 onItemSelected pos: " + selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Row 3 uses the same text-to-index lookup as row 1.
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                List<String> tags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
                int selected = tags.indexOf(spinner3.getSelectedItem());
                setLayout(3, selected);
                db.setDBValue(mApp.get_VALUE_SPINNER3_SELECTION(), selected);
                Log.d(TAG, "3 onItemSelected pos: " + selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Passes the picked file's URI to parseGPXFile; a null intent or missing URI leaves
     * currFileURI null and shows the error toast.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode: " + requestCode);
        //result code is 0 if clicked on Cancel (back button).
        if (resultCode == Activity.RESULT_OK && requestCode == mApp.get_RC_OPENFILE_2()) {

            Uri currFileURI = null;
            try {
                currFileURI = data.getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (currFileURI != null) {
                parseGPXFile(currFileURI);
            } else {
                toastHelper.showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Caches the context and both activity references once; later attaches keep the first values.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        if (this.context == null) this.context = requireContext();
        if (fragmentActivity == null) fragmentActivity = requireActivity();
        if (activity == null) activity = requireActivity();
    }

    /**
     * Runs after onAttach, so context is already set. The receiver is created here and registered
     * in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        context.setTheme(R.style.AppTheme);
        mApp = App.getInstance();
        db = mApp.getdbdata();
        setHasOptionsMenu(true);
        toastHelper = new ToastHelper(context);
        mReceiverLocationService = new ReceiverLocationService();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment3, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The inflated view is kept in a field and returned again on later calls after being detached
     * from its old parent, so view references and map state survive the fragment's view being
     * rebuilt.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        if (view != null) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        } else {
            view = inflater.inflate(R.layout.fragment_item_3, container, false);
        }
        return view;
    }

    /**
     * The MapView receives each lifecycle call forwarded from this fragment, destruction included.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Stores the map, then adds the overlays, the saved route and the stored style in that order,
     * and installs the camera listeners that maintain isZooming and zoomlevel. The map starts in
     * compact mode with gestures off.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        mapGoogle = googleMap;
        markerIconBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_mylocation);
        // Measured after 200 ms because view heights are 0 before layout. Large padding is the
        // height of all value rows; small is the speed row's height plus one margin.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mapViewPaddingLarge = l_values.getHeight();
                int pxSmall = l_value_speed.getHeight();
                pxSmall += context.getResources().getDimensionPixelSize(R.dimen.margin8);
                mapViewPaddingSmall = pxSmall;
                layout_maps.setPadding(0, mapViewPaddingLarge, 0, 0);
                layout_maps.animate().alpha(1f).setDuration(500).start();
            }
        }, 200);
        loadOsmMaps();
        drawSavedGPXtrack();
        loadSavedMapStyle();
        mapGoogle.setBuildingsEnabled(true);
        enableMapUI(false);
        // When the camera settles its zoom becomes the remembered level, unless the move was the
        // one-shot country zoom, and the one-shot value is then cleared. isZooming stays set for 2
        // s more so the next position update does not move the camera at once.
        mapGoogle.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                Log.d(TAG, "onCameraIdle");
                if (isZooming && zoomlevel_at_start == 0)
                    zoomlevel = mapGoogle.getCameraPosition().zoom;
                zoomlevel_at_start = 0;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isZooming = false;
                    }
                }, 2000);
            }
        });

        mapGoogle.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                Log.d(TAG, "onCameraMoveStarted reason: " + i);
                // Gestures and animations alike set isZooming, including animations this page
                // starts itself. Animated re-centring is therefore held off until 2 s after each
                // move ends, while calls with animate false still move the camera.
                if (i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION ||
                        i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                        || i == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
                    isZooming = true;
            }
        });
    }

    /**
     * Weather opens with the last known position or, without one, asks for it. The heart-rate item
     * opens the ANT screen, else the Bluetooth screen, depending on which sensor has sent data
     * since the last resume, and the general heart-rate screen otherwise.
     */
    @SuppressLint({"RtlHardcoded", "NonConstantResourceId"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainitem1:
                if (lastLocation != null) {
                    startActivity(new Intent()
                            .setClass(activity, WeatherActivity.class)
                            .putExtra("weatherLocation_lat", lastLocation.getLatitude())
                            .putExtra("weatherLocation_lon", lastLocation.getLongitude()));
                    fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    getweather();
                    if (hasGPSenabled())
                        toastHelper.showtoast(getString(R.string.toast_waiting_for_gps), Toast.LENGTH_LONG);
                }
                break;
            case R.id.mainitem2:
                startActivity(new Intent().setClass(context, SettingsActivity.class));
                fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.mainitem3:
                if (flag_antconnect) {
                    startActivity(new Intent().setClass(context, HeartRateANTActivity.class));
                    fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (flag_bleconnect) {
                    startActivity(new Intent().setClass(context, HeartRateBTActivity.class));
                    fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    startActivity(new Intent().setClass(context, HeartRateActivity.class));
                    fragmentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the receiver unless the countdown screen is up, so startaftercountdown can still
     * arrive. The catch covers unregistering a receiver that is not registered, which throws
     * IllegalArgumentException. Then the app's receivers are told the page is hidden.
     */
    @SuppressWarnings("unused")
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ");
        if (mapView != null) {
            mapView.onPause();
        }
        try {
            if (!mApp.isCountdownActivity()) {
                context.unregisterReceiver(mReceiverLocationService);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        final StringBuilder builder = new StringBuilder();
        final String status = builder.append(mApp.get_PACKAGE_NAME())
                .append(".status").toString();
        intent.putExtra(status, "activityInVisible");
        sendingBroadcast(intent);
    }

    /**
     * Marks the next track update as a full redraw, clears the sensor flags, announces the page as
     * visible, broadcasts the settings, sets the unit labels, registers the receiver once and asks
     * for a status refresh. sendUserDataToService must run before setUnitsTotextViews because it
     * reloads flag_iskmh.
     */
    @SuppressWarnings("unused")
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");
        if (mapView != null) mapView.onResume();
        wasOnResume = true;
        flag_antconnect = false;
        flag_bleconnect = false;

        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        final StringBuilder builder = new StringBuilder();
        final String status = builder.append(mApp.get_PACKAGE_NAME())
                .append(".status").toString();
        intent.putExtra(status, "activityVisible");
        sendingBroadcast(intent);


        sendUserDataToService();
        setUnitsTotextViews(flag_iskmh);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(mApp.get_BROADCAST_FROM_LOC_SERVICE());
        filter.addAction(mApp.get_BROADCAST_FROM_ACTIVITY());
        filter.addAction(mApp.get_BROADCAST_FROM_ANT_SERVICE());
        filter.addAction(mApp.get_BROADCAST_FROM_BT_SERVICE());
        if (mReceiverLocationService == null) {
            mReceiverLocationService = new ReceiverLocationService();
        }
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches
        // sendingBroadcast. After the countdown the receiver is still registered (see onPause); a
        // second registration would deliver each broadcast twice.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(context, mReceiverLocationService, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
        forceRefreshStatus();
    }

    /**
     * Forwards start to the MapView once it exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart ");
        if (mapView != null) {
            mapView.onStart();
        }
    }

    /**
     * Forwards stop to the MapView once it exists.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop ");
        if (mapView != null) {
            mapView.onStop();
        }
    }

}
