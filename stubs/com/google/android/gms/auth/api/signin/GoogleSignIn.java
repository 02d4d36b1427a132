// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not served).
// Google accounts are absent here: getAccountForExtension gives the app-local account that the
// real call returns for an extension, carrying the extension's scopes.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
        return new GoogleSignInAccount("<<default account>>", extension.getImpliedScopes());
    }
}
