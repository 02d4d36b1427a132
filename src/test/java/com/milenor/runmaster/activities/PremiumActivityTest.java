/*
 * Opens PremiumActivity with no billing store present, checks the six-page pager and its next-page
 * arrow, then taps the first subscription. With billing not ready, the tap must only show a toast.
 * The activity stays open, and the in-app-billing flag in the data database stays 0.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.helper.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumActivityTest {

    @Test
    public void showsPagesAndNoPurchaseCompletesWithoutStore() throws Exception {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Runs the work the activity posted during setup before the pager is inspected.
        ShadowLooper.idleMainLooper();
        CustomViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        Screens.save(activity, "premium_1");

        activity.findViewById(R.id.iv_nextpage).performClick();
        assertEquals(1, pager.getCurrentItem());

        // A tap on a subscription: the store is absent, so billing is not ready.
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp, making a zero-length press at (1,1) inside the
        // subscription layout.
        activity.findViewById(R.id.layout_subs1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.findViewById(R.id.layout_subs1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
        // A value of 0 here means no purchase was recorded despite the tap.
        assertEquals(0, App.getInstance().getdbdata().getDBValue(App.getInstance().get_FLAG_INAPPBILLING(), 0));
    }
}
