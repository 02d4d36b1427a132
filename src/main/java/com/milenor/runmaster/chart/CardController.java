/*
 * Drives a chart toolbar with week and month tabs and a spinner that filters by activity. Tab
 * clicks and spinner selections call update with the activity key at the spinner's position and
 * the current week/month flag. update, show and dismiss lock the controls, dimming and disabling
 * them, and receive unlockAction, which re-enables them 10 ms after it runs. The lastPosition,
 * isweek and isresetting fields are shared between the listeners and init.
 */
package com.milenor.runmaster.chart;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.ListPopupWindow;

import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.SpinnerAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class CardController {

    private final AppCompatSpinner spinner;
    private final AppCompatTextView month;
    private final AppCompatTextView week;
    private final Activity activity;
    /**
     * Stays -1 until the first selection callback, which only records the position and calls no
     * update.
     */
    private int lastPosition = -1;
    /**
     * Set by init before it posts setSelection(0), so the selection callback that follows skips
     * update; that callback clears the flag.
     */
    private boolean isresetting;//for when 'all' back
    private boolean isweek = true;
    /**
     * Posting through a main-looper Handler makes unlock run on the UI thread, 10 ms later,
     * wherever this runnable is run from.
     */
    private final Runnable unlockAction = new Runnable() {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    unlock();
                }
            }, 10);
        }
    };

    public CardController(LinearLayoutCompat layout, Activity activity) {
        Log.d("CardController", "super();");
        this.activity = activity;
        // Spinner position i maps to activity_Array[i]. Index 0 is the localized all-activities
        // label, and the order must match getIconsArray and the names array resource.
        final String[] activity_Array = {activity.getResources().getString(R.string.all_activities), "biking", "biking.hand",
                "hiking", "biking.mountain", "walking.nordic", "biking.road", "running", "skiing", "snowboarding", "stair_climbing",
                "walking", "wheelchair"};
        RelativeLayout chartToolbar = layout.findViewById(R.id.chart_toolbar);
        month = chartToolbar.findViewById(R.id.textView20);
        week = chartToolbar.findViewById(R.id.textView19);
        spinner = chartToolbar.findViewById(R.id.spinner);
        // Needs this.activity assigned first, because the method reads the activity's display
        // metrics.
        setDropDownMenuSize(spinner);
        // Highlights the week tab at start, since isweek begins true.
        toggleTextviewCardController();
        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already active does nothing: no vibration and no
                // reload.
                if (isweek) {
                    vibrate(5);
                    isweek = false;
                    // isweek is flipped before toggleTextviewCardController so the highlight moves
                    // to month.
                    update(activity_Array[lastPosition], unlockAction, false);
                    toggleTextviewCardController();
                }
            }
        });
        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isweek) {
                    vibrate(5);
                    isweek = true;
                    update(activity_Array[lastPosition], unlockAction, true);
                    toggleTextviewCardController();
                }
            }
        });
        ArrayList<String> namesList = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.all_activities_names_array)));
        ArrayList<Integer> iconsList = getIconsArray();
        final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(activity, R.layout.spinner_item, namesList, iconsList, false);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the first callback, reselecting the same position and the reset selection
                // posted by init.
                if (lastPosition != -1 && lastPosition != position && !isresetting) {
                    update(activity_Array[position], unlockAction, getIsweek());
                }
                // Recorded even when update is skipped, so the tab listeners read the current
                // filter.
                lastPosition = position;
                isresetting = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Order must stay in step with activity_Array; the transparent icon stands for the
     * all-activities entry.
     */
    private ArrayList<Integer> getIconsArray() {
        return new ArrayList<>(Arrays.asList(
                R.drawable.ic_transparent_24,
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
        ));
    }

    /**
     * Half alpha plus disabling blocks further clicks while a chart load is pending.
     */
    private void lock() {
        month.setAlpha(0.5f);
        week.setAlpha(0.5f);
        spinner.setAlpha(0.5f);
        month.setEnabled(false);
        week.setEnabled(false);
        spinner.setEnabled(false);
    }

    private void setDropDownMenuSize(AppCompatSpinner spinner) {
        try {
            // Reads the spinner's private field "mPopup" by reflection. If the field is missing or
            // of another type (dialog mode), the catch keeps the default popup height.
            Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
            // Set popupWindow height to half the screen height
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            popupWindow.setHeight(height / 2);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException error) {
            // silently fail...
        }
    }

    private void unlock() {
        month.setAlpha(1f);
        week.setAlpha(1f);
        spinner.setAlpha(1f);
        month.setEnabled(true);
        week.setEnabled(true);
        spinner.setEnabled(true);
    }

    /**
     * On API 26 and above it uses a one-shot VibrationEffect at default amplitude, and on older
     * versions the millisecond overload. It does nothing without a vibrator service or hardware.
     */
    private void vibrate(long ms) {
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            if (v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(ms, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(ms);
                }
            }
        }
    }

    /**
     * Gives the active tab the xml_bg_10 background and makes the other transparent.
     */
    public void toggleTextviewCardController() {
        if (getIsweek()) {
            week.setBackground(activity.getDrawable(R.drawable.xml_bg_10));
            month.setBackgroundColor(activity.getColor(R.color.colorTransparent));
        } else {
            month.setBackground(activity.getDrawable(R.drawable.xml_bg_10));
            week.setBackgroundColor(activity.getColor(R.color.colorTransparent));
        }
    }

    public void dismiss(Runnable postDismissAction) {
        lock();

    }

    public void show(Runnable runnable, boolean isweek, boolean animate) {
        lock();

    }

    public void show(Runnable runnable) {
        lock();

    }

    /**
     * Tab clicks and spinner changes call this, passing unlockAction as the runnable.
     */
    public void update(final String activityName, Runnable runnable, boolean isweek) {
        lock();

    }

    public boolean getIsweek() {
        return isweek;
    }

    /**
     * Resets the filter to position 0 and shows the chart. The isweek argument only picks which
     * show overload runs; the three-argument show receives the field value from getIsweek().
     */
    public void init(boolean isweek, boolean animate) {
        // If position 0 is already selected, no reset is posted and isresetting stays false.
        if (spinner.getSelectedItemPosition() != 0) {
            isresetting = true;
            // setSelection is posted to the spinner's queue, and isresetting is set before it so
            // the resulting callback is ignored.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    spinner.setSelection(0);
                }
            });//no animation
        }
        if (isweek) show(unlockAction, getIsweek(), animate);
        else show(unlockAction);
    }
}
