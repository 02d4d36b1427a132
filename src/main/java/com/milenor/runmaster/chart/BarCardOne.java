/*
 * Builds a card that compares two back-to-back periods of recorded activities and shows lifetime
 * totals on a second pager page. A period is either seven days (week mode) or thirty days (month
 * mode). The constructor copies activity lists and totals out of the app-wide AlltimeValues, wires
 * a two-page ViewPager and two tappable period headers, and fills the lifetime page once. show()
 * and update() both lock the headers and then start a chain of calls. getWeekValues or
 * getMonthValues sums the totals and fills the shared fields mValues, mLabels, barspace, order_for
 * and order_back, and ends with showAction. showAction redraws the bar chart, and the end of its
 * animation runs toolAction, which shows tooltips and unlocks the headers. update() first animates
 * the bars out; the end of that animation runs endAction to recompute.
 */
package com.milenor.runmaster.chart;

import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.db.chart.animation.Animation;
import com.db.chart.model.BarSet;
import com.db.chart.renderer.AxisRenderer;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.util.Tools;
import com.db.chart.view.BarChartView;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.AlltimeValues;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.locationobject.LocationObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

public class BarCardOne extends CardController {
    /**
     * The activity passed to the constructor. It supplies resources, drawables, colors, the
     * vibrator service and the tooltip context.
     */
    private final Activity context;
    private final App mApp;
    /**
     * Source of the activity lists and lifetime totals. show() replaces it with a fresh instance
     * only when reloadData is true.
     */
    private AlltimeValues alltimeValues;
    /**
     * Callback supplied by the caller of show() or update(). toolAction runs it after the chart's
     * entry animation ends, right after unlock(), so it must be stored before the chart animation
     * starts.
     */
    private Runnable unlockAction;
    /**
     * Activity filter used by the header taps and by endAction when they recompute. show() resets
     * it to the all-activities string, and update() replaces it with the selected item.
     */
    private String lastFilter;

    /**
     * DATA
     */
    private final DatabaseHandlerData db;
    /**
     * Day boundaries in milliseconds, copied once in the constructor. The bucket tests expect them
     * in descending order, with index 0 as the start of the newest day. Week mode uses indices 0
     * to 13, and month mode uses 0 to 29.
     */
    private List<Long> daylist = new ArrayList<>();
    /**
     * Boundaries for the older thirty-day span in month mode, also descending. Its newest bucket
     * is capped from above by daylist.get(29), so the two spans join end to end.
     */
    private List<Long> daylista = new ArrayList<>();
    private final String DATEFORMAT_YEAR = "dd.MMM yyyy";
    /**
     * Lifetime totals copied from the getters ending in 2. Only showAlltimeValues reads these
     * fields. The same names reappear as locals inside getWeekValues, where they hide these
     * fields.
     */
    private long finalTotaltime;
    private double finalDistance_kmh;
    private int finalAltup_kmh;
    private int finalAltdo_kmh;
    private int finalCalories;
    private double finalDistance_mph;
    private int finalAltup_mph;
    private int finalAltdo_mph;
    private int finalBpm;
    /**
     * Number of activities shown on the lifetime page. A value below 2 replaces the date range
     * with a fixed lifetime label.
     */
    private int totalsize;
    private long firstdate;
    /**
     * Screen width in pixels, read once. Bar spacing is derived from it: width / 11 in week mode
     * and width / 70 in month mode.
     */
    private final int width;
    private final String[] activity_Array;
    /**
     * Activities available for week mode. locationobjectlist7 feeds the newer week and
     * locationobjectlist7a the older one; show() refills both when reloadData is set.
     */
    private final ArrayList<LocationObject> locationobjectlist7;
    private final ArrayList<LocationObject> locationobjectlist7a;
    /**
     * Activities available for month mode. locationobjectlist30 feeds the newer thirty days and
     * locationobjectlist30a the older thirty.
     */
    private final ArrayList<LocationObject> locationobjectlist30;
    private final ArrayList<LocationObject> locationobjectlist30a;
    /**
     * True when the stored unit flag equals 1 (the default when nothing is stored). Selects km and
     * m texts over mi and ft texts. Re-read on every show().
     */
    private boolean flag_iskmh;
    /**
     * VIEWS
     */
    private final LinearLayoutCompat layout_week;
    /**
     * Lifetime block. It becomes visible when pager page 1 is selected and hides again on page 0.
     */
    private final RelativeLayout layout_all;
    /**
     * Two-page pager. Page 0 pairs with layout_week, page 1 with layout_all.
     */
    private final CustomViewPager viewPager;
    private final CircleIndicator indicator;
    /**
     * Bar chart showing one bar per day bucket. It is rebuilt by showAction and cleared by the
     * dismiss animation in update().
     */
    private final BarChartView mChart;
    /**
     * Bar spacing in dp, stored by the compute methods and turned back into pixels in showAction.
     * For example, a width of 1080 px gives 1080 / 70 = 15 px in month mode, passed through
     * pxToDp.
     */
    private int barspace;
    /**
     * Per-bucket activity counts for the drawn period. Index 0 is the oldest bucket and the last
     * index the newest. The length is 7 or 30 and must match mLabels and the order lists. In week
     * mode a worker thread writes these arrays; showAction and toolAction read them on the main
     * thread.
     */
    private int[] mValues;
    /**
     * Axis label for each bar, with the same length and indexing as mValues.
     */
    private String[] mLabels;
    /**
     * The text views come in triples. The view without a digit holds the newer period, the one
     * ending in 1 holds the older period, and the one ending in 2 holds the lifetime page.
     */
    private final AppCompatTextView tv_date2;
    private final AppCompatTextView tv_date1;
    private final AppCompatTextView tv_date;
    private final AppCompatTextView tv_activ2;
    private final AppCompatTextView tv_activ1;
    private final AppCompatTextView tv_activ;
    private final AppCompatTextView tv_time2;
    private final AppCompatTextView tv_time1;
    private final AppCompatTextView tv_time;
    private final AppCompatTextView tv_distance2;
    private final AppCompatTextView tv_distance1;
    private final AppCompatTextView tv_distance;
    private final AppCompatTextView tv_altup2;
    private final AppCompatTextView tv_altup1;
    private final AppCompatTextView tv_altup;
    private final AppCompatTextView tv_altdown2;
    private final AppCompatTextView tv_altdown1;
    private final AppCompatTextView tv_altdown;
    private final AppCompatTextView tv_calories2;
    private final AppCompatTextView tv_calories1;
    private final AppCompatTextView tv_calories;
    private final AppCompatTextView tv_hr2;
    private final AppCompatTextView tv_hr1;
    private final AppCompatTextView tv_hr;
    /**
     * Trend arrows for time, distance, altitude up, altitude down, calories and heart rate. Each
     * shows up, down or forward by comparing the newer period's sum with the older one's.
     */
    private final AppCompatImageView iv_1;
    private final AppCompatImageView iv_2;
    private final AppCompatImageView iv_3;
    private final AppCompatImageView iv_4;
    private final AppCompatImageView iv_5;
    private final AppCompatImageView iv_6;
    /**
     * Header of the older period. Tapping it sets layout_current's tag to "false" so the bars show
     * the older period.
     */
    private final LinearLayoutCompat layout_before;
    /**
     * Header of the newer period. Its tag, "true" or "false", is the single record of which period
     * the bars display.
     */
    private final LinearLayoutCompat layout_current;


