/*
 * Shows the voice-coach settings screen: a master switch, four per-metric switches each paired
 * with a number picker ranging 1 to 10, and a premium badge. loadData reads the stored settings
 * from DatabaseHandlerData into fields, and initViews builds the widgets from those fields.
 * saveData writes the widgets' current states back, and it runs only through exitActivity, which
 * the back key and the toolbar up button both call. The master switch gates the four switches and
 * their pickers; a non-premium user who turns it on is sent to PremiumActivity and the switch
 * flips back off. The pickers are restyled through reflection on private fields of the picker
 * class.
 */
package com.milenor.runmaster.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.helper.TransitionHelper;

import java.lang.reflect.Field;
import java.util.Objects;

import net.simonvt.numberpicker.NumberPicker;

public class VoiceCoachActivity extends AppCompatActivity {

    /**
     * Tag used when logging failures of the reflection-based picker styling.
     */
    private final String TAG = VoiceCoachActivity.class.getSimpleName();
    /**
     * Used directly as an sp size for the picker's EditText, and converted to pixels in dp14 for
     * the Paint, whose setTextSize takes pixels.
     */
    private final float sp14 = 14.0f;
    /**
     * Pixel value of 14sp, computed in onCreate before initViews, because setNumberPickerTextColor
     * reads it.
     */
    private float dp14;
    private Context context;
    /**
     * Obtained from the App object; every setting is read and written through getDBValue and
     * setDBValue with string keys.
     */
    private DatabaseHandlerData db;
    /**
     * Loaded from flag_inappbilling; decides whether the premium badge is shown and whether the
     * master switch may stay on.
     */
    private boolean isPremium;
    private SwitchCompat switch_1_enabl;
    private NumberPicker np_2_speed, np_3_dista, np_4_heart, np_5_time;
    private SwitchCompat switch_2_speed, switch_3_dista, switch_4_heart, switch_5_time;
    /**
     * Initial picker values; they default to 1 when unset, which is the pickers' minimum.
     */
    private int valueSpeed, valueDista, valueHeart, valueTime;
    /**
     * Initial switch states; they are applied at the end of initViews, after all listeners are
     * attached.
     */
    private boolean isVoice, isSpeed, isDistance, isHeartrate, isTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FinishActivity", "onCreate");
        setContentView(R.layout.activity_voicecoach);

        context = this;

        // Toolbar
        SpannableString s = new SpannableString(getResources().getString(R.string.title_21));
        // Draws the toolbar title at 80% of its normal size.
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // requireNonNull throws if the theme supplies no action bar, and the next line relies on
        // that check having passed.
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // DB
        App globals = ((App) getApplication());
        // The database handle must be set before loadData runs.
        db = globals.getdbdata();

