/*
 * Stand-in for Firebase Performance Monitoring's URL wrapper (the Firebase backend is absent
 * here): opens the URL's stream directly, without timing it.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
