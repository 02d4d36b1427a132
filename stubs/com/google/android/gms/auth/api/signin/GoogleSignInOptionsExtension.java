// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
// (play-services-auth, not served): options an API adds to the sign-in (its scopes).
package com.google.android.gms.auth.api.signin;

import java.util.List;

public interface GoogleSignInOptionsExtension {
    List<String> getImpliedScopes();
}
