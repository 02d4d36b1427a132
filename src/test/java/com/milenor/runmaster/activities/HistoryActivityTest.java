package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J10: a saved workout's detail page: its stats, pace splits and heart-rate zones; J11 GPX export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class HistoryActivityTest {

    static final long START = 1781510400000L; // 2026-06-15 08:00 UTC

    static ActivityController<HistoryActivity> open(long id) throws InterruptedException {
        ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(App.getInstance(), HistoryActivity.class).putExtra("locationobject", id)).setup();
        Workouts.settle();
        return c;
    }

    @Test
    public void showsStats() throws Exception {
        long id = START + 860_000L;
        App.getInstance().getdblocation().addData(id, Workouts.run(START, "running", "Running"));
        HistoryActivity a = open(id).get();

        assertEquals("2.23", text(a, R.id.tv_distance));
        assertEquals("km", text(a, R.id.tv_distance_a));
        assertEquals("00:14:20", text(a, R.id.tv_time));
        assertEquals("6:26", text(a, R.id.tv_pace));
        assertEquals("min/km", text(a, R.id.tv_pace_a));
        assertEquals("9.32", text(a, R.id.tv_speedavg));
        assertEquals("180", text(a, R.id.tv_calories));
        assertEquals("RUNNING", text(a, R.id.tv_activity_x));
        assertEquals("Berlin", text(a, R.id.tv_city));
        // heart rate: the mean of all fixes (the 100 without count as 0), the maximum
        assertEquals(String.valueOf((100 * 110 + 100 * 150 + 131 * 185) / 431), text(a, R.id.tv_hr));
        assertEquals("185", text(a, R.id.tv_hr_max));
        Screens.save(a, "history_detail");

        // the expand button grows the header map over the whole screen (ResizeAnimation)
        SaveWorkoutActivityTest.tap(a.findViewById(R.id.iv_expand));
        Workouts.settle();
        assertEquals(View.GONE, a.findViewById(R.id.nestedScrollView).getVisibility());
        assertEquals(a.findViewById(R.id.coordinatorLayout).getHeight(), a.findViewById(R.id.appbar).getLayoutParams().height);
    }

    /**
     * Pace splits: 1 km after 127 steps of 7.9 m (254 s); the 2nd km ends at step 374 (748 s);
     * the last 227 m take 112 s, shown as a pace of 112 s * 1000 / 227 per km. Zones with the
     * defaults 100/120/140/160/180 (max 191): 100 fixes in zone 1, 100 in zone 3, 131 in zone 5,
     * 100 in none.
     */
    @Test
    public void paceSplitsAndZones() throws Exception {
        long id = START + 860_000L;
        App.getInstance().getdblocation().addData(id, Workouts.run(START, "running", "Running"));
        HistoryActivity a = open(id).get();

        ListAdapter splits = ((ListView) a.findViewById(R.id.list_view1)).getAdapter();
        assertEquals(3, splits.getCount());
        assertEquals(254_000L, splits.getItem(0));
        assertEquals(494_000L, splits.getItem(1));
        assertEquals(112_000.0 * 1000 / 227, (Long) splits.getItem(2), 200);

        ListAdapter zones = ((ListView) a.findViewById(R.id.list_view2)).getAdapter();
        assertEquals(6, zones.getCount());
        int[] expected = {100, 0, 100, 0, 131, 100};
        for (int i = 0; i < 6; i++) assertEquals(expected[i], zones.getItem(i));

        // the 0.5 km tab: 4 whole half-kilometres and the rest
        a.findViewById(R.id.tv_pace1).performClick();
        Workouts.settle();
        splits = ((ListView) a.findViewById(R.id.list_view1)).getAdapter();
        assertEquals(5, splits.getCount());
        assertTrue((Long) splits.getItem(0) < (Long) splits.getItem(3));

        // Expanding the map recomputes the splits on a worker thread. Holding the main queue's
        // lock stops that worker at its first post, so the screen is looked at mid-redraw: the
        // shown splits stay in step with the list view, and a unit tab still finds its splits.
        ListView list = a.findViewById(R.id.list_view1);
        SaveWorkoutActivityTest.tap(a.findViewById(R.id.iv_expand));
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(list.getCount(), list.getAdapter().getCount());
            a.findViewById(R.id.tv_pace2).performClick();
            assertEquals(3, list.getAdapter().getCount());
        }
        Workouts.settle();
        assertEquals(3, list.getAdapter().getCount());
        // a redraw shows the splits of the tab that is selected
        a.findViewById(R.id.tv_pace1).performClick();
        SaveWorkoutActivityTest.tap(a.findViewById(R.id.iv_expand));
        Workouts.settle();
        assertEquals(5, list.getAdapter().getCount());
    }

    /** J11: the GPX export writes a GPX 1.1 track of the workout's points with UTC times and offers it. */
    @Test
    public void gpxExport() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Workouts.resetFileProvider();
            long id = START + 860_000L;
            App.getInstance().getdblocation().addData(id, Workouts.run(START, "running", "Running"));
            HistoryActivity a = open(id).get();
            // a name with a space is refused with the rule
            shadowOf(a).clickMenuItem(R.id.mainitem6);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.edittext)).setText("park loop.gpx");
            dialog.findViewById(R.id.button_export).performClick();
            assertEquals(a.getString(R.string.info_error_filname),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
            assertFalse(new File(a.getExternalFilesDir(null), "RUNMASTER/GPX/park loop.gpx").exists());

            shadowOf(a).clickMenuItem(R.id.mainitem6);
            dialog = ShadowDialog.getLatestDialog();
            assertEquals("running_15_06_2026.gpx",
                    ((TextView) dialog.findViewById(R.id.edittext)).getText().toString());
            dialog.findViewById(R.id.button_export).performClick();

            File file = new File(a.getExternalFilesDir(null), "RUNMASTER/GPX/running_15_06_2026.gpx");
            assertTrue(file.exists());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            Element gpx = doc.getDocumentElement();
            assertEquals("gpx", gpx.getTagName());
            assertEquals("1.1", gpx.getAttribute("version"));
            assertEquals("http://www.topografix.com/GPX/1/1", gpx.getAttribute("xmlns"));
            NodeList pts = doc.getElementsByTagName("trkpt");
            assertEquals(Workouts.POINTS, pts.getLength());
            double lat = 52.5;
            for (int i = 0; i < Workouts.POINTS; i += 43) {
                Element p = (Element) pts.item(i);
                assertEquals(13.4, Double.parseDouble(p.getAttribute("lon")), 1e-9);
                assertTrue(Double.parseDouble(p.getAttribute("lat")) >= lat);
                lat = Double.parseDouble(p.getAttribute("lat"));
                String time = p.getElementsByTagName("time").item(0).getTextContent();
                assertEquals(Instant.ofEpochMilli(START + 2000L * i).toString(), time);
            }
            assertEquals("2026-06-15T08:00:00Z", ((Element) pts.item(0)).getElementsByTagName("time").item(0).getTextContent());

            Intent chooser = shadowOf(a).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("application/gpx", send.getType());
            assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static String text(HistoryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
