/*
 * Drives the settings, voice coach and equipment screens under Robolectric and checks what each
 * one writes to the data and equipment databases it gets from App. setUp runs before every test
 * and sets the premium flag and the five voice flags to 0, then deletes every equipment row, so
 * each test starts as an unpaid user with no equipment. Interactions are clicks, spinner
 * selections, key events or the touch helper, usually followed by idling the main looper before
 * the database or the next started activity is read. Stored equipment items are read back by
 * parsing their JSON with Gson into EquipmentObject.
 */
package com.milenor.runmaster.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.gson.Gson;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.Screens;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerEquipment;
import com.milenor.runmaster.equipment.EquipmentObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** J20 settings, J21 voice coach, J22 equipment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    /**
     * Set again in setUp for every test: data holds flags and values under text keys, and
     * equipment holds one JSON string per item, listed as string ids and read by long id.
     */
    private App app;
    private DatabaseHandlerData data;
    private DatabaseHandlerEquipment equipment;

    @Before
    public void setUp() {
        app = App.getInstance();
        data = app.getdbdata();
        equipment = app.getdbequipment();
        // Forces the unpaid state for every test; the equipment test's premium dialog on a second
        // item depends on it, and voiceCoachPremiumIsStored sets it back to 1 itself.
        data.setDBValue(app.get_FLAG_INAPPBILLING(), 0);
        // Zeroing these keys means the voice values asserted after leaving the coach screen can
        // only come from that test's own clicks.
        for (String key : new String[]{"flag_voice_enable", "flag_voice_speed", "flag_voice_distance",
                "flag_voice_heartrate", "flag_voice_time"}) {
            data.setDBValue(key, 0);
        }
        // getAllData returns ids as strings, hence the parse; an empty table lets the equipment
        // tests expect exactly one row after their first save.
        List<String> ids = equipment.getAllData();
        for (String id : ids) {
            equipment.deleteData(Long.parseLong(id));
        }
    }

    /** J20: what is changed on the screen is stored under the keys its readers use. */
    @Test
    public void settingsAreStored() throws Exception {
        // Both flags start at 1, so the later reads of 0 show a change made by the screen's switch
        // and spinner rather than a default.
        data.setDBValue(app.get_FLAG_APP_COUNTDOWN(), 1);
        data.setDBValue(app.get_FLAG_APP_KMH(), 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.save(settings, "wtd_06_settings");

        ((SwitchCompat) settings.findViewById(R.id.sw_countdown)).performClick();
        ((Spinner) settings.findViewById(R.id.sp_units)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.sp_autopause_sen)).setSelection(2);
        ((SwitchCompat) settings.findViewById(R.id.sw_autopause)).performClick();
        ((EditText) settings.findViewById(R.id.ed_weight)).setText("82");
        ((EditText) settings.findViewById(R.id.ed_zone3)).setText("150");
        // Runs whatever the screen posted to the main looper after these edits before any value is
        // read back.
        ShadowLooper.idleMainLooper();

        // Each read passes a default that differs from the expected value (1 for an expected 0, 0
        // or 1 otherwise), so a key that was never written fails instead of matching the default.
        assertEquals(0, data.getDBValue(app.get_FLAG_APP_COUNTDOWN(), 1));
        assertEquals(0, data.getDBValue(app.get_FLAG_APP_KMH(), 1));
        assertEquals(2, data.getDBValue(app.get_FLAG_APP_AUTOPAUSE_SEN(), 1));
        assertEquals(1, data.getDBValue(app.get_FLAG_APP_AUTOPAUSE(), 0));
        // The typed text "82" must come back as the integer 82, and "150" below as 150, under the
        // keys other code reads.
        assertEquals(82, data.getDBValue(app.get_STRING_USER_WEIGHT(), 0));
        assertEquals(150, data.getDBValue(app.get_VALUE_USER_ZONE3(), 0));

        // The equipment row starts the list screen as a plain activity start, so
        // getNextStartedActivity sees it.
        settings.findViewById(R.id.tv_equipment).performClick();
        assertEquals(EquipmentListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** J26: turning Google Fit on asks the sign-in for write access; the answer sets the flag. */
    @Test
    public void googleFitSwitchAsksSignIn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat fit = settings.findViewById(R.id.sw_fit);
        fit.performClick();
        // The switch starts the sign-in for a result with the Google Fit request code; the flag
        // stays 0 until an answer comes back.
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(app.get_RC_GOOGLE_FIT_SIGNIN(), ask.requestCode);
        assertEquals(0, data.getDBValue(app.get_FLAG_APP_FIT(), 0));

        // Allowed on the consent screen: the flag is stored.
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, ask.intent).setup().get();
        // The sign-in hub shows an alert dialog; its positive button grants access, and idling the
        // looper lets the hub finish with a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(hub.isFinishing());
        // Passes the hub's own result code and intent back to the settings screen as the system
        // would on return; this delivery is what stores the flag.
        shadowOf(settings).receiveResult(ask.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        assertEquals(1, data.getDBValue(app.get_FLAG_APP_FIT(), 0));

        // Off, then on again but denied: the flag stays 0 and the switch goes back off.
        fit.performClick();
        // Switching off writes 0 straight away with no sign-in; the default of 1 makes a missing
        // write fail.
        assertEquals(0, data.getDBValue(app.get_FLAG_APP_FIT(), 1));
        fit.performClick();
        ask = shadowOf(settings).getNextStartedActivityForResult();
        // A cancelled result with no data is the denied case: the flag must stay 0 and the switch
        // must be unchecked again.
        shadowOf(settings).receiveResult(ask.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(0, data.getDBValue(app.get_FLAG_APP_FIT(), 1));
        assertFalse(fit.isChecked());
    }

    /** J21: an unpaid user who turns the voice coach on is sent to the premium screen. */
    @Test
    public void voiceCoachUnpaidGoesToPremium() throws Exception {
        // With premium at 0 from setUp, this screen runs as an unpaid user.
        VoiceCoachActivity coach = Robolectric.buildActivity(VoiceCoachActivity.class).setup().get();
        Screens.save(coach, "wtd_07_voice_coach");
        SwitchCompat master = coach.findViewById(R.id.switch1);
        // The unpaid click must open the premium screen, checked by class name, and leave the
        // master switch unchecked.
        master.performClick();
        Intent next = shadowOf(coach).getNextStartedActivity();
        assertEquals("com.milenor.runmaster.activities.PremiumActivity", next.getComponent().getClassName());
        assertFalse(master.isChecked());
        // Back is sent through onKeyDown because the screen stores its values on leaving; even
        // after that save the enable flag must still be 0.
        coach.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, data.getDBValue("flag_voice_enable", 0));
    }

    /** J21: a premium user's switches and wheels are stored on leaving. */
    @Test
    public void voiceCoachPremiumIsStored() {
        // Set before the screen is built, so the activity starts in the paid state.
        data.setDBValue(app.get_FLAG_INAPPBILLING(), 1);
        VoiceCoachActivity coach = Robolectric.buildActivity(VoiceCoachActivity.class).setup().get();
        ((SwitchCompat) coach.findViewById(R.id.switch1)).performClick();
        ((SwitchCompat) coach.findViewById(R.id.switch3)).performClick();
        // After switch3 is turned on, this wheel must be enabled; the 5 set here is what
        // value_voice_np_distance holds after leaving.
        NumberPicker distance = coach.findViewById(R.id.np_3);
        assertTrue(distance.isEnabled());
        distance.setValue(5);
        // A paid user's click must not open any screen.
        assertNull(shadowOf(coach).getNextStartedActivity());
        coach.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, data.getDBValue("flag_voice_enable", 0));
        assertEquals(1, data.getDBValue("flag_voice_distance", 0));
        // Speed stays 0 because its switch was never clicked, while enable and distance were each
        // clicked once from 0.
        assertEquals(0, data.getDBValue("flag_voice_speed", 0));
        assertEquals(5, data.getDBValue("value_voice_np_distance", 1));
    }

    /** J22: add with a preset, activate, the premium gate on a second item, edit and delete. */
    @Test
    public void equipmentAddEditActivateDelete() throws Exception {
        // The controller is kept so the list can be paused and resumed later, which is when it
        // shows the current rows.
        ActivityController<EquipmentListActivity> listController = Robolectric.buildActivity(EquipmentListActivity.class).setup();
        EquipmentListActivity list = listController.get();
        // The add button is pressed with the touch helper's down and up events rather than
        // performClick.
        touch(list.findViewById(R.id.add));
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(EquipmentEditItemActivity.class.getName(), add.getComponent().getClassName());

        // Built from the intent the list started, as the system would launch it.
        EquipmentEditItemActivity edit = Robolectric.buildActivity(EquipmentEditItemActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.ed_name)).setText("Trail shoes");
        // Picks the third preset picture; the stored item must carry picture id 2 and an icon
        // string longer than 10 characters.
        touch(edit.findViewById(R.id.iv_equipment3));
        Screens.save(edit, "wtd_08_equipment_edit");
        touch(edit.findViewById(R.id.ok));
        assertTrue(edit.isFinishing());
        // setUp emptied the table, so exactly one id means the OK press saved one new row.
        List<String> ids = equipment.getAllData();
        assertEquals(1, ids.size());
        long id = Long.parseLong(ids.get(0));
        EquipmentObject stored = new Gson().fromJson(equipment.getData(id), EquipmentObject.class);
        assertEquals("Trail shoes", stored.get_equipment_name());
        assertEquals(2, (int) stored.get_equipment_picture_id());
        assertTrue(stored.get_equipment_icon().length() > 10);

        // The list was built before the item existed; the pause and resume is what makes it show
        // the saved row, giving a count of 1.
        listController.pause().resume();
        ListView lv = list.findViewById(R.id.list_view);
        assertEquals(1, lv.getCount());
        // Tapping the row marks the item active, read back as isactive 1 from its stored JSON.
        shadowOf(lv).performItemClick(0);
        assertEquals(1, (int) new Gson().fromJson(equipment.getData(id), EquipmentObject.class).get_equipment_isactive());
        // Moves the main looper clock on by 300 ms so delayed work posted by the tap runs before
        // the screen is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.save(list, "wtd_09_equipment_list");

        // A second item needs premium for an unpaid user.
        touch(list.findViewById(R.id.add));
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog premium = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        premium.dismiss();

        // Long-press: edit.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        // The edit intent carries the row id under this extra key as spelt; the default of -1
        // makes a missing extra fail.
        assertEquals(id, editIntent.getLongExtra("equipmentopject", -1));
        EquipmentEditItemActivity edit2 = Robolectric.buildActivity(EquipmentEditItemActivity.class, editIntent).setup().get();
        assertEquals("Trail shoes", ((EditText) edit2.findViewById(R.id.ed_name)).getText().toString());
        ((EditText) edit2.findViewById(R.id.ed_name)).setText("Road shoes");
        touch(edit2.findViewById(R.id.ok));
        // The second OK must rewrite the same row id, not add a row.
        assertEquals("Road shoes", new Gson().fromJson(equipment.getData(id), EquipmentObject.class).get_equipment_name());

        // Long-press: delete.
        listController.pause().resume();
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the table and the list view are checked, so the delete has to reach the database
        // and the list.
        assertEquals(0, equipment.getAllData().size());
        assertEquals(0, lv.getCount());
    }

    /** J22: an imported photo is stored with the item, and the closing screen still draws it. */
    @Test
    public void equipmentPhotoIsStoredAndDrawnWhileClosing() throws Exception {
        // A 120 by 80 red PNG is written to the cache folder so its file URI can be given back as
        // the picker's answer.
        File photo = new File(app.getCacheDir(), "shoe.png");
        Bitmap shoe = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        shoe.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shoe.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EquipmentEditItemActivity edit = Robolectric.buildActivity(EquipmentEditItemActivity.class).setup().get();
        // Touching this layout starts a picker for a result; its intent is passed back with
        // receiveResult so the answer matches that request.
        touch(edit.findViewById(R.id.layout_share2));
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        touch(edit.findViewById(R.id.ok));
        assertTrue(edit.isFinishing());
        Screens.save(edit, "equipment_photo_closing"); // the window draws on while it closes
        EquipmentObject stored = new Gson().fromJson(equipment.getData(Long.parseLong(equipment.getAllData().get(0))), EquipmentObject.class);
        // An imported photo is stored with picture id -1, where a preset gave id 2 in the other
        // test.
        assertEquals(-1, (int) stored.get_equipment_picture_id());
    }

    /**
     * Sends ACTION_DOWN and then ACTION_UP at point (1, 1) with the same down time and an event
     * time 50 ms later, so the view sees one tap; idling the looper then runs any click work
     * posted on release.
     */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }
}
