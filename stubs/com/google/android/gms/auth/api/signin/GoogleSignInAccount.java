// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth, not
// served): the account an API call is made for, with the scopes it was granted.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInAccount {
    private final String id;
    private final List<String> grantedScopes;

    public GoogleSignInAccount(String id, List<String> grantedScopes) {
        this.id = id;
        this.grantedScopes = Collections.unmodifiableList(new ArrayList<>(grantedScopes));
    }

    public String getId() {
        return id;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }
}
