/*
 * Checks the start screen's OK path with location, activity recognition and notification
 * permissions granted: with exact alarms allowed it opens MainActivity in a new, cleared task, and
 * without them it shows a dialog that opens the exact-alarm settings and goes on to MainActivity
 * on resume. Two more tests build MainActivity directly: its keep-screen-on window flag follows
 * the stored setting after a resume, and with fine location denied it starts StartActivity again.
 * setUp grants the permissions before building the start screen.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private ActivityController<StartActivity> controller;
    private Activity start;

    @Before
    public void setUp() {
        // Granted before the start screen is built; the last test denies fine location only.
        shadowOf(App.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        start = controller.get();
    }

    @Test
    public void okWithPermissionsOpensMainActivity() {
        // Each test sets whether exact alarms may be scheduled before the OK click, since the two
        // tests need opposite answers.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        start.findViewById(R.id.okLayout).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void exactAlarmDialogOpensSettingsThenRestarts() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        start.findViewById(R.id.okLayout).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The button is a view in the dialog's own layout, found by id, not one of the standard
        // dialog buttons.
        dialog.findViewById(R.id.button).performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(start).getNextStartedActivity().getAction());

        // Back from the system settings, the app goes on into MainActivity.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** The workout page's screen stays on while the setting is on (its default), and not once it is off. */
    @Test
    public void mainActivityKeepsTheScreenOnAsSet() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag leaves the flag's value when it is set and 0 when not, so both
        // asserts compare one bit.
        assertEquals(keepOn, main.get().getWindow().getAttributes().flags & keepOn);
        // Only the stored value changes; the flag must be cleared when the same activity is paused
        // and resumed.
        App.getInstance().getdbdata().setDBValue(App.getInstance().get_FLAG_APP_SCREEN_ON(), 0);
        main.pause().resume();
        assertEquals(0, main.get().getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void mainActivityWithoutPermissionsGoesBackToStart() {
        shadowOf(App.getInstance()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
