/*
 * Shows one saved workout, loaded as JSON by the id in the launching intent: its stats, a
 * speed-coloured route map, a plain route picture, charts, pace splits, heart-rate zones, a
 * map-style picker and GPX export. onCreate fills the texts and starts the picture map. Once that
 * map has loaded, the header map is requested, and once the header map has loaded, redrawline
 * runs. redrawline walks the samples on a worker thread and posts markers, camera moves, adapters
 * and charts back to the main thread, ending in showMap. Expanding or collapsing the header reruns
 * redrawline on the same map, and the menu is rebuilt for each pager page.
 */
package com.milenor.runmaster.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.app.ShareCompat;

import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.chart.CardLine1;
import com.milenor.runmaster.chart.CardLine2;
import com.milenor.runmaster.chart.CardLine3;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.helper.CustomAdapter1;
import com.milenor.runmaster.helper.CustomAdapter2;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.helper.NonTouchableCoordinatorLayout;
import com.milenor.runmaster.helper.ResizeAnimation;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.locationobject.LocationObject;
import com.milenor.runmaster.richmaps.RichLayer;
import com.milenor.runmaster.richmaps.RichPoint;
import com.milenor.runmaster.richmaps.RichPolylineOptions;
import com.milenor.runmaster.richmaps.RichShape;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

/**
 * Every view and map is held as a field because the map callbacks, the redraw worker's posts and
 * the menu handlers all reach the same state. onCreate finishes and returns early when the record
 * cannot be loaded, so the view fields stay unset in that case.
 */
public class HistoryActivity extends AppCompatActivity {

    private final String TAG = HistoryActivity.class.getSimpleName();

    /**
     * context and activity both hold this instance. context is used for drawables, toasts and
     * dialogs, and activity is handed to the chart builders.
     */
    private Context context;
    private App mApp;
    private DatabaseHandlerData db;
    private DatabaseHandlerLocation locationDb;

    /**
     * Read once by dataload. True picks kilometres, metric labels and km split tabs; false picks
     * miles, imperial labels and the mile-based distance scaling in redrawline.
     */
    private boolean flag_iskmh;
    /**
     * mapstyle indexes the seven style cases shared by loadSavedMapStyle and the rows of the style
     * dialog. The zone values are the lower bounds of zones 1 to 5, and int_hr_max is the top of
     * zone 5.
     */
    private int mapstyle, int_hr_max, int_zone_1, int_zone_2, int_zone_3, int_zone_4, int_zone_5;
    /**
     * Distance past the last full split of each length, left by redrawline's walk. It is handed to
     * CustomAdapter1 together with the matching split list.
     */
    private double rest_dist500, rest_dist1000, rest_dist2000, rest_dist5000, rest_dist10000;

    /**
     * The hasGraph flags only ever turn true, once a chart has data, and decide which chart items
     * the menu shows. isZooming spans from a camera move start until the delayed idle work.
     * enablemarker is true while the header is expanded, showmarker mirrors whether route markers
     * are shown, and the cardline flags track which charts are currently initialised.
     */
    private boolean hasGraphSpeed = false, hasGraphAlti = false, hasGraphBPM = false, isZooming, showmarker, enablemarker, cardline1, cardline2, cardline3;


    /**
     * mapGoogle is the header map from MyMapCallback and stays null until it is ready, which the
     * expand button checks. pictureMap is the static map from MyMapCallback1.
     */
    private GoogleMap mapGoogle, pictureMap;
    private MapView mapView;
    private RelativeLayout layout_maps;
    private AppCompatTextView tv_500, tv_1000, tv_2000, tv_5000, tv_10000, tv_activity_x, tv_distance1, tv_distance_a1, tv_time_x,
            tv_date, tv_duration, tv_distance_x, tv_city_x,tv_speedavg, tv_speedavg_a, tv_speedmax, tv_speedmax_a, tv_smiley1, tv_smiley2, tv_smiley3, tv_smiley4, tv_smiley5,
            tv_calories, tv_pace, tv_pace_a, tv_steps, tv_calories_a, tv_altup, tv_altup_a, tv_altdo, tv_altdo_a, tv_temp, tv_temp_a,
            tv_hr, tv_hr_a, tv_hr_max, tv_hr_max_a, tv_distance, tv_distance_a, tv_distance_a_x, tv_city, tv_time, tv_pause, tv_notes,
            tv_speed_min, tv_speed_max, tv_landscape1, tv_landscape2, tv_landscape3, tv_landscape4, tv_landscape5;
    private AppCompatImageView ic_layer, iv_activity, iv_expand, iv_temp_icon, iv_picture, iv_smiley1, iv_smiley2, iv_smiley3,iv_smiley4, iv_smiley5, iv_landscape1, iv_landscape2, iv_landscape3, iv_landscape4, iv_landscape5;
    private ListView lv1, lv2;

    /**
     * Kilometre and direction markers, added on the main thread by redrawline's posts. redrawline
     * clears the lists, and removeMarker takes the markers off the map.
     */
    private final ArrayList<Marker> arraylist_km_marker = new ArrayList<>(), arraylist_direction_marker = new ArrayList<>();
    /**
     * The start and end markers are replaced on each redraw and are null until the first one.
     */
    private Marker mStartMarker, mEndMarker;
    /**
     * Length of the selected split tab (0.5, 1, 2, 5 or 10). It is only ever assigned from these
     * literals, so redrawline can compare it with == to pick the matching list.
     */
    private float pace_unit;
    /**
     * Stroke width of the speed-coloured route on the header map; POLYLINEWIDTH1 is the width of
     * the white route on the picture map.
     */
    private final int POLYLINEWIDTH = 18;
    private final int POLYLINEWIDTH1 = 5;
    /**
     * Each list holds completed split durations in milliseconds, then one projected entry.
     * redrawline builds new ones and hands them over on the main thread.
     */
    private ArrayList<Long> arraylist_pace_500 = new ArrayList<>(), arraylist_pace_1000 = new ArrayList<>(),
            arraylist_pace_2000 = new ArrayList<>(), arraylist_pace_5000 = new ArrayList<>(),
            arraylist_pace_10000 = new ArrayList<>();
    /**
     * Six counts in the order zones 1 to 5, then the samples that fell in none of them.
     */
    private ArrayList<Integer> arraylist_hr_zones = new ArrayList<>();

    /**
     * Two tile overlays that stay on the map and are shown or hidden by switching transparency
     * between 0 and 1. Both are null until loadOsmMaps adds them, and it adds none without the
     * purchase flag.
     */
    private TileOverlay tileOverlayOsm1, tileOverlayOsm2;
    /**
     * Chart holders built at the end of each redraw. They are null before the first one, which the
     * pager listener and the paging flags rely on.
     */
    private CardLine1 mCardLine1;
    private CardLine2 mCardLine2;
    private CardLine3 mCardLine3;

    private LocationObject locationobject;
    private CustomViewPager viewPager, viewPager1;
    private CircleIndicator indicator;
    private MenuItem item1, item2, item4;
    private LinearLayoutCompat layout_date, layout_pace, layout_zone;
    private AVLoadingIndicatorView avi;
    /**
     * Id from the launching intent, or 0 when the extra is missing. It is also passed on to
     * ShareActivity.
     */
    private long locationobject_id;
    private Activity activity;

    /**
     * Holds the coloured route shape. It is built in the header map's onMapReady, reset before
     * each expand or collapse redraw and refreshed after camera moves.
     */
    private RichLayer richLayer;

    //-------------------------------------------------------------------------------------------

    public class MyMapCallback implements OnMapReadyCallback {

        /**
         * Record whose route is drawn when the header map finishes loading; MyMapCallback1 passes
         * the activity's locationobject here.
         */
        private final LocationObject locationObject;

        private MyMapCallback(LocationObject locationObject) {
            this.locationObject = locationObject;
        }