        // convert to pixels for font-size
        dp14 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp14, getResources().getDisplayMetrics());

        // load data from DB
        loadData();

        // init views according to data obtained earlier
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back press is consumed, so the default back handling never finishes the
        // activity without saving. Other keys return false without calling super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitActivity();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar up arrow follows the same path as back, so the settings are saved here
            // too.
            case android.R.id.home:
                exitActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadData() {
        // Flags are stored as ints, and only exactly 1 counts as on. A missing entry defaults to
        // 0, which means off.
        isPremium = db.getDBValue("flag_inappbilling", 0) == 1;

        isVoice = db.getDBValue("flag_voice_enable", 0) == 1;
        isSpeed = db.getDBValue("flag_voice_speed", 0) == 1;
        isDistance = db.getDBValue("flag_voice_distance", 0) == 1;
        isHeartrate = db.getDBValue("flag_voice_heartrate", 0) == 1;
        isTime = db.getDBValue("flag_voice_time", 0) == 1;

        valueSpeed = db.getDBValue("value_voice_np_speed", 1);
        valueDista = db.getDBValue("value_voice_np_distance", 1);
        valueHeart = db.getDBValue("value_voice_np_heartrate", 1);
        valueTime = db.getDBValue("value_voice_np_time", 1);
    }

    private void initViews() {

        // premium
        AppCompatImageView iv_premium = findViewById(R.id.iv_premium_fit);
        // Premium users have the badge removed entirely; for everyone else, tapping it opens
        // PremiumActivity.
        if (isPremium) {
            iv_premium.setVisibility(View.GONE);
        } else {
            iv_premium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent().setClass(context, PremiumActivity.class));
                    // API 34 and above take the TransitionHelper branch. Older versions set a fade in/out with
                    // overridePendingTransition.
                    if (android.os.Build.VERSION.SDK_INT >= 34) {
                        TransitionHelper.applyOpenTransition(VoiceCoachActivity.this);
                    } else {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            });
        }

        // numberpickers
        np_2_speed = findViewById(R.id.np_2);
        np_3_dista = findViewById(R.id.np_3);
        np_4_heart = findViewById(R.id.np_4);
        np_5_time = findViewById(R.id.np_5);

        // Together with FOCUS_BLOCK_DESCENDANTS below, this keeps the picker's inner EditText from
        // taking focus, so values are chosen by scrolling rather than by typing.
        np_2_speed.setFocusable(false);
        np_2_speed.setWrapSelectorWheel(true);
        np_3_dista.setFocusable(false);
        np_3_dista.setWrapSelectorWheel(true);
        np_4_heart.setFocusable(false);
        np_4_heart.setWrapSelectorWheel(true);
        np_5_time.setFocusable(false);
        np_5_time.setWrapSelectorWheel(true);

        // The text color comes from a resource in a separate color module.
        setNumberPickerTextColor(np_2_speed, ContextCompat.getColor(context, com.milenor.color.R.color.colorText));
        setNumberPickerTextColor(np_3_dista, ContextCompat.getColor(context, com.milenor.color.R.color.colorText));
        setNumberPickerTextColor(np_4_heart, ContextCompat.getColor(context, com.milenor.color.R.color.colorText));
        setNumberPickerTextColor(np_5_time, ContextCompat.getColor(context, com.milenor.color.R.color.colorText));

        setDividerColor(np_2_speed);
        setDividerColor(np_3_dista);
        setDividerColor(np_4_heart);
        setDividerColor(np_5_time);

        np_2_speed.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_3_dista.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_4_heart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_5_time.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // setValue comes after setMinValue and setMaxValue, so the stored value is placed against
        // the final 1 to 10 range.
        np_2_speed.setMinValue(1);
        np_2_speed.setMaxValue(10);
        np_2_speed.setValue(valueSpeed);
        np_3_dista.setMinValue(1);
        np_3_dista.setMaxValue(10);
        np_3_dista.setValue(valueDista);
        np_4_heart.setMinValue(1);
        np_4_heart.setMaxValue(10);
        np_4_heart.setValue(valueHeart);
        np_5_time.setMinValue(1);
        np_5_time.setMaxValue(10);
        np_5_time.setValue(valueTime);
        // All pickers start disabled. The switch listeners re-enable them once the stored switch
        // states are applied at the end of this method.
        enableNumberPicker(np_2_speed, false);
        enableNumberPicker(np_3_dista, false);
        enableNumberPicker(np_4_heart, false);
        enableNumberPicker(np_5_time, false);

        // switches
        switch_1_enabl = findViewById(R.id.switch1);
        switch_2_speed = findViewById(R.id.switch2);
        switch_3_dista = findViewById(R.id.switch3);
        switch_4_heart = findViewById(R.id.switch4);
        switch_5_time = findViewById(R.id.switch5);
        // The per-metric switches start disabled; only the master switch's listener enables them.
        switch_2_speed.setEnabled(false);
        switch_3_dista.setEnabled(false);
        switch_4_heart.setEnabled(false);
        switch_5_time.setEnabled(false);

        switch_1_enabl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                // Example: a premium user turns the master switch on with speed checked and time
                // unchecked. All four switches become enabled, the speed picker is enabled, and
                // the time picker stays greyed.
                if (isChecked) {
                    if (!isPremium) {
                        startActivity(new Intent().setClass(context, PremiumActivity.class));
                        if (android.os.Build.VERSION.SDK_INT >= 34) {
                            TransitionHelper.applyOpenTransition(VoiceCoachActivity.this);
                        } else {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        // setChecked(false) re-enters this listener with isChecked false. That
                        // pass disables everything again, so nothing stays active for a
                        // non-premium user.
                        switch_1_enabl.setChecked(false);
                    } else {
                        switch_2_speed.setEnabled(true);
                        switch_3_dista.setEnabled(true);
                        switch_4_heart.setEnabled(true);
                        switch_5_time.setEnabled(true);
                        enableNumberPicker(np_2_speed, switch_2_speed.isChecked());
                        enableNumberPicker(np_3_dista, switch_3_dista.isChecked());
                        enableNumberPicker(np_4_heart, switch_4_heart.isChecked());
                        enableNumberPicker(np_5_time, switch_5_time.isChecked());
                    }
                } else {
                    switch_2_speed.setEnabled(false);
                    switch_3_dista.setEnabled(false);
                    switch_4_heart.setEnabled(false);
                    switch_5_time.setEnabled(false);
                    enableNumberPicker(np_2_speed, false);
                    enableNumberPicker(np_3_dista, false);
                    enableNumberPicker(np_4_heart, false);
                    enableNumberPicker(np_5_time, false);
                }
            }
        });
        // Each picker is enabled only while both its own switch and the master switch are on.
        switch_2_speed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                enableNumberPicker(np_2_speed, isChecked && switch_1_enabl.isChecked());
            }
        });
        switch_3_dista.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                enableNumberPicker(np_3_dista, isChecked && switch_1_enabl.isChecked());
            }
        });
        switch_4_heart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                enableNumberPicker(np_4_heart, isChecked && switch_1_enabl.isChecked());
            }
        });
        switch_5_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                enableNumberPicker(np_5_time, isChecked && switch_1_enabl.isChecked());
            }
        });

        // The sub-switches are set first, while the master switch is still off, so their listeners
        // keep the pickers disabled. The master switch is set last so its listener enables each
        // picker from the sub-switch states. If the stored master flag is on for a non-premium
        // user, this call opens PremiumActivity immediately and turns the switch back off.
        switch_2_speed.setChecked(isSpeed);
        switch_3_dista.setChecked(isDistance);
        switch_4_heart.setChecked(isHeartrate);
        switch_5_time.setChecked(isTime);
        switch_1_enabl.setChecked(isVoice);
    }

    private void exitActivity() {
        // The widget states are saved before finish, so leaving by back or up always persists
        // them.
        saveData();

        finish();
        // The closing transition is applied after finish, using TransitionHelper on API 34 and
        // above and a fade pair below that.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            TransitionHelper.applyCloseTransition(this);
        } else {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void saveData() {
        // The live widget states are stored, not the fields; the fields only hold the values
        // loaded at start.
        db.setDBValue("flag_voice_enable", switch_1_enabl.isChecked() ? 1 : 0);
        db.setDBValue("flag_voice_speed", switch_2_speed.isChecked() ? 1 : 0);
        db.setDBValue("flag_voice_distance", switch_3_dista.isChecked() ? 1 : 0);
        db.setDBValue("flag_voice_heartrate", switch_4_heart.isChecked() ? 1 : 0);
        db.setDBValue("flag_voice_time", switch_5_time.isChecked() ? 1 : 0);
        db.setDBValue("value_voice_np_speed", np_2_speed.getValue());
        db.setDBValue("value_voice_np_distance", np_3_dista.getValue());
        db.setDBValue("value_voice_np_heartrate", np_4_heart.getValue());
        db.setDBValue("value_voice_np_time", np_5_time.getValue());

    }

    private void setDividerColor(NumberPicker picker) {
        // Scans the picker class's declared fields for the private mSelectionDivider and replaces
        // it with a transparent drawable. If the field is absent, the loop ends with no change; if
        // setting it fails, the error is logged and the default divider remains. The loop stops at
        // the first match.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, ResourcesCompat.getDrawable(getResources(), R.drawable.np_numberpicker_selection_divider_transparent, null));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
                break;
            }
        }
    }

    // set NumberPicker text colors
    private void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Looks for the picker's EditText child. When it finds it, both the private
        // mSelectorWheelPaint and that EditText get the same color, a 14sp size and a normal
        // typeface. The Paint gets the pixel size dp14, and the TextView gets sp14 because
        // TextView.setTextSize interprets its argument as sp.
        int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // set Paint
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint mSelectorWheelPaint = ((Paint) selectorWheelPaintField.get(numberPicker));
                    mSelectorWheelPaint.setColor(color);
                    mSelectorWheelPaint.setTextSize(dp14);
                    mSelectorWheelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

                    ((EditText) child).setTextColor(color);
                    // This is the same child that was just matched as an EditText, cast to
                    // TextView for its size and typeface.
                    TextView tv = (TextView) numberPicker.getChildAt(i);
                    tv.setTextSize(sp14);
                    tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

                    numberPicker.invalidate();
                    // Stops after the first EditText is styled. If reflection throws, the error is
                    // logged and the loop moves on to later children.
                    return;
                } catch (Exception e) {
                    Log.w("setNumberPickerTextCol", e);
                    Log.d(TAG, e.toString());
                }
            }
        }
    }

    /**
     * A disabled picker is drawn at half opacity but keeps its value, which saveData still stores.
     */
    private void enableNumberPicker(NumberPicker np, boolean enable) {
        np.setEnabled(enable);
        np.setAlpha(enable ? 1.0f : 0.5f);
    }
}
