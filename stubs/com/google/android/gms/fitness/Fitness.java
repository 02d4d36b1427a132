// Stand-in for com.google.android.gms.fitness.Fitness (play-services-fitness, not served).
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
    private Fitness() {
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        // The context is ignored; the client only keeps the account, whose scopes insertSession
        // checks.
        return new SessionsClient(account);
    }
}