    /**
     * Copies the lists and totals into fields so later redraws do not read AlltimeValues again,
     * then finds the views and sets up the pager, indicator and header clicks. The card starts
     * with the newer period selected.
     */
    public BarCardOne(LinearLayoutCompat view, Activity activity) {
        super(view, activity);
        context = activity;
        mApp = App.getInstance();
        db = mApp.getdbdata();
        alltimeValues = mApp.getAlltimeValues();
        daylist.addAll(alltimeValues.getDaylist());
        daylista.addAll(alltimeValues.getDaylista());
        locationobjectlist7 = new ArrayList<>();
        locationobjectlist7a = new ArrayList<>();
        locationobjectlist30 = new ArrayList<>();
        locationobjectlist30a = new ArrayList<>();
        locationobjectlist7.addAll(alltimeValues.getLocationobjectlist7());
        locationobjectlist7a.addAll(alltimeValues.getLocationobjectlist7a());
        locationobjectlist30.addAll(alltimeValues.getLocationobjectlist30());
        locationobjectlist30a.addAll(alltimeValues.getLocationobjectlist30a());
        finalTotaltime = alltimeValues.getTotaltime2();
        finalDistance_kmh = alltimeValues.getDistance_kmh2();
        finalAltup_kmh = alltimeValues.getAltup_kmh2();
        finalAltdo_kmh = alltimeValues.getAltdo_kmh2();
        finalCalories = alltimeValues.getCalories2();
        finalDistance_mph = alltimeValues.getDistance_mph2();
        finalAltup_mph = alltimeValues.getAltup_mph2();
        finalAltdo_mph = alltimeValues.getAltdo_mph2();
        finalBpm = alltimeValues.getBpm2();
        totalsize = alltimeValues.getTotalsize();
        firstdate = alltimeValues.getFirstdate();
        // Pixel width of the display, used only for bar spacing.
        width = activity.getResources().getDisplayMetrics().widthPixels;

        // first entry stands for all activities, the rest are the supported activity types
        activity_Array = new String[]{activity.getResources().getString(R.string.all_activities),
                "biking", "biking.hand", "hiking", "biking.mountain", "walking.nordic", "biking.road",
                "running", "skiing", "snowboarding", "stair_climbing", "walking", "wheelchair"};


        // getDBValue falls back to 1 when no value is stored, so metric units are the default.
        flag_iskmh = (db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1);

        /**
         * WEEK
         */
        layout_week = view.findViewById(R.id.layout_week);
        // Both blocks start fully transparent. The first show() then fades layout_week in from
        // zero, and selecting page 1 fades layout_all in.
        layout_all = view.findViewById(R.id.layout_all);
        layout_all.setAlpha(0);
        layout_week.setAlpha(0);
        viewPager = view.findViewById(R.id.viewpager_fragment2);
        viewPager.setPagingEnabled(true);
        viewPager.setOffscreenPageLimit(2);
        // The adapter inflates nothing. It hands back page views already present in the card's
        // layout, and the layouts array only fixes the page count at two.
        viewPager.setAdapter(new PagerAdapter() {
            final int[] layouts = {
                    R.layout.viewpager_fragment2_periods,
                    R.layout.viewpager_fragment2_alltime};

            @Override
            public int getCount() {
                return layouts.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // getCount limits positions to 0 and 1, so the fallback value 0 is never used for
                // a lookup.
                int resId = 0;
                switch (position) {
                    case 0:
                        resId = R.id.fragment_item_2_page1;
                        break;
                    case 1:
                        resId = R.id.fragment_item_2_page2;
                        break;
                }
                // With two pages and an offscreen limit of 2 both pages stay attached. A page
                // that the layout already placed in the pager is not added again (addView would
                // throw for a view that has a parent).
                View page = view.findViewById(resId);
                if (page.getParent() == null) container.addView(page, position);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // A removed page loses its parent. A later instantiateItem call adds it again,
                // because its parent check then finds null.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Each block's alpha is set to zero before it is hidden. The block being shown
                // then fades from 0 to 1 over 200 ms, and the hidden one starts at zero the next
                // time it appears.
                if (position == 1) {
                    layout_week.setAlpha(0);
                    layout_week.setVisibility(View.GONE);
                    layout_all.setVisibility(View.VISIBLE);
                    layout_all.animate().alpha(1).setDuration(200).start();
                }
                if (position == 0) {
                    layout_all.setAlpha(0);
                    layout_all.setVisibility(View.GONE);
                    layout_week.setVisibility(View.VISIBLE);
                    layout_week.animate().alpha(1).setDuration(200).start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        indicator = view.findViewById(R.id.indicator);
        // The selected and unselected dots use the same drawable, and each dot is 8 dp with an 8
        // dp margin.
        indicator.initialize(new Config.Builder()
                .width(mApp.dpToPx(8))
                .height(mApp.dpToPx(8))
                .margin(mApp.dpToPx(8))
                .drawable(R.drawable.indicator_drawable)
                .drawableUnselected(R.drawable.indicator_drawable)
                .build());
        indicator.setViewPager(viewPager);
        mChart = view.findViewById(R.id.chart);
        tv_date2 = view.findViewById(R.id.textView11);
        tv_date1 = view.findViewById(R.id.textView10);
        tv_date = view.findViewById(R.id.textView16);
        tv_activ2 = view.findViewById(R.id.textView11b);
        tv_activ1 = view.findViewById(R.id.textView10a);
        tv_activ = view.findViewById(R.id.textView16a);
        tv_time2 = view.findViewById(R.id.textView1b);
        tv_time1 = view.findViewById(R.id.textView1);
        tv_time = view.findViewById(R.id.textView1a);
        tv_distance2 = view.findViewById(R.id.textView2b);
        tv_distance1 = view.findViewById(R.id.textView2);
        tv_distance = view.findViewById(R.id.textView2a);
        tv_altup2 = view.findViewById(R.id.textView3b);
        tv_altup1 = view.findViewById(R.id.textView3);
        tv_altup = view.findViewById(R.id.textView3a);
        tv_altdown2 = view.findViewById(R.id.textView4b);
        tv_altdown1 = view.findViewById(R.id.textView4);
        tv_altdown = view.findViewById(R.id.textView4a);
        tv_calories2 = view.findViewById(R.id.textView5b);
        tv_calories1 = view.findViewById(R.id.textView5);
        tv_calories = view.findViewById(R.id.textView5a);
        tv_hr2 = view.findViewById(R.id.textView6b);
        tv_hr1 = view.findViewById(R.id.textView6);
        tv_hr = view.findViewById(R.id.textView6a);
        iv_1 = view.findViewById(R.id.iv_1);
        iv_2 = view.findViewById(R.id.iv_2);
        iv_3 = view.findViewById(R.id.iv_3);
        iv_4 = view.findViewById(R.id.iv_4);
        iv_5 = view.findViewById(R.id.iv_5);
        iv_6 = view.findViewById(R.id.iv_6);

        layout_before = view.findViewById(R.id.layout_week1);
        layout_current = view.findViewById(R.id.layout_week2);

        // The newer period is selected at start. toggleTextview highlights its header to match.
        layout_current.setTag("true");
        toggleTextview();

        layout_before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is only ever set to the literals "true" and "false". Java interns these,
                // so the identity check matches them. The tap acts only when the other period is
                // selected, so tapping the selected header does nothing.
                if (layout_current.getTag() == "true") {
                    vibrate(5);
                    // lock() disables both headers, so no second tap can start another
                    // dismiss-and-redraw cycle until toolAction unlocks them. The tag must flip
                    // before update(), because the compute methods read it to choose which bars to
                    // fill.
                    lock();
                    layout_current.setTag("false");
                    toggleTextview();
                    // Reuses the filter and callback from the last show() or update(). The period
                    // kind comes from the base class's getIsweek().
                    update(lastFilter, unlockAction, getIsweek());
                }

            }
        });
        layout_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the other header: switches the bars back to the newer period only when
                // the older one is selected.
                if (layout_current.getTag() == "false") {
                    vibrate(5);
                    lock();
                    layout_current.setTag("true");
                    toggleTextview();
                    update(lastFilter, unlockAction, getIsweek());
                }
            }
        });

        // Fills the lifetime page once. show() does not call it again, so that page keeps the
        // constructor's values.
        showAlltimeValues();
    }


    /**
     * Dims the period texts to half opacity, disables both headers and returns the pager to page
     * 0. Only unlock(), called from toolAction after the chart animation, reverses this.
     */
    private void lock() {
        tv_date.setAlpha(0.5f);
        tv_date1.setAlpha(0.5f);
        tv_activ.setAlpha(0.5f);
        tv_activ1.setAlpha(0.5f);
        layout_current.setEnabled(false);
        layout_before.setEnabled(false);
        viewPager.setCurrentItem(0);
    }

    /**
     * Restores full opacity and re-enables both headers. Runs at the end of every show or update
     * cycle, after the tooltips are placed.
     */
    private void unlock() {
        tv_date.setAlpha(1);
        tv_date1.setAlpha(1);
        tv_activ.setAlpha(1);
        tv_activ1.setAlpha(1);
        layout_current.setEnabled(true);
        layout_before.setEnabled(true);
    }

    /**
     * Short haptic tick on header taps. Uses a one-shot effect at default amplitude on API 26 and
     * up, and the plain duration call below that. Does nothing when the device reports no
     * vibrator.
     */
    private void vibrate(long duration) {
        Vibrator v = (Vibrator) Objects.requireNonNull(context).getSystemService(
                Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                v.vibrate(duration);
            }
    }

    /**
     * Gives the selected header the highlight background and makes the other one transparent,
     * based on layout_current's tag.
     */
    private void toggleTextview() {
        if (layout_current.getTag() == "true") {
            layout_current.setBackground(context.getDrawable(R.drawable.xml_bg_8));
            layout_before.setBackgroundColor(context.getColor(R.color.colorTransparent));
        } else {
            layout_before.setBackground(context.getDrawable(R.drawable.xml_bg_8));
            layout_current.setBackgroundColor(context.getColor(R.color.colorTransparent));
        }
    }

    /**
     * Fills the lifetime page. Time is stored in milliseconds and divided by 1000 before
     * formatting, so 90061000 ms becomes "1d:01h:01m:01s". Distance is divided by 1000 and rounded
     * to two decimals, so 12345.6 becomes "12.35 km".
     */
    private void showAlltimeValues() {
        if (flag_iskmh) {
            tv_time2.setText(getTimeFormatDays(finalTotaltime / 1000));
            tv_distance2.setText(String.format(Locale.US, "%.2f",
                    finalDistance_kmh / 1000.0) + " km");
            tv_altup2.setText(finalAltup_kmh + " m");
            tv_altdown2.setText(finalAltdo_kmh + " m");
            tv_calories2.setText(finalCalories + " kcal");
            tv_hr2.setText(finalBpm + " bpm");
        } else {
            tv_time2.setText(getTimeFormatDays(finalTotaltime / 1000));
            tv_distance2.setText(String.format(Locale.US, "%.2f",
                    finalDistance_mph / 1000.0) + " mi");
            tv_altup2.setText(finalAltup_mph + " ft");
            tv_altdown2.setText(finalAltdo_mph + " ft");
            tv_calories2.setText(finalCalories + " kcal");
            tv_hr2.setText(finalBpm + " bpm");
        }
        tv_activ2.setText(totalsize + " " + context.getResources().getString(R.string.activities));
        // With fewer than two activities a fixed label is shown. Otherwise the range runs from
        // firstdate to daylist.get(0) in the "dd.MMM yyyy" pattern.
        if (totalsize < 2) {
            tv_date2.setText(context.getString(R.string.lifetime));
        } else {
            tv_date2.setText(convertDate(firstdate, DATEFORMAT_YEAR) + " - "
                    + convertDate(daylist.get(0), DATEFORMAT_YEAR));
        }
    }

    /**
     * Entry point for showing the card. Fills the bars and texts for the given period kind and
     * always starts from the newer period with all activities.
     */
    @Override
    public void show(Runnable unlockAction, boolean isweek, boolean reloadData) {
        super.show(unlockAction, isweek, reloadData);
        // reloadData refreshes only the four activity lists. The day boundaries and lifetime
        // totals keep their constructor values.
        if (reloadData) {
            alltimeValues = mApp.getAlltimeValues();
            locationobjectlist7.clear();
            locationobjectlist7a.clear();
            locationobjectlist30.clear();
            locationobjectlist30a.clear();
            locationobjectlist7.addAll(alltimeValues.getLocationobjectlist7());
            locationobjectlist7a.addAll(alltimeValues.getLocationobjectlist7a());
            locationobjectlist30.addAll(alltimeValues.getLocationobjectlist30());
            locationobjectlist30a.addAll(alltimeValues.getLocationobjectlist30a());
        }
        // Reading the unit flag here lets a changed unit setting take effect on the next show.
        flag_iskmh = db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;
        // post() runs the page switch from the pager's message queue after this method returns.
        // lock() below also sets page 0 directly.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(0);
            }
        });
        // The headers are locked before the callback is stored. The chain ends in toolAction,
        // which unlocks them and runs this stored callback.
        lock();
        this.unlockAction = unlockAction;
        toggleTextview();
        // Forces the week block back into view with a fade, whichever page was selected before.
        layout_all.setAlpha(0);
        layout_all.setVisibility(View.GONE);
        layout_week.setVisibility(View.VISIBLE);
        layout_week.animate().alpha(1).setDuration(200).start();

        this.lastFilter = context.getResources().getString(R.string.all_activities);
        // Week values are computed on a worker thread that posts its results to the main looper.
        // Month values are computed right away on the calling thread, and that path runs
        // showAction there as well.
        if (isweek) {
            getWeekValues(lastFilter, showAction);
        } else {
            getMonthValues(lastFilter, showAction);
        }
    }


    /**
     * Changes the activity filter. Locks the headers, stores the filter and callback, hides
     * tooltips, and animates the current bars out. The dismiss animation's end action, endAction,
     * recomputes with lastFilter and redraws.
     */
    @Override
    public void update(String item, Runnable unlockAction, boolean isweek) {
        super.update(item, unlockAction, isweek);
        Log.d("BarCardOne1", "update - item selected: " + item);
        lock();
        this.unlockAction = unlockAction;
        lastFilter = item;

        mChart.dismissAllTooltips();
        Animation anim = new Animation();
        // order_back comes from the last compute, so its length matches the bars still on the
        // chart. In week mode it is 6 down to 0, so the newest bar leaves first. An overlap of 0.5
        // lets each bar start before the previous one finishes.
        anim.setOverlap(0.5f, order_back.stream().mapToInt(Integer::intValue).toArray());
        anim.setEndAction(endAction);
        mChart.dismiss(anim);
    }


    /**
     * Bar order for the entry and exit animations. Each compute replaces both lists, using 7 or 30
     * indices to match mValues.
     */
    private List<Integer> order_for = new ArrayList<>();
    private List<Integer> order_back = new ArrayList<>();

    /**
     * Month mode. Sorts each matching activity from both thirty-day lists into one of thirty daily
     * buckets per span, sums the totals for each span, fills mValues and mLabels for the selected
     * span, writes all texts and arrows, then runs showAction on this same thread.
     */
    private synchronized void getMonthValues(String item, Runnable showAction) {
        // Month bars are thinner than week bars. For example, a width of 1080 px gives 1080 / 70 =
        // 15 px here against 98 px in week mode.
        barspace = mApp.pxToDp(width / 70);
        mValues = new int[30];
        mLabels = new String[30];
        order_for = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29);
        order_back = Arrays.asList(29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0);

        List<LocationObject> list29 = new ArrayList<>();
        List<LocationObject> list28 = new ArrayList<>();
        List<LocationObject> list27 = new ArrayList<>();
        List<LocationObject> list26 = new ArrayList<>();
        List<LocationObject> list25 = new ArrayList<>();
        List<LocationObject> list24 = new ArrayList<>();
        List<LocationObject> list23 = new ArrayList<>();
        List<LocationObject> list22 = new ArrayList<>();
        List<LocationObject> list21 = new ArrayList<>();
        List<LocationObject> list20 = new ArrayList<>();
        List<LocationObject> list19 = new ArrayList<>();
        List<LocationObject> list18 = new ArrayList<>();
        List<LocationObject> list17 = new ArrayList<>();
        List<LocationObject> list16 = new ArrayList<>();
        List<LocationObject> list15 = new ArrayList<>();
        List<LocationObject> list14 = new ArrayList<>();
        List<LocationObject> list13 = new ArrayList<>();
        List<LocationObject> list12 = new ArrayList<>();
        List<LocationObject> list11 = new ArrayList<>();
        List<LocationObject> list10 = new ArrayList<>();
        List<LocationObject> list9 = new ArrayList<>();
        List<LocationObject> list8 = new ArrayList<>();
        List<LocationObject> list7 = new ArrayList<>();
        List<LocationObject> list6 = new ArrayList<>();
        List<LocationObject> list5 = new ArrayList<>();
        List<LocationObject> list4 = new ArrayList<>();
        List<LocationObject> list3 = new ArrayList<>();
        List<LocationObject> list2 = new ArrayList<>();
        List<LocationObject> list1 = new ArrayList<>();
        List<LocationObject> list0 = new ArrayList<>();

        List<LocationObject> list29a = new ArrayList<>();
        List<LocationObject> list28a = new ArrayList<>();
        List<LocationObject> list27a = new ArrayList<>();
        List<LocationObject> list26a = new ArrayList<>();
        List<LocationObject> list25a = new ArrayList<>();
        List<LocationObject> list24a = new ArrayList<>();
        List<LocationObject> list23a = new ArrayList<>();
        List<LocationObject> list22a = new ArrayList<>();
        List<LocationObject> list21a = new ArrayList<>();
        List<LocationObject> list20a = new ArrayList<>();
        List<LocationObject> list19a = new ArrayList<>();
        List<LocationObject> list18a = new ArrayList<>();
        List<LocationObject> list17a = new ArrayList<>();
        List<LocationObject> list16a = new ArrayList<>();
        List<LocationObject> list15a = new ArrayList<>();
        List<LocationObject> list14a = new ArrayList<>();
        List<LocationObject> list13a = new ArrayList<>();
        List<LocationObject> list12a = new ArrayList<>();
        List<LocationObject> list11a = new ArrayList<>();
        List<LocationObject> list10a = new ArrayList<>();
        List<LocationObject> list9a = new ArrayList<>();
        List<LocationObject> list8a = new ArrayList<>();
        List<LocationObject> list7a = new ArrayList<>();
        List<LocationObject> list6a = new ArrayList<>();
        List<LocationObject> list5a = new ArrayList<>();
        List<LocationObject> list4a = new ArrayList<>();
        List<LocationObject> list3a = new ArrayList<>();
        List<LocationObject> list2a = new ArrayList<>();
        List<LocationObject> list1a = new ArrayList<>();
        List<LocationObject> list0a = new ArrayList<>();

        int bpmCount = 0;
        int bpmCount1 = 0;

        List<LocationObject> GetListB = new ArrayList<>();
        List<LocationObject> GetListAll = new ArrayList<>();
        long totalTime = 0;
        double distanceKMH = 0;
        double distanceMPH = 0;
        int altup_kmh = 0;
        int altup_mph = 0;
        int altdo_kmh = 0;
        int altdo_mph = 0;
        int calories = 0;
        int bpm = 0;

        long totalTimea = 0;
        double distanceKMHa = 0;
        double distanceMPHa = 0;
        int altup_kmha = 0;
        int altup_mpha = 0;
        int altdo_kmha = 0;
        int altdo_mpha = 0;
        int calories1 = 0;
        int bpm1 = 0;


        // Totals are summed before bucketing, so they count every matching activity in the list.
        // An activity whose end time equals a boundary exactly, or lies before daylist.get(29),
        // matches no bucket. It still counts in the totals but adds to no bar and is not counted
        // in GetListB.
        for (LocationObject ac : locationobjectlist30) {
            // A match is either the all-activities entry or an exact equality with the activity's
            // input type.
            if (item.equals(activity_Array[0]) || item.equals(ac.getInput_activity())) {
                // Each activity contributes its own heart-rate average. Only a positive average
                // increases bpmCount, which later divides the summed averages.
                int bpm_Array1 = getArrayAverage(ac.getArraylist_BPM());
                if (bpm_Array1 > 0) bpmCount++;
                totalTime = totalTime + ac.gettotalTime();
                distanceKMH = distanceKMH + ac.getDistanceKMH();
                distanceMPH = distanceMPH + ac.getDistanceMPH();
                altup_kmh = ac.getAltUpKMH() + altup_kmh;
                altup_mph = ac.getAltUpMPH() + altup_mph;
                altdo_kmh = ac.getAltDoKMH() + altdo_kmh;
                altdo_mph = ac.getAltDoMPH() + altdo_mph;
                calories = ac.getCalories() + calories;
                bpm = bpm_Array1 + bpm;

                // Bucket K covers the interval from daylist(29 - K) to daylist(28 - K), and bucket
                // 29 is everything after daylist(0). For example, an end time between daylist(2)
                // and daylist(1) lands in list27, which becomes mValues[27]. Once a branch
                // matches, the chain stops, so no activity is counted twice.
                if (ac.getEndTime() > daylist.get(0)) {
                    list29.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(1) && ac.getEndTime() < daylist.get(0)) {
                    list28.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(2) && ac.getEndTime() < daylist.get(1)) {
                    list27.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(3) && ac.getEndTime() < daylist.get(2)) {
                    list26.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(4) && ac.getEndTime() < daylist.get(3)) {
                    list25.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(5) && ac.getEndTime() < daylist.get(4)) {
                    list24.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(6) && ac.getEndTime() < daylist.get(5)) {
                    list23.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(7) && ac.getEndTime() < daylist.get(6)) {
                    list22.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(8) && ac.getEndTime() < daylist.get(7)) {
                    list21.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(9) && ac.getEndTime() < daylist.get(8)) {
                    list20.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(10) && ac.getEndTime() < daylist.get(9)) {
                    list19.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(11) && ac.getEndTime() < daylist.get(10)) {
                    list18.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(12) && ac.getEndTime() < daylist.get(11)) {
                    list17.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(13) && ac.getEndTime() < daylist.get(12)) {
                    list16.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(14) && ac.getEndTime() < daylist.get(13)) {
                    list15.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(15) && ac.getEndTime() < daylist.get(14)) {
                    list14.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(16) && ac.getEndTime() < daylist.get(15)) {
                    list13.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(17) && ac.getEndTime() < daylist.get(16)) {
                    list12.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(18) && ac.getEndTime() < daylist.get(17)) {
                    list11.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(19) && ac.getEndTime() < daylist.get(18)) {
                    list10.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(20) && ac.getEndTime() < daylist.get(19)) {
                    list9.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(21) && ac.getEndTime() < daylist.get(20)) {
                    list8.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(22) && ac.getEndTime() < daylist.get(21)) {
                    list7.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(23) && ac.getEndTime() < daylist.get(22)) {
                    list6.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(24) && ac.getEndTime() < daylist.get(23)) {
                    list5.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(25) && ac.getEndTime() < daylist.get(24)) {
                    list4.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(26) && ac.getEndTime() < daylist.get(25)) {
                    list3.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(27) && ac.getEndTime() < daylist.get(26)) {
                    list2.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(28) && ac.getEndTime() < daylist.get(27)) {
                    list1.add(ac);
                    GetListB.add(ac);
                } else if (ac.getEndTime() > daylist.get(29) && ac.getEndTime() < daylist.get(28)) {
                    list0.add(ac);
                    GetListB.add(ac);
                }
            }
        }
        for (LocationObject ac : locationobjectlist30a) {
            if (item.equals(activity_Array[0]) || item.equals(ac.getInput_activity())) {
                int bpm_Array1 = getArrayAverage(ac.getArraylist_BPM());
                if (bpm_Array1 > 0) bpmCount1++;
                totalTimea = totalTimea + ac.gettotalTime();
                distanceKMHa = distanceKMHa + ac.getDistanceKMH();
                distanceMPHa = distanceMPHa + ac.getDistanceMPH();
                altup_kmha = ac.getAltUpKMH() + altup_kmha;
                altup_mpha = ac.getAltUpMPH() + altup_mpha;
                altdo_kmha = ac.getAltDoKMH() + altdo_kmha;
                altdo_mpha = ac.getAltDoMPH() + altdo_mpha;
                calories1 = ac.getCalories() + calories1;
                bpm1 = bpm_Array1 + bpm1;

                // The older span's newest bucket is capped by daylist.get(29), the lower edge of
                // the newer span, so an activity in the gap between daylista(0) and daylist(29) is
                // counted here.
                if (ac.getEndTime() > daylista.get(0) && ac.getEndTime() < daylist.get(29)) {

                    list29a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(1) && ac.getEndTime() < daylista.get(0)) {

                    list28a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(2) && ac.getEndTime() < daylista.get(1)) {

                    list27a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(3) && ac.getEndTime() < daylista.get(2)) {

                    list26a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(4) && ac.getEndTime() < daylista.get(3)) {

                    list25a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(5) && ac.getEndTime() < daylista.get(4)) {

                    list24a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(6) && ac.getEndTime() < daylista.get(5)) {

                    list23a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(7) && ac.getEndTime() < daylista.get(6)) {

                    list22a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(8) && ac.getEndTime() < daylista.get(7)) {

                    list21a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(9) && ac.getEndTime() < daylista.get(8)) {

                    list20a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(10) && ac.getEndTime() < daylista.get(9)) {

                    list19a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(11) && ac.getEndTime() < daylista.get(10)) {

                    list18a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(12) && ac.getEndTime() < daylista.get(11)) {

                    list17a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(13) && ac.getEndTime() < daylista.get(12)) {

                    list16a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(14) && ac.getEndTime() < daylista.get(13)) {

                    list15a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(15) && ac.getEndTime() < daylista.get(14)) {

                    list14a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(16) && ac.getEndTime() < daylista.get(15)) {

                    list13a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(17) && ac.getEndTime() < daylista.get(16)) {

                    list12a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(18) && ac.getEndTime() < daylista.get(17)) {

                    list11a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(19) && ac.getEndTime() < daylista.get(18)) {

                    list10a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(20) && ac.getEndTime() < daylista.get(19)) {

                    list9a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(21) && ac.getEndTime() < daylista.get(20)) {

                    list8a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(22) && ac.getEndTime() < daylista.get(21)) {

                    list7a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(23) && ac.getEndTime() < daylista.get(22)) {

                    list6a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(24) && ac.getEndTime() < daylista.get(23)) {

                    list5a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(25) && ac.getEndTime() < daylista.get(24)) {

                    list4a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(26) && ac.getEndTime() < daylista.get(25)) {

                    list3a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(27) && ac.getEndTime() < daylista.get(26)) {

                    list2a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(28) && ac.getEndTime() < daylista.get(27)) {

                    list1a.add(ac);
                    GetListAll.add(ac);
                } else if (ac.getEndTime() > daylista.get(29) && ac.getEndTime() < daylista.get(28)) {

                    list0a.add(ac);
                    GetListAll.add(ac);
                }
            }
        }
        // The tag decides only which span becomes bars. The texts and arrows below always show
        // both spans.
        if (layout_current.getTag() == "true") {
            mValues[0] = list0.size();//0
            mValues[1] = list1.size();//1
            mValues[2] = list2.size();//2
            mValues[3] = list3.size();//3
            mValues[4] = list4.size();//4
            mValues[5] = list5.size();//5
            mValues[6] = list6.size();//6
            mValues[7] = list7.size();//7
            mValues[8] = list8.size();//8
            mValues[9] = list9.size();//9
            mValues[10] = list10.size();//10
            mValues[11] = list11.size();//11
            mValues[12] = list12.size();//12
            mValues[13] = list13.size();//13
            mValues[14] = list14.size();//14
            mValues[15] = list15.size();//15
            mValues[16] = list16.size();//16
            mValues[17] = list17.size();//17
            mValues[18] = list18.size();//18
            mValues[19] = list19.size();//19
            mValues[20] = list20.size();//20
            mValues[21] = list21.size();//21
            mValues[22] = list22.size();//22
            mValues[23] = list23.size();//23
            mValues[24] = list24.size();//24
            mValues[25] = list25.size();//25
            mValues[26] = list26.size();//26
            mValues[27] = list27.size();//27
            mValues[28] = list28.size();//28
            mValues[29] = list29.size();//29

            // Label i comes from daylist(29 - i), the lower boundary of bar i's day. Only bars 0,
            // 8, 15, 22 and 29 get a day-of-month number; the rest get an apostrophe as a tick
            // mark.
            mLabels[0] = convertDate(daylist.get(29), "d");
            mLabels[1] = "'";
            mLabels[2] = "'";
            mLabels[3] = "'";
            mLabels[4] = "'";
            mLabels[5] = "'";
            mLabels[6] = "'";
            mLabels[7] = "'";
            mLabels[8] = convertDate(daylist.get(21), "d");
            mLabels[9] = "'";

            mLabels[10] = "'";
            mLabels[11] = "'";
            mLabels[12] = "'";
            mLabels[13] = "'";
            mLabels[14] = "'";
            mLabels[15] = convertDate(daylist.get(14), "d");
            mLabels[16] = "'";
            mLabels[17] = "'";

            mLabels[18] = "'";
            mLabels[19] = "'";
            mLabels[20] = "'";
            mLabels[21] = "'";
            mLabels[22] = convertDate(daylist.get(7), "d");
            mLabels[23] = "'";
            mLabels[24] = "'";
            mLabels[25] = "'";
            mLabels[26] = "'";
            mLabels[27] = "'";
            mLabels[28] = "'";
            mLabels[29] = convertDate(daylist.get(0), "d");
        } else {
            mValues[0] = list0a.size();//0
            mValues[1] = list1a.size();//1
            mValues[2] = list2a.size();//2
            mValues[3] = list3a.size();//3
            mValues[4] = list4a.size();//4
            mValues[5] = list5a.size();//5
            mValues[6] = list6a.size();//6
            mValues[7] = list7a.size();//7
            mValues[8] = list8a.size();//8
            mValues[9] = list9a.size();//9
            mValues[10] = list10a.size();//10
            mValues[11] = list11a.size();//11
            mValues[12] = list12a.size();//12
            mValues[13] = list13a.size();//13
            mValues[14] = list14a.size();//14
            mValues[15] = list15a.size();//15
            mValues[16] = list16a.size();//16
            mValues[17] = list17a.size();//17
            mValues[18] = list18a.size();//18
            mValues[19] = list19a.size();//19
            mValues[20] = list20a.size();//20
            mValues[21] = list21a.size();//21
            mValues[22] = list22a.size();//22
            mValues[23] = list23a.size();//23
            mValues[24] = list24a.size();//24
            mValues[25] = list25a.size();//25
            mValues[26] = list26a.size();//26
            mValues[27] = list27a.size();//27
            mValues[28] = list28a.size();//28
            mValues[29] = list29a.size();//29

            // Same label layout as above, taken from the older span's boundaries so the numbers
            // match the older bars.
            mLabels[0] = convertDate(daylista.get(29), "d");
            mLabels[1] = "'";
            mLabels[2] = "'";
            mLabels[3] = "'";
            mLabels[4] = "'";
            mLabels[5] = "'";
            mLabels[6] = "'";
            mLabels[7] = "'";
            mLabels[8] = convertDate(daylista.get(21), "d");
            mLabels[9] = "'";

            mLabels[10] = "'";
            mLabels[11] = "'";
            mLabels[12] = "'";
            mLabels[13] = "'";
            mLabels[14] = "'";
            mLabels[15] = convertDate(daylista.get(14), "d");
            mLabels[16] = "'";
            mLabels[17] = "'";

            mLabels[18] = "'";
            mLabels[19] = "'";
            mLabels[20] = "'";
            mLabels[21] = "'";
            mLabels[22] = convertDate(daylista.get(7), "d");
            mLabels[23] = "'";
            mLabels[24] = "'";
            mLabels[25] = "'";
            mLabels[26] = "'";
            mLabels[27] = "'";
            mLabels[28] = "'";
            mLabels[29] = convertDate(daylista.get(0), "d");
        }


        // The headers read as month labels here, while the week path writes week labels, so each
        // compute fully overwrites them.
        tv_date.setText(context.getResources().getString(R.string.month_current));
        tv_date1.setText(context.getResources().getString(R.string.month_last));

        // These counts include only activities that landed in a bucket. They can therefore be
        // lower than the number summed into the totals.
        tv_activ.setText(GetListB.size() + " " + context.getResources().getString(R.string.activities));
        tv_activ1.setText(GetListAll.size() + " " + context.getResources().getString(R.string.activities));

        // the texts show the mean heart rate, the arrows compare the summed values
        if (bpmCount==0) bpmCount =1;
        // bpmCount counts activities whose heart-rate average is positive, and it was raised to 1 above
        // so this division is never by zero. For example, averages of 130 and 150 give 280 / 2 =
        // 140. With no heart data, bpm is 0 and the text shows 0.
        int bpmAverage = bpm > 0 ? bpm / bpmCount : 0;
        // Same guard for the older span, so an empty or heart-rate-free span shows 0 bpm instead
        // of dividing by zero.
        if (bpmCount1==0) bpmCount1 =1;
        int bpmAverage1 = bpm1 > 0 ? bpm1 / bpmCount1 : 0;
        // Both branches set every arrow. Exactly one of the three comparisons holds for each pair,
        // so each arrow is always overwritten. Time, calories and heart rate are unit-free, so
        // those comparisons are the same in both branches.
        if (flag_iskmh) {
            tv_time.setText(getTimeFormat(totalTime / 1000));
            tv_distance.setText(String.format(Locale.US, "%.2f",
                    distanceKMH / 1000.0) + " km");
            tv_altup.setText(altup_kmh + " m");
            tv_altdown.setText(altdo_kmh + " m");
            tv_calories.setText(calories + " kcal");
            tv_hr.setText(bpmAverage + " bpm");

            tv_time1.setText(getTimeFormat(totalTimea / 1000));
            tv_distance1.setText(String.format(Locale.US, "%.2f",
                    distanceKMHa / 1000.0) + " km");
            tv_altup1.setText(altup_kmha + " m");
            tv_altdown1.setText(altdo_kmha + " m");
            tv_calories1.setText(calories1 + " kcal");
            tv_hr1.setText(bpmAverage1 + " bpm");

            // Up when the newer span's sum is larger, down when smaller, forward when equal. For
            // example, 3600000 against 1800000 ms of time gives the up arrow.
            if (totalTime > totalTimea) iv_1.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (totalTime < totalTimea) iv_1.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (totalTime == totalTimea) iv_1.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (distanceKMH > distanceKMHa) iv_2.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (distanceKMH < distanceKMHa) iv_2.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (distanceKMH == distanceKMHa) iv_2.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (altup_kmh > altup_kmha) iv_3.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (altup_kmh < altup_kmha) iv_3.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (altup_kmh == altup_kmha) iv_3.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (altdo_kmh > altdo_kmha) iv_4.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (altdo_kmh < altdo_kmha) iv_4.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (altdo_kmh == altdo_kmha) iv_4.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (calories > calories1) iv_5.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (calories < calories1) iv_5.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (calories == calories1) iv_5.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (bpm > bpm1) iv_6.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (bpm < bpm1) iv_6.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (bpm == bpm1) iv_6.setImageResource(R.drawable.ic_arrow_forward_24dp);
        } else {
            tv_time.setText(getTimeFormat(totalTime / 1000));
            tv_distance.setText(String.format(Locale.US, "%.2f",
                    distanceMPH / 1000.0) + " mi");
            tv_altup.setText(altup_mph + " ft");
            tv_altdown.setText(altdo_mph + " ft");
            tv_calories.setText(calories + " kcal");
            tv_hr.setText(bpmAverage + " bpm");

            tv_time1.setText(getTimeFormat(totalTimea / 1000));
            tv_distance1.setText(String.format(Locale.US, "%.2f",
                    distanceMPHa / 1000.0) + " mi");
            tv_altup1.setText(altup_mpha + " ft");
            tv_altdown1.setText(altdo_mpha + " ft");
            tv_calories1.setText(calories1 + " kcal");
            tv_hr1.setText(bpmAverage1 + " bpm");
            if (totalTime > totalTimea) iv_1.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (totalTime < totalTimea) iv_1.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (totalTime == totalTimea) iv_1.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (distanceMPH > distanceMPHa) iv_2.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (distanceMPH < distanceMPHa) iv_2.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (distanceMPH == distanceMPHa) iv_2.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (altup_mph > altup_mpha) iv_3.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (altup_mph < altup_mpha) iv_3.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (altup_mph == altup_mpha) iv_3.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (altdo_mph > altdo_mpha) iv_4.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (altdo_mph < altdo_mpha) iv_4.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (altdo_mph == altdo_mpha) iv_4.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (calories > calories1) iv_5.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (calories < calories1) iv_5.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (calories == calories1) iv_5.setImageResource(R.drawable.ic_arrow_forward_24dp);
            if (bpm > bpm1) iv_6.setImageResource(R.drawable.ic_arrow_up_24dp);
            if (bpm < bpm1) iv_6.setImageResource(R.drawable.ic_arrow_do_24dp);
            if (bpm == bpm1) iv_6.setImageResource(R.drawable.ic_arrow_forward_24dp);
        }
        // Runs on the thread that called getMonthValues, unlike the week path, which posts to the
        // main looper first.
        showAction.run();
    }

    /**
     * Formats epoch milliseconds with Android's DateFormat pattern letters. "d" gives the day of
     * the month, such as "7", and "EEE" gives the short weekday name in the default locale.
     */
    private String convertDate(Long timefromDBLong, String formatstring) {
        return DateFormat.format(formatstring, timefromDBLong).toString();
    }

    /**
     * Week mode. synchronized only covers starting the thread; the work runs on a new thread each
     * call. That thread writes the shared chart fields and then posts the texts, arrows and
     * showAction to the main looper.
     */
    private synchronized void getWeekValues(final String item, final Runnable showAction) {
        Log.d("BarCardOne1", "getWeekValues");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wider spacing for seven bars. For example, a width of 1080 px gives 1080 / 11 =
                // 98 px before conversion to dp.
                barspace = mApp.pxToDp(width / 11);
                mValues = new int[7];
                mLabels = new String[7];
                order_for = Arrays.asList(0, 1, 2, 3, 4, 5, 6);
                order_back = Arrays.asList(6, 5, 4, 3, 2, 1, 0);

                List<LocationObject> list6 = new ArrayList<>();
                List<LocationObject> list5 = new ArrayList<>();
                List<LocationObject> list4 = new ArrayList<>();
                List<LocationObject> list3 = new ArrayList<>();
                List<LocationObject> list2 = new ArrayList<>();
                List<LocationObject> list1 = new ArrayList<>();
                List<LocationObject> list0 = new ArrayList<>();

                List<LocationObject> list6a = new ArrayList<>();
                List<LocationObject> list5a = new ArrayList<>();
                List<LocationObject> list4a = new ArrayList<>();
                List<LocationObject> list3a = new ArrayList<>();
                List<LocationObject> list2a = new ArrayList<>();
                List<LocationObject> list1a = new ArrayList<>();
                List<LocationObject> list0a = new ArrayList<>();


                int bpmCount = 0;
                int bpmCount1 = 0;

                List<LocationObject> GetListB = new ArrayList<>();
                List<LocationObject> GetListAll = new ArrayList<>();
                long totalTime = 0;
                double distanceKMH = 0;
                double distanceMPH = 0;
                int altup_kmh = 0;
                int altup_mph = 0;
                int altdo_kmh = 0;
                int altdo_mph = 0;
                int calories = 0;
                int bpm = 0;
                long totalTimea = 0;
                double distanceKMHa = 0;
                double distanceMPHa = 0;
                int altup_kmha = 0;
                int altup_mpha = 0;
                int altdo_kmha = 0;
                int altdo_mpha = 0;
                int calories1 = 0;
                int bpm1 = 0;

                for (LocationObject ac : locationobjectlist7) {
                    if (item.equals(activity_Array[0]) || item.equals(ac.getInput_activity())) {
                        // Bucket K covers the interval from daylist(6 - K) to daylist(5 - K), and
                        // bucket 6 is everything after daylist(0). Unlike month mode, totals here
                        // are summed after the bucket chain, but they still include activities
                        // that fit no bucket.
                        if (ac.getEndTime() > daylist.get(0)) {
                            list6.add(ac);
                            GetListB.add(ac);
                        } else if (ac.getEndTime() > daylist.get(1) && ac.getEndTime() < daylist.get(0)) {
                            list5.add(ac);
                            GetListB.add(ac);
                        } else if (ac.getEndTime() > daylist.get(2) && ac.getEndTime() < daylist.get(1)) {
                            list4.add(ac);
                            GetListB.add(ac);
                        } else if (ac.getEndTime() > daylist.get(3) && ac.getEndTime() < daylist.get(2)) {
                            list3.add(ac);
                            GetListB.add(ac);
                        } else if (ac.getEndTime() > daylist.get(4) && ac.getEndTime() < daylist.get(3)) {
                            list2.add(ac);
                            GetListB.add(ac);
                        } else if (ac.getEndTime() > daylist.get(5) && ac.getEndTime() < daylist.get(4)) {
                            list1.add(ac);
                            GetListB.add(ac);
                        } else if (ac.getEndTime() > daylist.get(6) && ac.getEndTime() < daylist.get(5)) {
                            list0.add(ac);
                            GetListB.add(ac);
                        }
                        int bpm_Array = getArrayAverage(ac.getArraylist_BPM());
                        if (bpm_Array > 0) {
                            bpmCount++;
                        }
                        totalTime = totalTime + ac.gettotalTime();
                        distanceKMH = distanceKMH + ac.getDistanceKMH();
                        distanceMPH = distanceMPH + ac.getDistanceMPH();
                        altup_kmh = ac.getAltUpKMH() + altup_kmh;
                        altup_mph = ac.getAltUpMPH() + altup_mph;
                        altdo_kmh = ac.getAltDoKMH() + altdo_kmh;
                        altdo_mph = ac.getAltDoMPH() + altdo_mph;
                        calories = ac.getCalories() + calories;
                        bpm = bpm_Array + bpm;
                    }
                }
                for (LocationObject ac : locationobjectlist7a) {
                    if (item.equals(activity_Array[0]) || item.equals(ac.getInput_activity())) {
                        // The older week uses daylist indices 7 to 13, continuing the newer week's
                        // boundaries instead of using daylista.
                        if (ac.getEndTime() > daylist.get(7) && ac.getEndTime() < daylist.get(6)) {
                            list6a.add(ac);
                            GetListAll.add(ac);
                        } else if (ac.getEndTime() > daylist.get(8) && ac.getEndTime() < daylist.get(7)) {
                            list5a.add(ac);
                            GetListAll.add(ac);
                        } else if (ac.getEndTime() > daylist.get(9) && ac.getEndTime() < daylist.get(8)) {
                            list4a.add(ac);
                            GetListAll.add(ac);
                        } else if (ac.getEndTime() > daylist.get(10) && ac.getEndTime() < daylist.get(9)) {
                            list3a.add(ac);
                            GetListAll.add(ac);
                        } else if (ac.getEndTime() > daylist.get(11) && ac.getEndTime() < daylist.get(10)) {
                            list2a.add(ac);
                            GetListAll.add(ac);
                        } else if (ac.getEndTime() > daylist.get(12) && ac.getEndTime() < daylist.get(11)) {
                            list1a.add(ac);
                            GetListAll.add(ac);
                        } else if (ac.getEndTime() > daylist.get(13) && ac.getEndTime() < daylist.get(12)) {
                            list0a.add(ac);
                            GetListAll.add(ac);
                        }
                        int bpm_Array1 = getArrayAverage(ac.getArraylist_BPM());
                        if (bpm_Array1 > 0) {
                            bpmCount1++;
                        }
                        totalTimea = totalTimea + ac.gettotalTime();
                        distanceKMHa = distanceKMHa + ac.getDistanceKMH();
                        distanceMPHa = distanceMPHa + ac.getDistanceMPH();
                        altup_kmha = ac.getAltUpKMH() + altup_kmha;
                        altup_mpha = ac.getAltUpMPH() + altup_mpha;
                        altdo_kmha = ac.getAltDoKMH() + altdo_kmha;
                        altdo_mpha = ac.getAltDoMPH() + altdo_mpha;
                        calories1 = ac.getCalories() + calories1;
                        bpm1 = bpm_Array1 + bpm1;
                    }
                }
                // As in month mode, only the bars follow the selected period; both weeks' totals
                // are always computed and shown.
                if (layout_current.getTag() == "true") {
                    mValues[0] = list0.size();//0
                    mValues[1] = list1.size();//1
                    mValues[2] = list2.size();//2
                    mValues[3] = list3.size();//3
                    mValues[4] = list4.size();//4
                    mValues[5] = list5.size();//5
                    mValues[6] = list6.size();//6
                } else {
                    mValues[0] = list0a.size();//0
                    mValues[1] = list1a.size();//1
                    mValues[2] = list2a.size();//2
                    mValues[3] = list3a.size();//3
                    mValues[4] = list4a.size();//4
                    mValues[5] = list5a.size();//5
                    mValues[6] = list6a.size();//6
                }
                // Weekday labels come from the newer week's boundaries for both periods. Label i
                // uses daylist(6 - i), the lower edge of bar i.
                mLabels[0] = convertDate(daylist.get(6), "EEE");
                mLabels[1] = convertDate(daylist.get(5), "EEE");
                mLabels[2] = convertDate(daylist.get(4), "EEE");
                mLabels[3] = convertDate(daylist.get(3), "EEE");
                mLabels[4] = convertDate(daylist.get(2), "EEE");
                mLabels[5] = convertDate(daylist.get(1), "EEE");
                mLabels[6] = convertDate(daylist.get(0), "EEE");

                // the texts show the mean heart rate, the arrows compare the summed values
                if (bpmCount==0) bpmCount =1;
                int bpmAverage = bpm > 0 ? bpm / bpmCount : 0;
                if (bpmCount1==0) bpmCount1 =1;
                int bpmAverage1 = bpm1 > 0 ? bpm1 / bpmCount1 : 0;
                // Views may only be touched on the main thread, so every text, arrow and chart
                // update below is posted there.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                // The anonymous Runnable can only capture effectively final locals, so each
                // running sum is copied into one. These locals hide the lifetime fields of the
                // same names, which keep their values.
                long finalTotaltime = totalTime;
                double finalDistance_kmh = distanceKMH;
                int finalAltup_kmh = altup_kmh;
                int finalAltdo_kmh = altdo_kmh;
                int finalCalories = calories;
                int finalBpm = bpmAverage;
                long finalTotaltime1 = totalTimea;
                double finalDistance_kmh1 = distanceKMHa;
                int finalAltup_kmh1 = altup_kmha;
                int finalAltdo_kmh1 = altdo_kmha;
                int finalCalories1 = calories1;
                int finalBpm1 = bpmAverage1;
                // Heart-rate sums of both weeks: the arrow compares these, the texts the averages.
                int finalBpmSum = bpm;
                int finalBpmSum1 = bpm1;

                double finalDistance_mph = distanceMPH;
                int finalAltup_mph = altup_mph;
                int finalAltdo_mph = altdo_mph;
                double finalDistance_mph1 = distanceMPHa;
                int finalAltup_mph1 = altup_mpha;
                int finalAltdo_mph1 = altdo_mpha;

                // Executes later on the main thread using the captured values. It must not read
                // the loop variables, which are no longer in scope.
                mainHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        if (flag_iskmh) {
                            tv_time.setText(getTimeFormat(finalTotaltime / 1000));
                            tv_distance.setText(String.format(Locale.US, "%.2f",
                                    finalDistance_kmh / 1000.0) + " km");
                            tv_altup.setText(finalAltup_kmh + " m");
                            tv_altdown.setText(finalAltdo_kmh + " m");
                            tv_calories.setText(finalCalories + " kcal");
                            tv_hr.setText(finalBpm + " bpm");

                            tv_time1.setText(getTimeFormat(finalTotaltime1 / 1000));
                            tv_distance1.setText(String.format(Locale.US, "%.2f",
                                    finalDistance_kmh1 / 1000.0) + " km");
                            tv_altup1.setText(finalAltup_kmh1 + " m");
                            tv_altdown1.setText(finalAltdo_kmh1 + " m");
                            tv_calories1.setText(finalCalories1 + " kcal");
                            tv_hr1.setText(finalBpm1 + " bpm");

                            if (finalTotaltime > finalTotaltime1) iv_1.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalTotaltime < finalTotaltime1) iv_1.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalTotaltime == finalTotaltime1) iv_1.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalDistance_kmh > finalDistance_kmh1) iv_2.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalDistance_kmh < finalDistance_kmh1) iv_2.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalDistance_kmh == finalDistance_kmh1) iv_2.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalAltup_kmh > finalAltup_kmh1) iv_3.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalAltup_kmh < finalAltup_kmh1) iv_3.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalAltup_kmh == finalAltup_kmh1) iv_3.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalAltdo_kmh > finalAltdo_kmh1) iv_4.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalAltdo_kmh < finalAltdo_kmh1) iv_4.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalAltdo_kmh == finalAltdo_kmh1) iv_4.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalCalories > finalCalories1) iv_5.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalCalories < finalCalories1) iv_5.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalCalories == finalCalories1) iv_5.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalBpmSum > finalBpmSum1) iv_6.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalBpmSum < finalBpmSum1) iv_6.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalBpmSum == finalBpmSum1) iv_6.setImageResource(R.drawable.ic_arrow_forward_24dp);
                        } else {
                            tv_time.setText(getTimeFormat(finalTotaltime / 1000));
                            tv_distance.setText(String.format(Locale.US, "%.2f",
                                    finalDistance_mph  / 1000.0) + " mi");
                            tv_altup.setText(finalAltup_mph + " ft");
                            tv_altdown.setText(finalAltdo_mph + " ft");
                            tv_calories.setText(finalCalories + " kcal");
                            tv_hr.setText(finalBpm + " bpm");

                            tv_time1.setText(getTimeFormat(finalTotaltime1 / 1000));
                            tv_distance1.setText(String.format(Locale.US, "%.2f",
                                    finalDistance_mph1  / 1000.0) + " mi");
                            tv_altup1.setText(finalAltup_mph1 + " ft");
                            tv_altdown1.setText(finalAltdo_mph1 + " ft");
                            tv_calories1.setText(finalCalories1 + " kcal");
                            tv_hr1.setText(finalBpm1 + " bpm");
                            if (finalTotaltime > finalTotaltime1) iv_1.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalTotaltime < finalTotaltime1) iv_1.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalTotaltime == finalTotaltime1) iv_1.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalDistance_mph > finalDistance_mph1) iv_2.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalDistance_mph < finalDistance_mph1) iv_2.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalDistance_mph == finalDistance_mph1) iv_2.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalAltup_mph > finalAltup_mph1) iv_3.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalAltup_mph < finalAltup_mph1) iv_3.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalAltup_mph == finalAltup_mph1) iv_3.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalAltdo_mph > finalAltdo_mph1) iv_4.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalAltdo_mph < finalAltdo_mph1) iv_4.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalAltdo_mph == finalAltdo_mph1) iv_4.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalCalories > finalCalories1) iv_5.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalCalories < finalCalories1) iv_5.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalCalories == finalCalories1) iv_5.setImageResource(R.drawable.ic_arrow_forward_24dp);
                            if (finalBpmSum > finalBpmSum1) iv_6.setImageResource(R.drawable.ic_arrow_up_24dp);
                            if (finalBpmSum < finalBpmSum1) iv_6.setImageResource(R.drawable.ic_arrow_do_24dp);
                            if (finalBpmSum == finalBpmSum1) iv_6.setImageResource(R.drawable.ic_arrow_forward_24dp);
                        }


                        tv_date.setText(context.getResources().getString(R.string.week_current));
                        tv_date1.setText(context.getResources().getString(R.string.week_last));

                        tv_activ.setText(GetListB.size() + " " + context.getResources().getString(R.string.activities));
                        tv_activ1.setText(GetListAll.size() + " " + context.getResources().getString(R.string.activities));
                        // Runs last, so the chart redraw and its end action, toolAction, start
                        // only after all texts are in place.
                        showAction.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Averages only the positive readings, though every reading is added to the sum. For example,
     * [120, 0, 140] gives 260 / 2 = 130. An empty list or all zeros gives 0 / 1 = 0, and integer
     * division drops any fraction.
     */
    private int getArrayAverage(List<Integer> list) {
        int sum = 0;
        int size = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i);
            if (list.get(i) > 0) size++;
        }
        if (size == 0) size = 1;
        return sum / size;
    }


    /**
     * Computes the top of the y axis. The array is copied before sorting, so the caller's bar
     * order is untouched. A highest bar below 10 gives 10. Otherwise the result is 1.5 times the
     * highest bar, rounded to an even number: 10 gives 16, and 13 gives 19.5 / 2 = 9.75, which
     * rounds to 10, times 2 = 20.
     */
    private int getMaxvalue(int[] mValues) {
        int y_delta = 0;
        int maxval;
        int[] temp = Arrays.copyOf(mValues, mValues.length);
        Arrays.sort(temp);


        // After sorting, the last element is the largest count. mValues always has 7 or 30
        // entries, so this index exists.
        maxval = temp[temp.length - 1];
        if (maxval < 10) {
            y_delta = 10;
        } else {
            y_delta = (int) Math.round((1.5 * maxval) / 2) * 2;
        }
        return y_delta;
    }

    /**
     * Shows one value bubble above bar index. Seven bars select the week tooltip layout, and any
     * other length selects the thirty-bar layout.
     */
    private void showToolTipSteps(int index, int[] mValues) {
        int idtooltip;
        if (mValues.length == 7) idtooltip = R.layout.tooltip_barcard_7;
        else idtooltip = R.layout.tooltip_barcard_30;
        final Tooltip tip = new Tooltip(context, idtooltip, R.id.value);

        tip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);

        // The bubble is 20 by 20 dp and sits 4 dp above the bar, with its bottom edge aligned to
        // the bar's top.
        tip.setDimensions((int) Tools.fromDpToPx(20), (int) Tools.fromDpToPx(20));
        tip.setMargins(0, 0, 0, (int) Tools.fromDpToPx(4));
        tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f))
                .setDuration(200);

        tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f))
                .setDuration(200);
        // Set pivot (used for animation center)
        tip.setPivotX(Tools.fromDpToPx(20) / 2);
        tip.setPivotY(Tools.fromDpToPx(10));
        // Entry areas exist only after the chart has laid out its data. Without them nothing is
        // shown, which avoids indexing into an empty list.
        if (mChart.getEntriesArea(0).size() > 0) {
            tip.prepare(mChart.getEntriesArea(0).get(index), mValues[index]);
            mChart.showTooltip(tip, false);
        }
    }

    /**
     * Turns seconds into zero-padded hours:minutes:seconds without wrapping the hours. For
     * example, 3725 gives "01:02:05", and 100000 gives "27:46:40".
     */
    private String getTimeFormat(long time) {
        long f_hour = 0;
        long f_min = 0;
        long f_sec;
        f_hour = time / 3600;
        f_min = (time % 3600) / 60;
        f_sec = (time % 3600) % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", f_hour, f_min, f_sec);
    }

    /**
     * From one day upward, whole days are split off first. For example, 90061 seconds gives 1 day,
     * 3661 s left, which gives "1d:01h:01m:01s". Shorter times fall back to getTimeFormat.
     */
    private String getTimeFormatDays(long time) {
        if (time < 86400) {
            return getTimeFormat(time);
        } else {
            long f_days = 0;
            long f_hour = 0;
            long f_min = 0;
            long f_sec;
            f_days = (time / 86400);
            f_hour = (time % 86400) / 3600;
            f_min = ((time % 86400) % 3600) / 60;
            f_sec = ((time % 86400) % 3600) % 60;
            return String.format(Locale.US, "%d", f_days) + "d:" + String.format(Locale.US, "%02d", f_hour) + "h:" +
                    String.format(Locale.US, "%02d", f_min) + "m:" +
                    String.format(Locale.US, "%02d", f_sec) + "s";
        }
    }

    /**
     * Draws the fields the last compute filled. It adds one bar per label and value, clears the
     * chart, sets spacing, grid and axis range, then animates the bars in along order_for. The end
     * of the animation runs toolAction. It must run on the main thread after mValues, mLabels,
     * barspace and order_for have been set together.
     */
    public final Runnable showAction = new Runnable() {
        public void run() {
            BarSet set = new BarSet();
            // mLabels and mValues are always created with the same length, so every bar gets a
            // label.
            for (int i = 0; i < mValues.length; i++) set.addBar(mLabels[i], mValues[i]);
            set.setColor(context.getColor(R.color.colorAccent));
            mChart.reset();
            mChart.addData(set);
            mChart.setBarSpacing(mApp.dpToPx(barspace));
            // Grid paint is a thin 0.25 dp stroke in the text color with alpha 150 of 255, so the
            // grid lines stay faint.
            Paint p = new Paint();
            p.setColor(context.getColor(R.color.colorText));
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);
            p.setAlpha(150);
            p.setStrokeWidth(Tools.fromDpToPx(.25f));
            mChart.setAxisLabelsSpacing(mApp.dpToPx(-4));
            mChart.setRoundCorners(mApp.dpToPx(4));
            // Color 0 is fully transparent in ARGB, so the axis line is not drawn while the labels
            // remain.
            mChart.setAxisColor(0);
            mChart.setGrid(2, 0, p);
            // The axis starts at zero and ends at getMaxvalue's result, leaving headroom above the
            // tallest bar. With every bar at zero the top is 10.
            mChart.setAxisBorderValues(0, getMaxvalue(mValues));
            // y axis step is half of the maximum value
            int step = getMaxvalue(mValues) / 2;
            // getMaxvalue returns either 10 or at least 16, so step is at least 5. For example, a
            // highest bar of 13 gives 20 and a step of 10.
            mChart.setStep(step);
            mChart.setXLabels(AxisRenderer.LabelPosition.OUTSIDE);
            mChart.setYLabels(AxisRenderer.LabelPosition.OUTSIDE);
            Animation anim = new Animation();
            // order_for lists indices in ascending order, so the oldest bar enters first and each
            // bar starts halfway through the previous one.
            anim.setOverlap(.5f, order_for.stream().mapToInt(Integer::intValue).toArray());
            anim.setEndAction(toolAction);
            mChart.show(anim);
        }
    };

    /**
     * End action of update()'s dismiss animation. It recomputes for lastFilter and the base
     * class's current period kind; showAction then redraws, continuing the same lock-to-unlock
     * chain.
     */
    public final Runnable endAction = new Runnable() {
        public void run() {
            if (getIsweek()) {
                getWeekValues(lastFilter, showAction);
            } else {
                getMonthValues(lastFilter, showAction);
            }
        }
    };

    /**
     * End action of the chart's entry animation. It puts a tooltip over every bar with a positive
     * count, so empty days show none, then unlocks the headers and hands control back through the
     * stored callback.
     */
    public final Runnable toolAction = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < mValues.length; i++) {
                if (mValues[i] > 0) {
                    showToolTipSteps(i, mValues);
                }
            }
            unlock();
            // unlockAction is set by show() or update() before the chain starts. Both entry points
            // store it before any chart animation can reach this point.
            unlockAction.run();
        }
    };


    /**
     * Adds nothing to the base class's dismissal; the chart and tooltips are left as they are.
     */
    @Override
    public void dismiss(Runnable action) {
        super.dismiss(action);
    }

}
