/*
 * Downloads a GPX document from a URL on a background thread, parses it with GPXParser and passes
 * the result to a GpxFetchedAndParsed listener. The constructor only stores the URL and the
 * listener and creates a single-thread executor, and execute does the work. The listener runs on
 * the worker thread and gets null when building the URL, connecting, reading or parsing fails.
 */
package com.milenor.runmaster.gpx.task;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.milenor.runmaster.gpx.GPXParser;
import com.milenor.runmaster.gpx.domain.Gpx;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

public class FetchAndParseGPXTask {

    public final GPXParser mParser;
    public final ExecutorService executor;
    public final String mGpxUrl;

    public final GpxFetchedAndParsed mListener;

    public FetchAndParseGPXTask(String gpxUrl, GpxFetchedAndParsed mListener) {
        mParser = new GPXParser();
        executor = Executors.newSingleThreadExecutor();

        this.mGpxUrl = gpxUrl;
        this.mListener = mListener;
    }

    public void execute() {

        // The job still runs after the shutdown call below. Calling execute a second time on the
        // same instance is rejected, because its executor is already shut down.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Gpx parsedGpx = null;
                try {
                    URL url = new URL(mGpxUrl);
                    // The connection is wrapped with Firebase Performance instrumentation, and the
                    // cast needs an http or https URL.
                    HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // The stream is closed and the connection let go whether the parse works or not.
                    try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                        parsedGpx = mParser.parse(in);
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
                mListener.onGpxFetchedAndParsed(parsedGpx);
            }
        });
        // The thread ends once the fetch has run.
        executor.shutdown();
    }

}
