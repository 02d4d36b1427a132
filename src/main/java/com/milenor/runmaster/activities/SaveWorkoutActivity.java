/*
 * Shows a just-recorded workout so the user can rate it, describe the landscape, add notes, and
 * then keep or discard it. The workout is read as JSON from the data database, using the id passed
 * in the intent. onCreate binds the views and fills the statistics through setValues. The map
 * arrives later in MyMapCallback, which loads the tile overlays and saved style, then has
 * redrawline draw the track on a worker thread that posts markers, camera moves and chart cards
 * back to the UI thread. The chart cards and the hasGraph flags read by the options menu exist
 * only after that first draw. OK stores the edited workout and broadcasts its id; cancel, back and
 * home broadcast a no-save status instead.
 */
package com.milenor.runmaster.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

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
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.helper.NonTouchableCoordinatorLayout;
import com.milenor.runmaster.helper.ResizeAnimation;
import com.milenor.runmaster.helper.ToastHelper;
import com.milenor.runmaster.locationobject.LocationObject;
import com.milenor.runmaster.richmaps.RichLayer;
import com.milenor.runmaster.richmaps.RichPoint;
import com.milenor.runmaster.richmaps.RichPolyline;
import com.milenor.runmaster.richmaps.RichPolylineOptions;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

/**
 * Screen state lives in fields shared by the touch listeners, the map callbacks and the drawing
 * thread. mapGoogle and richLayer stay null until onMapReady runs, so any handler that touches
 * them must run after the map is ready.
 */
public class SaveWorkoutActivity extends AppCompatActivity {

    private final String TAG = SaveWorkoutActivity.class.getSimpleName();
    private Context context;
    private Activity activity;
    /**
     * Workout decoded in onCreate; when the user confirms, it is serialised again and written back
     * under locationobject_id. An id of 0 or a null decode closes the screen before any view is
     * bound.
     */
    private LocationObject locationobject;
    private long locationobject_id;
    private DatabaseHandlerData db;
    private App mApp;

    /**
     * The cardline flags record which chart card is currently shown, so each menu item knows
     * whether to dismiss or rebuild its card. The hasGraph flags become true once a series has a
     * positive maximum. They are never reset, and they decide which chart items the menu offers.
     */
    private boolean cardline1, cardline2, cardline3, hasGraphSpeed, hasGraphAlti, hasGraphBPM;
    private CardLine1 mCardLine1;
    private CardLine2 mCardLine2;
    private CardLine3 mCardLine3;

    /**
     * True for metric units. It is read in dataload before anything is formatted, and it selects
     * km, m and °C over mi, ft and °F, plus the spacing of the distance markers in redrawline.
     */
    private boolean flag_iskmh;
    /**
     * Current rating and landscape choice, each 1 to 5. Both are set to 1 in onCreate and copied
     * into the workout when OK is pressed.
     */
    private int selectedSmileyId, selectedLandscapeId;
    private CustomViewPager viewPager, viewPager1;
    private CircleIndicator indicator;
    private AppCompatImageView iv_activity, iv_temp_icon, iv_expand, ic_layer, iv_smiley1, iv_smiley2, iv_smiley3,
            iv_smiley4, iv_smiley5, iv_landscape1,iv_landscape2, iv_landscape3, iv_landscape4, iv_landscape5,
            iv_ok, iv_share, iv_ca;
    private AppCompatTextView tv_distance, tv_distance1, tv_distance_a, tv_distance_a1, tv_temp, tv_temp_a, tv_time, tv_date, tv_duration,
            tv_speedavg, tv_speedavg_a, tv_speedmax, tv_speedmax_a,
            tv_speed_min,tv_speed_max, tv_smiley1, tv_smiley2, tv_smiley3,tv_smiley4, tv_smiley5, tv_city,
            tv_pace, tv_pace_a, tv_steps, tv_calories, tv_calories_a, tv_altup, tv_altup_a,tv_altdo, tv_altdo_a, tv_hr, tv_hr_a, tv_hr_max, tv_hr_max_a,
            tv_landscape1, tv_landscape2, tv_landscape3, tv_landscape4, tv_landscape5;
    private AppCompatEditText ed_notes;
    private MapView mapView;
    private GoogleMap mapGoogle;
    private RelativeLayout layout_maps;

    /**
     * Created by loadOsmMaps only when the in-app flag is set, and otherwise null. Visibility is
     * expressed purely as transparency, 0 shown and 1 hidden, so a null overlay simply cannot be
     * shown by any style.
     */
    private TileOverlay tileOverlayOsm1, tileOverlayOsm2;

    /**
     * The Fit row and switch appear only when the Fit setting is on. flag_isFit holds that setting
     * as read in dataload.
     */
    private SwitchCompat switchFit;
    private boolean flag_isFit;

    /**
     * Loading spinner, shown from onCreate until showMap hides it after the first draw that asks
     * for it.
     */
    private AVLoadingIndicatorView avi;

    /**
     * Kept from the last menu build, so selecting a chart item can change that item's icon alpha.
     */
    private MenuItem item1, item2, item4;

    /**
     * Index into the style list of mapsLayerDialog, 0 to 6. It is loaded from the settings when
     * the map is ready, and the dialog compares it with row positions to place the check mark.
     */
    private int mapstyle;

    /**
     * Layer that owns the coloured track polyline, built in onMapReady with zIndex 1. Every redraw
     * adds a new shape to it, so the expand handler resets it first.
     */
    private RichLayer richLayer;

    /**
     * isZooming is set when a camera move starts and cleared by the delayed idle task.
     * enablemarker is true only while the map is expanded, and it gates the marker menu item and
     * the showing of all markers after a zoom.
     */
    private boolean isZooming, enablemarker;

    private final int POLYLINEWIDTH = 18;
    /**
     * Distance labels and heading arrows added by redrawline, always created hidden. redrawline
     * empties these lists without removing their markers from the map, so removeMarker must run
     * before a redraw to take the old ones off.
     */
    private final ArrayList<Marker> arraylist_km_marker = new ArrayList<>();
    private final ArrayList<Marker> arraylist_direction_marker = new ArrayList<>();

    /**
     * Start and end markers, replaced on every draw. removeMarker removes only the current pair.
     */
    private Marker mStartMarker;
    private Marker mEndMarker;

    /**
     * Whether distance and direction markers should be shown after a zoom in expanded mode.
     * onCreateOptionsMenu resyncs it from the visibility of the first marker.
     */
    private boolean showmarker;

    /**
     * Moves each corner toward the other by 1.1 times the diagonal, heading 180° (south) from the
     * northeast and 0° (north) from the southwest. Each corner therefore passes the opposite edge,
     * and the box grows only north and south. For a square of side s, the diagonal is about 1.41s
     * and each corner moves about 1.56s. The result reaches about 0.56s beyond both the north and
     * south edges, while east and west stay put.
     */
    private static LatLngBounds expandBounds(LatLngBounds latLngBounds) {
        double meterDistance = SphericalUtil.computeDistanceBetween(latLngBounds.northeast, latLngBounds.southwest);
        LatLng newNortheast = SphericalUtil.computeOffset(latLngBounds.northeast, meterDistance * 1.1, -180);
        LatLng newSouthwest = SphericalUtil.computeOffset(latLngBounds.southwest, meterDistance * 1.1, 0);
        return LatLngBounds.builder().include(newNortheast).include(newSouthwest).build();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saveworkout);

        context = this;
        activity = this;
        mApp = App.getInstance();
        db = mApp.getdbdata();

