package com.milenor.runmaster.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.db.chart.view.LineChartView;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * J12: the trend page gets the running workout from the location service's broadcast (the id of
 * the JSON in the data database) and shows its speed, altitude and heart-rate charts, the splits
 * per unit and the heart-rate zones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class TrendPageTest {

    @Test
    public void chartsSplitsAndZonesOfTheRunningWorkout() throws Exception {
        App app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ItemFragment6_Trend fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ItemFragment6_Trend) fragment = (ItemFragment6_Trend) f;
        assertNotNull(fragment);
        View page = fragment.getView();

        // 65 fixes 50.5 m apart northwards, one every 15 s: 3.23 km at 5:00 per km, at 130 bpm
        // (zone 2 with the default zones), climbing 1 m per fix.
        String json = track(65);
        long id = app.get_LOCATIONOBJECT_TEMP();
        app.getdbdata().setDBValue(String.valueOf(id), json);
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_LOC_SERVICE())
                .putExtra(app.get_PACKAGE_NAME() + ".locationobject", id).setPackage(app.getPackageName()));
        settle();

        assertEquals(65, ((LineChartView) page.findViewById(R.id.lineChart1)).getData().get(0).size());
        assertEquals(65, ((LineChartView) page.findViewById(R.id.lineChart3)).getData().get(0).size());
        assertEquals(13, ((LineChartView) page.findViewById(R.id.lineChart2)).getData().get(0).size());

        // 1 km splits: three full ones of 5:00 and the last 230 m.
        ListView splits = page.findViewById(R.id.list_view1);
        assertEquals(4, splits.getAdapter().getCount());
        assertEquals("1.00", row(splits, 0, R.id.tv_count));
        assertEquals("05:00", row(splits, 0, R.id.tv_pace));
        assertEquals("3.23", row(splits, 3, R.id.tv_count));
        // 0.5 km tab: rows count in halves.
        page.findViewById(R.id.tv_pace1).performClick();
        assertEquals(7, splits.getAdapter().getCount());
        assertEquals("1.00", row(splits, 1, R.id.tv_count));
        assertEquals("02:30", row(splits, 1, R.id.tv_pace));

        ListView zones = page.findViewById(R.id.list_view2);
        assertEquals(6, zones.getAdapter().getCount());
        assertEquals("100%", row(zones, 1, R.id.tv_percantage));
        assertEquals("0%", row(zones, 0, R.id.tv_percantage));

        page.findViewById(R.id.tv_pace2).performClick();
        // The list fades in with a view animation, which does not advance in these offscreen
        // draws; the screenshot shows the list as it is once the fade has ended.
        splits.clearAnimation();
        Screens.save(page, "trend_page");
    }

    /**
     * Back on the page, a new pass computes the splits of the longer workout on a worker thread.
     * Until its lists reach the main thread, the list view keeps showing the old splits, in step
     * with its adapter (else the next layout throws "The content of the adapter has changed").
     */
    @Test
    public void aNewPassLeavesTheShownSplitsAloneUntilItsListsArrive() throws Exception {
        App app = App.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView splits = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (f instanceof ItemFragment6_Trend) splits = f.getView().findViewById(R.id.list_view1);
        long id = app.get_LOCATIONOBJECT_TEMP();
        Intent update = new Intent(app.get_BROADCAST_FROM_LOC_SERVICE())
                .putExtra(app.get_PACKAGE_NAME() + ".locationobject", id).setPackage(app.getPackageName());
        app.getdbdata().setDBValue(String.valueOf(id), track(65));
        app.sendBroadcast(update);
        settle();
        assertEquals(4, splits.getAdapter().getCount());

        // 800 fixes: 40.4 km, 40 full splits and the rest
        controller.pause().resume();
        app.getdbdata().setDBValue(String.valueOf(id), track(800));
        app.sendBroadcast(update);
        // Holding the main queue's lock keeps the worker's result from being posted, so the page
        // is looked at while the pass has computed its splits and the main thread has not yet
        // taken them.
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
            assertEquals(splits.getCount(), splits.getAdapter().getCount());
        }
        settle();
        assertEquals(41, splits.getAdapter().getCount());
    }

    /**
     * A running workout of n fixes 50.5 m apart northwards, one every 15 s, at 130 bpm, climbing
     * 1 m per fix. The bearings are there as the recorder writes them: the workout page draws its
     * track from the same object.
     */
    private static String track(int n) {
        double step = Math.toDegrees(50.5 / 6.3728E6);
        StringBuilder lat = new StringBuilder(), lng = new StringBuilder(), tim = new StringBuilder(),
                bpm = new StringBuilder(), spd = new StringBuilder(), alt = new StringBuilder(),
                bea = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String sep = i == 0 ? "" : ",";
            lat.append(sep).append(48.0 + i * step);
            lng.append(sep).append(11.0);
            tim.append(sep).append(1_700_000_000_000L + i * 15_000L);
            bpm.append(sep).append(130);
            spd.append(sep).append(3.0 + (i % 5) * 0.2);
            alt.append(sep).append(500 + i);
            bea.append(sep).append(0);
        }
        return "{\"input_activity\":\"running\",\"arraylist_LAT\":[" + lat + "],\"arraylist_LNG\":[" + lng
                + "],\"arraylist_TIM\":[" + tim + "],\"arraylist_BPM\":[" + bpm + "],\"arraylist_SPD\":[" + spd
                + "],\"arraylist_ALT\":[" + alt + "],\"arraylist_BEA\":[" + bea + "]}";
    }

    private String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }
}
