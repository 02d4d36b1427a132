/*
 * Checks the countdown's timing and how it ends. A receiver records the startaftercountdown extras
 * sent on the activity broadcast action, while the looper clock is moved forward in steps. At 3.3
 * s the display reads 8, and nothing has been sent by 10.3 s. By 11.3 s exactly one "start" has
 * arrived and the activity is finishing.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The countdown ends with the broadcast the workout page listens for (ItemFragment3_Activity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountdownActivityTest {

    @Test
    public void countdownEndTellsThePageToStart() throws Exception {
        App app = App.getInstance();
        final String key = app.get_PACKAGE_NAME() + ".startaftercountdown";
        final List<String> received = new ArrayList<>();
        // registered as the page registers its receiver
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying the key are recorded, and others on the same action are
                // ignored, so the list holds just the countdown's result.
                if (intent.hasExtra(key)) received.add(intent.getStringExtra(key));
            }
        }, new IntentFilter(app.get_BROADCAST_FROM_ACTIVITY()), ContextCompat.RECEIVER_NOT_EXPORTED);

        CountdownActivity activity = Robolectric.buildActivity(CountdownActivity.class).setup().get();
        AppCompatTextView number = activity.findViewById(R.id.tv_countdown);
        // Moves the simulated clock 3.3 s so the posted ticks run without any real waiting.
        ShadowLooper.idleMainLooper(800 + 2500, TimeUnit.MILLISECONDS);
        assertEquals("8", number.getText().toString());
        Screens.save(activity, "countdown");

        ShadowLooper.idleMainLooper(7000, TimeUnit.MILLISECONDS);
        // At 10.3 s the start has not been sent yet; the next second brings it.
        assertTrue(received.isEmpty());
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(List.of("start"), received);
        assertTrue(activity.isFinishing());
    }
}