        // The title is set as a spanned string so that the condensed font from the assets applies
        // to the action bar text.
        SpannableString s = new SpannableString(getResources().getString(R.string.title_14));
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Medium.ttf");
        s.setSpan(new CustomTypefaceSpan("", font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The id defaults to 0 when the extra is missing. Below, 0 counts as no workout, as does
        // JSON that Gson turns into null.
        locationobject_id = getIntent().getLongExtra("locationobject", 0L);
        String jsonString = db.getData(locationobject_id);
        locationobject = new Gson().fromJson(jsonString, LocationObject.class);

        if (locationobject != null && locationobject_id != 0L) {

            // Unit and Fit settings must be loaded before the Fit row below and setValues read
            // them.
            dataload();

            avi = findViewById(R.id.avi);
            avi.show();

            // The MapView gets onCreate with no saved state and onResume straight away; later
            // lifecycle events are forwarded by the overrides further down. Drawing starts only
            // once MyMapCallback receives the map.
            mapView = findViewById(R.id.backdrop);
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(new MyMapCallback(locationobject));

            ic_layer = findViewById(R.id.ic_layer);
            ic_layer.setOnTouchListener(new MyTouchListener());

            layout_maps = findViewById(R.id.layout_maps);
            // The map stays transparent until showMap fades it in after the first draw. A style
            // change also fades it out and back in.
            layout_maps.setAlpha(0.0f);

            switchFit = findViewById(R.id.switch1);
            RelativeLayout layout_googlefit = findViewById(R.id.layout_googlefit);
            // With the Fit setting off the row is hidden. Its switch then has no effect at save
            // time, because the export flag also requires flag_isFit.
            if (!flag_isFit) {
                layout_googlefit.setVisibility(View.GONE);
            } else {
                switchFit.setChecked(true);
            }

            tv_distance = findViewById(R.id.tv_distance);
            tv_distance_a = findViewById(R.id.tv_distance_a);
            tv_temp = findViewById(R.id.tv_temp);
            tv_temp_a = findViewById(R.id.tv_temp_a);
            iv_temp_icon = findViewById(R.id.iv_temp_icon);
            tv_time = findViewById(R.id.tv_time);
            tv_date = findViewById(R.id.tv_date);
            tv_duration = findViewById(R.id.tv_duration);
            tv_city = findViewById(R.id.tv_city);
            tv_speed_min = findViewById(R.id.tv_speed_min);
            tv_speed_max = findViewById(R.id.tv_speed_max);
            iv_activity = findViewById(R.id.iv_activity);
            iv_expand = findViewById(R.id.iv_expand);
            ed_notes = findViewById(R.id.ed_notes);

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

            // All ten rating and landscape icons start grey. The two toggle calls below then give
            // the first icon of each row its colour back.
            ColorMatrix saturationMatrix = new ColorMatrix();
            saturationMatrix.setSaturation(0); // 0 for grayscale
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturationMatrix);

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
            tv_landscape3 =  findViewById(R.id.tv_landscape3);
            tv_landscape4 =  findViewById(R.id.tv_landscape4);
            tv_landscape5 =  findViewById(R.id.tv_landscape5);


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

            iv_smiley1.setOnTouchListener(new MyTouchListener());
            iv_smiley2.setOnTouchListener(new MyTouchListener());
            iv_smiley3.setOnTouchListener(new MyTouchListener());
            iv_smiley4.setOnTouchListener(new MyTouchListener());
            iv_smiley5.setOnTouchListener(new MyTouchListener());

            iv_landscape1.setOnTouchListener(new MyTouchListener());
            iv_landscape2.setOnTouchListener(new MyTouchListener());
            iv_landscape3.setOnTouchListener(new MyTouchListener());
            iv_landscape4.setOnTouchListener(new MyTouchListener());
            iv_landscape5.setOnTouchListener(new MyTouchListener());

            iv_ok =  findViewById(R.id.ok);
            iv_share =  findViewById(R.id.share);
            iv_ca =   findViewById(R.id.cancel);

            iv_ok.setOnTouchListener(new MyTouchListener());
            iv_share.setOnTouchListener(new MyTouchListener());
            iv_ca.setOnTouchListener(new MyTouchListener());

            // Sets the default selection, 1 in each row, before the user touches anything; without
            // it both ids would stay 0 and be saved as such.
            toggleImageFilterLandscape(1);
            toggleImageFilterSmiley(1);

            final NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
            final AppBarLayout appbar = findViewById(R.id.appbar);
            final NonTouchableCoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
            // Switches between the compact view with statistics and a full-height interactive map.
            // Touches are swallowed until the map exists, because both branches use mapGoogle and
            // richLayer.
            iv_expand.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mapGoogle == null) {return true;}
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {iv_expand.setAlpha(0.5f);}
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        iv_expand.setAlpha(1.0f);
                        // The track layer and every marker are cleared first, since redrawline
                        // adds a new polyline and new markers on each call.
                        richLayer.reset();
                        removeMarker();
                        // Expanding: the statistics are hidden, the pager dots fade out, and the
                        // app bar is resized between 250 dp and the coordinator's height over 400
                        // ms. Gestures and the marker menu are also enabled.
                        if (nestedScrollView.getVisibility() == View.VISIBLE) {
                            nestedScrollView.setVisibility(View.GONE);
                            indicator.animate().alpha(0.0f).setDuration(400).start();
                            int targetHeight = convertToPx(250);
                            ResizeAnimation mAnimation = new ResizeAnimation(appbar, coordinatorLayout.getHeight(), targetHeight);
                            mAnimation.setDuration(400);
                            appbar.startAnimation(mAnimation);
                            enableMapUI(true);
                            enablemarker = true;
                            showmarker = true;
                            // The redraw waits the 400 ms of the resize, so the camera fits the
                            // track to the new map size. Here the camera is animated and the
                            // distance markers are built.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    iv_expand.setImageResource(R.drawable.ic_unfold_less_black_24dp);
                                    redrawline(locationobject, mapGoogle, true, false, true);
                                }
                            }, 400);
                        } else {
                            // Collapsing reverses the resize and the dot fade and turns gestures
                            // and the marker item off. After 400 ms the track is redrawn without
                            // distance markers.
                            nestedScrollView.setVisibility(View.VISIBLE);
                            indicator.animate().alpha(1.0f).setDuration(400).start();
                            int targetHeight = convertToPx(250);
                            ResizeAnimation mAnimation = new ResizeAnimation(appbar, targetHeight, coordinatorLayout.getHeight());
                            mAnimation.setDuration(400);
                            appbar.startAnimation(mAnimation);
                            enableMapUI(false);
                            enablemarker = false;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    iv_expand.setImageResource(R.drawable.ic_unfold_more_black_24dp);
                                    redrawline(locationobject, mapGoogle, true, false, false);
                                }
                            }, 400);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {iv_expand.setAlpha(1.0f);}
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {iv_expand.setAlpha(1.0f);}
                    return true;
                }
            });

            viewPager = findViewById(R.id.viewpager);
            // Paging starts disabled, because mCardLine2 is still null during onCreate; redrawline
            // enables paging once the chart cards exist.
            viewPager.setPagingEnabled(mCardLine2 != null);
            // The two pages are views already present in the activity layout, found by id rather
            // than inflated. The layouts array only supplies the count.
            viewPager.setAdapter(new PagerAdapter() {
                public final int[] layouts = {R.layout.viewpager_history_maps, R.layout.viewpager_history_chart};
                @Override
                public int getCount() {return layouts.length;}
                @Override
                public boolean isViewFromObject(View view, Object object) {return view == object;}
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    int id;
                    switch (position) {
                        case 0:
                            id = R.id.page_1a;
                            break;
                        case 1:
                            id = R.id.page_2a;
                            break;
                        default:
                            id = 0;
                            break;
                    }
                    return findViewById(id);
                }
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {container.removeView((View) object);}
            });
            // A limit of 3 with only two pages keeps both pages attached, so destroyItem does not
            // remove the shared layout views during normal paging.
            viewPager.setOffscreenPageLimit(3);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {}
                @Override
                public void onPageSelected(int i) {
                    if (i == 0) {
                        if (mCardLine1 != null) {mCardLine1.dismiss(null);}
                        if (mCardLine2 != null) {mCardLine2.dismiss(null);}
                        if (mCardLine3 != null) {mCardLine3.dismiss(null);}
                    }
                    if (i == 1) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                if (mCardLine1 != null) {
                                    mCardLine1.reset();
                                    mCardLine1.init(false, false);
                                    cardline1 = true;
                                }
                                if (mCardLine2 != null) {
                                    mCardLine2.reset();
                                    mCardLine2.init(false, false);
                                    cardline2 = true;
                                }
                                if (mCardLine3 != null) {
                                    mCardLine3.reset();
                                    mCardLine3.init(false, false);
                                    cardline3 = true;
                                }
                            }
                        }, 100);
                    }
                    invalidateOptionsMenu();
                }
                @Override
                public void onPageScrollStateChanged(int i) {}
            });
            // Page dots for the map and chart pager. They start transparent and are faded in by
            // showMap or by collapsing the map.
            indicator = findViewById(R.id.indicator);
            indicator.initialize(new Config.Builder().width(mApp.dpToPx(8)).height(mApp.dpToPx(8))
                    .margin(mApp.dpToPx(8)).drawable(R.drawable.indicator_drawable)
                    .drawableUnselected(R.drawable.indicator_drawable).build());
            indicator.setViewPager(viewPager);
            indicator.setAlpha(0.0f);

            // Second pager, with two statistics pages also taken from the layout. redrawline
            // enables paging on it together with the first pager.
            viewPager1 = findViewById(R.id.viewpager1);
            viewPager1.setAdapter(new PagerAdapter() {
                public final int[] layouts = {R.layout.viewpager_saveworkout_stats1, R.layout.viewpager_saveworkout_stats2};
                @Override
                public int getCount() {return layouts.length;}
                @Override
                public boolean isViewFromObject(View view, Object object) {return view == object;}
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    int id;
                    switch (position) {
                        case 0:
                            id = R.id.page_1b;
                            break;
                        case 1:
                            id = R.id.page_2b;
                            break;
                        default:
                            id = 0;
                            break;
                    }
                    return findViewById(id);
                }
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            viewPager1.setOffscreenPageLimit(2);

            CircleIndicator indicator1 = findViewById(R.id.indicator1);
            indicator1.initialize(new Config.Builder().width(mApp.dpToPx(8)).height(mApp.dpToPx(8))
                    .margin(mApp.dpToPx(8)).drawable(R.drawable.indicator_drawable)
                    .drawableUnselected(R.drawable.indicator_drawable).build());
            indicator1.setViewPager(viewPager1);

            // Statistics are filled immediately from the stored workout. The map and charts follow
            // once the map has loaded.
            setValues(locationobject);

            invalidateOptionsMenu();
        } else {
            // Records which of the checks failed before the screen closes with a fade.
            FirebaseCrashlytics.getInstance().log("SaveWorkoutActivity - locationobject == null: " + (locationobject == null) + " locationobject_id:" + locationobject_id + " db == null " + (db == null) + " jsonString length: " + jsonString.length());
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(TAG + " e(throwable)"));
            exitActivity();
        }

    }

    /**
     * Every exit, whether save, cancel, back, home or share, ends here, and the fade replaces the
     * default transition.
     */
    private void exitActivity() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Both values come from the settings table. The unit flag defaults to metric (1) and the Fit
     * flag to off (0) when unset.
     */
    private void dataload() {
        flag_iskmh = db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;
        flag_isFit = db.getDBValue(mApp.get_FLAG_APP_FIT(), 0) == 1;
    }

    /**
     * One listener serves the layer button, the ten choice icons and the three action buttons,
     * branching on view id. Down dims the pressed view. Up restores the dims, plays a zoom
     * animation on choice icons only, then performs the action. Cancel restores every view.
     * Returning true consumes each gesture, so these views receive no click events.
     */
    public class MyTouchListener implements View.OnTouchListener {
        private MyTouchListener() {}

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Loaded on every event, though only a release on a choice icon plays it.
            Animation animationLoad = AnimationUtils.loadAnimation(context, R.anim.zoom_in_out);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.ic_layer:
                        ic_layer.setAlpha(0.5f);
                        break;
                    case R.id.iv_landscape1:
                        iv_landscape1.setAlpha(0.2f);
                        break;
                    case R.id.iv_landscape2:
                        iv_landscape2.setAlpha(0.2f);
                        break;
                    case R.id.iv_landscape3:
                        iv_landscape3.setAlpha(0.2f);
                        break;
                    case R.id.iv_landscape4:
                        iv_landscape4.setAlpha(0.2f);
                        break;
                    case R.id.iv_landscape5:
                        iv_landscape5.setAlpha(0.2f);
                        break;
                    case R.id.iv_smiley1:
                        iv_smiley1.setAlpha(0.2f);
                        break;
                    case R.id.iv_smiley2:
                        iv_smiley2.setAlpha(0.2f);
                        break;
                    case R.id.iv_smiley3:
                        iv_smiley3.setAlpha(0.2f);
                        break;
                    case R.id.iv_smiley4:
                        iv_smiley4.setAlpha(0.2f);
                        break;
                    case R.id.iv_smiley5:
                        iv_smiley5.setAlpha(0.2f);
                        break;
                    case R.id.cancel:
                        iv_ca.setAlpha(0.5f);
                        break;
                    case R.id.ok:
                        iv_ok.setAlpha(0.5f);
                        break;
                    case R.id.share:
                        iv_share.setAlpha(0.5f);
                        break;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.ic_layer:
                        break;
                    case R.id.ok:
                        break;
                    case R.id.share:
                        break;
                    case R.id.cancel:
                        break;
                    // Any id not listed above gets the bounce, which covers the ten choice icons.
                    default:
                        v.startAnimation(animationLoad);
                }
                // Only the layer and choice icons are reset here. Each action button resets its
                // own alpha in its case below, because those cases leave the screen.
                ic_layer.setAlpha(1.0f);
                iv_smiley1.setAlpha(1.0f);
                iv_smiley2.setAlpha(1.0f);
                iv_smiley3.setAlpha(1.0f);
                iv_smiley4.setAlpha(1.0f);
                iv_smiley5.setAlpha(1.0f);
                iv_landscape1.setAlpha(1.0f);
                iv_landscape2.setAlpha(1.0f);
                iv_landscape3.setAlpha(1.0f);
                iv_landscape4.setAlpha(1.0f);
                iv_landscape5.setAlpha(1.0f);
                switch (v.getId()) {
                    case R.id.ic_layer:
                        mapsLayerDialog();
                        break;
                    case R.id.iv_smiley1:
                        toggleImageFilterSmiley(1);
                        break;
                    case R.id.iv_smiley2:
                        toggleImageFilterSmiley(2);
                        break;
                    case R.id.iv_smiley3:
                        toggleImageFilterSmiley(3);
                        break;
                    case R.id.iv_smiley4:
                        toggleImageFilterSmiley(4);
                        break;
                    case R.id.iv_smiley5:
                        toggleImageFilterSmiley(5);
                        break;
                    case R.id.iv_landscape1:
                        toggleImageFilterLandscape(1);
                        break;
                    case R.id.iv_landscape2:
                        toggleImageFilterLandscape(2);
                        break;
                    case R.id.iv_landscape3:
                        toggleImageFilterLandscape(3);
                        break;
                    case R.id.iv_landscape4:
                        toggleImageFilterLandscape(4);
                        break;
                    case R.id.iv_landscape5:
                        toggleImageFilterLandscape(5);
                        break;
                    case R.id.cancel:
                        iv_ca.setAlpha(1.0f);
                        // Tells the receiver of this action that the workout was not kept, then
                        // closes.
                        Intent intentCancel = new Intent(mApp.get_BROADCAST_FROM_ACTIVITY());
                        intentCancel.putExtra(mApp.get_PACKAGE_NAME() + ".status", "nosave");
                        sendingBroadcast(intentCancel);
                        exitActivity();
                        break;
                    case R.id.ok:
                        iv_ok.setAlpha(1.0f);

                        // A Base64 JPEG of the map is stored only when a snapshot could be taken.
                        // Otherwise the workout keeps whatever map image it was loaded with.
                        Bitmap b = getMapBitmap();
                        if (b != null) {
                            locationobject.setMapBitmap(getBitmap_base64String(b));
                        }
                        locationobject.set_iv_landscapeID(selectedLandscapeId);
                        locationobject.set_iv_smileyID(selectedSmileyId);
                        locationobject.setNotesString(Objects.requireNonNull(ed_notes.getText()).toString());
                        // The whole workout is serialised and written under its id, replacing the
                        // JSON read in onCreate, before the broadcast that carries that id goes
                        // out.
                        String jsonString = new Gson().toJson(locationobject);
                        db.setDBValue(String.valueOf(locationobject_id), jsonString);
                        Intent intentsave = new Intent(mApp.get_BROADCAST_FROM_ACTIVITY());
                        intentsave.putExtra(mApp.get_PACKAGE_NAME() + ".saveWorkout", locationobject_id);
                        // The Fit export flag is true only when the setting is on and the switch
                        // is still checked.
                        intentsave.putExtra(mApp.get_PACKAGE_NAME() + ".saveWorkoutToFIt", flag_isFit && switchFit.isChecked());
                        sendingBroadcast(intentsave);
                        exitActivity();
                        break;
                    case R.id.share:
                        iv_share.setAlpha(1.0f);
                        // Only the id and flags are handed over. This screen then finishes without
                        // storing the selections or notes; leaving ShareActivity opens it again, so
                        // the workout is still saved or discarded here.
                        startActivity(new Intent().setClass(context, ShareActivity.class)
                                .putExtra("locationobject", locationobject_id).putExtra("enableSaveMenu", false).
                                        putExtra("fromSaveWorkoutActivity", true)
                                .putExtra("fromHistoryActivity", false));
                        exitActivity();
                        break;
                }
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                ic_layer.setAlpha(1.0f);
                iv_smiley1.setAlpha(1.0f);
                iv_smiley2.setAlpha(1.0f);
                iv_smiley3.setAlpha(1.0f);
                iv_smiley4.setAlpha(1.0f);
                iv_smiley5.setAlpha(1.0f);
                iv_landscape1.setAlpha(1.0f);
                iv_landscape2.setAlpha(1.0f);
                iv_landscape3.setAlpha(1.0f);
                iv_landscape4.setAlpha(1.0f);
                iv_landscape5.setAlpha(1.0f);
                iv_ok.setAlpha(1.0f);
                iv_ca.setAlpha(1.0f);
                iv_share.setAlpha(1.0f);
            }
            return true;
        }
    }

    /**
     * Marks value as the chosen landscape. Its label becomes opaque and its icon regains full
     * saturation, while the other four labels go transparent and their icons grey. A value outside
     * 1 to 5 still changes selectedLandscapeId but leaves every icon as it was.
     */
    private void toggleImageFilterLandscape(int value) {
        selectedLandscapeId = value;

        // A saturation of 0 gives the grey filter; a saturation of 1 gives an identity filter that
        // shows the icon's own colours. Both are rebuilt on each call.
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(0); // 0 for grayscale
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturationMatrix);

        ColorMatrix originalMatrix = new ColorMatrix();
        originalMatrix.setSaturation(1);
        ColorMatrixColorFilter filterOff = new ColorMatrixColorFilter(originalMatrix);

        switch (value) {
            case 1:
                tv_landscape1.setAlpha(1.0f);
                tv_landscape2.setAlpha(0.0f);
                tv_landscape3.setAlpha(0.0f);
                tv_landscape4.setAlpha(0.0f);
                tv_landscape5.setAlpha(0.0f);
                iv_landscape1.setColorFilter(filterOff);
                iv_landscape2.setColorFilter(filter);
                iv_landscape3.setColorFilter(filter);
                iv_landscape4.setColorFilter(filter);
                iv_landscape5.setColorFilter(filter);
                break;
            case 2:
                tv_landscape1.setAlpha(0.0f);
                tv_landscape2.setAlpha(1.0f);
                tv_landscape3.setAlpha(0.0f);
                tv_landscape4.setAlpha(0.0f);
                tv_landscape5.setAlpha(0.0f);
                iv_landscape1.setColorFilter(filter);
                iv_landscape2.setColorFilter(filterOff);
                iv_landscape3.setColorFilter(filter);
                iv_landscape4.setColorFilter(filter);
                iv_landscape5.setColorFilter(filter);
                break;
            case 3:
                tv_landscape1.setAlpha(0.0f);
                tv_landscape2.setAlpha(0.0f);
                tv_landscape3.setAlpha(1.0f);
                tv_landscape4.setAlpha(0.0f);
                tv_landscape5.setAlpha(0.0f);
                iv_landscape1.setColorFilter(filter);
                iv_landscape2.setColorFilter(filter);
                iv_landscape3.setColorFilter(filterOff);
                iv_landscape4.setColorFilter(filter);
                iv_landscape5.setColorFilter(filter);
                break;
            case 4:
                tv_landscape1.setAlpha(0.0f);
                tv_landscape2.setAlpha(0.0f);
                tv_landscape3.setAlpha(0.0f);
                tv_landscape4.setAlpha(1.0f);
                tv_landscape5.setAlpha(0.0f);
                iv_landscape1.setColorFilter(filter);
                iv_landscape2.setColorFilter(filter);
                iv_landscape3.setColorFilter(filter);
                iv_landscape4.setColorFilter(filterOff);
                iv_landscape5.setColorFilter(filter);
                break;
            case 5:
                tv_landscape1.setAlpha(0.0f);
                tv_landscape2.setAlpha(0.0f);
                tv_landscape3.setAlpha(0.0f);
                tv_landscape4.setAlpha(0.0f);
                tv_landscape5.setAlpha(1.0f);
                iv_landscape1.setColorFilter(filter);
                iv_landscape2.setColorFilter(filter);
                iv_landscape3.setColorFilter(filter);
                iv_landscape4.setColorFilter(filter);
                iv_landscape5.setColorFilter(filterOff);
                break;
        }
    }

    /**
     * Rounds to the nearest pixel: 250 dp at density 2.75 gives 687.5 + 0.5 = 688 px.
     */
    public int convertToPx(int dp) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Same selection scheme as the landscape row, applied to the five rating icons and their
     * labels and recorded in selectedSmileyId.
     */
    private void toggleImageFilterSmiley(int value) {
        selectedSmileyId = value;

        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(0); // 0 for grayscale
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturationMatrix);

        ColorMatrix originalMatrix = new ColorMatrix();
        originalMatrix.setSaturation(1);
        ColorMatrixColorFilter filterOff = new ColorMatrixColorFilter(originalMatrix);

        switch (value) {
            case 1:
                tv_smiley1.setAlpha(1.0f);
                tv_smiley2.setAlpha(0.0f);
                tv_smiley3.setAlpha(0.0f);
                tv_smiley4.setAlpha(0.0f);
                tv_smiley5.setAlpha(0.0f);
                iv_smiley1.setColorFilter(filterOff);
                iv_smiley2.setColorFilter(filter);
                iv_smiley3.setColorFilter(filter);
                iv_smiley4.setColorFilter(filter);
                iv_smiley5.setColorFilter(filter);
                break;
            case 2:
                tv_smiley1.setAlpha(0.0f);
                tv_smiley2.setAlpha(1.0f);
                tv_smiley3.setAlpha(0.0f);
                tv_smiley4.setAlpha(0.0f);
                tv_smiley5.setAlpha(0.0f);
                iv_smiley1.setColorFilter(filter);
                iv_smiley2.setColorFilter(filterOff);
                iv_smiley3.setColorFilter(filter);
                iv_smiley4.setColorFilter(filter);
                iv_smiley5.setColorFilter(filter);
                break;
            case 3:
                tv_smiley1.setAlpha(0.0f);
                tv_smiley2.setAlpha(0.0f);
                tv_smiley3.setAlpha(1.0f);
                tv_smiley4.setAlpha(0.0f);
                tv_smiley5.setAlpha(0.0f);
                iv_smiley1.setColorFilter(filter);
                iv_smiley2.setColorFilter(filter);
                iv_smiley3.setColorFilter(filterOff);
                iv_smiley4.setColorFilter(filter);
                iv_smiley5.setColorFilter(filter);
                break;
            case 4:
                tv_smiley1.setAlpha(0.0f);
                tv_smiley2.setAlpha(0.0f);
                tv_smiley3.setAlpha(0.0f);
                tv_smiley4.setAlpha(1.0f);
                tv_smiley5.setAlpha(0.0f);
                iv_smiley1.setColorFilter(filter);
                iv_smiley2.setColorFilter(filter);
                iv_smiley3.setColorFilter(filter);
                iv_smiley4.setColorFilter(filterOff);
                iv_smiley5.setColorFilter(filter);
                break;
            case 5:
                tv_smiley1.setAlpha(0.0f);
                tv_smiley2.setAlpha(0.0f);
                tv_smiley3.setAlpha(0.0f);
                tv_smiley4.setAlpha(0.0f);
                tv_smiley5.setAlpha(1.0f);
                iv_smiley1.setColorFilter(filter);
                iv_smiley2.setColorFilter(filter);
                iv_smiley3.setColorFilter(filter);
                iv_smiley4.setColorFilter(filter);
                iv_smiley5.setColorFilter(filterOff);
                break;
        }
    }

    /**
     * Fills the header and both statistics pages from the workout. flag_iskmh chooses between the
     * metric and imperial getters and labels. Heart-rate average and maximum come from the BPM
     * list in both branches, and an empty list shows 0 for both.
     */
    @SuppressLint("SetTextI18n")
    private void setValues(LocationObject loRecObject) {

        String input_activity_image_name = loRecObject.getInput_activity_image_name();
        // The activity icon is a drawable looked up by the name stored in the workout;
        // getIdentifier returns 0 for an unknown name.
        iv_activity.setImageResource(context.getResources().getIdentifier(input_activity_image_name, "drawable", mApp.get_PACKAGE_NAME()));

        // Total time is in milliseconds and is cut to whole seconds before formatting. For
        // example, 3,725,400 ms becomes 3725 s, shown as 01:02:05.
        tv_time.setText(getTimeFormat(loRecObject.gettotalTime().intValue() / 1000));

        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        tv_date.setText(sdfDate.format(loRecObject.getStartTime()));

        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Start and end are shown as clock times only, so a workout that crosses midnight shows an
        // end earlier than its start.
        tv_duration.setText(sdfTime.format(loRecObject.getStartTime()) + " - " + sdfTime.format(loRecObject.getEndTime()));

        tv_city.setText(loRecObject.getWeatherCity());

        if (flag_iskmh) {

            double distanceKmh = loRecObject.getDistanceKMH();
            double speedavg_v = loRecObject.getSpeedAvgKMH();
            float speedmax_v = loRecObject.getSpeedMaxKMH();
            int pace_v = loRecObject.getPaceKMH();
            double temp = loRecObject.getWeatherTempMetric();
            int hr = calculateAverageIntegerList(loRecObject.getArraylist_BPM());
            int hr_max = getMaxvalueInteger(loRecObject.getArraylist_BPM());
            String weather_icon = loRecObject.getWeatherIcon();

            // The distance getter is divided by 1000 for display, so 5234.0 shows as 5.23. The
            // imperial branch applies the same division to its getter.
            tv_distance.setText(String.format(Locale.US, "%.2f", (distanceKmh / 1000.0)));
            tv_distance1.setText(String.format(Locale.US, "%.2f", (distanceKmh / 1000.0)));
            tv_speedavg.setText(String.format(Locale.US, "%.2f", (speedavg_v)));
            tv_speedmax.setText(String.format(Locale.US, "%.2f", (speedmax_v)));
            // Pace is in seconds per unit, split into minutes and zero-padded seconds: 335 becomes
            // 5:35.
            tv_pace.setText(String.format(Locale.US, "%d:%02d", (pace_v / 60), (pace_v % 60)));
            tv_steps.setText(String.valueOf(loRecObject.getSteps()));
            tv_calories.setText(String.valueOf(loRecObject.getCalories()));
            tv_altup.setText(String.valueOf(loRecObject.getAltUpKMH()));
            tv_altdo.setText(String.valueOf(loRecObject.getAltDoKMH()));
            tv_temp.setText(String.format(Locale.US, "%.1f", (temp)));
            tv_hr.setText(String.valueOf(hr));
            tv_hr_max.setText(String.valueOf(hr_max));

            // The weather icon is replaced only for a non-empty name. Otherwise the layout's own
            // image stays.
            if (!(weather_icon == null || weather_icon.length() <= 0)) {
                iv_temp_icon.setImageResource((getResources().getIdentifier(weather_icon, "drawable", getPackageName())));
            }

            // Labels for the two ends of the speed scale, from zero up to the workout's maximum
            // speed in the chosen unit.
            tv_speed_min.setText("0 km/h");
            tv_speed_max.setText(String.format(Locale.US, "%.2f", speedmax_v) + " km/h");

            tv_distance_a.setText("km");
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

            double distanceMph = loRecObject.getDistanceMPH();
            double speedavg_v = loRecObject.getSpeedAvgMPH();
            float speedmax_v = loRecObject.getSpeedMaxMPH();
            int pace_v = loRecObject.getPaceMPH();
            double temp = loRecObject.getWeatherTempImperial();
            int hr = calculateAverageIntegerList(loRecObject.getArraylist_BPM());
            int hr_max = getMaxvalueInteger(loRecObject.getArraylist_BPM());
            String weather_icon = loRecObject.getWeatherIcon();


            tv_distance.setText(String.format(Locale.US, "%.2f", (distanceMph / 1000.0)));
            tv_distance1.setText(String.format(Locale.US, "%.2f", (distanceMph / 1000.0)));
            tv_speedavg.setText(String.format(Locale.US, "%.2f", (speedavg_v)));
            tv_speedmax.setText(String.format(Locale.US, "%.2f", (speedmax_v)));
            tv_pace.setText(String.format(Locale.US, "%d:%02d", (pace_v / 60), (pace_v % 60)));
            tv_steps.setText(String.valueOf(loRecObject.getSteps()));
            tv_calories.setText(String.valueOf(loRecObject.getCalories()));
            tv_altup.setText(String.valueOf(loRecObject.getAltUpMPH()));
            tv_altdo.setText(String.valueOf(loRecObject.getAltDoMPH()));
            tv_temp.setText(String.format(Locale.US, "%.1f", (temp)));
            tv_hr.setText(String.valueOf(hr));
            tv_hr_max.setText(String.valueOf(hr_max));

            if (!(weather_icon == null || weather_icon.length() <= 0)) {
                iv_temp_icon.setImageResource((getResources().getIdentifier(weather_icon, "drawable", getPackageName())));
            }

            tv_speed_min.setText("0 mph");
            tv_speed_max.setText(String.format(Locale.US, "%.2f", speedmax_v) + " mph");

            tv_distance_a.setText("mi");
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

        getActivityToast(iv_activity, loRecObject);
    }

    /**
     * Tapping the activity icon shows the activity name in capitals as a long toast. The workout
     * is captured by the listener, not read from the field.
     */
    private void getActivityToast(AppCompatImageView iv_activity, final LocationObject loHisObject) {
        iv_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToastHelper(context).showtoast(loHisObject.getInput_activity_name().toUpperCase(), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Hours are not capped at 24, so 90,000 s gives 25:00:00.
     */
    private String getTimeFormat(int totalsecond) {
        int hours = totalsecond / 3600;
        int minutes = (totalsecond % 3600) / 60;
        int seconds = totalsecond % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart ");
        // mapView stays null when onCreate closed the screen early, so each lifecycle forward is
        // guarded.
        if (mapView != null) {mapView.onStart();}
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ");
        if (mapView != null) {mapView.onResume();}
        // Keep-screen-on follows the setting, which defaults to on, and is reapplied on every
        // resume.
        if (db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ");
        if (mapView != null) {mapView.onPause();}
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop ");
        if (mapView != null) {mapView.onStop();}
    }

    /**
     * Runs again on every invalidateOptionsMenu call. All items start hidden. On the chart page,
     * the speed, altitude and heart-rate toggles appear only for series with a positive maximum.
     * On the map page, the marker toggle appears only while the map is expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        item1 = menu.findItem(R.id.mainitem1);
        item2 = menu.findItem(R.id.mainitem2);
        item4 = menu.findItem(R.id.mainitem4);
        MenuItem item5 = menu.findItem(R.id.mainitem5);
        MenuItem item6 = menu.findItem(R.id.mainitem6);
        MenuItem item8 = menu.findItem(R.id.mainitem8);
        item1.setVisible(false);
        item2.setVisible(false);
        item4.setVisible(false);
        item5.setVisible(false);
        item6.setVisible(false);

        item8.setVisible(false);

        if (viewPager.getCurrentItem() == 1) {
            if (hasGraphSpeed) {item1.setVisible(true);}
            if (hasGraphAlti) {item2.setVisible(true);}
            if (hasGraphBPM) {item4.setVisible(true);}
            item5.setVisible(false);
        } else if (viewPager.getCurrentItem() == 0) {
            item1.setVisible(false);
            item2.setVisible(false);
            item4.setVisible(false);
            if (enablemarker) {
                item5.setVisible(true);
                // Because && binds tighter than ||, each list is checked for being non-empty
                // before its first marker is read. The km list decides first. Visible markers show
                // the hide icon, and showmarker follows the same state.
                if (
                        arraylist_km_marker.size() > 0 && arraylist_km_marker.get(0).isVisible() ||
                                arraylist_direction_marker.size() > 0 &&
                                        arraylist_direction_marker.get(0).isVisible()) {
                    item5.setIcon(R.drawable.ic_location_off_white_24dp);
                    showmarker = true;
                } else {
                    item5.setIcon(R.drawable.ic_location_on_white_24dp);
                    showmarker = false;
                }
            } else {
                item5.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is treated like cancel: a no-save broadcast, then exit. Other keys return false
        // without reaching the superclass handler.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intentback = new Intent(mApp.get_BROADCAST_FROM_ACTIVITY());
            intentback.putExtra(mApp.get_PACKAGE_NAME() + ".status", "nosave");
            sendingBroadcast(intentback);
            exitActivity();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home also discards, with the same no-save broadcast as back and cancel.
        if (id == android.R.id.home) {
            Intent intentback = new Intent(mApp.get_BROADCAST_FROM_ACTIVITY());
            intentback.putExtra(mApp.get_PACKAGE_NAME() + ".status", "nosave");
            sendingBroadcast(intentback);
            exitActivity();
        } else if (id == R.id.mainitem1) {
            // Each chart item toggles its card. Hiding dims the icon to alpha 130 and dismisses
            // the card; showing restores alpha 255 and rebuilds it. The items are visible only
            // after redrawline has created the cards, so the card fields are set whenever these
            // branches run.
            if (cardline1) {
                item1.getIcon().setAlpha(130);
                mCardLine1.dismiss(null);
                cardline1 = false;
            } else {
                item1.getIcon().setAlpha(255);
                mCardLine1.init(false, false);
                cardline1 = true;
            }
        } else if (id == R.id.mainitem2) {
            if (cardline2) {
                item2.getIcon().setAlpha(130);
                mCardLine2.dismiss(null);
                cardline2 = false;
            } else {
                item2.getIcon().setAlpha(255);
                mCardLine2.init(false, false);
                cardline2 = true;
            }
        } else if (id == R.id.mainitem4) {
            if (cardline3) {
                item4.getIcon().setAlpha(130);
                mCardLine3.dismiss(null);
                cardline3 = false;
            } else {
                item4.getIcon().setAlpha(255);
                mCardLine3.init(false, false);
                cardline3 = true;
            }
        } else if (id == R.id.mainitem5) {
            toggleMarker();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("DefaultLocale")
    private void toggleMarker() {
        // Flips each distance and direction marker on its own; start and end are not touched. The
        // menu refresh then reads the first marker to pick the icon.
        for (Marker marker : arraylist_km_marker) {
            marker.setVisible(!marker.isVisible());
        }
        for (Marker marker : arraylist_direction_marker) {
            marker.setVisible(!marker.isVisible());
        }
        invalidateOptionsMenu();
    }

    /**
     * Every exit path sends its result intent through here, using the activity context.
     */
    private void sendingBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        if (mapView != null) {mapView.onDestroy();}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {mapView.onLowMemory();}
    }

    private File createImageTempFile() throws IOException {
        // A null directory places the file in the default temporary directory.
        return File.createTempFile(mApp.get_APP_NAME() + "_temp", ".jpg", null);
    }

    /**
     * Turns on the MapView's drawing cache and copies it into a new bitmap of the same size. Any
     * exception during the copy yields null, which the OK handler treats as no snapshot. The cache
     * is destroyed in every case.
     */
    private Bitmap getMapBitmap() {
        mapView.setDrawingCacheEnabled(true);
        Bitmap b, viewBitmap = mapView.getDrawingCache();
        try {
            File file = createImageTempFile();
            try (FileOutputStream ostream = new FileOutputStream(file)) {
                b = Bitmap.createBitmap(viewBitmap, 0, 0, viewBitmap.getWidth(), viewBitmap.getHeight());
            } finally {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            b = null;
        } finally {
            mapView.destroyDrawingCache();
        }
        return b;
    }

    private String getBitmap_base64String(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The bitmap is encoded as JPEG at quality 80, then as Base64 with DEFAULT flags, which
        // break lines every 76 characters. The result is the map image string stored in the
        // workout.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        Log.d(TAG, "getBitmap_base64String:  " + encoded.length());
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Shows the seven map styles in a dialog; a row position is the same number as mapstyle and as
     * the cases in loadSavedMapStyle. Rows 3 to 6 carry a premium badge unless the in-app flag is
     * set. Picking one of them without the flag opens PremiumActivity and leaves the map as it
     * was.
     */
    @SuppressLint("DefaultLocale")
    private void mapsLayerDialog() {
        DisplayMetrics resources = getApplicationContext().getResources().getDisplayMetrics();
        //Get the current width of the screen
        int width = resources.widthPixels;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_list_item_activity);

        //Set the dialog width to 4/5th of the screen width
        Window window = dialog.getWindow();
        // The dialog width is 80% of the screen width, so 1080 px gives 864 px; the height wraps
        // the list.
        Objects.requireNonNull(window).setLayout((int) (width / 1.25), WindowManager.LayoutParams.WRAP_CONTENT);

        AppCompatTextView dataText = dialog.findViewById(R.id.data);
        dataText.setText(getString(R.string.mapsstyle).toUpperCase());

        String[] mapStyle = {
                getString(R.string.mapstyle_normal),
                getString(R.string.mapstyle_satellite),
                getString(R.string.mapstyle_terrain),
                getString(R.string.mapstyle_dark),
                getString(R.string.mapstyle_retro),
                getString(R.string.mapstyle_osm),
                getString(R.string.mapstyle_osm_dark)
        };

        int[] imageId = {
                R.drawable.ic_map_default,
                R.drawable.ic_map_satellite,
                R.drawable.ic_map_terrain,
                R.drawable.ic_brightness_7_black_24dp,
                R.drawable.ic_brightness_5_black_24dp,
                R.drawable.ic_map_osm_outdoor,
                R.drawable.ic_map_osm_transport
        };

        // Each row is a map with the text and the drawable id as a string. SimpleAdapter binds
        // these by key, with "image" going to list_image and "text" going to text.
        ArrayList<HashMap<String, String>> maplist = new ArrayList<>();
        for (int i = 0; i < mapStyle.length; i++) {
            HashMap<String, String> hm = new HashMap<>();
            hm.put("text", mapStyle[i]);
            hm.put("image", Integer.toString(imageId[i]));
            maplist.add(hm);
        }
        // Keys used in Hashmap
        String[] from = {"image", "text"};

        // Adds per-row state on top of the default binding: a check mark on the current style and
        // the premium badge on rows above 2 while the in-app flag is 0.
        class myAdapter extends SimpleAdapter {

            public myAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
                super(context, data, resource, from, to);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                AppCompatTextView tv = v.findViewById(R.id.text);
                AppCompatImageView iv_sel = v.findViewById(R.id.iv_ceck);
                AppCompatImageView iv_premium = v.findViewById(R.id.iv_premium);
                iv_premium.setVisibility(View.INVISIBLE);
                tv.setAllCaps(true);
                if (position == mapstyle) {
                    iv_sel.setVisibility(View.VISIBLE);
                } else {
                    iv_sel.setVisibility(View.INVISIBLE);
                }
                if (position > 2) {
                    if (db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 0) {
                        iv_premium.setVisibility(View.VISIBLE);
                    }
                }
                return v;
            }
        }

        // Ids of views in list_item_mapselection
        int[] to = {R.id.list_image, R.id.text};
        // Instantiating an adapter to store each items
        // R.layout.list_item_mapselection defines the layout of each item
        myAdapter adapter = new myAdapter(context, maplist, R.layout.list_item_mapselection, from, to);
        // Getting a reference to the listview of the dialog layout
        ListView listview = dialog.findViewById(android.R.id.list);
        // Setting the adapter to the listView
        listview.setAdapter(adapter);
        //ListView Item Click Listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the style already in use only closes the dialog.
                if (mapstyle != position) {

                    mapstyle = position;

                    // The map is hidden while the style changes and faded back in over 500 ms
                    // after the switch.
                    layout_maps.setAlpha(0.0f);

                    // The in-app flag is read again on each choice, so a purchase made since the
                    // dialog opened is seen.
                    boolean isInApp = db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 1;

                    switch (position) {
                        case 1:
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(false);
                            mapGoogle.setMapStyle(null);
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            // The speed labels turn white over satellite, night and the dark tile
                            // style, and use the normal text colour on the other styles.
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
                            if (isInApp) {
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
                            if (isInApp) {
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
                            // The tile styles blank the base map with MAP_TYPE_NONE and show one
                            // overlay. If loadOsmMaps did not create the overlays, the setvisible
                            // calls do nothing.
                            if (isInApp) {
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
                            if (isInApp) {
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
                        case 0:
                            setvisibleMapOsm1(false);
                            setvisibleMapOsm2(false);
                            mapGoogle.setMapStyle(null);
                            mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            tv_speed_max.setTextColor(getColor(R.color.colorText));
                            tv_speed_min.setTextColor(getColor(R.color.colorText));
                            break;
                        default:
                            break;
                    }

                    layout_maps.animate().alpha(1.0f).setDuration(500).start();

                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Adds a 256×256 tile overlay; {z}, {x} and {y} in the template are replaced for each tile.
     * Zooms outside minimumZV..maximumZV get a null URL, which the provider treats as no tile.
     * zIndex 0 keeps tiles under the track layer (1) and the markers (2). Visibility is set
     * through transparency: 0 shown, 1 hidden.
     */
    private TileOverlay setUpMap(@SuppressWarnings("SameParameterValue") GoogleMap googleMap, final String tileServerURL, final int minimumZV, final int maximumZV, boolean visible) {
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                // The placeholders are replaced textually. With a template ending in {z}/{x}/{y},
                // zoom 12, x 2200 and y 1343 give .../12/2200/1343.
                String s = tileServerURL
                        .replace("{z}", "" + zoom)
                        .replace("{x}", "" + x)
                        .replace("{y}", "" + y);

                if (!checkTileExists(zoom, minimumZV, maximumZV)) {
                    return null;
                }

                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // A template that does not form a valid URL makes the tile callback throw an
                    // AssertionError instead of returning no tile.
                    throw new AssertionError(e);
                }
            }

            private boolean checkTileExists(int zoom, int minimumZV, int maximumZV) {
                return (zoom >= minimumZV && zoom <= maximumZV);
            }
        };
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(tileProvider);
        tileOverlayOptions.zIndex(0);
        TileOverlay tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
        tileOverlay.setTransparency(visible ? 0 : 1);
        return tileOverlay;
    }

    /**
     * Shows or hides the first tile overlay through transparency; a null overlay is ignored.
     */
    private void setvisibleMapOsm1(boolean b) {
        if (tileOverlayOsm1 != null) {
            tileOverlayOsm1.setTransparency(b ? 0 : 1);
        }
    }

    private void setvisibleMapOsm2(boolean b) {
        if (tileOverlayOsm2 != null) {
            tileOverlayOsm2.setTransparency(b ? 0 : 1);
        }
    }

    /**
     * Counts as visible only when the overlay exists and is fully opaque. Transparency here is
     * only ever set to 0 or 1, so the exact comparison holds.
     */
    private boolean getVisbleMapOsm1() {
        return tileOverlayOsm1 != null && tileOverlayOsm1.getTransparency() == 0.0f;
    }

    private boolean getVisbleMapOsm2() {
        return tileOverlayOsm2 != null && tileOverlayOsm2.getTransparency() == 0.0f;
    }

    /**
     * Returns 0 for an empty list. An empty series therefore counts as having no graph, just like
     * a series whose largest value is not positive.
     */
    private int getMaxvalueInteger(ArrayList<Integer> numbers) {
        int maxValue;
        if (numbers.isEmpty()) {
            maxValue = 0;
        } else {
            maxValue = Collections.max(numbers);
        }
        return maxValue;
    }

    private double getMaxvalueDouble(ArrayList<Double> numbers) {
        double maxValue;
        if (numbers.isEmpty()) {
            maxValue = 0;
        } else {
            maxValue = Collections.max(numbers);
        }
        return maxValue;
    }

    private float getMaxvalueFloat(ArrayList<Float> numbers) {
        float maxValue;
        if (numbers.isEmpty()) {
            maxValue = 0;
        } else {
            maxValue = Collections.max(numbers);
        }
        return maxValue;
    }

    /**
     * Rebuilds both tile overlays and carries over whether each was visible. Old overlays are
     * removed only when both exist. Without the in-app flag, the method returns before creating
     * new ones, so both stay null. Each new overlay serves zooms 0 to 22.
     */
    private void loadOsmMaps() {
        boolean tempVisibleMapOsm1 = getVisbleMapOsm1();
        boolean tempVisibleMapOsm2 = getVisbleMapOsm2();
        if (tileOverlayOsm1 != null && tileOverlayOsm2 != null) {
            tileOverlayOsm1.remove();
            tileOverlayOsm1 = null;
            tileOverlayOsm2.remove();
            tileOverlayOsm2 = null;
        }
        boolean isInApp = db.getDBValue(mApp.get_FLAG_INAPPBILLING(), 0) == 1;
        if (!isInApp) {
            return;
        }
        tileOverlayOsm1 = setUpMap(mapGoogle, mApp.get_OSM_URL_OPENCYCLE_OUTDOOR(), 0, 22, tempVisibleMapOsm1);
        tileOverlayOsm2 = setUpMap(mapGoogle, mApp.get_OSM_URL_OPENCYCLE_TRANSPORT_DARK(), 0, 22, tempVisibleMapOsm2);
    }

    private void loadSavedMapStyle() {
        // Applies the stored style index without the in-app check the dialog makes. For 5 and 6,
        // an overlay appears only if loadOsmMaps created it just before. Values outside 0 to 6
        // leave the map unchanged.
        mapstyle = db.getDBValue(mApp.get_VALUE_MAPS_STYLE(), 0);
        switch (mapstyle) {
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
            case 0:
                setvisibleMapOsm1(false);
                setvisibleMapOsm2(false);
                mapGoogle.setMapStyle(null);
                mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                tv_speed_max.setTextColor(getColor(R.color.colorText));
                tv_speed_min.setTextColor(getColor(R.color.colorText));
                break;
            default:
                break;
        }
    }

    /**
     * Carries the workout into the map callback. In onMapReady the order matters: the overlays
     * must exist before the saved style can show one, and richLayer must exist before any redraw
     * or idle refresh.
     */
    public class MyMapCallback implements OnMapReadyCallback {

        private final LocationObject locationObject;

        private MyMapCallback(LocationObject locationObject) {
            this.locationObject = locationObject;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mapGoogle = googleMap;

            loadOsmMaps();
            loadSavedMapStyle();

            richLayer = new RichLayer.Builder(mapView, mapGoogle)
                    .zIndex(1)
                    .build();

            // The first draw waits until the map has fully loaded. It moves the camera without
            // animation, leaves start and end visible, builds no distance markers, and fades the
            // map in.
            mapGoogle.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    redrawline(locationObject, mapGoogle, false, true, false);
                }
            });

            mapGoogle.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    Log.d(TAG, "onCameraIdle");
                    // Only idle events that follow a recorded camera move trigger a refresh. After
                    // 200 ms the track layer is refreshed, and either every marker is shown
                    // (expanded map with markers on) or only start and end.
                    if (isZooming) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
                    // These three constants are all the move reasons the map library defines, so
                    // any camera move, including the animation in redrawline, sets isZooming.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                            || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION
                            || reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION
                    ) {
                        isZooming = true;
                    }
                }
            });

            // The compact map starts with gestures and controls off; the expand button turns them
            // on.
            enableMapUI(false);
        }
    }

    /**
     * Turns all gestures, zoom buttons, map toolbar and compass on or off together.
     */
    private void enableMapUI(boolean b) {
        mapGoogle.getUiSettings().setAllGesturesEnabled(b);
        mapGoogle.getUiSettings().setZoomControlsEnabled(b);
        mapGoogle.getUiSettings().setMapToolbarEnabled(b);
        mapGoogle.getUiSettings().setCompassEnabled(b);
    }

    /**
     * Reveals only start and end. Distance and direction markers keep their current visibility.
     */
    private void enableStartEndMarker() {
        if (mStartMarker != null) {
            mStartMarker.setVisible(true);
        }
        if (mEndMarker != null) {
            mEndMarker.setVisible(true);
        }
    }

    /**
     * Makes every marker of the current draw visible, including start and end. The menu icon then
     * shows the hide state on its next build.
     */
    private void enableAllMarker() {
        for (Marker marker : arraylist_km_marker) {
            marker.setVisible(true);
        }
        for (Marker marker : arraylist_direction_marker) {
            marker.setVisible(true);
        }
        if (mStartMarker != null) {
            mStartMarker.setVisible(true);
        }
        if (mEndMarker != null) {
            mEndMarker.setVisible(true);
        }
    }

    /**
     * Rasterises a vector drawable at its intrinsic size into an ARGB bitmap, because marker icons
     * are built from bitmaps.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = context.getDrawable(vectorResId);
        assert vectorDrawable != null;
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        vectorDrawable.draw(new Canvas(b));
        return BitmapDescriptorFactory.fromBitmap(b);
    }

    /**
     * Draws text centred on a translucent dark grey disc. Suppose ascent is -37 and descent is 10.
     * Then baseline is 37, size is 55.5, and the bitmap is 65 px square. The disc has radius 32
     * around 32.5, and the text is centred at x = 32 on a baseline at y = 46.25.
     */
    private Bitmap textAsBitmap(String text, float textSize, int textColor) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);

        paint.setColor(textColor);

        paint.setTextAlign(Paint.Align.CENTER);

        Paint mbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mbackPaint.setColor(Color.DKGRAY);
        mbackPaint.setAlpha(180);


        float baseline = -paint.ascent();
        // leave room around the text for the round background
        float size = 1.5f * baseline;

        int width = (int) (paint.descent() + size);
        int height = (int) (paint.descent() + size);

        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        int w = image.getWidth();
        int h = image.getHeight();
        float x = w / 2.0f;
        float y = h / 2.0f;
        int r = Math.min(h, w) / 2;

        canvas.drawCircle(x, y, r, mbackPaint);
        canvas.drawText(text, r, baseline * 1.25f, paint);
        return image;
    }

    /**
     * Draws the whole track and its markers. The polyline is added empty on the UI thread and then
     * filled point by point on a new thread, coloured from green at zero speed to red at the
     * workout's maximum. Markers, the camera move, the chart cards and the map reveal are posted
     * back to the UI thread. move animates the camera and hides start and end, showmap fades the
     * map in, and withmarkers builds the distance markers.
     */
    private void redrawline(final LocationObject locationObject, final GoogleMap googleMap, final boolean move, final boolean showmap, final boolean withmarkers) {
        final String temp_unit = flag_iskmh ? "km" : "mi";

        // Only the lists are emptied here; markers from an earlier draw remain on the map unless
        // removeMarker ran first.
        arraylist_km_marker.clear();
        arraylist_direction_marker.clear();

        final float v_speedmax = locationObject.getSpeedMax();
        // Total distance in the chosen unit's getter. Direction arrows are spaced at a fifth of
        // this value.
        final double distance = flag_iskmh ? (locationObject.getDistanceKMH().doubleValue()) : (locationObject.getDistanceMPH().doubleValue());

        // Load the recorded track points
        final ArrayList<Double> arraylist_LAT = locationObject.getArraylist_LAT();
        final ArrayList<Double> arraylist_LNG = locationObject.getArraylist_LNG();
        final ArrayList<Float> arraylist_SPD = locationObject.getArraylist_SPD();
        final ArrayList<Double> arraylist_ALT = locationObject.getArraylist_ALT();
        final ArrayList<Integer> arraylist_BPM = locationObject.getArraylist_BPM();

        // An empty track returns at once. No markers or chart cards are created, and the spinner
        // and the hidden map stay as they are.
        if (arraylist_LAT.size() == 0) {
            return;
        }
        // Location objects with an empty provider serve only as coordinate holders for the
        // distance and bounds calculations.
        Location location_start = new Location("");
        location_start.setLatitude(arraylist_LAT.get(0));
        location_start.setLongitude(arraylist_LNG.get(0));

        Location location_end = new Location("");
        location_end.setLatitude(arraylist_LAT.get(arraylist_LAT.size()-1));
        location_end.setLongitude(arraylist_LNG.get(arraylist_LNG.size()-1));

        final LatLng pointstart = new LatLng(location_start.getLatitude(), location_start.getLongitude());
        final LatLng pointend = new LatLng(location_end.getLatitude(), location_end.getLongitude());

        LatLngBounds.Builder builder;
        builder = new LatLngBounds.Builder();

        final int locationsize = arraylist_LAT.size();
        RichPolyline polyline = new RichPolylineOptions(null)
                .zIndex(1)
                .strokeWidth(POLYLINEWIDTH)
                .strokeColor(Color.WHITE)
                .linearGradient(true)
                .build();
        richLayer.addShape(polyline);

        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                double distanceMarkerDouble = 0.0, distanceTimesMarkerDouble = 0.0;

                for (int i = 0; i < locationsize; i++) {
                    Location location_old = new Location("");
                    Location location = new Location("");
                    // For the first point, the previous point is the point itself, so its step
                    // distance is 0.
                    if (i > 0) {
                        location_old.setLatitude(arraylist_LAT.get(i - 1));
                        location_old.setLongitude(arraylist_LNG.get(i - 1));
                    } else {
                        location_old.setLatitude(arraylist_LAT.get(i));
                        location_old.setLongitude(arraylist_LNG.get(i));
                    }
                    location.setLatitude(arraylist_LAT.get(i));
                    location.setLongitude(arraylist_LNG.get(i));

                    final LatLng pointold = new LatLng(location_old.getLatitude(), location_old.getLongitude());
                    final LatLng pointnew = new LatLng(location.getLatitude(), location.getLongitude());
                    builder.include(pointnew);

                    float speed = mApp.getspeed(i, arraylist_SPD);
                    // The colour step is speed divided by the maximum, or 0 when either value is
                    // not positive. At 9 against a maximum of 12, the step is 0.75, three quarters
                    // of the way from green to red in HSV.
                    float step = (speed <= 0 || v_speedmax <= 0) ? 0 : speed /v_speedmax;
                    int color = interpolateColor(Color.GREEN, Color.RED, 255, step);
                    polyline.add(new RichPoint(pointnew)
                            .color(color)
                    );


                    // Add distance markers
                    double distanceBetweenPoints = mApp.getDistanceMeter(location_old, location);
                    // Metres are summed. In imperial mode they are scaled by 0.62137119224, so
                    // 1000 scaled units equal one mile: 1609.344 m × 0.62137 ≈ 1000.
                    distanceTimesMarkerDouble += distanceBetweenPoints;
                    if (flag_iskmh) {
                        distanceMarkerDouble += distanceBetweenPoints;
                    } else {
                        distanceMarkerDouble += distanceBetweenPoints * 0.62137119224;
                    }

                    // One marker is added per point at most, and the remainder carries over, so a
                    // running total of 1040 leaves 40 toward the next marker.
                    if (distanceMarkerDouble >= 1000) {
                        distanceMarkerDouble = distanceMarkerDouble - 1000;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (withmarkers) {
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(pointnew);
                                    markerOptions.zIndex(2);
                                    // The label number is the list size at the moment the posted
                                    // task runs. Posted tasks run in posting order on the UI
                                    // thread, so the labels count 1, 2, 3 along the track. Each
                                    // marker is created hidden.
                                    markerOptions.title((arraylist_km_marker.size() + 1) + temp_unit);
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(arraylist_km_marker.size() + 1 + "", 40, Color.WHITE)));
                                    Marker m =  googleMap.addMarker(markerOptions);
                                    m.setVisible(false);
                                    arraylist_km_marker.add(m);
                                }
                            }
                        });
                    }

                    // Add direction marker
                    boolean directionCondition = (distanceTimesMarkerDouble >= distance / 5);
                    if (directionCondition) { // 4 points
                        distanceTimesMarkerDouble = 0;
                    }
                    final boolean show = directionCondition;
                    // A task is posted for every point, but only those marked show add an arrow,
                    // rotated to the heading from the previous point.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (show) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.flat(true);
                            markerOptions.zIndex(2);
                            markerOptions.anchor(0.5f, 0.5f);
                            markerOptions.position(pointnew);
                            markerOptions.icon(bitmapDescriptorFromVector(context, R.drawable.ic_baseline_navigation_16));
                            markerOptions.rotation((float) SphericalUtil.computeHeading(pointold, pointnew));
                            Marker m = googleMap.addMarker(markerOptions);
                            m.setVisible(false);
                            arraylist_direction_marker.add(m);
                            }
                        }
                    });
                }

                // Posted after all marker tasks from the same thread, so it runs once those
                // markers exist. It fits the camera to the expanded bounds of every point.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(expandBounds(builder.build()), 0);

                        MarkerOptions startOptions = new MarkerOptions();
                        startOptions.flat(true);
                        startOptions.zIndex(2);
                        startOptions.anchor(0.5f, 0.5f);
                        startOptions.position(pointstart);
                        startOptions.title("Start");
                        startOptions.icon(BitmapDescriptorFactory.fromResource((R.drawable.marker_start)));

                        MarkerOptions endOptions = new MarkerOptions();
                        endOptions.flat(true);
                        endOptions.zIndex(2);
                        endOptions.anchor(0.5f, 0.5f);
                        endOptions.position(pointend);
                        endOptions.title("End");
                        endOptions.icon(BitmapDescriptorFactory.fromResource((R.drawable.marker_end)));

                        mStartMarker = googleMap.addMarker(startOptions);
                        mEndMarker = googleMap.addMarker(endOptions);

                        // When animating, start and end stay hidden until the camera-idle handler
                        // shows them again after the move.
                        if (move) {
                            googleMap.animateCamera(cu);
                            mStartMarker.setVisible(false);
                            mEndMarker.setVisible(false);
                        } else {
                            googleMap.moveCamera(cu);
                        }

                        // During a camera move, the idle handler refreshes the layer instead, once
                        // the move ends.
                        if (!isZooming) {
                            richLayer.refresh();
                        }

                        // New chart cards are built on every draw and replace the previous ones.
                        // Each hasGraph flag is set only when its series has a positive maximum.
                        final LinearLayoutCompat cardView_l = findViewById(R.id.chart_card1);
                        mCardLine1 = new CardLine1(cardView_l, arraylist_SPD, flag_iskmh, activity);
                        if (getMaxvalueFloat(arraylist_SPD) > 0) {
                            hasGraphSpeed = true;
                        }

                        final LinearLayoutCompat cardView_a = findViewById(R.id.chart_card2);
                        mCardLine2 = new CardLine2(cardView_a, arraylist_ALT, flag_iskmh, activity);
                        if (getMaxvalueDouble(arraylist_ALT) > 0) {
                            hasGraphAlti = true;
                        }

                        final LinearLayoutCompat cardView_bpm = findViewById(R.id.chart_card3);
                        mCardLine3 = new CardLine3(cardView_bpm, arraylist_BPM, activity);
                        if (getMaxvalueInteger(arraylist_BPM) > 0) {
                            hasGraphBPM = true;
                        }

                        // Both pagers can be swiped only from here on, once the chart cards exist.
                        viewPager.setPagingEnabled(true);
                        viewPager1.setPagingEnabled(true);


                        if (showmap) {showMap();}
                    }
                });
            }
        };
        // The point loop runs off the UI thread; every map and view change it makes goes through
        // runOnUiThread.
        new Thread(runnableCode).start();


    }

    /**
     * After 200 ms, hides the spinner and fades the map and pager dots in over 500 ms.
     */
    private void showMap() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                avi.setVisibility(View.INVISIBLE);
                avi.hide();
                layout_maps.animate().alpha(1.0f).setDuration(500).start();
                indicator.animate().alpha(1.0f).setDuration(500).start();
            }
        }, 200);
    }

    /**
     * Removes the markers of the current draw from the map. The lists themselves are emptied later
     * by redrawline.
     */
    private void removeMarker() {
        for (Marker marker: arraylist_km_marker) {
            marker.remove();
        }
        for (Marker marker: arraylist_direction_marker) {
            marker.remove();
        }
        if (mStartMarker != null) {
            mStartMarker.remove();
        }
        if (mEndMarker != null) {
            mEndMarker.remove();
        }
    }

    /**
     * Integer mean, truncated: 140 and 141 give 281 / 2 = 140. An empty list gives 0 rather than
     * dividing by zero.
     */
    private int calculateAverageIntegerList(List<Integer> numbers) {
        int sum = 0;
        int size = numbers.size();
        if (size == 0) return 0;
        for (int x = 0; x < size; x++) {
            sum += numbers.get(x);
        }
        return sum / size;
    }

    /**
     * Interpolates hue, saturation and value linearly, writing the result into the second array,
     * with the given alpha. Green (hue 120) to red (hue 0) at 0.5 gives hue 60, which is yellow.
     */
    private int interpolateColor(int a, int b, int alpha, float proportion) {
        float[] hsva = new float[3];
        float[] hsvb = new float[3];
        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);
        for (int i = 0; i < 3; i++) {
            hsvb[i] = hsva[i] + proportion * (hsvb[i] - hsva[i]);
        }
        return Color.HSVToColor(alpha, hsvb);
    }

    private void clearMap() {
        mapGoogle.clear();
        loadOsmMaps();
    }

}
