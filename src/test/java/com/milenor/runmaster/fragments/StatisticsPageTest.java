/*
 * Saves five workouts at 10:00 on days 0, 2, 9, 20 and 40 before today, rebuilds the all-time
 * values and waits for their background task, then opens MainActivity and finds the statistics
 * fragment among its fragments. Totals are read from the page's text views and bar values from the
 * chart's first data set, first for the week, then for the month, then with the running filter,
 * and last after a sixth save followed by a pause and resume. settle and waitForValues let worker
 * threads and chart animations finish between steps, and the page view is fetched again after the
 * resume.
 */
package com.milenor.runmaster.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;

import com.db.chart.model.ChartSet;
import com.db.chart.view.BarChartView;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.activities.MainActivity;
import com.milenor.runmaster.helper.AlltimeValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/**
 * J13: the statistics page with workouts saved on known days: week and month bars and totals of
 * this and the previous period, the activity filter, the all-time page, and the refresh after a
 * save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StatisticsPageTest {

    private App app;
    private View page;

    @Test
    public void weekMonthFilterAlltimeAndRefresh() throws Exception {
        app = App.getInstance();
        // Lets any all-time task already running finish before the rows are added.
        waitForValues();
        save("running", 0, 5000, new int[]{140, 150});
        save("biking", 2, 20000, new int[]{});
        save("running", 9, 8000, new int[]{120});
        save("running", 20, 6000, new int[]{});
        save("walking", 40, 3000, new int[]{});
        // Starts a rebuild of the all-time values from the saved rows; waitForValues then blocks
        // until it ends.
        app.newAlltimeValues();
        waitForValues();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment is found by type among the activity's fragments and its view is kept in
        // page for the helpers.
        ItemFragment2_Statistics fragment = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f instanceof ItemFragment2_Statistics) fragment = (ItemFragment2_Statistics) f;
        page = fragment.getView();
        settle();

        // Week, all activities: today's run and the ride 2 days ago; the run 9 days ago is last week.
        assertEquals("2 activities", text(R.id.textView16a));
        assertEquals("25.00 km", text(R.id.textView2a));
        assertEquals("01:00:00", text(R.id.textView1a));
        assertEquals("145 bpm", text(R.id.textView6a));
        assertEquals("1 activities", text(R.id.textView10a));
        assertEquals("8.00 km", text(R.id.textView2));
        // Seven bars with today at index 6; index 4 is two days back, and each of these holds one
        // workout.
        assertBars(7, 6, 1, 4, 1);
        Screens.save(controller.get(), "statistics_week");

        // The activity filter's dropdown is limited to half the screen height.
        Field popupField = AppCompatSpinner.class.getDeclaredField("mPopup");
        popupField.setAccessible(true);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels / 2,
                ((ListPopupWindow) popupField.get(page.findViewById(R.id.spinner))).getHeight());

        // All-time page: every saved workout.
        assertEquals("5 activities", text(R.id.textView11b));
        // All five saves together: 5 + 20 + 8 + 6 + 3 = 42 km.
        assertEquals("42.00 km", text(R.id.textView2b));

        // Month: the last 30 days hold four workouts, the 30 days before the walk.
        page.findViewById(R.id.textView20).performClick();
        settle();
        // The month holds days 0, 2, 9 and 20, so 5 + 20 + 8 + 6 = 39 km, and the 3 km walk on day
        // 40 falls in the previous 30 days.
        assertEquals("4 activities", text(R.id.textView16a));
        assertEquals("39.00 km", text(R.id.textView2a));
        assertEquals("1 activities", text(R.id.textView10a));
        assertEquals("3.00 km", text(R.id.textView2));
        // Thirty bars with today at index 29: index 27 is day 2, index 20 is day 9 and index 9 is
        // day 20, one workout each.
        assertBars(30, 29, 1, 27, 1);
        assertBars(30, 20, 1, 9, 1);

        // Filter "running" (spinner position 7), month then week: the previous week keeps its run.
        ((AppCompatSpinner) page.findViewById(R.id.spinner)).setSelection(7);
        settle();
        // Running only, over the month: days 0, 9 and 20 give 5 + 8 + 6 = 19 km, and no run falls
        // in the previous 30 days.
        assertEquals("3 activities", text(R.id.textView16a));
        assertEquals("19.00 km", text(R.id.textView2a));
        assertEquals("0 activities", text(R.id.textView10a));
        page.findViewById(R.id.textView19).performClick();
        settle();
        // Filtered week: only the day 0 run this week, and the previous week keeps the 8 km run of
        // day 9; the ride at index 4 no longer counts, so that bar is 0.
        assertEquals("1 activities", text(R.id.textView16a));
        assertEquals("5.00 km", text(R.id.textView2a));
        assertEquals("1 activities", text(R.id.textView10a));
        assertEquals("8.00 km", text(R.id.textView2));
        assertBars(7, 6, 1, 4, 0);

        // A new save raises the page's flag; on resume the card is built again from the new values.
        save("hiking", 1, 7000, new int[]{});
        // A rebuild after the hiking save on day 1, so the new row is in the values the page
        // reads.
        app.newAlltimeValues();
        // The resume is where the page sees the changed flag and builds its card again, which is
        // why the view is fetched anew below.
        controller.pause().resume();
        waitForValues();
        page = fragment.getView();
        settle();
        // The flag must be cleared once the page has rebuilt from the new values.
        assertFalse(app.isAlltimeValuesChanged2());
        assertEquals("3 activities", text(R.id.textView16a));
        // The all-time count now includes the sixth workout.
        assertEquals("6 activities", text(R.id.textView11b));
    }

    /**
     * Checks the chart's first data set: its size and the values at two indexes, compared with
     * zero tolerance.
     */
    private void assertBars(int count, int i, int valueI, int j, int valueJ) {
        ChartSet set = ((BarChartView) page.findViewById(R.id.chart)).getData().get(0);
        assertEquals(count, set.size());
        assertEquals(valueI, set.getValue(i), 0f);
        assertEquals(valueJ, set.getValue(j), 0f);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Lets the worker threads finish and the chart animations (dismiss, show) run out. */
    private void settle() throws InterruptedException {
        // Six rounds of a 50 ms real sleep followed by moving the main looper clock 2 s on, about
        // 12 s of looper time in all.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private void waitForValues() throws InterruptedException {
        AlltimeValues values = app.getAlltimeValues();
        // Polls up to 200 times at 10 ms, about 2 s, and fails if the task still reports running.
        for (int i = 0; i < 200 && values.isTaskisrunning(); i++) Thread.sleep(10);
        assertFalse(values.isTaskisrunning());
    }

    /** A workout of 30 minutes ending at 10:00, daysBack days before today. */
    private void save(String activity, int daysBack, double meters, int[] bpm) {
        // Today at 10:00:00.000 in the default time zone, then moved back by whole days.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -daysBack);
        long end = c.getTimeInMillis();
        StringBuilder bpmJson = new StringBuilder();
        // Joins the values with commas; an empty array gives an empty JSON list.
        for (int b : bpm) bpmJson.append(bpmJson.length() > 0 ? "," : "").append(b);
        String name = activity.substring(0, 1).toUpperCase(Locale.US) + activity.substring(1);
        // The start is 30 minutes before the end; the distance goes into v_distance_kmh in meters,
        // as the expected km totals show, and the mph field is that value times 0.6213712.
        String json = "{\"input_activity\":\"" + activity + "\",\"input_activity_name\":\"" + name + "\","
                + "\"input_activity_image_name\":\"ic_" + activity + "\","
                + "\"v_starttime\":" + (end - 30 * 60 * 1000) + ",\"v_endtime\":" + end + ",\"v_pausetime\":0,"
                + "\"v_distance_kmh\":" + meters + ",\"v_distance_mph\":" + meters * 0.6213712 + ","
                + "\"v_altup_kmh\":10,\"v_altdo_kmh\":10,\"v_altup_mph\":33,\"v_altdo_mph\":33,\"v_calories\":300,"
                + "\"arraylist_LAT\":[],\"arraylist_LNG\":[],\"arraylist_BPM\":[" + bpmJson + "]}";
        // The end time is also the row id, so workouts saved on different days get different ids.
        app.getdblocation().addData(end, json);
    }
}
