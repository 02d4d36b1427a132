// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity
// (play-services-auth, not served): the consent screen that GoogleSignIn.requestPermissions
// starts for result. There are no Google accounts here, so it asks whether the app-local account
// may grant the requested scopes: Allow answers RESULT_OK with the scopes, Deny or back
// RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.account";
    public static final String EXTRA_SCOPES = "com.google.android.gms.auth.scopes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
        final ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        setResult(RESULT_CANCELED);
        new AlertDialog.Builder(this)
                .setTitle("Google Fit")
                .setMessage("Allow " + getApplicationInfo().loadLabel(getPackageManager()) + " (" + account
                        + ") to:\n" + TextUtils.join("\n", scopes == null ? new ArrayList<String>() : scopes))
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account)
                                .putStringArrayListExtra(EXTRA_SCOPES, scopes));
                    }
                })
                .setNegativeButton("Deny", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
