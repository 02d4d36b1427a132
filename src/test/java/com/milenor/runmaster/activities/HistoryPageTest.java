/*
 * Seeds two workouts 40 days apart, opens MainActivity, turns the pager to the history page and
 * checks the list, a row click and a refresh. Each entry is keyed by its end time (start plus 860
 * s). getEndTime returns that value, and the row click passes it as "locationobject". The refresh
 * stores a third workout directly and sends the recorder's ".valueschanged" broadcast. After that
 * the list is newest first, with a month header only on the first row of each month.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.fragments.ItemFragment4_History;
import com.milenor.runmaster.helper.CustomAdapter;
import com.milenor.runmaster.helper.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J9: the history page lists the saved workouts newest first; a tap opens HistoryActivity with
 * the workout's id; a save announced by the recorder (".valueschanged") shows up at once and
 * renews the all-time values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class HistoryPageTest {

    @Test
    public void listsNewestFirstAndOpensDetail() throws Exception {
        App app = App.getInstance();
        long day = 24 * 3600_000L;
        // Going 40 days back puts older in the month before newer, which the header check at the
        // end relies on.
        long older = HistoryActivityTest.START - 40 * day, newer = HistoryActivityTest.START;
        app.getdblocation().addData(older + 860_000L, Workouts.run(older, "biking", "Biking"));
        app.getdblocation().addData(newer + 860_000L, Workouts.run(newer, "running", "Running"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        CustomViewPager pager = main.findViewById(R.id.viewpager);
        // The history page's index is found by fragment type, so the test does not depend on page
        // order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i) instanceof ItemFragment4_History)
                pager.setCurrentItem(i, false);
        Workouts.settle();
        ItemFragment4_History page = null;
        // The last attached ItemFragment4_History is kept; if none is attached, page stays null
        // and the next line throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ItemFragment4_History) page = (ItemFragment4_History) f;
        ListView list = page.getView().findViewById(R.id.list_history);
        CustomAdapter adapter = (CustomAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(newer + 860_000L, (long) adapter.getItem(0).getEndTime());
        assertEquals(older + 860_000L, (long) adapter.getItem(1).getEndTime());
        // Lets the rows' map work finish before the screenshot and the thumbnail check.
        Workouts.settle();
        Screens.save(main, "history_list");
        // the rows' live maps stored their thumbnails (snapshot taken on the main thread)
        assertTrue(app.getdblocation().getData(newer + 860_000L).contains("base64String1"));

        // Position 0 is the newest workout, so the started intent carries newer's end time.
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newer + 860_000L, open.getLongExtra("locationobject", 0));

        // a save: the recorder stores the workout and announces it
        long latest = newer + 2 * day;
        app.getdblocation().addData(latest + 860_000L, Workouts.run(latest, "walking", "Walking"));
        // Cleared first, so the later assertion shows it was the broadcast that set the flag
        // again.
        app.resetAlltimeValuesChanged2();
        app.sendBroadcast(new Intent(app.get_BROADCAST_FROM_LOC_SERVICE()).putExtra(app.get_PACKAGE_NAME() + ".valueschanged", ""));
        Workouts.settle();
        adapter = (CustomAdapter) list.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(latest + 860_000L, (long) adapter.getItem(0).getEndTime());
        assertTrue(app.isAlltimeValuesChanged2());
        // month headers: June (2 workouts), May
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Lays the list out at a fixed 1080x1920 so its first three rows exist as children;
        // without a layout, getChildAt would return null.
        list.layout(0, 0, 1080, 1920);
        // Rows 0 and 1 (latest, newer) share June, so only row 0 shows a header; row 2 (older)
        // starts May.
        int[] header = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++)
            assertEquals(header[i], list.getChildAt(i).findViewById(R.id.tv_header).getVisibility());
        // Only the second all-time flag is expected to be set by this refresh; the first must
        // remain unset.
        assertFalse(app.isAlltimeValuesChanged1());
    }
}
