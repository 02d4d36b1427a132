// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not served).
// Google accounts are absent here: getAccountForExtension gives the app-local account that the
// real call returns for an extension, carrying the extension's scopes. requestPermissions starts
// the stand-in's consent screen (internal.SignInHubActivity) for result, as the real call does.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.ArrayList;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        return new GoogleSignInAccount("<<default account>>", extension.getImpliedScopes());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          GoogleSignInOptionsExtension extension) {
        Intent intent = new Intent(activity, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_ACCOUNT, account.getId())
                .putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, new ArrayList<>(extension.getImpliedScopes()));
        activity.startActivityForResult(intent, requestCode);
    }
}
