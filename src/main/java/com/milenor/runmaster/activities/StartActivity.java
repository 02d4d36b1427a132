/*
 * Entry screen that asks for the app's startup permissions when the OK image is tapped and then
 * continues into MainActivity as a new, cleared task. After the runtime permissions are granted on
 * API 31 and above, it also checks whether exact alarms may be scheduled; if not, it shows a
 * dialog that can open the system settings for that. isSetAlarmPermission records that settings
 * were opened, so the next onResume restarts into MainActivity whether or not the permission was
 * granted. Denial only logs and leaves the screen open so the user can tap OK again.
 */
package com.milenor.runmaster.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.milenor.runmaster.R;
import com.milenor.runmaster.helper.CustomTypefaceSpan;
import com.milenor.runmaster.helper.PermissionHelper;

import java.util.Objects;

public class StartActivity extends AppCompatActivity {
    private static final String TAG = "StartActivity";

    private Context context;
    private PermissionHelper permissionHelper;

    /**
     * Set only by the settings button in permissionAlarmDialog and read in onResume.
     */
    private boolean isSetAlarmPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        Log.d(TAG, "onCreate");

        context = this;

        String title = getResources().getString(R.string.app_name);
        // The app name is rendered in a font loaded from the assets folder through
        // CustomTypefaceSpan.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Spantaran.ttf");
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan("", typeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Objects.requireNonNull(getSupportActionBar()).setTitle(s);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayUseLogoEnabled(true);

        try {
            Objects.requireNonNull(getSupportActionBar()).setLogo(R.drawable.actionbar_logo);
        } catch (Exception e) {
            // If the logo cannot be set, every activity in the task is finished and the app
            // closes.
            finishAffinity();
        }

        AppCompatImageView okButton = findViewById(R.id.okLayout);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPermissions();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume ");

        // True only after the user was sent to the exact-alarm settings screen, so a plain first
        // resume does nothing.
        if(isSetAlarmPermission){
            restartApp();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        int keyCodeEvent = event.getKeyCode();
        if (keyCodeEvent == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_DOWN) {
                // Back closes the whole task instead of returning to an earlier screen.
                finishAffinity();
                return true;
            }
        }
        return false;
    }

    private void restartApp(){
        Intent i = new Intent( context, MainActivity.class );
        // CLEAR_TASK with NEW_TASK removes this activity and the rest of the task, so MainActivity
        // becomes the new root.
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );

        startActivity( i );
    }

    private void setPermissions() {
        String[] permissionsStart = new PermissionHelper().getPermissionsOnStart();

        // Null rationale and options mean the library's default request flow is used.
        Permissions.check(context, permissionsStart, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                Log.d(TAG, "Permissions.check onGranted()");

                if(!canSetAlarmPermission()){
                    permissionAlarmDialog();
                } else {
                    restartApp();
                }
            }

            @Override
            public void onDenied(){
                Log.d(TAG, "Permissions.check onDenied()");
            }
        });
    }

    /**
     * Returns true below API 31 and when no AlarmManager is available, so the alarm dialog appears
     * only when the check can run and fails.
     */
    private boolean canSetAlarmPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                return alarmManager.canScheduleExactAlarms();
            }
        }
        return true;
    }

    private void permissionAlarmDialog() {
        View dialogView = View.inflate(context, R.layout.dialog_permission, null);
        AppCompatTextView tvTitle = dialogView.findViewById(R.id.title);
        tvTitle.setText(getString(R.string.permission).toUpperCase());

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(context).create();

        alertDialog.setView(dialogView);

        // Despite its cancel label, the positive button continues into MainActivity without the
        // exact-alarm permission.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                restartApp();
                dialog.dismiss();
            }
        });

        AppCompatTextView btn = dialogView.findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
                // Set before dismissing so the return from settings triggers restartApp in
                // onResume.
                isSetAlarmPermission = true;
                alertDialog.dismiss();
            }
        });

        // Skips showing the dialog when the activity is already finishing, for example after
        // finishAffinity.
        if(!isFinishing()){
            alertDialog.show();
        }
    }
}
