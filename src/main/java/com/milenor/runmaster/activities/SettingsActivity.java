package com.milenor.runmaster.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.FitnessOptions;
import com.milenor.runmaster.App;
import com.milenor.runmaster.R;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.googlefit.GoogleFitHelper;
import com.milenor.runmaster.helper.TransitionHelper;

/**
 * The app settings: the flags and user data that the workout page, the location service, the
 * history and the charts read from the data DB, with the readers' defaults. Every change is
 * stored at once. Voice coach and equipment are opened from here.
 */
public class SettingsActivity extends AppCompatActivity {

    private App mApp;
    private DatabaseHandlerData db;
    private SwitchCompat swFit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mApp = App.getInstance();
        db = mApp.getdbdata();

        // Units: km/h is stored as 1 (the readers' default), miles as 0.
        bindSpinner(R.id.sp_units, R.array.settings_units_array,
                db.getDBValue(mApp.get_FLAG_APP_KMH(), 1) == 1 ? 0 : 1, new Store() {
                    @Override
                    public void store(int position) {
                        db.setDBValue(mApp.get_FLAG_APP_KMH(), position == 0 ? 1 : 0);
                    }
                });
        bindSwitch(R.id.sw_screen_on, mApp.get_FLAG_APP_SCREEN_ON(), 1);
        bindSwitch(R.id.sw_map_north, mApp.get_FLAG_APP_MAP_NORTH(), 0);
        bindSwitch(R.id.sw_countdown, mApp.get_FLAG_APP_COUNTDOWN(), 1);
        bindSwitch(R.id.sw_longclick, mApp.get_FLAG_APP_LONGCLICK(), 0);
        bindSwitch(R.id.sw_autopause, mApp.get_FLAG_APP_AUTOPAUSE(), 0);
        bindSwitch(R.id.sw_autopause_vib, mApp.get_FLAG_APP_AUTOPAUSE_VIB(), 0);
        // Sensitivity 0..2 (low, medium, high threshold), default 1.
        bindSpinner(R.id.sp_autopause_sen, R.array.settings_autopause_sen_array,
                db.getDBValue(mApp.get_FLAG_APP_AUTOPAUSE_SEN(), 1), new Store() {
                    @Override
                    public void store(int position) {
                        db.setDBValue(mApp.get_FLAG_APP_AUTOPAUSE_SEN(), position);
                    }
                });

        swFit = findViewById(R.id.sw_fit);
        swFit.setChecked(db.getDBValue(mApp.get_FLAG_APP_FIT(), 0) == 1);
        swFit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    requestGoogleFitSignIn();
                } else {
                    db.setDBValue(mApp.get_FLAG_APP_FIT(), 0);
                }
            }
        });

        // Gender: 0 male (default), 1 female, as CalorieUtils reads it.
        bindSpinner(R.id.sp_gender, R.array.settings_gender_array,
                db.getDBValue(mApp.get_STRING_USER_GENDER(), mApp.get_STRING_USER_GENDER_DEFAULT()) == 0 ? 0 : 1,
                new Store() {
                    @Override
                    public void store(int position) {
                        db.setDBValue(mApp.get_STRING_USER_GENDER(), position);
                    }
                });
        bindNumber(R.id.ed_weight, mApp.get_STRING_USER_WEIGHT(), mApp.get_STRING_USER_WEIGHT_DEFAULT());
        bindNumber(R.id.ed_hfmax, mApp.get_STRING_USER_HFMAX(), mApp.get_STRING_USER_HFMAX_DEFAULT());
        int[] zoneIds = {R.id.ed_zone1, R.id.ed_zone2, R.id.ed_zone3, R.id.ed_zone4, R.id.ed_zone5};
        int[] zoneLabels = {R.id.ed_zone1_label, R.id.ed_zone2_label, R.id.ed_zone3_label, R.id.ed_zone4_label, R.id.ed_zone5_label};
        String[] zoneKeys = {mApp.get_VALUE_USER_ZONE1(), mApp.get_VALUE_USER_ZONE2(), mApp.get_VALUE_USER_ZONE3(),
                mApp.get_VALUE_USER_ZONE4(), mApp.get_VALUE_USER_ZONE5()};
        for (int i = 0; i < zoneIds.length; i++) {
            ((AppCompatTextView) findViewById(zoneLabels[i])).setText(getString(R.string.settings_zone, i + 1));
            // The history and trend pages default the zones to 100, 120, 140, 160 and 180 bpm.
            bindNumber(zoneIds[i], zoneKeys[i], 100 + 20 * i);
        }

        findViewById(R.id.tv_voice_coach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(VoiceCoachActivity.class);
            }
        });
        findViewById(R.id.tv_equipment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(EquipmentListActivity.class);
            }
        });
    }

    /**
     * The single call site of the Google Fit sign-in: asks for the write access the upload needs
     * (started for result with RC_GOOGLE_FIT_SIGNIN); onActivityResult below then stores the flag
     * (or turns the switch back off).
     */
    private void requestGoogleFitSignIn() {
        FitnessOptions fitnessOptions = GoogleFitHelper.getFitnessOptions();
        GoogleSignIn.requestPermissions(this, mApp.get_RC_GOOGLE_FIT_SIGNIN(),
                GoogleSignIn.getAccountForExtension(this, fitnessOptions), fitnessOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == mApp.get_RC_GOOGLE_FIT_SIGNIN()) {
            boolean signedIn = resultCode == RESULT_OK;
            db.setDBValue(mApp.get_FLAG_APP_FIT(), signedIn ? 1 : 0);
            if (!signedIn) {
                swFit.setChecked(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (db.getDBValue(mApp.get_FLAG_APP_SCREEN_ON(), 1) == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            TransitionHelper.applyCloseTransition(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        TransitionHelper.applyOpenTransition(this);
    }

    private interface Store {
        void store(int position);
    }

    private void bindSwitch(int viewId, final String key, int defaultValue) {
        SwitchCompat sw = findViewById(viewId);
        sw.setChecked(db.getDBValue(key, defaultValue) == 1);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                db.setDBValue(key, isChecked ? 1 : 0);
            }
        });
    }

    private void bindSpinner(int viewId, int arrayId, int selection, final Store store) {
        AppCompatSpinner spinner = findViewById(viewId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                store.store(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Whole numbers; an empty or zero field keeps the stored value. */
    private void bindNumber(int viewId, final String key, int defaultValue) {
        AppCompatEditText edit = findViewById(viewId);
        edit.setText(String.valueOf(db.getDBValue(key, defaultValue)));
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString().trim());
                    if (value > 0) {
                        db.setDBValue(key, value);
                    }
                } catch (NumberFormatException e) {
                    // not a number (yet): nothing stored
                }
            }
        });
    }
}
