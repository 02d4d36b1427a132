/*
 * Shows a finished or running track as up to three chart cards plus a split-time table and a
 * heart-rate zone table. onResume loads settings from the database, registers
 * ReceiverLocationService and broadcasts a refresh request. The first location-object broadcast
 * after each resume is parsed from JSON and sent through calculateValuesGraph, which builds the
 * chart cards on the main thread. The same object goes through calculateValuesPace, which computes
 * splits and zone counts on a worker thread and posts the adapters back. onActivityCreated wires
 * the views once, the unit buttons and options menu swap or toggle what is shown, and onPause
 * undoes the registration and closes the cards.
 */
package com.milenor.runmaster.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.chart.CardLine1;
import com.milenor.runmaster.chart.CardLine2;
import com.milenor.runmaster.chart.CardLine3;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.CustomAdapter1;
import com.milenor.runmaster.helper.CustomAdapter2;
import com.milenor.runmaster.helper.CustomViewPager;
import com.milenor.runmaster.locationobject.LocationObject;

import java.util.ArrayList;
import java.util.Collections;

import me.relex.circleindicator.CircleIndicator;
import me.relex.circleindicator.Config;

/**
 * Lint's SetTextI18n warning is suppressed because updateUI builds the zone ranges and unit labels
 * by concatenating numbers and fixed strings.
 */
@SuppressLint("SetTextI18n")
public class ItemFragment6_Trend extends Fragment {
    // TAG
    private final String TAG = ItemFragment6_Trend.class.getSimpleName();
    // Context, System
    private Context context;
    /**
     * Both are set in onCreate; db supplies the user settings read by dataload and updateUI and
     * the stored JSON that the receiver turns into a LocationObject.
     */
    private App mApp;
    private DatabaseHandlerData db;
    // Vars
    private float pace_unit = 1.0f;
    /**
     * Selects which split unit is highlighted and which adapter calculateValuesPace attaches; the
     * click handlers set it only to 0, 1, 2, 5 or 10, matching the switch cases, where 0 stands
     * for the half unit. It starts at 1, so the whole-unit table is shown first.
     */
    private int pace_unit_int = 1;
    /**
     * Lower bounds of heart-rate zones 1 to 5, with int_hr_max as the upper bound of zone 5;
     * dataload fills them before any calculation runs, and both the zone counting loop and the
     * range labels in updateUI read them.
     */
    private int int_zone_1, int_zone_2, int_zone_3, int_zone_4, int_zone_5, int_hr_max;
    /**
     * Created in onCreate (and again in onResume if still null), registered in onResume and
     * unregistered in onPause, so broadcasts are handled only while the fragment is resumed.
     */
    private BroadcastReceiver mReceiverLocationService;
    /**
     * The hide flags follow the menu toggles and are checked when a delayed card init runs;
     * refreshonlyonce is set on each resume and cleared after one location object is processed;
     * thread_active stops overlapping pace passes.
     */
    private boolean cardline1_hide = false, cardline2_hide = false, cardline3_hide = false, flag_iskmh, refreshonlyonce, thread_active;
    /**
     * Set by calculateValuesGraph when a series has a positive maximum; onCreateOptionsMenu shows
     * the matching toggle item only when its flag is true.
     */
    private boolean cardline1_hasdata = false, cardline2_hasdata = false, cardline3_hasdata = false;
    /**
     * Distance left over past the last full split for each unit, in the same thousandths-of-unit
     * scale as the split thresholds; written by the worker thread and handed to each
     * CustomAdapter1.
     */
    private double rest_dist500, rest_dist1000, rest_dist2000, rest_dist5000, rest_dist10000;
    // Array
    private ArrayList<Long> arraylist_Pace500 = new ArrayList<>();
    /**
     * With the half-unit list above, these hold split durations in the units of the TIM samples:
     * one entry per completed split, then a final entry scaled up from the leftover distance.
     */
    private ArrayList<Long> arraylist_Pace1000 = new ArrayList<>();
    private ArrayList<Long> arraylist_Pace2000 = new ArrayList<>();
    private ArrayList<Long> arraylist_Pace5000 = new ArrayList<>();
    private ArrayList<Long> arraylist_Pace10000 = new ArrayList<>();
    private ArrayList<Integer> arraylist_hr_zones = new ArrayList<>();
    // Object
    private LocationObject locationObject;
    // Adapter
    private CustomAdapter1 listAdapter05, listAdapter1, listAdapter2, listAdapter5, listAdapter10;
    // Fragment Layout
    private View view;
    /**
     * layout_pace doubles as the marker that onActivityCreated has already wired the views.
     */
    private LinearLayoutCompat layout_zone, layout_pace;
    private CustomViewPager viewPager;
    private CircleIndicator indicator;
    private ListView lv1, lv2;
    private AppCompatImageView iv_bg, chart_bg;
    public AppCompatTextView tv_zone1, tv_zone2, tv_zone3, tv_zone4, tv_zone5;
    private AppCompatTextView tv_500, tv_1000, tv_2000, tv_5000, tv_10000;
    /**
     * Containers the chart cards draw into; each is passed to the matching CardLine constructor in
     * calculateValuesGraph.
     */
    private LinearLayoutCompat cardView1, cardView2, cardView3;
    // Chart card
    private CardLine1 mCardLine1;
    private CardLine2 mCardLine2;
    private CardLine3 mCardLine3;
    // menu
    private MenuItem item1, item2, item4;