        /**
         * The overlays must exist before loadSavedMapStyle runs, since styles 5 and 6 only switch
         * their transparency. richLayer must also exist before redrawline adds the route shape to
         * it.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mapGoogle = googleMap;
            loadOsmMaps();
            loadSavedMapStyle(true);
            richLayer = new RichLayer.Builder(mapView, mapGoogle).zIndex(1).build();

            // The first draw passes animate false so the camera jumps, showmap true so showMap
            // reveals the layout, and largeview false for the tighter header bounds.
            mapGoogle.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    redrawline(locationObject, mapGoogle, pictureMap, false, true,false);
                }
            });

            // Runs only after a move flagged in onCameraMoveStarted. After 200 ms it refreshes the
            // route layer and shows every marker while the header is expanded with markers on, or
            // else only start and end. It then clears the flag and rebuilds the menu so the marker
            // icon matches.
            mapGoogle.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    Log.d(TAG, "onCameraIdle");
                    if (isZooming) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                richLayer.refresh();
                                if (enablemarker && showmarker) {
                                    enableAllMarker();
                                } else {
                                    enableStartEndMarker();
                                }
                                isZooming = false;
                                invalidateOptionsMenu();
                            }
                        }, 200);
                    }
                }
            });

            mapGoogle.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    Log.d(TAG, "onCameraMoveStarted reason: " + reason);
                    // The three reasons tested cover every start reason the listener reports, so
                    // any gesture or animated move sets isZooming, including the camera animation
                    // that redrawline starts.
                    if (reason == REASON_API_ANIMATION || reason == REASON_GESTURE || reason == REASON_DEVELOPER_ANIMATION) {
                        isZooming = true;
                    }
                }
            });


            // The square header starts without gestures, zoom controls or compass; the expand
            // button turns them on and off.
            enableMapUI(false);
        }
    }

    //-------------------------------------------------------------------------------------------

    public class MyMapCallback1 implements OnMapReadyCallback {

        private MyMapCallback1() {
        }

        /**
         * No base tiles and no gestures, so this map shows only the white route polyline that the
         * first redraw adds.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            pictureMap = googleMap;
            pictureMap.setMapStyle(null);
            pictureMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            pictureMap.getUiSettings().setAllGesturesEnabled(false);
            pictureMap.getUiSettings().setMapToolbarEnabled(false);


            pictureMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {

                    // The header map is requested only after this map has loaded. That way
                    // pictureMap is already set when the header map's onMapLoaded passes it to
                    // redrawline.
                    mapView.getMapAsync(new MyMapCallback(locationobject));

                }
            });
        }
    }

    //-----------------------------------------------------------------------------------

    public class MyTouchListener implements View.OnTouchListener {

        private MyTouchListener() {
        }

        /**
         * Dims the layer button while it is pressed and opens the style dialog on release.
         * Returning true consumes every event, so no click listener on the button would run.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.getId() == R.id.ic_layer) {
                    ic_layer.setAlpha(0.5f);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v.getId() == R.id.ic_layer) {
                    ic_layer.setAlpha(1f);
                    mapsLayerDialog();
                }
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                ic_layer.setAlpha(1f);
            }
            return true;
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        avi = findViewById(R.id.avi);
        // The spinner runs until showMap hides it after the first redraw.
        avi.show();
        context = this;
        activity = this;
        mApp = App.getInstance();
        db = mApp.getdbdata();
        locationDb = mApp.getdblocation();
        // The header is made square with this width, and the collapse animation shrinks it back to
        // this width.
        final int screenwidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        // Title text at 80% size in the condensed font from assets.
        SpannableString s = new SpannableString(getResources().getString(R.string.title_9));
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
        s.setSpan(new CustomTypefaceSpan("", font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives id 0, and Gson yields null when the stored string is null or
        // empty; either case leads to the exit below.
        locationobject_id = getIntent().getLongExtra("locationobject", 0);
        String jsonString = locationDb.getData(locationobject_id);
        locationobject = new Gson().fromJson(jsonString, LocationObject.class);

        // Logs the id and the JSON length to Crashlytics with a recorded exception, then finishes
        // and returns before any view is bound.
        if (locationobject == null || locationobject_id == 0) {
            FirebaseCrashlytics.getInstance().log("HistoryActivity - locationobject == null: "
                    + (locationobject == null) + " locationobject_id:" + locationobject_id + " db == null " + (locationDb == null) +
                    " jsonString length: " + jsonString.length());
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(TAG + " e(throwable)"));
            exitActivity();
            return;

        }

        // dataload has to run before the zone labels, the unit tab texts and setValues, which all
        // read its fields.
        dataload();
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Spantaran.ttf");
        ((AppCompatTextView) findViewById(R.id.tv_appname)).setTypeface(typeface);


        tv_activity_x = findViewById(R.id.tv_activity_x);
        tv_distance1 = findViewById(R.id.tv_distance1);
        tv_distance_a1 = findViewById(R.id.tv_distance_a1);
        tv_speedavg = findViewById(R.id.tv_speedavg);
        tv_speedavg_a = findViewById(R.id.tv_speedavg_a);
        tv_speedmax = findViewById(R.id.tv_speedmax);
        tv_speedmax_a = findViewById(R.id.tv_speedmax_a);
        tv_pace = findViewById(R.id.tv_pace);
        tv_pace_a = findViewById(R.id.tv_pace_a);
        tv_steps = findViewById(R.id.tv_steps);
        tv_calories = findViewById(R.id.tv_calories);
        tv_calories_a = findViewById(R.id.tv_calories_a);
        tv_altup = findViewById(R.id.tv_altup);
        tv_altup_a = findViewById(R.id.tv_altup_a);
        tv_altdo = findViewById(R.id.tv_altdo);
        tv_altdo_a = findViewById(R.id.tv_altdo_a);
        tv_hr = findViewById(R.id.tv_hr);
        tv_hr_a = findViewById(R.id.tv_hr_a);
        tv_hr_max = findViewById(R.id.tv_hr_max);
        tv_hr_max_a = findViewById(R.id.tv_hr_max_a);
        tv_distance = findViewById(R.id.tv_distance);
        tv_distance_x = findViewById(R.id.tv_distance_x);
        tv_distance_a = findViewById(R.id.tv_distance_a);
        tv_distance_a_x = findViewById(R.id.tv_distance_a_x);
        tv_temp = findViewById(R.id.tv_temp);
        tv_temp_a = findViewById(R.id.tv_temp_a);
        tv_time = findViewById(R.id.tv_time);
        tv_time_x= findViewById(R.id.tv_time_x);
        tv_pause = findViewById(R.id.tv_pause);
        tv_date = findViewById(R.id.tv_date);
        tv_duration = findViewById(R.id.tv_duration);
        tv_city = findViewById(R.id.tv_city);
        tv_city_x = findViewById(R.id.tv_city_x);

        tv_notes = findViewById(R.id.tv_notes);
        iv_temp_icon = findViewById(R.id.iv_temp_icon);
        tv_speed_min = findViewById(R.id.tv_speed_min);
        tv_speed_max = findViewById(R.id.tv_speed_max);
        iv_activity = findViewById(R.id.iv_activity);
        iv_expand = findViewById(R.id.iv_expand);
        lv1 = findViewById(R.id.list_view1);
        lv2 = findViewById(R.id.list_view2);

        // A zero-saturation filter greys out all landscape and smiley images; setValues later
        // restores the colour of the saved choice in each row.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        iv_smiley1 = findViewById(R.id.iv_smiley1);
        iv_smiley2 = findViewById(R.id.iv_smiley2);
        iv_smiley3 = findViewById(R.id.iv_smiley3);
        iv_smiley4 = findViewById(R.id.iv_smiley4);
        iv_smiley5 = findViewById(R.id.iv_smiley5);


        tv_smiley1 = findViewById(R.id.tv_smiley1);
        tv_smiley2 = findViewById(R.id.tv_smiley2);
        tv_smiley3 = findViewById(R.id.tv_smiley3);
        tv_smiley4 = findViewById(R.id.tv_smiley4);
        tv_smiley5 = findViewById(R.id.tv_smiley5);

        iv_landscape1 = findViewById(R.id.iv_landscape1);
        iv_landscape2 = findViewById(R.id.iv_landscape2);
        iv_landscape3 = findViewById(R.id.iv_landscape3);
        iv_landscape4 = findViewById(R.id.iv_landscape4);
        iv_landscape5 = findViewById(R.id.iv_landscape5);

        tv_landscape1 = findViewById(R.id.tv_landscape1);
        tv_landscape2 = findViewById(R.id.tv_landscape2);
        tv_landscape3 = findViewById(R.id.tv_landscape3);
        tv_landscape4 = findViewById(R.id.tv_landscape4);
        tv_landscape5 = findViewById(R.id.tv_landscape5);

        iv_landscape1.setColorFilter(filter);
        iv_landscape2.setColorFilter(filter);
        iv_landscape3.setColorFilter(filter);
        iv_landscape4.setColorFilter(filter);
        iv_landscape5.setColorFilter(filter);


        iv_smiley1.setColorFilter(filter);
        iv_smiley2.setColorFilter(filter);
        iv_smiley3.setColorFilter(filter);
        iv_smiley4.setColorFilter(filter);
        iv_smiley5.setColorFilter(filter);


        TextView tv_zone1 = findViewById(R.id.tv_zone1);
        TextView tv_zone2 = findViewById(R.id.tv_zone2);
        TextView tv_zone3 = findViewById(R.id.tv_zone3);
        TextView tv_zone4 = findViewById(R.id.tv_zone4);
        TextView tv_zone5 = findViewById(R.id.tv_zone5);

        tv_500 = findViewById(R.id.tv_pace1);
        tv_1000 = findViewById(R.id.tv_pace2);
        tv_2000 = findViewById(R.id.tv_pace3);
        tv_5000 = findViewById(R.id.tv_pace4);
        tv_10000 = findViewById(R.id.tv_pace5);
        // With the stored defaults of 100, 120, 140, 160 and 180, the labels read 100 - 119, 120 -
        // 139, 140 - 159, 160 - 179, and 180 up to the stored maximum, matching the bucket tests
        // in redrawline.
        tv_zone1.setText(int_zone_1 + " - " + (int_zone_2 - 1));
        tv_zone2.setText(int_zone_2 + " - " + (int_zone_3 - 1));
        tv_zone3.setText(int_zone_3 + " - " + (int_zone_4 - 1));
        tv_zone4.setText(int_zone_4 + " - " + (int_zone_5 - 1));
        tv_zone5.setText(int_zone_5 + " - " + int_hr_max);

        // The tab background doubles as the selection state. The 1-unit tab starts selected to
        // match pace_unit below, and each tab's click handler acts only while that tab's
        // background is null.
        tv_1000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
        tv_500.setBackground(null);
        tv_2000.setBackground(null);
        tv_5000.setBackground(null);
        tv_10000.setBackground(null);

        // The half-unit label uses a literal comma whatever the locale.
        if (flag_iskmh) {
            tv_500.setText("0,5 km");
            tv_1000.setText("1 km");
            tv_2000.setText("2 km");
            tv_5000.setText("5 km");
            tv_10000.setText("10 km");
        } else {
            tv_500.setText("0,5 mi");
            tv_1000.setText("1 mi");
            tv_2000.setText("2 mi");
            tv_5000.setText("5 mi");
            tv_10000.setText("10 mi");
        }

        pace_unit = 1.0f;
        lv1.setNestedScrollingEnabled(true);

        final NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        final AppBarLayout appbar = findViewById(R.id.appbar);
        // Gives the app bar a square of screen width, which is the collapsed size of the header
        // map.
        appbar.setLayoutParams(new CoordinatorLayout.LayoutParams(screenwidth, screenwidth));
        final NonTouchableCoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);

        iv_expand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are swallowed until the header map is ready, since the code below needs
                // mapGoogle and richLayer.
                if (mapGoogle == null)
                    return true;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    iv_expand.setAlpha(0.5f);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    iv_expand.setAlpha(1f);

                    // The rich layer is reset and the markers are removed before toggling, because
                    // the delayed redrawline adds a new route shape and new markers to the same
                    // map.
                    richLayer.reset();

                    removeMarker();
                    // A visible scroll view means the header is collapsed. This branch hides the
                    // details, grows the app bar to the full coordinator height over 400 ms, and
                    // enables map gestures and markers.
                    if (nestedScrollView.getVisibility() == View.VISIBLE) {
                        nestedScrollView.setVisibility(View.GONE);
                        indicator.animate().alpha(0f).setDuration(400).start();
                        ResizeAnimation a = new ResizeAnimation(appbar, coordinatorLayout.getHeight(), screenwidth);
                        a.setDuration(400);
                        appbar.startAnimation(a);
                        enableMapUI(true);
                        enablemarker = true;
                        showmarker = true;

                        // The redraw waits 400 ms, the length of the resize animation, so the
                        // camera bounds fit the final size. map1 is null so the picture map is
                        // left alone, and largeview true widens the bounds.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iv_expand.setImageResource(R.drawable.ic_unfold_less_black_24dp);
                                redrawline(locationobject, mapGoogle, null,true, false, true);
                            }
                        }, 400);
                    } else {
                        // Collapsing shrinks the app bar back to a square, turns off gestures and
                        // the marker menu item, and redraws with the tighter bounds; showmarker
                        // keeps its value.
                        nestedScrollView.setVisibility(View.VISIBLE);
                        indicator.animate().alpha(1f).setDuration(400).start();
                        ResizeAnimation a = new ResizeAnimation(appbar, screenwidth, coordinatorLayout.getHeight());
                        a.setDuration(400);
                        appbar.startAnimation(a);
                        enableMapUI(false);
                        enablemarker = false;

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iv_expand.setImageResource(R.drawable.ic_unfold_more_black_24dp);
                                redrawline(locationobject, mapGoogle, null, true,false, false);
                            }
                        }, 400);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    iv_expand.setAlpha(1f);
                }
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    iv_expand.setAlpha(1f);
                }
                return true;
            }
        });


        layout_date = findViewById(R.id.layout_date);
        layout_pace = findViewById(R.id.layout_pace);
        layout_zone = findViewById(R.id.layout_zone);
        // The pace and zone layouts start transparent and fade in only when their stats page is
        // selected.
        layout_pace.setAlpha(0f);
        layout_zone.setAlpha(0f);

        viewPager = findViewById(R.id.viewpager);
        // mCardLine2 is still null here, so paging starts disabled; redrawline turns it on once
        // the charts exist.
        viewPager.setPagingEnabled(mCardLine2 != null);
        // The pages are views already in the activity layout, found by id instead of inflated. The
        // layouts array only supplies the count, and instantiateItem hands back the existing view
        // without adding it to the container.
        viewPager.setAdapter(new PagerAdapter() {

            public final int[] layouts = new int[]{
                    R.layout.viewpager_history_maps,
                    R.layout.viewpager_history_chart,
                    R.layout.viewpager_history_picture};


            @Override
            public int getCount() {
                return layouts.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int layoutId = 0;
                switch (position) {
                    case 0:
                        layoutId = R.id.page_1a;
                        break;
                    case 1:
                        layoutId = R.id.page_2a;
                        break;
                    case 2:
                        layoutId = R.id.page_3a;
                        break;
                }
                return findViewById(layoutId);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View v = (View) object;
                container.removeView(v);
            }
        });
        // A limit of 3 keeps all three pages alive, so the pager does not destroy them while
        // swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The map and picture pages dismiss every chart after 200 ms, while the chart page
                // initialises each existing chart and marks it shown. The menu is rebuilt either
                // way, since its items depend on the page.
                if (i == 0 || i == 2) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCardLine1 != null) {
                                mCardLine1.dismiss(null);
                            }
                            if (mCardLine2 != null)
                                mCardLine2.dismiss(null);
                            if (mCardLine3 != null)
                                mCardLine3.dismiss(null);
                        }
                    }, 200);
                }
                if (i == 1) {

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCardLine1 != null) {
                                mCardLine1.init(false, false);
                                cardline1 = true;
                            }
                            if (mCardLine2 != null) {
                                mCardLine2.init(false, false);
                                cardline2 = true;
                            }
                            if (mCardLine3 != null) {
                                mCardLine3.init(false, false);
                                cardline3 = true;
                            }
                        }
                    }, 200);

                }
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager1 = findViewById(R.id.viewpager1);
        // Same paging rule as the first pager: off until redrawline has built the charts.
        viewPager1.setPagingEnabled(mCardLine2 != null);

        // A fourth stats page for the heart-rate zones is offered only when some heart-rate sample
        // is above zero. Both adapters reuse views from the layout in the same way as the first
        // pager.
        if (getMaxvalueInteger(locationobject.getArraylist_BPM()) > 0) {
            viewPager1.setAdapter(new PagerAdapter() {

                public final int[] layouts = new int[]{
                        R.layout.viewpager_history_stats1,
                        R.layout.viewpager_history_stats2,
                        R.layout.viewpager_history_stats3,
                        R.layout.viewpager_history_stats4};

                @Override
                public int getCount() {
                    return layouts.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object o) {
                    return view == o;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    int layoutId = 0;
                    switch (position) {
                        case 0:
                            layoutId = R.id.page_1b;
                            break;
                        case 1:
                            layoutId = R.id.page_2b;
                            break;
                        case 2:
                            layoutId = R.id.page_3b;
                            break;
                        case 3:
                            layoutId = R.id.page_4b;
                            break;
                    }
                    return findViewById(layoutId);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    View v = (View) object;
                    container.removeView(v);
                }
            });
            viewPager1.setOffscreenPageLimit(4);
        } else {
            viewPager1.setAdapter(new PagerAdapter() {

                public final int[] layouts = new int[]{
                        R.layout.viewpager_history_stats1,
                        R.layout.viewpager_history_stats2,
                        R.layout.viewpager_history_stats3};

                @Override
                public int getCount() {
                    return layouts.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object o) {
                    return view == o;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    int layoutId = 0;
                    switch (position) {
                        case 0:
                            layoutId = R.id.page_1b;
                            break;
                        case 1:
                            layoutId = R.id.page_2b;
                            break;
                        case 2:
                            layoutId = R.id.page_3b;
                            break;
                    }
                    return findViewById(layoutId);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    View v = (View) object;
                    container.removeView(v);
                }
            });
            viewPager1.setOffscreenPageLimit(3);
        }
        viewPager1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Page 3 shows the zone layout, page 2 the pace layout and page 1 the date layout,
                // each fading in over 200 ms while the others are hidden. Selecting page 0 changes
                // none of them, so the last layout shown stays.
                if (i == 3) {
                    layout_date.setAlpha(0f);
                    layout_pace.setAlpha(0f);
                    layout_date.setVisibility(View.GONE);
                    layout_pace.setVisibility(View.GONE);
                    layout_zone.setVisibility(View.VISIBLE);
                    layout_zone.animate().alpha(1f).setDuration(200).start();
                }
                if (i == 2) {
                    layout_date.setAlpha(0f);
                    layout_zone.setAlpha(0f);
                    layout_date.setVisibility(View.GONE);
                    layout_pace.setVisibility(View.VISIBLE);
                    layout_pace.animate().alpha(1f).setDuration(200).start();
                }
                if (i == 1) {
                    layout_pace.setAlpha(0f);
                    layout_zone.setAlpha(0f);
                    layout_pace.setVisibility(View.GONE);
                    layout_date.setVisibility(View.VISIBLE);
                    layout_date.animate().alpha(1f).setDuration(200).start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Both indicators use the same 8 dp dots. The map pager's indicator starts transparent and
        // fades in with the map in showMap.
        indicator = findViewById(R.id.indicator);
        indicator.initialize(new Config.Builder().width(mApp.dpToPx(8)).height(mApp.dpToPx(8))
                .margin(mApp.dpToPx(8)).drawable(R.drawable.indicator_drawable)
                .drawableUnselected(R.drawable.indicator_drawable).build());
        indicator.setViewPager(viewPager);
        indicator.setAlpha(0);

        CircleIndicator indicator1 = findViewById(R.id.indicator1);
        indicator1.initialize(new Config.Builder().width(mApp.dpToPx(8)).height(mApp.dpToPx(8))
                .margin(mApp.dpToPx(8)).drawable(R.drawable.indicator_drawable)
                .drawableUnselected(R.drawable.indicator_drawable).build());
        indicator1.setViewPager(viewPager1);

        // The map content stays transparent until showMap fades it in after the first draw.
        layout_maps = findViewById(R.id.layout_maps);
        layout_maps.setAlpha(0);

        // The MapView gets its lifecycle calls by hand, with no saved state. Its map is requested
        // only from the picture map's load callback, not here.
        mapView = findViewById(R.id.backdrop);
        mapView.onCreate(null);
        mapView.onResume();


        // The picture map is a local variable, so only mapView receives the pause, resume and
        // low-memory calls further down.
        MapView mapPicture = findViewById(R.id.map_picture);
        mapPicture.onCreate(null);
        mapPicture.onResume();
        mapPicture.setPadding(0, 0, 0, -80);
        mapPicture.getMapAsync(new MyMapCallback1());
        mapPicture.setClickable(false);

        ic_layer = findViewById(R.id.ic_layer);
        ic_layer.setOnTouchListener(new MyTouchListener());

        iv_picture = findViewById(R.id.iv_picture);


        //set values
        setValues(locationobject);
        // Makes the menu match the first page; items that need charts stay hidden until redrawline
        // sets the hasGraph flags.
        invalidateOptionsMenu();


    }


    //------------------------------------------------------------------------------------------------

    @SuppressLint("SetTextI18n")
    private void setValues(final LocationObject locationObject) {
        // Fills every text from the record. A stored photo is decoded only when its Base64 string
        // is longer than one character.
        if (locationObject.getCameraPhoto() != null && locationObject.getCameraPhoto().length() > 1) {
            iv_picture.setImageBitmap(getBitmap_from_base64String(locationObject.getCameraPhoto()));
        }
        final String name = locationObject.getInput_activity_image_name();
        // The activity icon is resolved from the drawable name stored in the record; an unknown
        // name gives id 0.
        iv_activity.setImageResource(context.getResources().getIdentifier(
                name, "drawable", mApp.get_PACKAGE_NAME()));

        // Restores colour to the saved landscape and smiley choices that onCreate greyed out.
        setImageFilterLandscape(locationObject.get_iv_landscapeID());
        setImageFilterSmiley(locationObject.get_iv_smileyID());

        // Stored times are in milliseconds and are cut to whole seconds before formatting; for
        // example, 3723000 becomes 3723 s and shows as 01:02:03.
        tv_pause.setText(getTimeFormat(locationObject.getPauseTime().intValue() / 1000));
        tv_time.setText(getTimeFormat(locationObject.gettotalTime().intValue() / 1000));
        tv_time_x.setText(getTimeFormat(locationObject.gettotalTime().intValue() / 1000));

        // The start date and the start-to-end clock times use the device's default locale and time
        // zone.
        tv_date.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(locationObject.getStartTime()));
        tv_duration.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(locationObject.getStartTime()) + " - " +
        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(locationObject.getEndTime()));

        tv_city.setText(locationObject.getWeatherCity());
        tv_city_x.setText(locationObject.getWeatherCity());
        tv_notes.setText(locationObject.getNotesString());
        tv_activity_x.setText(locationObject.getInput_activity_name().toUpperCase());
        // Both branches divide the distance getter's value by 1000 and format it to two decimals
        // with Locale.US, so the separator is always a dot. Pace is in whole seconds and shown as
        // m:ss; for example, 330 gives 5:30.
        if (flag_iskmh) {
            final double distance = locationObject.getDistanceKMH();
            final double speedavg = locationObject.getSpeedAvgKMH();
            final float speedmax = locationObject.getSpeedMaxKMH();
            final int pace = locationObject.getPaceKMH();
            final double temperatur = locationObject.getWeatherTempMetric();
            // Average heart rate is floored to an integer, and both values are 0 when the list is
            // empty.
            final int bpm = calculateAverageIntegerList(locationObject.getArraylist_BPM());
            final int bpm_max = getMaxvalueInteger(locationObject.getArraylist_BPM());
            final String currentWeatherIcon = locationObject.getWeatherIcon();

            tv_distance.setText(String.format(Locale.US, "%.2f", distance / 1000));
            tv_distance_x.setText(String.format(Locale.US, "%.2f",  distance / 1000));
            tv_distance1.setText(String.format(Locale.US, "%.2f", distance / 1000));
            tv_speedavg.setText(String.format(Locale.US, "%.2f", speedavg));
            tv_speedmax.setText(String.format(Locale.US, "%.2f", speedmax));
            tv_pace.setText(String.format(Locale.US, "%d:%02d", pace / 60, pace % 60));
            tv_steps.setText(String.valueOf(locationObject.getSteps()));
            tv_calories.setText(String.valueOf(locationObject.getCalories()));
            tv_altup.setText(String.valueOf(locationObject.getAltUpKMH()));
            tv_altdo.setText(String.valueOf(locationObject.getAltDoKMH()));
            tv_temp.setText(String.format(Locale.US, "%.1f", temperatur));
            tv_hr.setText(String.valueOf(bpm));
            tv_hr_max.setText(String.valueOf(bpm_max));

            // The weather icon is looked up by drawable name and left unchanged when the name is
            // null or empty.
            if (currentWeatherIcon != null && currentWeatherIcon.length() > 0) {
                iv_temp_icon.setImageResource(getResources().getIdentifier(
                        currentWeatherIcon, "drawable", getPackageName()));
            }

            // The speed legend runs from a fixed 0 to the workout's top speed.
            tv_speed_min.setText(0 + " km/h");
            tv_speed_max.setText((String.format(Locale.US, "%.2f", speedmax) + " km/h"));
            tv_distance_a.setText("km");
            tv_distance_a_x.setText("km");
            tv_distance_a1.setText("km");
            tv_speedavg_a.setText("km/h");
            tv_speedmax_a.setText("km/h");
            tv_pace_a.setText("min/km");
            tv_calories_a.setText("kcal");
            tv_altup_a.setText("m");
            tv_altdo_a.setText("m");
            tv_temp_a.setText("°C");
            tv_hr_a.setText("bpm");
            tv_hr_max_a.setText("bpm");


        } else {
            // Same layout as the metric branch, using the imperial getters and the mi, mph, ft and
            // °F labels.
            final double distance = locationObject.getDistanceMPH();
            final double speedavg = locationObject.getSpeedAvgMPH();
            final float speedmax = locationObject.getSpeedMaxMPH();
            final int pace = locationObject.getPaceMPH();
            final double temperatur = locationObject.getWeatherTempImperial();
            final int bpm = calculateAverageIntegerList(locationObject.getArraylist_BPM());
            final int bpm_max = getMaxvalueInteger(locationObject.getArraylist_BPM());
            final String currentWeatherIcon = locationObject.getWeatherIcon();

            tv_distance.setText(String.format(Locale.US, "%.2f", distance / 1000));
            tv_distance_x.setText(String.format(Locale.US, "%.2f", distance / 1000));
            tv_distance1.setText(String.format(Locale.US, "%.2f", distance / 1000));
            tv_speedavg.setText(String.format(Locale.US, "%.2f", speedavg));
            tv_speedmax.setText(String.format(Locale.US, "%.2f", speedmax));
            tv_pace.setText(String.format(Locale.US, "%d:%02d", pace / 60, pace % 60));
            tv_steps.setText(String.valueOf(locationObject.getSteps()));
            tv_calories.setText(String.valueOf(locationObject.getCalories()));
            tv_altup.setText(String.valueOf(locationObject.getAltUpMPH()));
            tv_altdo.setText(String.valueOf(locationObject.getAltDoMPH()));
            tv_temp.setText(String.format(Locale.US, "%.1f", temperatur));
            tv_hr.setText(String.valueOf(bpm));
            tv_hr_max.setText(String.valueOf(bpm_max));

            if (currentWeatherIcon != null && currentWeatherIcon.length() > 0) {
                iv_temp_icon.setImageResource(getResources().getIdentifier(
                        currentWeatherIcon, "drawable", getPackageName()));
            }

            tv_speed_min.setText(0 + " mph");
            tv_speed_max.setText((String.format(Locale.US, "%.2f", speedmax) + " mph"));
            tv_distance_a.setText("mi");
            tv_distance_a_x.setText("mi");
            tv_distance_a1.setText("mi");
            tv_speedavg_a.setText("mph");
            tv_speedmax_a.setText("mph");
            tv_pace_a.setText("min/mi");
            tv_calories_a.setText("kcal");
            tv_altup_a.setText("ft");
            tv_altdo_a.setText("ft");
            tv_temp_a.setText("°F");
            tv_hr_a.setText("bpm");
            tv_hr_max_a.setText("bpm");
        }

        Log.d("getWeather", "locationObject.getWeatherTempImperial()" + locationObject.getWeatherTempImperial());
        Log.d("getWeather", "locationObject.getWeatherTempMetric()" + locationObject.getWeatherTempMetric());
        // The activity icon gets its click toast here, once the record is known.
        getActivityToast(iv_activity, locationObject);

    }


    //*****************************************   STATS  *************************

    private float getMaxvalueFloat(final ArrayList<Float> arrayList) {
        // Each max helper returns 0 for an empty list. So an empty list and a list holding only
        // zeros or negatives both read as no data in the > 0 checks.
        return arrayList.isEmpty() ? 0 : Collections.max(arrayList);
    }

    private double getMaxvalueDouble(final ArrayList<Double> arrayList) {
        return arrayList.isEmpty() ? 0 : Collections.max(arrayList);
    }

    private int getMaxvalueInteger(final ArrayList<Integer> arrayList) {
        return arrayList.isEmpty() ? 0 : Collections.max(arrayList);
    }

    /**
     * Integer sum and division, so the result is floored: 120 and 121 give 120. An empty list
     * gives 0.
     */
    private int calculateAverageIntegerList(List<Integer> list) {
        int sum = 0;
        int size = list.size();
        if (size == 0) {
            return 0;
        } else {
            for (int i = 0; i < size; i++) {
                sum += list.get(i);
            }
            return sum / size;
        }
    }

