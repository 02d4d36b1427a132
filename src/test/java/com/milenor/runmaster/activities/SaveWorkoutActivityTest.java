/*
 * Before each test, puts a finished run into the data database under the app's temporary workout
 * id, opens SaveWorkoutActivity on that id and drives it with raw taps. Results are read back from
 * the broadcasts the shadow application recorded, taking the last one on the activity action. For
 * save, they are also read from the JSON stored under the same id, decoded with Gson into
 * LocationObject. HistoryActivityTest shares tap.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.locationobject.LocationObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * J7: the save screen after a workout. Save stores mood, landscape and notes with the temporary
 * workout and sends the recorder its ".saveWorkout" command; discard sends "nosave"; share opens
 * ShareActivity, and leaving that comes back here, so the workout still ends saved or discarded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class SaveWorkoutActivityTest {

    private App app;
    private long id;

    /**
     * Runs before each test, so every case starts from the same stored run under the temporary id.
     */
    @Before
    public void putFinishedWorkout() {
        app = App.getInstance();
        id = app.get_LOCATIONOBJECT_TEMP();
        // Uses the same START and route as the history tests, so the screen has a full workout to
        // show.
        app.getdbdata().setDBValue(String.valueOf(id), Workouts.run(HistoryActivityTest.START, "running", "Running"));
    }

    private SaveWorkoutActivity open() throws InterruptedException {
        SaveWorkoutActivity a = Robolectric.buildActivity(SaveWorkoutActivity.class,
                new Intent(app, SaveWorkoutActivity.class).putExtra("locationobject", id)).setup().get();
        Workouts.settle();
        return a;
    }

    @Test
    public void saveSendsSaveWorkoutWithMoodLandscapeNotes() throws Exception {
        SaveWorkoutActivity a = open();
        Screens.save(a, "save_workout");
        tap(a.findViewById(R.id.iv_smiley4));
        tap(a.findViewById(R.id.iv_landscape2));
        ((EditText) a.findViewById(R.id.ed_notes)).setText("windy");
        tap(a.findViewById(R.id.ok));

        Intent sent = last(app.get_BROADCAST_FROM_ACTIVITY());
        assertEquals(id, sent.getLongExtra(app.get_PACKAGE_NAME() + ".saveWorkout", 0));
        // The default here is true, so reading false proves the extra was sent as false rather
        // than left out.
        assertFalse(sent.getBooleanExtra(app.get_PACKAGE_NAME() + ".saveWorkoutToFIt", true));
        LocationObject stored = new Gson().fromJson(app.getdbdata().getData(id), LocationObject.class);
        assertEquals(4, (int) stored.get_iv_smileyID());
        assertEquals(2, (int) stored.get_iv_landscapeID());
        assertEquals("windy", stored.getNotesString());
        // the map as shown is stored with the workout as its thumbnail
        assertNotNull(stored.getMapBitmap());
        assertTrue(a.isFinishing());
    }

    @Test
    public void discardSendsNosave() throws Exception {
        SaveWorkoutActivity a = open();
        tap(a.findViewById(R.id.cancel));
        Intent sent = last(app.get_BROADCAST_FROM_ACTIVITY());
        assertEquals("nosave", sent.getStringExtra(app.get_PACKAGE_NAME() + ".status"));
        assertFalse(sent.hasExtra(app.get_PACKAGE_NAME() + ".saveWorkout"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareComesBackToSaveOrDiscard() throws Exception {
        SaveWorkoutActivity a = open();
        tap(a.findViewById(R.id.share));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // This flag lets ShareActivity send the user back to the save screen on back, as checked
        // below.
        assertTrue(share.getBooleanExtra("fromSaveWorkoutActivity", false));
        assertTrue(a.isFinishing());

        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // Goes through the back dispatcher, so the activity's registered back callback runs.
        s.getOnBackPressedDispatcher().onBackPressed();
        // ShareActivity starts a new SaveWorkoutActivity for the same id, since the first one
        // finished when share was tapped.
        Intent back = shadowOf(s).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(SaveWorkoutActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(id, back.getLongExtra("locationobject", 0));
    }

    /**
     * Scans from the end so the newest matching broadcast wins, and throws if none was sent on
     * that action.
     */
    private Intent last(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--)
            if (action.equals(intents.get(i).getAction())) return intents.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    /**
     * Dispatches a down and then an up 50 ms later at (5,5), so both touch listeners and the click
     * a view fires on release run.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