    // Constructor
    public ItemFragment6_Trend() {}

    /**
     * Finds and wires every view of the retained layout. The early return when layout_pace is
     * already set means that listeners and the pager adapter are attached only once, even when the
     * fragment goes through this callback again with the same view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // onCreateView keeps the inflated view in this field, so getView is only a fallback for
        // when the field is still empty.
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            Log.d(TAG, "onActivityCreated1");
            // Because onCreateView reuses the same view, the fields found below stay valid, and
            // wiring them again would stack a second set of listeners.
            if (layout_pace != null) {
                return;
            }

            layout_pace = view.findViewById(R.id.layout_pace);
            layout_zone = view.findViewById(R.id.layout_zone);
            // The zone table starts fully transparent; onPageSelected fades it in when page 1 is
            // shown.
            layout_zone.setAlpha(0.0f);
            viewPager = view.findViewById(R.id.viewpager_fragment6);
            viewPager.setPagingEnabled(true);
            indicator = view.findViewById(R.id.indicator);
            // Swipe pages
            viewPager.setAdapter(new PagerAdapter() {
                // Only the length of this array is used, giving two pages; the page views are not
                // inflated from these layouts.
                public final int[] layouts = {R.layout.viewpager_fragment6_stats1, R.layout.viewpager_fragment6_stats2};
                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Position 0 maps to the first page view and position 1 to the second; both
                    // are children already present in the fragment layout.
                    int layoutPage = 0;
                    if (position == 0) {
                        layoutPage = R.id.fragment_item_6_page1;
                    } else if (position == 1) {
                        layoutPage = R.id.fragment_item_6_page2;
                    }
                    // Returns the existing child view itself and adds nothing to the container,
                    // which is what lets isViewFromObject compare by identity.
                    return view.findViewById(layoutPage);
                }

                @Override
                public int getCount() {
                    return layouts.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Works because instantiateItem returns the page View as its key object.
                    return view == object;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // With only two pages and an offscreen limit of 1, the pager keeps both pages,
                    // so this removal does not occur while both pages exist.
                    container.removeView((View) object);
                }
            });
            // One page on each side of the current one is kept, which for two pages means both
            // stay attached.
            viewPager.setOffscreenPageLimit(1);
            // Dots are 8 dp wide and high with 8 dp margins, and the same drawable is used for the
            // selected and unselected states.
            indicator.initialize(new Config.Builder().width(mApp.dpToPx(8)).height(mApp.dpToPx(8))
                    .margin(mApp.dpToPx(8)).drawable(R.drawable.indicator_drawable)
                    .drawableUnselected(R.drawable.indicator_drawable).build());
            indicator.setViewPager(viewPager);
            // Switching pages also switches the table below: page 0 shows the split table and page
            // 1 the heart-rate zone table.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                @Override
                public void onPageScrollStateChanged(int state) {}
                @Override
                public void onPageSelected(int position) {
                    // Fade-in time in milliseconds for whichever table becomes visible.
                    int ANIMATION_DURATION = 200;
                    if (position == 1) {
                        // Alpha is reset to 0 before hiding so the next time this layout is shown
                        // it fades in from transparent rather than appearing at once.
                        layout_pace.setAlpha(0.0f);
                        layout_pace.setVisibility(View.GONE);
                        layout_zone.setVisibility(View.VISIBLE);
                        layout_zone.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).start();
                    }
                    if (position == 0) {
                        layout_zone.setAlpha(0.0f);
                        layout_zone.setVisibility(View.GONE);
                        layout_pace.setVisibility(View.VISIBLE);
                        layout_pace.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).start();
                    }
                }
            });
            // Pace and zone lists
            lv1 = view.findViewById(R.id.list_view1);
            // lv1 (above) receives the split adapters and lv2 the heart-rate zone adapter.
            lv2 = view.findViewById(R.id.list_view2);
            // A placeholder behind the split list; setAdapter hides it once split data exists.
            iv_bg = view.findViewById(R.id.iv_bg_listview);
            tv_zone1 = view.findViewById(R.id.tv_zone1);
            tv_zone2 = view.findViewById(R.id.tv_zone2);
            tv_zone3 = view.findViewById(R.id.tv_zone3);
            tv_zone4 = view.findViewById(R.id.tv_zone4);
            tv_zone5 = view.findViewById(R.id.tv_zone5);
            // The ids tv_pace1 to tv_pace5 map in order to the 0.5, 1, 2, 5 and 10 unit buttons.
            tv_500 = view.findViewById(R.id.tv_pace1);
            tv_1000 = view.findViewById(R.id.tv_pace2);
            tv_2000 = view.findViewById(R.id.tv_pace3);
            tv_5000 = view.findViewById(R.id.tv_pace4);
            tv_10000 = view.findViewById(R.id.tv_pace5);

            // A non-null background marks the selected unit button, and the click handlers test
            // exactly that, so all five are cleared before one is highlighted.
            tv_1000.setBackground(null);
            tv_500.setBackground(null);
            tv_2000.setBackground(null);
            tv_5000.setBackground(null);
            tv_10000.setBackground(null);
            // Restores the highlight for the current unit; with the default pace_unit_int of 1,
            // the 1 km/mi button is marked.
            switch (pace_unit_int) {
                case 0:
                    tv_500.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    break;

                case 1:
                    tv_1000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    break;

                case 2:
                    tv_2000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    break;

                case 5:
                    tv_5000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    break;

                case 10:
                    tv_10000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                    break;
            }

            // Each unit button acts only when it is not already selected, so tapping the
            // highlighted button does nothing. Otherwise it vibrates briefly, stores the unit,
            // moves the highlight and fades in the matching precomputed adapter.
            tv_500.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_500.getBackground() == null) {
                        vibrate(5);
                        pace_unit = 0.5f;
                        pace_unit_int = 0;
                        tv_500.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                        tv_1000.setBackground(null);
                        tv_2000.setBackground(null);
                        tv_5000.setBackground(null);
                        tv_10000.setBackground(null);
                        // Before the first pace pass finishes, the list is empty and the adapter
                        // null, so only the highlight changes; calculateValuesPace later attaches
                        // the adapter chosen by pace_unit_int.
                        if (arraylist_Pace500.size() > 0) {
                            if (listAdapter05 != null) {
                                animateAlphaListView(lv1);
                                lv1.setAdapter(listAdapter05);
                            }
                        }
                    }
                }
            });

            // Same pattern for the whole unit; this is the unit selected by default.
            tv_1000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_1000.getBackground() == null) {
                        vibrate(5);
                        pace_unit = 1.0f;
                        pace_unit_int = 1;
                        tv_1000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                        tv_500.setBackground(null);
                        tv_2000.setBackground(null);
                        tv_5000.setBackground(null);
                        tv_10000.setBackground(null);
                        if (arraylist_Pace1000.size() > 0) {
                            if (listAdapter1 != null) {
                                animateAlphaListView(lv1);
                                lv1.setAdapter(listAdapter1);
                            }
                        }
                    }
                }
            });

            // Same pattern for 2-unit splits, using listAdapter2.
            tv_2000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_2000.getBackground() == null) {
                        vibrate(5);
                        pace_unit = 2.0f;
                        pace_unit_int = 2;
                        tv_2000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                        tv_1000.setBackground(null);
                        tv_500.setBackground(null);
                        tv_5000.setBackground(null);
                        tv_10000.setBackground(null);
                        if (arraylist_Pace2000.size() > 0) {
                            if (listAdapter2 != null) {
                                animateAlphaListView(lv1);
                                lv1.setAdapter(listAdapter2);
                            }
                        }
                    }
                }
            });

            // Same pattern for 5-unit splits; with short tracks this list holds only the scaled
            // partial entry.
            tv_5000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_5000.getBackground() == null) {
                        vibrate(5);
                        pace_unit = 5.0f;
                        pace_unit_int = 5;
                        tv_5000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                        tv_1000.setBackground(null);
                        tv_2000.setBackground(null);
                        tv_500.setBackground(null);
                        tv_10000.setBackground(null);
                        if (arraylist_Pace5000.size() > 0) {
                            if (listAdapter5 != null) {
                                animateAlphaListView(lv1);
                                lv1.setAdapter(listAdapter5);
                            }
                        }
                    }
                }
            });

            // Same pattern for 10-unit splits, using listAdapter10.
            tv_10000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_10000.getBackground() == null) {
                        vibrate(5);
                        pace_unit = 10.0f;
                        pace_unit_int = 10;
                        tv_10000.setBackground(context.getDrawable(R.drawable.xml_bg_8));
                        tv_1000.setBackground(null);
                        tv_2000.setBackground(null);
                        tv_5000.setBackground(null);
                        tv_500.setBackground(null);
                        if (arraylist_Pace10000.size() > 0) {
                            if (listAdapter10 != null) {
                                animateAlphaListView(lv1);
                                lv1.setAdapter(listAdapter10);
                            }
                        }
                    }
                }
            });
            // GraphView Setup
            cardView1 = view.findViewById(R.id.chart_card1);
            cardView2 = view.findViewById(R.id.chart_card2);
            cardView3 = view.findViewById(R.id.chart_card3);
            // Placeholder image shown until calculateValuesGraph finds a series with data and
            // hides it.
            chart_bg = view.findViewById(R.id.chart_bg);
        }
    }

    /**
     * Caches the host context once; onCreate and later callbacks use this field rather than the
     * argument.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        if (this.context == null) {
            this.context = requireContext();
        }
    }

    /**
     * Applies the app theme, fetches the App singleton and its database handle, and enables the
     * options menu so onCreateOptionsMenu is called. This relies on onAttach having already set
     * context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        context.setTheme(R.style.AppTheme);
        mApp = App.getInstance();
        db = mApp.getdbdata();

        setHasOptionsMenu(true);
        mReceiverLocationService = new ReceiverLocationService();
    }

    /**
     * Inflates the shared menu, hides all six items, then shows the card toggles only for cards
     * that have data. Because calculateValuesGraph ends with invalidateOptionsMenu, this runs
     * again after data arrives, which is how the toggles appear.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // These three are kept in fields so onOptionsItemSelected can dim or restore their icons.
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
        if (cardline1_hasdata) {
            item1.setVisible(true);
        }
        if (cardline2_hasdata) {
            item2.setVisible(true);
        }
        if (cardline3_hasdata) {
            item4.setVisible(true);
        }
    }

    /**
     * Inflates the layout only the first time and returns the same view on later calls, so view
     * state and the one-time wiring survive recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        if (view != null) {
            // A View can have only one parent, so the retained view is detached from its old
            // container before being returned again.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_item_6, container, false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each toggle item hides or shows its chart card: hiding dims the icon to alpha 130 and
     * dismisses the card, showing restores alpha 255 and re-inits it. Nothing happens while the
     * card has not been built yet.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mainitem1:
                if (mCardLine1 != null) {
                    if (!cardline1_hide) {
                        item1.getIcon().setAlpha(130);
                        cardline1_hide = true;
                        mCardLine1.dismiss(null);
                    } else {
                        item1.getIcon().setAlpha(255);
                        cardline1_hide = false;
                        mCardLine1.init(false, false);
                    }
                }
                break;

            case R.id.mainitem2:
                if (mCardLine2 != null) {
                    if (!cardline2_hide) {
                        item2.getIcon().setAlpha(130);
                        cardline2_hide = true;
                        mCardLine2.dismiss(null);
                    } else {
                        item2.getIcon().setAlpha(255);
                        cardline2_hide = false;
                        mCardLine2.init(false, false);
                    }
                }
                break;

            case R.id.mainitem4:
                if (mCardLine3 != null) {
                    if (!cardline3_hide) {
                        item4.getIcon().setAlpha(130);
                        cardline3_hide = true;
                        mCardLine3.dismiss(null);
                    } else {
                        item4.getIcon().setAlpha(255);
                        cardline3_hide = false;
                        mCardLine3.init(false, false);
                    }
                }
                break;
        }
        // The superclass result is returned, so this method never reports the item as consumed
        // itself.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells listeners the screen is no longer visible, stops receiving location broadcasts and
     * closes all three cards regardless of their hide flags.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // Visibility status broadcast
        Intent intentbroadcast = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        intentbroadcast.putExtra(mApp.get_PACKAGE_NAME() + ".status", "activityInVisible");
        sendingBroadcast(intentbroadcast);

        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it keeps the rest of onPause running.
        try {
            if (mReceiverLocationService != null) {
                context.unregisterReceiver(mReceiverLocationService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCardLine1 != null) {
            mCardLine1.dismiss(null);
        }
        if (mCardLine2 != null) {
            mCardLine2.dismiss(null);
        }
        if (mCardLine3 != null) {
            mCardLine3.dismiss(null);
        }
    }

    /**
     * Runs in a fixed order: allow one refresh, register the receiver, announce visibility,
     * request the location object, then load settings and update the labels. The receiver runs on
     * the main thread, so dataload completes before any onReceive call can use the zone and unit
     * settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        refreshonlyonce = true;
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(mApp.get_BROADCAST_FROM_LOC_SERVICE());
        if (mReceiverLocationService == null) {
            mReceiverLocationService = new ReceiverLocationService();
        }
        // Registered as not exported, so only broadcasts from within this app reach it.
        ContextCompat.registerReceiver(context, mReceiverLocationService, intentfilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Visibility status broadcast
        Intent intentbroadcast = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        intentbroadcast.putExtra(mApp.get_PACKAGE_NAME() + ".status", "activityVisible");
        sendingBroadcast(intentbroadcast);

        // Refresh
        Intent intent = new Intent(mApp.get_BROADCAST_FROM_FRAGMENT());
        // The receiver registered above handles location-service broadcasts carrying the object,
        // so registration happens before this request goes out.
        intent.putExtra(mApp.get_PACKAGE_NAME() + ".status", "refreshlocationobject");
        sendingBroadcast(intent);

        dataload();
        updateUI();
    }

    /**
     * Fades a view in over 500 ms; fillAfter keeps it fully opaque after the animation ends.
     */
    private void animateAlphaListView(View v) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Builds one chart card per series whose maximum is above 0, hides the placeholder and
     * refreshes the menu so the matching toggles appear. For example, a track recorded without a
     * heart-rate sensor has all-zero BPM values, so no third card is built and its toggle stays
     * hidden.
     */
    private void calculateValuesGraph(LocationObject locationObject) {
        Log.d(TAG, "calculateValues");
        // Speed, altitude and heart rate data
        ArrayList<Float> speedValues = locationObject.getArraylist_SPD();
        ArrayList<Double> altitudeValues = locationObject.getArraylist_ALT();
        ArrayList<Integer> bpmValues = locationObject.getArraylist_BPM();

        // With fewer than two speed samples no card is built and the menu is not refreshed.
        if (speedValues.size() < 2) {
            return;
        }

        // Testing the maximum rather than the size skips series that exist but hold only zeros or
        // negatives.
        if (getMaxvalueFloat(speedValues) > 0) {
            cardline1_hasdata = true;
            mCardLine1 = new CardLine1(cardView1, speedValues, flag_iskmh, getActivity());
            chart_bg.setVisibility(View.INVISIBLE);
            // push graph
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!cardline1_hide) {
                        mCardLine1.init(false, false);
                    }
                }
            }, 200);
        }

        if (getMaxvalueDouble(altitudeValues) > 0) {
            cardline2_hasdata = true;
            mCardLine2 = new CardLine2(cardView2, altitudeValues, flag_iskmh, getActivity());
            chart_bg.setVisibility(View.INVISIBLE);
            // push graph
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!cardline2_hide) {
                        mCardLine2.init(false, false);
                    }
                }
            }, 200);
        }

        // Unlike the speed and altitude cards, the heart-rate card takes no unit flag.
        if (getMaxvalueInteger(bpmValues) > 0) {
            cardline3_hasdata = true;
            mCardLine3 = new CardLine3(cardView3, bpmValues, getActivity());
            chart_bg.setVisibility(View.INVISIBLE);
            // push graph
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!cardline3_hide) {
                        mCardLine3.init(false, false);
                    }
                }
            }, 200);
        }

        // requireActivity throws if the fragment is no longer attached to an activity when this
        // runs.
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Computes split times on a worker thread and hands the lists and adapters to the main thread
     * through posted runnables. The thread_active flag keeps a second pass from starting while
     * one is running. It is released either by the early return for short tracks or by the
     * runnable posted in setAdapter.
     */
    private void calculateValuesPace(LocationObject locationObject) {
        if (thread_active) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                thread_active = true;
                // Every pass fills new split and zone lists here. The fields of the same names
                // still back the shown adapters and are read by the unit buttons, so they get the
                // new lists only on the main thread, below.
                final ArrayList<Long> arraylist_Pace500 = new ArrayList<>();
                final ArrayList<Long> arraylist_Pace1000 = new ArrayList<>();
                final ArrayList<Long> arraylist_Pace2000 = new ArrayList<>();
                final ArrayList<Long> arraylist_Pace5000 = new ArrayList<>();
                final ArrayList<Long> arraylist_Pace10000 = new ArrayList<>();
                final ArrayList<Integer> arraylist_hr_zones = new ArrayList<>();
                int zone1Count = 0, zone2Count = 0, zone3Count = 0, zone4Count = 0, zone5Count = 0, noZoneCount = 0;
                ArrayList<Double> values_LAT = locationObject.getArraylist_LAT();
                ArrayList<Double> values_LNG = locationObject.getArraylist_LNG();
                ArrayList<Long> values_TIM = locationObject.getArraylist_TIM();
                ArrayList<Integer> values_BPM = locationObject.getArraylist_BPM();
                // Sample lists are read by position, so the TIM and BPM lists are indexed with the
                // same index as latitude.
                int values_LAT_size = values_LAT.size();

                // A single point has no segment to measure, so the pass ends here and setAdapter
                // is never called.
                if (values_LAT_size < 2) {
                    thread_active = false;
                    return;
                }

                double dist500 = 0;
                double dist1000 = 0;
                double dist2000 = 0;
                double dist5000 = 0;
                double dist10000 = 0;
                long pretime500 = 0, pretime1000 = 0, pretime2000 = 0, pretime5000 = 0, pretime10000 = 0;
                Location firstLocation = new Location("");
                firstLocation.setLatitude(values_LAT.get(0));
                firstLocation.setLongitude(values_LNG.get(0));
                Location lastLocation = new Location("");
                lastLocation.setLatitude(values_LAT.get(values_LAT.size()-1));
                lastLocation.setLongitude(values_LNG.get(values_LNG.size()-1));
                Location previousLocation = new Location("");
                Location currentLocation = new Location("");

                // At i = 0 the previous point is the first point itself, so the first segment adds
                // zero distance. Each later step adds one segment to all five running counters.
                for (int i = 0; i < values_LAT_size; ++i) {
                    if (i > 0) {
                        previousLocation.setLatitude(values_LAT.get(i - 1));
                        previousLocation.setLongitude(values_LNG.get(i - 1));
                    } else {
                        previousLocation.setLatitude(values_LAT.get(i));
                        previousLocation.setLongitude(values_LNG.get(i));
                    }
                    currentLocation.setLatitude(values_LAT.get(i));
                    currentLocation.setLongitude(values_LNG.get(i));
                    double dist_compare = mApp.getDistanceMeter(previousLocation, currentLocation);
                    if (!flag_iskmh) {
                        // The thresholds below count thousandths of the display unit; for miles
                        // the distance is scaled by the miles-per-kilometre ratio so the same 500
                        // to 10000 thresholds mark 0.5 to 10 mi.
                        dist_compare = dist_compare * 0.6213712096214294;
                    }
                    dist1000 = dist1000 + dist_compare;
                    dist10000 = dist10000 + dist_compare;
                    dist2000 = dist2000 + dist_compare;
                    dist5000 = dist5000 + dist_compare;
                    dist500 = dist500 + dist_compare;

                    // Pace
                    // 1/2 km
                    if (dist500 >= 500) {
                        dist500 = dist500 - 500;
                        // A pretime of 0 means no split yet, so the first split is measured from
                        // the first sample's time.
                        if (pretime500 == 0) {
                            arraylist_Pace500.add(values_TIM.get(i) - values_TIM.get(0));
                        } else {
                            arraylist_Pace500.add(values_TIM.get(i) - pretime500);
                        }
                        pretime500 = values_TIM.get(i);
                    }
                    // 2 km
                    if (dist2000 >= 2000) {
                        dist2000 = dist2000 - 2000;
                        if (pretime2000 == 0) {
                            arraylist_Pace2000.add(values_TIM.get(i) - values_TIM.get(0));
                        } else {
                            arraylist_Pace2000.add(values_TIM.get(i) - pretime2000);
                        }
                        pretime2000 = values_TIM.get(i);
                    }
                    // 5 km
                    if (dist5000 >= 5000) {
                        dist5000 = dist5000 - 5000;
                        if (pretime5000 == 0) {
                            arraylist_Pace5000.add(values_TIM.get(i) - values_TIM.get(0));
                        } else {
                            arraylist_Pace5000.add(values_TIM.get(i) - pretime5000);
                        }
                        pretime5000 = values_TIM.get(i);
                    }
                    // 10 km
                    if (dist10000 >= 10000) {
                        dist10000 = dist10000 - 10000;
                        if (pretime10000 == 0) {
                            arraylist_Pace10000.add(values_TIM.get(i) - values_TIM.get(0));
                        } else {
                            arraylist_Pace10000.add(values_TIM.get(i) - pretime10000);
                        }
                        pretime10000 = values_TIM.get(i);
                    }
                    // 1 km
                    if (dist1000 >= 1000) {
                        dist1000 = dist1000 - 1000;
                        if (pretime1000 == 0) {
                            arraylist_Pace1000.add(values_TIM.get(i) - values_TIM.get(0));
                        } else {
                            arraylist_Pace1000.add(values_TIM.get(i) - pretime1000);
                        }
                        pretime1000 = values_TIM.get(i);
                    }
                    // HR
                    int bpm = values_BPM.get(i);
                    if (bpm >= int_zone_5 && bpm <= int_hr_max) {
                        zone5Count = zone5Count + 1;
                    } else if (bpm >= int_zone_4 && bpm < int_zone_5) {
                        zone4Count = zone4Count + 1;
                    } else if (bpm >= int_zone_3 && bpm < int_zone_4) {
                        zone3Count = zone3Count + 1;
                    } else if (bpm >= int_zone_2 && bpm < int_zone_3) {
                        zone2Count = zone2Count + 1;
                    } else if (bpm >= int_zone_1 && bpm < int_zone_2) {
                        zone1Count = zone1Count + 1;
                    } else {
                        noZoneCount = noZoneCount + 1;
                    }
                }

                // The list order is zones 1–5 followed by the out-of-zone count, which is the
                // order CustomAdapter2 receives. The total includes noZoneCount, so the shares are
                // taken over every sample.
                arraylist_hr_zones.add(zone1Count);
                arraylist_hr_zones.add(zone2Count);
                arraylist_hr_zones.add(zone3Count);
                arraylist_hr_zones.add(zone4Count);
                arraylist_hr_zones.add(zone5Count);
                arraylist_hr_zones.add(noZoneCount);
                int total = zone1Count+zone2Count+zone3Count+zone4Count+zone5Count+noZoneCount;

                // These fields are written on the worker thread and read right below to build the
                // adapters.
                rest_dist500 = dist500;
                rest_dist1000 = dist1000;
                rest_dist2000 = dist2000;
                rest_dist5000 = dist5000;
                rest_dist10000 = dist10000;

                // Each factor scales the time spent on the leftover distance up to a full split.
                // For example, 250 left in the 500 counter gives factor 2, so 60000 of leftover
                // time becomes a final entry of 120000.
                float factor_500 = (float) (500.0 / dist500);
                float factor_1000 = (float) (1000.0 / dist1000);
                float factor_2000 = (float) (2000.0 / dist2000);
                float factor_5000 = (float) (5000.0 / dist5000);
                float factor_10000 = (float) (10000.0 / dist10000);

                Log.v("factor_1000: ", factor_1000+"");
                // Exactly one scaled entry is appended to each list after the loop, so after a
                // pass on two or more points every list has at least one entry; with no full
                // split, the elapsed time is measured from the first sample.
                if (pretime500 == 0) {
                    arraylist_Pace500.add((long) ((values_TIM.get(values_TIM.size()-1) - values_TIM.get(0)) * factor_500));
                } else {
                    arraylist_Pace500.add((long) ((values_TIM.get(values_TIM.size()-1) - pretime500) * factor_500));
                }

                if (pretime1000 == 0) {
                    arraylist_Pace1000.add((long) ((values_TIM.get(values_TIM.size()-1) - values_TIM.get(0)) * factor_1000));
                } else {
                    arraylist_Pace1000.add((long) ((values_TIM.get(values_TIM.size()-1) - pretime1000) * factor_1000));
                }

                if (pretime2000 == 0) {
                    arraylist_Pace2000.add((long) ((values_TIM.get(values_TIM.size()-1) - values_TIM.get(0)) * factor_2000));
                } else {
                    arraylist_Pace2000.add((long) ((values_TIM.get(values_TIM.size()-1) - pretime2000) * factor_2000));
                }

                if (pretime5000 == 0) {
                    arraylist_Pace5000.add((long) ((values_TIM.get(values_TIM.size()-1) - values_TIM.get(0)) * factor_5000));
                } else {
                    arraylist_Pace5000.add((long) ((values_TIM.get(values_TIM.size()-1) - pretime5000) * factor_5000));
                }

                if (pretime10000 == 0) {
                    arraylist_Pace10000.add((long) ((values_TIM.get(values_TIM.size()-1) - values_TIM.get(0)) * factor_10000));
                } else {
                    arraylist_Pace10000.add((long) ((values_TIM.get(values_TIM.size()-1) - pretime10000) * factor_10000));
                }

                // Pace adapters
                // Each adapter numbers its rows in its own unit (0.5, 1, 2, 5 or 10 km/mi).
                listAdapter05 = new CustomAdapter1(context, arraylist_Pace500, 0.5f, rest_dist500);
                listAdapter1 = new CustomAdapter1(context, arraylist_Pace1000, 1.0f, rest_dist1000);
                listAdapter2 = new CustomAdapter1(context, arraylist_Pace2000, 2.0f, rest_dist2000);
                listAdapter5 = new CustomAdapter1(context, arraylist_Pace5000, 5.0f, rest_dist5000);
                listAdapter10 = new CustomAdapter1(context, arraylist_Pace10000, 10.0f, rest_dist10000);
                // Heartrate adapters
                CustomAdapter2 listAdapterHR = new CustomAdapter2(context, arraylist_hr_zones, total);

                // Posted before setAdapter posts its runnable, so the fields hold the new lists
                // by the time the new adapters are attached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ItemFragment6_Trend.this.arraylist_Pace500 = arraylist_Pace500;
                        ItemFragment6_Trend.this.arraylist_Pace1000 = arraylist_Pace1000;
                        ItemFragment6_Trend.this.arraylist_Pace2000 = arraylist_Pace2000;
                        ItemFragment6_Trend.this.arraylist_Pace5000 = arraylist_Pace5000;
                        ItemFragment6_Trend.this.arraylist_Pace10000 = arraylist_Pace10000;
                        ItemFragment6_Trend.this.arraylist_hr_zones = arraylist_hr_zones;
                    }
                });

                // Only the adapter for the current unit is attached now; pace_unit_int is read
                // here on the worker thread.
                switch (pace_unit_int) {
                    case 0:
                        setAdapter(listAdapter05, listAdapterHR);
                        break;

                    case 1:
                        setAdapter(listAdapter1, listAdapterHR);
                        break;

                    case 2:
                        setAdapter(listAdapter2, listAdapterHR);
                        break;

                    case 5:
                        setAdapter(listAdapter5, listAdapterHR);
                        break;

                    case 10:
                        setAdapter(listAdapter10, listAdapterHR);
                        break;
                }
            }
        }).start();
    }

    /** Load settings from database **/
    private void dataload() {
        // Reads the unit flag and zone thresholds, with defaults used when nothing is stored: km
        // on, zones 100, 120, 140, 160 and 180.
        flag_iskmh = db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1;

        int_zone_1 = db.getDBValue(mApp.get_VALUE_USER_ZONE1(), 100);
        int_zone_2 = db.getDBValue(mApp.get_VALUE_USER_ZONE2(), 120);
        int_zone_3 = db.getDBValue(mApp.get_VALUE_USER_ZONE3(), 140);
        int_zone_4 = db.getDBValue(mApp.get_VALUE_USER_ZONE4(), 160);
        int_zone_5 = db.getDBValue(mApp.get_VALUE_USER_ZONE5(), 180);
        int_hr_max = db.getDBValue(mApp.get_STRING_USER_HFMAX(), mApp.get_STRING_USER_HFMAX_DEFAULT());
    }

    /**
     * An empty list yields 0, so the callers' greater-than-zero checks treat an empty series as
     * having no data.
     */
    private double getMaxvalueDouble(ArrayList<Double> arraylist_list) {
        if (arraylist_list.isEmpty()) {
            return 0;
        } else {
            return Collections.max(arraylist_list);
        }
    }

    private float getMaxvalueFloat(ArrayList<Float> arraylist_list) {
        if (arraylist_list.isEmpty()) {
            return 0;
        } else {
            return Collections.max(arraylist_list);
        }
    }

    private int getMaxvalueInteger(ArrayList<Integer> arraylist_list) {
        if (arraylist_list.isEmpty()) {
            return 0;
        } else {
            return Collections.max(arraylist_list);
        }
    }

    /**
     * Sends through the cached context as an ordinary broadcast to any receiver registered for the
     * intent's action.
     */
    private void sendingBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Called from the worker thread, so the views are touched only inside a runnable posted to the
     * main looper. The null checks skip lists whose views or adapters are not yet present.
     */
    private void setAdapter(CustomAdapter1 listAdapter, CustomAdapter2 listAdapterHR) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (lv1 != null) {
                    if (listAdapter != null) {
                        lv1.setAdapter(listAdapter);
                    }
                }
                if (lv2 != null) {
                    if (listAdapterHR != null) {
                        lv2.setAdapter(listAdapterHR);
                    }
                }
                // By the time this runs, the earlier posted runnable has replaced the field with
                // the new list, which after a completed pass holds at least one entry.
                if (arraylist_Pace500.size() > 0) {
                    if (iv_bg != null) {
                        iv_bg.setVisibility(View.INVISIBLE);
                    }
                }
                // thread_active is cleared on the main thread, after the adapters are attached. A
                // new pass therefore cannot start while they are still being bound.
                thread_active = false;
            }
        });
    }

    /**
     * Fills the zone range labels, where each upper bound is the next zone's lower bound minus 1:
     * the defaults give "100 - 119" up to "160 - 179", then "180 - " plus the maximum. It then
     * sets the unit labels and allows swiping to the zone page only when the stored Bluetooth flag
     * is 1. It needs the views wired in onActivityCreated.
     */
    private void updateUI() {
        int gap = 1;
        tv_zone1.setText(int_zone_1 + " - " + (int_zone_2 - gap));
        tv_zone2.setText(int_zone_2 + " - " + (int_zone_3 - gap));
        tv_zone3.setText(int_zone_3 + " - " + (int_zone_4 - gap));
        tv_zone4.setText(int_zone_4 + " - " + (int_zone_5 - gap));
        tv_zone5.setText(int_zone_5 + " - " + int_hr_max);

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

        // BT On
        if (db.getDBValue(mApp.get_FLAG_BT_CONNECTED(), 0) == 1) {
            viewPager.setPagingEnabled(true);
            indicator.setVisibility(View.VISIBLE);
        } else {
            viewPager.setPagingEnabled(false);
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /** Haptic feedback buttons **/
    private void vibrate(long millisecond) {
        // If the service is missing or the device has no vibrator, the tap gives no haptic
        // feedback and nothing else changes.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            if (v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Before API 26 the duration-only vibrate call is used instead.
                    v.vibrate(VibrationEffect.createOneShot(millisecond, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(millisecond);
                }
            }
        }
    }

    /**
     * Declared as a non-static inner class so onReceive can reach the fragment's fields and
     * methods; the private constructor leaves its creation to this fragment.
     */
    public class ReceiverLocationService extends BroadcastReceiver {
        private ReceiverLocationService() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the fragment is visible and no object has yet been processed since
            // the last resume, so repeated broadcasts do not restart the charts and pace pass.
            if (intent != null && isVisible() && refreshonlyonce) {
                if (intent.hasExtra(mApp.get_PACKAGE_NAME() + ".locationobject")) {
                    // If the extra is present but is not a long, the App-supplied temporary entry
                    // id is used instead.
                    long entryId = intent.getLongExtra(mApp.get_PACKAGE_NAME() + ".locationobject", mApp.get_LOCATIONOBJECT_TEMP());
                    String locationobject = db.getData(entryId);
                    Gson gson = new Gson();
                    // A null parse result skips the calculations and leaves refreshonlyonce set,
                    // so a later broadcast can still fill the screen.
                    locationObject = gson.fromJson(locationobject, LocationObject.class);

                    // Perform calculations
                    if (locationObject != null) {
                        // The graph step runs right here on the main thread; the pace step only
                        // starts its worker thread and returns.
                        calculateValuesGraph(locationObject);
                        calculateValuesPace(locationObject);
                        // Cleared only after both calculations have been started, so an object
                        // that fails to parse does not use up the one refresh.
                        refreshonlyonce = false;
                    }
                    Log.d(TAG, "ReceiverLocationService .locationobject:");
                }
            }
        }
    }
}