    /**
     * Hours are not wrapped at 24, so 90000 s gives 25:00:00.
     */
    private String getTimeFormat(final int totalSeconds) {

        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds % 3600) / 60;
        final int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Unset values fall back to metric and to zone bounds of 100, 120, 140, 160 and 180.
     */
    private void dataload() {

        flag_iskmh = db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;

        int_zone_1 = db.getDBValue(mApp.get_VALUE_USER_ZONE1(), 100);
        int_zone_2 = db.getDBValue(mApp.get_VALUE_USER_ZONE2(), 120);
        int_zone_3 = db.getDBValue(mApp.get_VALUE_USER_ZONE3(), 140);
        int_zone_4 = db.getDBValue(mApp.get_VALUE_USER_ZONE4(), 160);
        int_zone_5 = db.getDBValue(mApp.get_VALUE_USER_ZONE5(), 180);
        int_hr_max = db.getDBValue(mApp.get_STRING_USER_HFMAX(), mApp.get_STRING_USER_HFMAX_DEFAULT());
    }

    /**
     * The toast is shown only while the stats pager is on one of its first two pages.
     */
    private void getActivityToast(final AppCompatImageView imageView, final LocationObject locationObject) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager1.getCurrentItem() < 2) {
                    new ToastHelper(context).showtoast(locationObject.getInput_activity_name().toUpperCase(), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Decodes Base64 text to a bitmap; BitmapFactory returns null when the bytes are not an image.
     */
    private Bitmap getBitmap_from_base64String(final String baseString) {
        byte[] decodedString = Base64.decode(baseString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Visible means an existing overlay at transparency exactly 0. An absent overlay reads as
     * hidden, and loadOsmMaps keeps that state when it rebuilds the overlays.
     */
    private boolean getVisbleMapOsm1() {
        return tileOverlayOsm1 != null && tileOverlayOsm1.getTransparency() == 0;
    }

    private boolean getVisbleMapOsm2() {
        return tileOverlayOsm2 != null && tileOverlayOsm2.getTransparency() == 0;
    }

    /**
     * Does nothing while the overlay is absent.
     */
    private void setvisibleMapOsm1(final boolean bool) {
        if (tileOverlayOsm1 != null) {
            tileOverlayOsm1.setTransparency(bool ? 0f : 1f);
        }
    }

    private void setvisibleMapOsm2(final boolean bool) {
        if (tileOverlayOsm2 != null) {
            tileOverlayOsm2.setTransparency(bool ? 0f : 1f);
        }
    }

    /**
     * The map toolbar stays off in both states; only gestures, zoom buttons and compass follow the
     * flag.
     */
    private void enableMapUI(boolean bool) {
        mapGoogle.getUiSettings().setAllGesturesEnabled(bool);
        mapGoogle.getUiSettings().setZoomControlsEnabled(bool);
        mapGoogle.getUiSettings().setMapToolbarEnabled(false);
        mapGoogle.getUiSettings().setCompassEnabled(bool);
    }

    //***************************************** PACE ********************************************

    private void initOnClickViews() {

        // The five tab handlers share one pattern: act only when the tab is not already selected,
        // set pace_unit, move the highlight, fade the list in and give it a new adapter for that
        // length's split list and leftover distance. They read the list fields at click time, so
        // they pick up whatever lists redrawline last handed over.
        tv_500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tv_500.getBackground() == null) {
                    // A 5 ms haptic tick confirms the tab change.
                    vibrate(5);
                    pace_unit = 0.5f;
                    tv_500.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    tv_1000.setBackground(null);
                    tv_2000.setBackground(null);
                    tv_5000.setBackground(null);
                    tv_10000.setBackground(null);

                    animateAlphaListView(lv1);
                    final CustomAdapter1 adapter = new CustomAdapter1(context, arraylist_pace_500, pace_unit, rest_dist500);
                    lv1.setAdapter(adapter);
                }
            }
        });

        tv_1000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tv_1000.getBackground() == null) {
                    vibrate(5);
                    pace_unit = 1.0f;
                    tv_1000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    tv_500.setBackground(null);
                    tv_2000.setBackground(null);
                    tv_5000.setBackground(null);
                    tv_10000.setBackground(null);

                    animateAlphaListView(lv1);
                    final CustomAdapter1 adapter = new CustomAdapter1(context, arraylist_pace_1000, pace_unit, rest_dist1000);
                    lv1.setAdapter(adapter);

                }
            }
        });

        tv_2000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tv_2000.getBackground() == null) {
                    vibrate(5);
                    pace_unit = 2.0f;
                    tv_2000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    tv_1000.setBackground(null);
                    tv_500.setBackground(null);
                    tv_5000.setBackground(null);
                    tv_10000.setBackground(null);

                    animateAlphaListView(lv1);
                    final CustomAdapter1 adapter = new CustomAdapter1(context, arraylist_pace_2000, pace_unit, rest_dist2000);
                    lv1.setAdapter(adapter);

                }
            }
        });

        tv_5000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tv_5000.getBackground() == null) {
                    vibrate(5);
                    pace_unit = 5.0f;
                    tv_5000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    tv_1000.setBackground(null);
                    tv_2000.setBackground(null);
                    tv_500.setBackground(null);
                    tv_10000.setBackground(null);

                    animateAlphaListView(lv1);
                    final CustomAdapter1 adapter = new CustomAdapter1(context, arraylist_pace_5000, pace_unit, rest_dist5000);
                    lv1.setAdapter(adapter);

                }
            }
        });

        tv_10000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (tv_10000.getBackground() == null) {
                    vibrate(5);
                    pace_unit = 10.0f;
                    tv_10000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    tv_1000.setBackground(null);
                    tv_2000.setBackground(null);
                    tv_5000.setBackground(null);
                    tv_500.setBackground(null);

                    animateAlphaListView(lv1);
                    final CustomAdapter1 adapter = new CustomAdapter1(context, arraylist_pace_10000, pace_unit, rest_dist10000);
                    lv1.setAdapter(adapter);

                }
            }
        });


    }

    /**
     * Fades the view in over 500 ms and keeps the end state after the animation.
     */
    private void animateAlphaListView(final View view) {
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        view.startAnimation(alpha);
    }

    //*****************************************   MAPS  *************************

    private void loadSavedMapStyle(final boolean setType) {

        // setType true rereads the stored style; false skips the read and applies the in-memory
        // value. Index 0 is normal, 1 satellite, 2 terrain, 3 and 4 normal with a raw JSON style,
        // and 5 and 6 show no base map under one of the two tile overlays. Dark looks switch the
        // speed legend text to white. A value outside 0 to 6 matches no case and leaves the map as
        // it is.
        if (setType) {
            mapstyle = db.getDBValue(mApp.get_VALUE_MAPS_STYLE(), 0);
        }

        switch (mapstyle) {

            case 0:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null);
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                tv_speed_max.setTextColor(getColor(R.color.colorText));
                tv_speed_min.setTextColor(getColor(R.color.colorText));

                break;

            case 1:

                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null);
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                tv_speed_max.setTextColor(getColor(R.color.colorWhite));
                tv_speed_min.setTextColor(getColor(R.color.colorWhite));
                break;

            case 2:

                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null);
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                tv_speed_max.setTextColor(getColor(R.color.colorText));
                tv_speed_min.setTextColor(getColor(R.color.colorText));
                break;

            case 3:

                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_in_night));
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                tv_speed_max.setTextColor(getColor(R.color.colorWhite));
                tv_speed_min.setTextColor(getColor(R.color.colorWhite));
                break;

            case 4:

                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_in_retro));
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                tv_speed_max.setTextColor(getColor(R.color.colorText));
                tv_speed_min.setTextColor(getColor(R.color.colorText));
                break;

            case 5:

                mapGoogle.setMapStyle(null);
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                setvisibleMapOsm1(true);
                setvisibleMapOsm2(false);
                tv_speed_max.setTextColor(getColor(R.color.colorText));
                tv_speed_min.setTextColor(getColor(R.color.colorText));
                break;

            case 6:

                mapGoogle.setMapStyle(null);
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(true);
                tv_speed_max.setTextColor(getColor(R.color.colorWhite));
                tv_speed_min.setTextColor(getColor(R.color.colorWhite));
                break;

        }
    }


    /**
     * Turns a URL template into 256-pixel tiles by replacing {z}, {x} and {y}. With zoom 12, x
     * 2200 and y 1343, a template ending in /{z}/{x}/{y}.png ends in /12/2200/1343.png. Zooms
     * outside minZ to maxZ return null, which the map treats as no tile. A template that does not
     * form a URL throws AssertionError from the tile request.
     */
    private TileOverlay setUpMap(GoogleMap mMap, final String baseURL, final int minZ, final int maxZ, final boolean bool) {
        UrlTileProvider provider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                String tileUrl = baseURL.replace("{z}", "" + zoom).replace("{x}", "" + x).replace("{y}", "" + y);
                if ((zoom < minZ) || (zoom > maxZ)) {
                    return null;
                }
                try {
                    return new URL(tileUrl);
                } catch (MalformedURLException e) {
                    throw new AssertionError(e);
                }
            }
        };

        TileOverlayOptions options = new TileOverlayOptions().tileProvider(provider);
        // zIndex 0 keeps the tiles under the route layer, which is built at zIndex 1.
        options.zIndex(0);
        TileOverlay tileOverlay = mMap.addTileOverlay(options);
        // The overlay is created hidden or shown according to bool; later style changes only
        // switch its transparency.
        tileOverlay.setTransparency(bool ? 0f : 1f);
        return tileOverlay;

    }

    @SuppressLint("DefaultLocale")
    private void mapsLayerDialog() {

        // The dialog is 80% of the screen width (width / 1.25).
        final int screenwidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_list_item_activity);
        Objects.requireNonNull(dialog.getWindow()).setLayout((int) (screenwidth / 1.25), WindowManager.LayoutParams.WRAP_CONTENT);
        ((AppCompatTextView) dialog.findViewById(R.id.data)).setText(getString(R.string.mapsstyle).toUpperCase());

        // The row order must match the mapstyle indices used by loadSavedMapStyle and by the
        // switch below.
        final String[] stringsData = {
                getString(R.string.mapstyle_normal),
                getString(R.string.mapstyle_satellite),
                getString(R.string.mapstyle_terrain),
                getString(R.string.mapstyle_dark),
                getString(R.string.mapstyle_retro),
                getString(R.string.mapstyle_osm),
                getString(R.string.mapstyle_osm_dark),
        };

        final int[] icons = {
                R.drawable.ic_map_default,
                R.drawable.ic_map_satellite,
                R.drawable.ic_map_terrain,
                R.drawable.ic_brightness_7_black_24dp,
                R.drawable.ic_brightness_5_black_24dp,
                R.drawable.ic_map_osm_outdoor,
                R.drawable.ic_map_osm_transport,

        };
        // SimpleAdapter receives the icon resource id as a string and binds it to the row's
        // ImageView.
        ArrayList<HashMap<String, String>> data = new ArrayList<>();

        for (int i = 0; i < stringsData.length; i++) {
            HashMap<String, String> hmap = new HashMap<>();
            hmap.put("text", stringsData[i]);
            hmap.put("image", Integer.toString(icons[i]));
            data.add(hmap);
        }

        String[] from = {"image", "text"};
        int[] to = {R.id.list_image, R.id.text};

        // Marks the row of the current mapstyle, and shows the premium badge on rows 3 to 6 while
        // the purchase flag is 0. The flag is read for each row as it is drawn.
        class myAdapter extends SimpleAdapter {

            public myAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AppCompatTextView text = view.findViewById(R.id.text);
                AppCompatImageView iv_check = view.findViewById(R.id.iv_ceck);
                AppCompatImageView iv_premium = view.findViewById(R.id.iv_premium);
                iv_premium.setVisibility(View.INVISIBLE);
                text.setAllCaps(true);
                if (position == mapstyle) {
                    iv_check.setVisibility(View.VISIBLE);
                } else {
                    iv_check.setVisibility(View.INVISIBLE);
                }
                if (position > 2 && db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 0) {
                    iv_premium.setVisibility(View.VISIBLE);
                }
                return view;
            }
        }
        final myAdapter adapter = new myAdapter(context, data, R.layout.list_item_mapselection, from, to);
        ListView lv = (ListView) dialog.findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the current style only closes the dialog.
                if (mapstyle == position) {
                    dialog.dismiss();
                    return;
                }
                // The map content is hidden during the switch and faded back in over 500 ms below.
                layout_maps.setAlpha(0);
                // Rows 0 to 2 apply directly. Rows 3 to 6 apply only with the purchase flag;
                // otherwise PremiumActivity opens and the map stays as it was.
                boolean purched = db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 1;
                switch (position) {

                    case 0:
                        setvisibleMapOsm1(false);
                        setvisibleMapOsm2(false);
                        mapGoogle.setMapStyle(null);
                        mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        tv_speed_max.setTextColor(getColor(R.color.colorText));
                        tv_speed_min.setTextColor(getColor(R.color.colorText));
                        break;
                    case 1:

                        setvisibleMapOsm1(false);
                        setvisibleMapOsm2(false);
                        mapGoogle.setMapStyle(null);
                        mapGoogle.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        tv_speed_max.setTextColor(getColor(R.color.colorWhite));
                        tv_speed_min.setTextColor(getColor(R.color.colorWhite));

                        break;
                    case 2:

                        setvisibleMapOsm1(false);
                        setvisibleMapOsm2(false);
                        mapGoogle.setMapStyle(null);
                        mapGoogle.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        tv_speed_max.setTextColor(getColor(R.color.colorText));
                        tv_speed_min.setTextColor(getColor(R.color.colorText));
                        break;

                    case 3:

                        if (purched) {
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(false);

                            mapGoogle.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_in_night));
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            tv_speed_max.setTextColor(getColor(R.color.colorWhite));
                            tv_speed_min.setTextColor(getColor(R.color.colorWhite));

                        } else {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        break;

                    case 4:


                        if (purched) {
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(false);

                            mapGoogle.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_in_retro));
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            tv_speed_max.setTextColor(getColor(R.color.colorText));
                            tv_speed_min.setTextColor(getColor(R.color.colorText));

                        } else {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        break;


                    case 5:

                        if (purched) {
                            mapGoogle.setMapStyle(null);
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                            setvisibleMapOsm1(true);
                            setvisibleMapOsm2(false);
                            tv_speed_max.setTextColor(getColor(R.color.colorText));
                            tv_speed_min.setTextColor(getColor(R.color.colorText));
                        } else {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        break;

                    case 6:

                        if (purched) {
                            mapGoogle.setMapStyle(null);
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NONE);
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(true);
                            tv_speed_max.setTextColor(getColor(R.color.colorWhite));
                            tv_speed_min.setTextColor(getColor(R.color.colorWhite));
                        } else {
                            startActivity(new Intent().setClass(context, PremiumActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }

                        break;

                }
                // This is kept in memory only. loadSavedMapStyle(true) reads the stored value
                // again. A premium style that was not applied is not recorded.
                if (position < 3 || purched)
                    mapstyle = position;
                layout_maps.animate().alpha(1).setDuration(500).start();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows only the start and end markers; the camera idle handler calls this when route markers
     * are not wanted.
     */
    private void enableStartEndMarker() {
        mStartMarker.setVisible(true);
        mEndMarker.setVisible(true);
    }

    /**
     * Shows every kilometre and direction marker, plus start and end.
     */
    private void enableAllMarker() {
        for (Marker km_marker : arraylist_km_marker) {
            km_marker.setVisible(true);
        }
        for (Marker direction_marker : arraylist_direction_marker) {
            direction_marker.setVisible(true);
        }
        mStartMarker.setVisible(true);
        mEndMarker.setVisible(true);
    }

    /**
     * Takes every marker off the map but leaves the lists as they are; redrawline clears them when
     * it starts. Only start and end can be null here, before the first draw.
     */
    private void removeMarker() {

        for (Marker km_marker : arraylist_km_marker) {
            km_marker.remove();
        }

        for (Marker direction_marker : arraylist_direction_marker) {
            direction_marker.remove();
        }

        if (mStartMarker != null) {
            mStartMarker.remove();
        }
        if (mEndMarker != null) {
            mEndMarker.remove();
        }
    }

    /**
     * Draws the text centred on a translucent dark grey disc in a square bitmap whose side is the
     * descent plus 1.5 times the ascent height. For example, an ascent of 30 px and a descent of 8
     * px give a 53 px square and radius 26, with the text centred at x 26 on a baseline at y 37.5.
     */
    private Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.DKGRAY);
        backgroundPaint.setAlpha(180);
        float baseline = -paint.ascent();
        int width = (int) (paint.descent() + baseline * 1.5f);
        int height = (int) (paint.descent() + baseline * 1.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        final int radius = Math.min(canvas.getWidth(), canvas.getHeight()) / 2;
        canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, radius, backgroundPaint);
        canvas.drawText(text, radius, baseline * 1.25f, paint);
        return image;
    }

    /**
     * Renders the drawable at its intrinsic size into a bitmap, since the marker icon factory here
     * takes bitmaps.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorDrawableResourceId) {

        Drawable background;

        background = context.getDrawable(vectorDrawableResourceId);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Moves the north-east corner south and the south-west corner north, each by symmetric times
     * the corner-to-corner distance, then builds bounds around the two moved points. This keeps
     * both longitudes and widens only the latitude span. For a 1000 m route running due north with
     * no east-west extent and factor 1.07, each corner moves 1070 m, so the box spans 1140 m, 70 m
     * past each end.
     */
    private static LatLngBounds expandBounds(
            LatLngBounds latLngBounds, double symmetric) {
        double d = SphericalUtil.computeDistanceBetween(latLngBounds.northeast, latLngBounds.southwest);
        final LatLng ne = SphericalUtil.computeOffset(latLngBounds.northeast, +d * symmetric, -180);
        final LatLng sw = SphericalUtil.computeOffset(latLngBounds.southwest, +d * symmetric, 0);
        return LatLngBounds.builder().include(ne).include(sw).build();
    }

    //*****************************************   DRAW  ********************************

    private int interpolateColor(int c1, int c2, int alpha, float factor) {
        // Blends in HSV, linearly in hue, saturation and value, so green to red passes through
        // yellow: factor 0.5 gives hue 60 with full saturation and value.
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(c1, hsv1);
        Color.colorToHSV(c2, hsv2);
        for (int i = 0; i < 3; i++) {
            hsv2[i] = (hsv2[i] - hsv1[i]) * factor + hsv1[i];
        }
        return Color.HSVToColor(alpha, hsv2);
    }

    /**
     * Builds the route, the pace splits and the heart-rate zone counts off the main thread. It
     * then adds markers, moves the camera, sets the list adapters and builds the charts on the
     * main thread. Only the marker lists are cleared here. Markers already on the map stay, so
     * callers that redraw onto the same map call removeMarker first.
     */
    private void redrawline(final LocationObject locationObject, final GoogleMap map, final GoogleMap map1, final boolean animate,
                            final boolean showmap,final boolean largeview) {
        // Unit suffix for the kilometre marker titles.
        final String unit;

        if (flag_iskmh) {
            unit = "km";
        } else {
            unit = "mi";
        }
        // The worker fills new pace and zone lists. The fields of the same names still back the
        // shown adapters and the unit tabs, so they get the new lists only on the main thread.
        final ArrayList<Long> arraylist_pace_500 = new ArrayList<>();
        final ArrayList<Long> arraylist_pace_1000 = new ArrayList<>();
        final ArrayList<Long> arraylist_pace_2000 = new ArrayList<>();
        final ArrayList<Long> arraylist_pace_5000 = new ArrayList<>();
        final ArrayList<Long> arraylist_pace_10000 = new ArrayList<>();
        // The marker lists are cleared on the caller's thread before any post can add to them.
        arraylist_km_marker.clear();
        arraylist_direction_marker.clear();
        final ArrayList<Integer> arraylist_hr_zones = new ArrayList<>();

        // Each sample's speed is compared with this maximum to pick its colour. distance is the
        // whole workout in the selected unit and sets the direction-marker spacing.
        final float speed_max = locationObject.getSpeedMax();
        final double distance = flag_iskmh ? locationObject.getDistanceKMH() : locationObject.getDistanceMPH();
        final ArrayList<Double> arraylist_LAT = locationObject.getArraylist_LAT();
        final ArrayList<Double> arraylist_LNG = locationObject.getArraylist_LNG();
        final ArrayList<Float> arraylist_SPD = locationObject.getArraylist_SPD();
        final ArrayList<Long> arraylist_TIM = locationObject.getArraylist_TIM();
        final ArrayList<Double> arraylist_ALT = locationObject.getArraylist_ALT();
        final ArrayList<Integer> arraylist_BPM = locationObject.getArraylist_BPM();

        // Without samples nothing is drawn and nothing is posted, so showMap, the adapters and the
        // charts are never reached for this record.
        if (arraylist_LAT.size() == 0) {
            return;
        }
        // The loop runs on a new single-thread executor, shut down once the loop is handed to it,
        // so its thread ends after the loop. All map, marker and view work is posted back to the
        // main thread through the handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The loop reads LAT, LNG, SPD, TIM and BPM at the same index, so it relies on
                // every list having one entry per sample.
                int locationsize = arraylist_LAT.size();
                Log.d(TAG, "redrawline locationsize: " + locationsize);

                final ArrayList<LatLng> arraylist_LATLNG = new ArrayList<>();
                final Location location0 = new Location("");
                final Location location1 = new Location("");
                location0.setLatitude(arraylist_LAT.get(0));
                location0.setLongitude(arraylist_LNG.get(0));
                location1.setLatitude(arraylist_LAT.get(arraylist_LAT.size() - 1));
                location1.setLongitude(arraylist_LNG.get(arraylist_LNG.size() - 1));
                final LatLng pointstart = new LatLng(location0.getLatitude(), location0.getLongitude());
                final LatLng pointend = new LatLng(location1.getLatitude(), location1.getLongitude());
                LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();

                // A last time of 0 means no split of that length has finished yet, so the first
                // split is measured from the first sample's time.
                long lastTimeKm500 = 0l, lastTimeKm1000 = 0l, lastTimeKm2000 = 0l, lastTimeKm5000 = 0l, lastTimeKm10000 = 0l;
                long currentTimeStart = System.currentTimeMillis();
                int zone1 = 0, zone2 = 0, zone3 = 0, zone4 = 0, zone5 = 0, zone6 = 0;
                double distance_500 = 0, distance_1000 = 0f, distance_2000 = 0f, distance_5000 = 0f, distance_x = 0f, distance_10000 = 0f;
                Location loc1 = new Location("");
                Location loc2 = new Location("");
                // The route shape joins the layer first and then gets one coloured point per
                // sample in the loop.
                RichShape richPolyline = new RichPolylineOptions(null).zIndex(1).strokeWidth(POLYLINEWIDTH).build();
                richLayer.addShape(richPolyline);

                for (int i = 0; i < locationsize; i++) {

                    // The first sample is paired with itself, which gives a zero-length step and a
                    // heading between identical points.
                    if (i > 0) {
                        loc1.setLatitude(arraylist_LAT.get(i - 1));
                        loc1.setLongitude(arraylist_LNG.get(i - 1));
                    } else {
                        loc1.setLatitude(arraylist_LAT.get(i));
                        loc1.setLongitude(arraylist_LNG.get(i));
                    }
                    loc2.setLatitude(arraylist_LAT.get(i));
                    loc2.setLongitude(arraylist_LNG.get(i));
                    final LatLng pointold = new LatLng(loc1.getLatitude(), loc1.getLongitude());
                    final LatLng pointnew = new LatLng(loc2.getLatitude(), loc2.getLongitude());

                    arraylist_LATLNG.add(pointnew);
                    latLngBounds.include(pointnew);

                    float spd = mApp.getspeed(i, arraylist_SPD);
                    // A non-positive speed or maximum gives ratio 0, pure green. A speed of 3
                    // against a maximum of 6 gives 0.5, which is yellow.
                    float ratio = spd <= 0f || speed_max <= 0f ? 0f : spd / speed_max;
                    int colour = interpolateColor(Color.GREEN, Color.RED, 255, ratio);
                    richPolyline.add(new RichPoint(pointnew).color(colour));

                    double distance_i = mApp.getDistanceMeter(loc1, loc2);
                    // meters to miles-based units when imperial units are selected
                    distance_i = flag_iskmh ? distance_i : distance_i * 0.6213712096214294;
                    // Each counter gathers step lengths until it reaches its split length, then
                    // drops by that length and keeps the overshoot. For example, the 1000 counter
                    // at 990 plus a 25 step reaches 1015, records a split and carries 15 into the
                    // next.
                    distance_x = distance_x + distance_i;
                    distance_500 = distance_500 + distance_i;
                    distance_1000 = distance_1000 + distance_i;
                    distance_2000 = distance_2000 + distance_i;
                    distance_5000 = distance_5000 + distance_i;
                    distance_10000 = distance_10000 + distance_i;

                    // A split's time is this sample's time minus the previous split's time.
                    // Samples at 0, 300000 and 610000 ms that end the first two splits give 300000
                    // and 310000 ms.
                    if (distance_500 >= 500) {
                        distance_500 = distance_500 - 500;
                        if (lastTimeKm500 == 0) {
                            arraylist_pace_500.add(arraylist_TIM.get(i) - arraylist_TIM.get(0));
                        } else {
                            arraylist_pace_500.add(arraylist_TIM.get(i) - lastTimeKm500);
                        }
                        lastTimeKm500 = arraylist_TIM.get(i);
                    }

                    if (distance_2000 >= 2000) {
                        distance_2000 = distance_2000 - 2000;
                        if (lastTimeKm2000 == 0) {
                            arraylist_pace_2000.add(arraylist_TIM.get(i) - arraylist_TIM.get(0));
                        } else {
                            arraylist_pace_2000.add(arraylist_TIM.get(i) - lastTimeKm2000);
                        }
                        lastTimeKm2000 = arraylist_TIM.get(i);
                    }

                    if (distance_5000 >= 5000) {
                        distance_5000 = distance_5000 - 5000;
                        if (lastTimeKm5000 == 0) {
                            arraylist_pace_5000.add(arraylist_TIM.get(i) - arraylist_TIM.get(0));
                        } else {
                            arraylist_pace_5000.add(arraylist_TIM.get(i) - lastTimeKm5000);
                        }
                        lastTimeKm5000 = arraylist_TIM.get(i);

                    }

                    if (distance_10000 >= 10000) {
                        distance_10000 = distance_10000 - 10000;
                        if (lastTimeKm10000 == 0) {
                            arraylist_pace_10000.add(arraylist_TIM.get(i) - arraylist_TIM.get(0));
                        } else {
                            arraylist_pace_10000.add(arraylist_TIM.get(i) - lastTimeKm10000);
                        }
                        lastTimeKm10000 = arraylist_TIM.get(i);

                    }
                    if (distance_1000 >= 1000) {
                        distance_1000 = distance_1000 - 1000;
                        if (lastTimeKm1000 == 0) {
                            arraylist_pace_1000.add(arraylist_TIM.get(i) - arraylist_TIM.get(0));
                        } else {
                            arraylist_pace_1000.add(arraylist_TIM.get(i) - lastTimeKm1000);
                        }
                        lastTimeKm1000 = arraylist_TIM.get(i);

                        // Each full 1000 also queues a kilometre marker. Posts run in order, so
                        // the number taken from the list size follows the route. The marker starts
                        // hidden until the menu or the camera idle handler shows it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(pointnew);
                                markerOptions.zIndex(2f);
                                markerOptions.title(arraylist_km_marker.size() + 1 + unit);
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap("" + (arraylist_km_marker.size() + 1), 40, Color.WHITE)));
                                Marker marker = map.addMarker(markerOptions);
                                marker.setVisible(false);
                                arraylist_km_marker.add(marker);
                            }
                        });
                    }

                    // Each sample falls into exactly one bucket. With the default bounds and a
                    // maximum of 190, a reading of 150 counts in zone 3. A reading of 195 lands in
                    // the sixth bucket as above the maximum, and a reading of 90 or 0 lands there
                    // too.
                    if (arraylist_BPM.get(i) >= int_zone_5 &&arraylist_BPM.get(i) <= int_hr_max) {
                        zone5++;
                    } else if (arraylist_BPM.get(i) >= int_zone_4 && arraylist_BPM.get(i) < int_zone_5) {
                        zone4++;
                    } else if (arraylist_BPM.get(i) >= int_zone_3 && arraylist_BPM.get(i) < int_zone_4) {
                        zone3++;
                    } else if (arraylist_BPM.get(i) >= int_zone_2 && arraylist_BPM.get(i) < int_zone_3) {
                        zone2++;
                    } else if (arraylist_BPM.get(i) >= int_zone_1 && arraylist_BPM.get(i) < int_zone_2) {
                        zone1++;
                    } else {
                        zone6++;
                    }

                    // A direction marker is placed each time the distance since the last one
                    // reaches a fifth of the total; the counter then resets to 0 and drops the
                    // overshoot. A post is queued for every sample but adds a marker only when the
                    // flag was set.
                    boolean bool = distance_x >= distance / 5;
                    if (bool) distance_x = 0f;
                    final boolean show_direction_marker = bool;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (show_direction_marker) {
                                MarkerOptions flatMarker = new MarkerOptions();
                                flatMarker.flat(true);
                                flatMarker.zIndex(2f);
                                flatMarker.anchor(0.5f, 0.5f);
                                flatMarker.position(pointnew);
                                flatMarker.icon(bitmapDescriptorFromVector(context, R.drawable.ic_baseline_navigation_16));
                                // Flat markers rotate with the map, so the heading from the
                                // previous sample points the arrow along the route.
                                flatMarker.rotation((float) SphericalUtil.computeHeading(pointold, pointnew));

                                Marker marker = map.addMarker(flatMarker);
                                marker.setVisible(false);
                                arraylist_direction_marker.add(marker);
                            }
                        }
                    });
                }

                Log.d(TAG, "distance_directionmarker: " + (System.currentTimeMillis() - currentTimeStart));

                arraylist_hr_zones.add(zone1);
                arraylist_hr_zones.add(zone2);
                arraylist_hr_zones.add(zone3);
                arraylist_hr_zones.add(zone4);
                arraylist_hr_zones.add(zone5);
                arraylist_hr_zones.add(zone6);

                // Since each sample counts in exactly one bucket, this equals the number of
                // samples; CustomAdapter2 receives it along with the counts.
                int hr_sample_count = zone1 + zone2 + zone3 + zone4 + zone5 + zone6;
                // Leftover distance after the last full split of each length.
                rest_dist500 = distance_500;
                rest_dist1000 = distance_1000;
                rest_dist2000 = distance_2000;
                rest_dist5000 = distance_5000;
                rest_dist10000 = distance_10000;


                // The last partial split is projected to full length by scaling its time. For
                // example, 250 of 1000 covered in 90000 ms gives factor 4 and a projected 360000
                // ms, added as the list's final entry.
                float factor_500 = (float) (500 / distance_500);
                float factor_1000 = (float) (1000 / distance_1000);
                float factor_2000 = (float) (2000 / distance_2000);
                float factor_5000 = (float) (5000 / distance_5000);
                float factor_10000 = (float) (10000 / distance_10000);

                final long lastTime = arraylist_TIM.get(arraylist_TIM.size() - 1);

                if (lastTimeKm500 == 0) {
                    arraylist_pace_500.add((long) ((lastTime - arraylist_TIM.get(0)) * factor_500));
                } else {
                    arraylist_pace_500.add((long) ((lastTime - lastTimeKm500) * factor_500));
                }
                if (lastTimeKm1000 == 0) {
                    arraylist_pace_1000.add((long) ((lastTime - arraylist_TIM.get(0)) * factor_1000));
                } else {
                    arraylist_pace_1000.add((long) ((lastTime - lastTimeKm1000) * factor_1000));
                }
                if (lastTimeKm2000 == 0) {
                    arraylist_pace_2000.add((long) ((lastTime - arraylist_TIM.get(0)) * factor_2000));
                } else {
                    arraylist_pace_2000.add((long) ((lastTime - lastTimeKm2000) * factor_2000));
                }
                if (lastTimeKm5000 == 0) {
                    arraylist_pace_5000.add((long) ((lastTime - arraylist_TIM.get(0)) * factor_5000));
                } else {
                    arraylist_pace_5000.add((long) ((lastTime - lastTimeKm5000) * factor_5000));
                }
                if (lastTimeKm10000 == 0) {
                    arraylist_pace_10000.add((long) ((lastTime - arraylist_TIM.get(0)) * factor_10000));
                } else {
                    arraylist_pace_10000.add((long) ((lastTime - lastTimeKm10000) * factor_10000));
                }

                // Everything below touches views, the map and the marker lists, so it runs on the
                // main thread after the loop. It first hands the pace lists and zone counts, which
                // are complete by then, to the fields.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HistoryActivity.this.arraylist_pace_500 = arraylist_pace_500;
                        HistoryActivity.this.arraylist_pace_1000 = arraylist_pace_1000;
                        HistoryActivity.this.arraylist_pace_2000 = arraylist_pace_2000;
                        HistoryActivity.this.arraylist_pace_5000 = arraylist_pace_5000;
                        HistoryActivity.this.arraylist_pace_10000 = arraylist_pace_10000;
                        HistoryActivity.this.arraylist_hr_zones = arraylist_hr_zones;
                        // The splits of the selected unit tab are shown: the 1-unit tab after
                        // onCreate, the tab the user picked after a redraw on expand or collapse.
                        final CustomAdapter1 adapter = pace_unit == 0.5f ? new CustomAdapter1(context, arraylist_pace_500, pace_unit, rest_dist500)
                                : pace_unit == 2.0f ? new CustomAdapter1(context, arraylist_pace_2000, pace_unit, rest_dist2000)
                                : pace_unit == 5.0f ? new CustomAdapter1(context, arraylist_pace_5000, pace_unit, rest_dist5000)
                                : pace_unit == 10.0f ? new CustomAdapter1(context, arraylist_pace_10000, pace_unit, rest_dist10000)
                                : new CustomAdapter1(context, arraylist_pace_1000, pace_unit, rest_dist1000);
                        lv1.setAdapter(adapter);
                        final CustomAdapter2 adapter1 = new CustomAdapter2(context, arraylist_hr_zones, hr_sample_count);
                        lv2.setAdapter(adapter1);


                        // The factor handed to expandBounds is 1.07 for the square header and 1.5 for
                        // the expanded map. The picture map uses its own 1.1.
                        double boundsFactor = 1.07;
                        if(largeview)
                            boundsFactor = 1.5f;

                        // Both camera updates fit the same route bounds with no padding. The
                        // header one is widened by boundsFactor and the picture one by 1.1.
                        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(expandBounds(latLngBounds.build(), boundsFactor), 0);
                        final CameraUpdate cameraUpdate1 = CameraUpdateFactory.newLatLngBounds(expandBounds(latLngBounds.build(), 1.1), 0);

                        // Fresh flat start and end markers, centred on the first and last samples.
                        MarkerOptions startMarker = new MarkerOptions().flat(true).zIndex(2f).anchor(0.5f, 0.5f).position(pointstart).title("Start");
                        startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
                        MarkerOptions endMarker = new MarkerOptions().flat(true).zIndex(2f).anchor(0.5f, 0.5f).position(pointend).title("End");
                        endMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));
                        mStartMarker = map.addMarker(startMarker);
                        mEndMarker = map.addMarker(endMarker);

                        // An animated move hides start and end. The move sets isZooming, and the
                        // idle handler shows them again 200 ms after the camera stops.
                        if (animate) {
                            map.animateCamera(cameraUpdate);
                            mStartMarker.setVisible(false);
                            mEndMarker.setVisible(false);
                        } else {
                            map.moveCamera(cameraUpdate);
                        }
                        // While a move is still running, the idle handler refreshes the layer
                        // instead.
                        if (!isZooming) {
                            richLayer.refresh();
                        }

                        // Only the first draw passes a picture map. It gets a 5 px white geodesic
                        // copy of the route and its own camera fit.
                        if (map1 != null) {
                            PolylineOptions polylineOptions = new PolylineOptions().width(POLYLINEWIDTH1).color(Color.WHITE).geodesic(true);
                            polylineOptions.addAll(arraylist_LATLNG);
                            map1.addPolyline(polylineOptions);
                            map1.moveCamera(cameraUpdate1);
                        }

                        // The charts are rebuilt from the record on every redraw. The hasGraph
                        // flags turn true for any series with a value above 0 and are never turned
                        // back.
                        LinearLayoutCompat linearLayout1 = findViewById(R.id.chart_card1);
                        mCardLine1 = new CardLine1(linearLayout1, arraylist_SPD, flag_iskmh, activity);
                        if (getMaxvalueFloat(arraylist_SPD) > 0f)
                            hasGraphSpeed = true;


                        LinearLayoutCompat linearLayout2 = findViewById(R.id.chart_card2);
                        mCardLine2 = new CardLine2(linearLayout2, arraylist_ALT, flag_iskmh, activity);
                        if (getMaxvalueDouble(arraylist_ALT) > 0.0)
                            hasGraphAlti = true;

                        LinearLayoutCompat linearLayout3 = findViewById(R.id.chart_card3);
                        mCardLine3 = new CardLine3(linearLayout3, arraylist_BPM, activity);
                        if (getMaxvalueInteger(arraylist_BPM) > 0)
                            hasGraphBPM = true;

                        // With the charts in place, both pagers can page.
                        viewPager.setPagingEnabled(true);
                        viewPager1.setPagingEnabled(true);
                        // The tab handlers are first bound here, so before the first draw the
                        // split tabs do nothing; later draws bind them again.
                        initOnClickViews();

                        // Only the first draw reveals the layout and stops the spinner.
                        if (showmap) showMap();


                    }
                });

            }
        });
        executor.shutdown();

    }

    @SuppressLint("DefaultLocale")
    private void toggleMarker() {

        // Flips each route marker on its own, leaving start and end as they are. The menu is
        // rebuilt so its icon follows the first marker's new state.
        for (Marker km_marker : arraylist_km_marker) {
            km_marker.setVisible(!km_marker.isVisible());
        }
        for (Marker direction_marker : arraylist_direction_marker) {
            direction_marker.setVisible(!direction_marker.isVisible());
        }

        invalidateOptionsMenu();
    }

    /**
     * Removes everything drawn on the header map.
     */
    private void clearMap() {
        mapGoogle.clear();
    }

    //*****************************************   MENU  *************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item starts hidden, and only the current page's items are shown. On the chart page
        // an item appears for each chart with data, with its icon reset to full alpha. On the map
        // page the export item6 is shown, and item5 only while the header is expanded. On the
        // picture page only item8 is shown.
        getMenuInflater().inflate(R.menu.history, menu);
        item1 = menu.findItem(R.id.mainitem1);
        item2 = menu.findItem(R.id.mainitem2);
        item4 = menu.findItem(R.id.mainitem4);
        final MenuItem item5 = menu.findItem(R.id.mainitem5);
        final MenuItem item6 = menu.findItem(R.id.mainitem6);
        final MenuItem item8 = menu.findItem(R.id.mainitem8);

        item1.setVisible(false);
        item2.setVisible(false);
        item4.setVisible(false);
        item5.setVisible(false);
        item6.setVisible(false);
        item8.setVisible(false);

        if (viewPager.getCurrentItem() == 1) {

            item1.getIcon().setAlpha(255);
            item2.getIcon().setAlpha(255);
            item4.getIcon().setAlpha(255);

            if (hasGraphSpeed) {
                item1.setVisible(true);
            }
            if (hasGraphAlti) {
                item2.setVisible(true);
            }
            if (hasGraphBPM) {
                item4.setVisible(true);
            }
            item5.setVisible(false);
            item6.setVisible(false);
            item8.setVisible(false);

        } else if (viewPager.getCurrentItem() == 0) {

            item6.setVisible(true);
            item1.setVisible(false);
            item2.setVisible(false);
            item4.setVisible(false);
            item8.setVisible(false);

            if (enablemarker) {
                item5.setVisible(true);
                // The icon and showmarker follow whether the first kilometre or direction marker
                // is visible; with no route markers, both read as hidden.
                if (arraylist_km_marker.size() > 0 && arraylist_km_marker.get(0).isVisible()
                        || arraylist_direction_marker.size() > 0 && arraylist_direction_marker.get(0).isVisible()) {
                    item5.setIcon(R.drawable.ic_location_off_white_24dp);
                    showmarker = true;
                } else {
                    item5.setIcon(R.drawable.ic_location_on_white_24dp);
                    showmarker = false;
                }
            } else {
                item5.setVisible(false);
            }
        } else if (viewPager.getCurrentItem() == 2) {

            item8.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Chart items toggle their chart and dim the icon to alpha 130 while it is dismissed.
        // item8 opens ShareActivity for this record and closes this screen.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.mainitem1:
                if (cardline1) {
                    item1.getIcon().setAlpha(130);
                    mCardLine1.dismiss(null);
                    cardline1 = false;
                } else {
                    item1.getIcon().setAlpha(255);
                    mCardLine1.init(false, false);
                    cardline1 = true;
                }
                break;
            case R.id.mainitem2:
                if (cardline2) {
                    item2.getIcon().setAlpha(130);
                    mCardLine2.dismiss(null);
                    cardline2 = false;
                } else {
                    item2.getIcon().setAlpha(255);
                    mCardLine2.init(false, false);
                    cardline2 = true;
                }
                break;
            case R.id.mainitem4:
                if (cardline3) {
                    item4.getIcon().setAlpha(130);
                    mCardLine3.dismiss(null);
                    cardline3 = false;
                } else {
                    item4.getIcon().setAlpha(255);
                    mCardLine3.init(false, false);
                    cardline3 = true;
                }
                break;
            case R.id.mainitem3:
                mapsLayerDialog();
                break;
            case R.id.mainitem5:
                toggleMarker();
                break;
            case R.id.mainitem6:
                checkPermission();
                break;
            case R.id.mainitem8:
                startActivity(new Intent().setClass(context, ShareActivity.class)
                        .putExtra("locationobject", locationobject_id)
                        .putExtra("enableSaveMenu", true)
                        .putExtra("fromSaveWorkoutActivity", false)
                        .putExtra("fromHistoryActivity", true));
                exitActivity();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

  /*
    * implements permissions
    *
    * */

    private void checkPermission() {
        // The GPX file goes to the app's own external files directory, which needs no storage
        // permission (READ_EXTERNAL_STORAGE is never granted on API 33+), so the dialog opens
        // directly.
        exportGPXDialog(locationobject);
    }

    /*
     * implements export gpx
     *
     * */

    private void exportGPXDialog(final LocationObject locationObject) {

        // A null record only produces the error toast.
        if (locationObject == null) {
            new ToastHelper(context).showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
            return;
        }

       final AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme).create();
        // The default file name is the activity name in lower case with spaces turned into
        // underscores, then an underscore, the start day as dd_MM_yyyy and .gpx. A name with
        // characters other than ASCII letters, digits, hyphen and underscore fails validateInput
        // unless the user edits it.
        String filename = locationObject.getInput_activity_name().replaceAll(" ", "_").toLowerCase() + "_"
                + new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault()).format(locationObject.getStartTime()) + ".gpx";

        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.alertdialog_edittext, null);
        AppCompatEditText editText = view.findViewById(R.id.edittext);
        editText.setText(filename);
        AppCompatTextView textView = view.findViewById(R.id.title2);
        textView.setText(getString(R.string.info_dialog_export_gpx_file));
        AppCompatTextView button = view.findViewById(R.id.button_export);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid name exports and closes the dialog. An invalid one shows the error toast
                // and still closes the dialog, so the user has to start again from the menu.
                if (validateInput(Objects.requireNonNull(editText.getText()).toString())) {
                    exportGPXFile(locationObject, editText.getText().toString());
                    dialog.dismiss();
                } else {
                    new ToastHelper(context).showtoast(getString(R.string.info_error_filname), Toast.LENGTH_LONG);
                }
                dialog.dismiss();
            }
        });

        // attach the custom content view to the dialog
        dialog.setView(view);
        // The dialog cannot be cancelled by back or by outside taps. Its positive button is
        // labelled cancel and only closes it.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // No dialog is shown for a finishing activity.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Accepts names of at least five characters that end in .gpx and whose stem uses only ASCII
     * letters, digits, hyphen and underscore, each character tested on its own. So a.gpx passes,
     * .gpx is too short and my run.gpx fails on the space.
     */
    private boolean validateInput(String text) {
        if (text.length() < 5) {
            return false;
        } else if (!text.substring(text.length() - 4).equals(".gpx")) {
            return false;
        } else {
            for (int i = 0; i < text.length() - 4; i++) {
                char c = text.charAt(i);
                if (!("" + c).matches("[a-zA-Z0-9-_]")) {
                    return false;
                }
            }
        }
        return true;
    }

    private void exportGPXFile(LocationObject locationObject, String filename) {
        // The file goes into a GPX folder inside a folder named after the upper-cased app name,
        // under the app's external files directory. The folders are created when missing, and a
        // failed mkdirs stops the export with a toast.
        File outputFile = new File(getExternalFilesDir(null), getString(R.string.app_name).toUpperCase(Locale.US) + "/GPX/");
        if (!outputFile.exists()) {
            if (!outputFile.mkdirs()) {
                new ToastHelper(context).showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
                return;
            }
        }
        outputFile = new File(outputFile, filename);
        // The GPX gets the raw activity name and the latitude, longitude and time lists; sharing
        // starts only after a successful write.
        if (!generateGpx(outputFile, locationObject.getInput_activity_name(),
                locationObject.getArraylist_LAT(),
                locationObject.getArraylist_LNG(),
                locationObject.getArraylist_TIM())) {
            new ToastHelper(context).showtoast(getString(R.string.info_error_creating_file), Toast.LENGTH_LONG);
            return;
        }
        exportFile(outputFile);
    }

    private void exportFile(File file) {
        // getUriForFile throws IllegalArgumentException when no path under this provider authority
        // covers the file.
        Uri uri = FileProvider.getUriForFile(context, mApp.get_PACKAGE_NAME() + ".fileprovider", file);
        ShareCompat.IntentBuilder shareCompat = new ShareCompat.IntentBuilder(this);
        shareCompat.setStream(uri);
        // Sends the file as a stream with the application/gpx type, behind a chooser titled with
        // the system's own share string.
        Intent intent = shareCompat.getIntent().setAction(Intent.ACTION_SEND).setType("application/gpx");
        Intent shareIntent = Intent.createChooser(intent,
                getResources().getString(Resources.getSystem().getIdentifier("share", "string", "android")));
        // Each activity that resolves the chooser intent gets read and write permission on the
        // URI.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(shareIntent);
    }

    /**
     * Builds all track points in memory first, then writes header, name, points and footer in one
     * pass, overwriting any earlier file of that name. Latitude, longitude and time are read at
     * the same index.
     */
    private boolean generateGpx(File outputFile, String title, ArrayList<Double> arraylist_lat, ArrayList<Double> arraylist_lon, ArrayList<Long> arraylist_tim) {

        // escape XML special characters so the activity name cannot break the GPX document
        final String safeTitle = title != null ? title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : null;
        final String gpxHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n";
        final String gpxName = "<name>" + safeTitle + "</name><trkseg>\n";
        final String gpxFooter = "</trkseg></trk></gpx>";
        final StringBuilder dataToWrite = new StringBuilder();
        // Times are written in UTC as yyyy-MM-dd'T'HH:mm:ss with a literal Z, taken from the
        // stored millisecond values.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            for (int i = 0; i < arraylist_lat.size(); i++) {
                dataToWrite.append("<trkpt lat=").append("\"").append(arraylist_lat.get(i)).append("\"").append(" lon=").append("\"").append(arraylist_lon.get(i)).append("\"").append("><time>").append(df.format(new Date(arraylist_tim.get(i)))).append("</time></trkpt>\n");
            }
            // try-with-resources closes the writer even when a write fails.
            try (FileWriter w = new FileWriter(outputFile, false)) {
                w.append(gpxHeader);
                w.append(gpxName);
                w.append(dataToWrite.toString());
                w.append(gpxFooter);
                w.flush();
            }
        } catch (IOException e) {
            // exportGPXFile then tells the user and shares nothing.
            Log.e("generateGpx", "Error Writting Path", e);
            return false;
        }
        return true;
    }

    /**
     * Finishes with a fade instead of the default transition; back, home, the share item and the
     * failed load all use it.
     */
    private void exitActivity() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /*
    * implements OnPuase, OnResume etc stuff
    *
    * */

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the header MapView.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        // Keeps the screen on unless the stored flag is 0. Once the header map exists, it also
        // rebuilds the tile overlays, so the purchase flag is read again and the previous overlay
        // visibility is kept.
        super.onResume();
        Log.d(TAG, "onResume ");
        if (mapView != null) {
            mapView.onResume();
        }

        if (db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1) == 1) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (mapGoogle != null)
        loadOsmMaps();


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled on its down event with the same fade exit; every other key
        // returns false without reaching the superclass.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) { //Hardware Back Button
            exitActivity();
            return true;
        } else
            return false;
    }

    /**
     * Visibility is read before removal so the rebuilt overlays keep it, and both are removed only
     * when both exist. Without the purchase flag the method returns with no overlays, so styles 5
     * and 6 show neither. Otherwise both templates are added for zooms 0 to 22, the first as
     * overlay 1 and the second as overlay 2.
     */
    private void loadOsmMaps() {

        boolean visible1 = getVisbleMapOsm1();
        boolean visible2 = getVisbleMapOsm2();

        if (tileOverlayOsm1 != null && tileOverlayOsm2 != null) {
            tileOverlayOsm1.remove();
            tileOverlayOsm1 = null;
            tileOverlayOsm2.remove();
            tileOverlayOsm2 = null;
        }

        boolean purched = db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 1;
        if (!purched) {
            return;
        }

        String[] names = new String[]{mApp.get_OSM_URL_OPENCYCLE_OUTDOOR(), mApp.get_OSM_URL_OPENCYCLE_TRANSPORT_DARK()};
        tileOverlayOsm1 = setUpMap(mapGoogle, names[0], 0, 22, visible1);
        tileOverlayOsm2 = setUpMap(mapGoogle, names[1], 0, 22, visible2);
    }


    private void showMap() {
        // Stops the spinner, then after a 200 ms pause fades in the map content and the page
        // indicator over 500 ms.
        avi.setVisibility(View.INVISIBLE);
        avi.hide();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layout_maps.animate().alpha(1).setDuration(500).start();
                indicator.animate().alpha(1).setDuration(500).start();
            }
        }, 200);

    }

    /**
     * Full saturation restores colour to the chosen smiley, and its label is made opaque. Values 1
     * to 5 pick that smiley; any other value, including 0, picks the first.
     */
    private void setImageFilterSmiley(int i) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        switch (i) {
            case 1:
                tv_smiley1.setAlpha(1f);
                iv_smiley1.setAlpha(1f);
                iv_smiley1.setColorFilter(filter);
                break;
            case 2:
                tv_smiley2.setAlpha(1f);
                iv_smiley2.setAlpha(1f);
                iv_smiley2.setColorFilter(filter);
                break;
            case 3:
                tv_smiley3.setAlpha(1f);
                iv_smiley3.setAlpha(1f);
                iv_smiley3.setColorFilter(filter);
                break;
            case 4:
                tv_smiley4.setAlpha(1f);
                iv_smiley4.setAlpha(1f);
                iv_smiley4.setColorFilter(filter);
                break;
            case 5:
                tv_smiley5.setAlpha(1f);
                iv_smiley5.setAlpha(1f);
                iv_smiley5.setColorFilter(filter);
                break;
            default:
                tv_smiley1.setAlpha(1f);
                iv_smiley1.setAlpha(1f);
                iv_smiley1.setColorFilter(filter);
                break;
        }
    }

    /**
     * Same rule for the landscape images: 1 to 5 pick that one, and any other value picks the
     * first.
     */
    private void setImageFilterLandscape(int i) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        switch (i) {
            case 1:
                tv_landscape1.setAlpha(1f);
                iv_landscape1.setAlpha(1f);
                iv_landscape1.setColorFilter(filter);
                break;
            case 2:
                tv_landscape2.setAlpha(1f);
                iv_landscape2.setAlpha(1f);
                iv_landscape2.setColorFilter(filter);
                break;
            case 3:
                tv_landscape3.setAlpha(1f);
                iv_landscape3.setAlpha(1f);
                iv_landscape3.setColorFilter(filter);
                break;
            case 4:
                tv_landscape4.setAlpha(1f);
                iv_landscape4.setAlpha(1f);
                iv_landscape4.setColorFilter(filter);
                break;
            case 5:
                tv_landscape5.setAlpha(1f);
                iv_landscape5.setAlpha(1f);
                iv_landscape5.setColorFilter(filter);
                break;
            default:
                tv_landscape1.setAlpha(1f);
                iv_landscape1.setAlpha(1f);
                iv_landscape1.setColorFilter(filter);
                break;
        }
    }


    private void vibrate(final long millis) {
        // API 26 and above use a one-shot effect at the default strength, older versions use the
        // plain duration call, and nothing happens without a vibrator.
        Vibrator vibrator = (Vibrator) Objects.requireNonNull(context).getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(millis);
            }
        }
    }

}
