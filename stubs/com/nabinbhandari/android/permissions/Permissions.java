/*
 * Stand-in for the permissions library com.nabinbhandari.android:permissions (not served here),
 * written from this app's callers. check() answers at once when every permission is held, else it
 * asks the system through a transparent activity and reports the user's answer to the handler.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {

    private static PermissionHandler pendingHandler;

    private Permissions() {
    }

    /**
     * The rationale argument is ignored in this stub, whereas the library shows it in a dialog
     * before asking again for permissions the user has already refused.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        pendingHandler = handler;
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        if (options != null && options.createNewTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static void deliver(boolean granted) {
        PermissionHandler handler = pendingHandler;
        pendingHandler = null;
        if (handler == null) {
            return;
        }
        if (granted) {
            handler.onGranted();
        } else {
            handler.onDenied();
        }
    }

    public static class Options {
        boolean createNewTask;

        public Options setCreateNewTask(boolean createNewTask) {
            this.createNewTask = createNewTask;
            return this;
        }
    }

    /** Asks the system for the permissions and finishes with the answer. */
    public static class PermissionsActivity extends Activity {
        static final String EXTRA_PERMISSIONS = "permissions";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            finish();
            deliver(granted);
        }
    }
}
