/*
 * Stand-in for Firebase Performance Monitoring's URL wrapper (the Firebase backend is absent
 * here): hands back the connection or the URL's stream as they are, without timing them.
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

    /** Returns the given URLConnection unchanged. */
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
