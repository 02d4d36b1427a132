/*
 * Walks the app from the launcher to every main page under Robolectric with native graphics. It
 * accepts the exact-alarm dialog, checks that MainActivity was the activity requested, builds
 * MainActivity from that intent, then pages through the view pager.
 */
package com.milenor.runmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;

import com.milenor.runmaster.activities.MainActivity;
import com.milenor.runmaster.activities.StartActivity;
import com.milenor.runmaster.fragments.ItemFragment3_Activity;
import com.milenor.runmaster.helper.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: opens the launcher, goes on as a user would and saves a screenshot
 * of each screen it reaches under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

    @Test
    public void tour() throws Exception {
        App app = App.getInstance();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Screens.save(start, "01_start");

        // Granted through the shadow application before the OK tap, so the permission checks the
        // tap triggers see these as held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);
        start.findViewById(R.id.okLayout).performClick();
        // Runs the work the click posted, such as showing the dialog, before the dialog is read.
        ShadowLooper.idleMainLooper();

        // Exact alarms are not allowed here: the permission dialog shows, and its button goes on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.save(dialog.getWindow().getDecorView(), "01b_exact_alarm_dialog");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Robolectric does not launch started activities itself; the intent is taken from the
        // shadow and MainActivity is built from it by hand.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Screens.save(main, "02_main");

        // MainActivity opens on the workout page; its map shows once ready
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        CustomViewPager pager = main.findViewById(R.id.viewpager);
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                instanceof ItemFragment3_Activity);
        Screens.save(main, "03_workout_page");

        // The user swipes through the other pages.
        String[] names = {"music", "statistics", "workout", "history", "trend"};
        // names has five entries, so a pager with more than five pages would make names[i] throw.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Index 2 is the workout page already saved as 03, so names[2] is never used.
            if (i == 2) continue;
            pager.setCurrentItem(i, false);
            // One simulated second lets each page's delayed work run before its screenshot.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Screens.save(main, "04_page_" + (i + 1) + "_" + names[i]);
        }
    }
}
