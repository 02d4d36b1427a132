/*
 * Serves a small GPX document from an in-process HTTP server on the loopback address and runs
 * FetchAndParseGPXTask against it, waiting on a latch for the listener's callback. One path
 * returns the document, which must parse into one track of two points. A second path has no
 * handler, and the listener must then receive null.
 */
package com.milenor.runmaster.gpx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milenor.runmaster.gpx.domain.Gpx;
import com.milenor.runmaster.gpx.domain.TrackPoint;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J29: a GPX file served over HTTP is fetched and parsed off the caller's thread. */
@RunWith(RobolectricTestRunner.class)
public class FetchAndParseGPXTaskTest {

    /**
     * One track with one segment of two points. Only the first point has an elevation.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<trk><name>river loop</name><trkseg>"
            + "<trkpt lat=\"48.1\" lon=\"11.5\"><ele>520.5</ele></trkpt>"
            + "<trkpt lat=\"48.2\" lon=\"11.6\"/>"
            + "</trkseg></trk></gpx>";

    /**
     * Starts the task and blocks the test thread until the listener fires or 10 s pass. A
     * one-element array carries the result out of the anonymous listener, because the locals it
     * captures must be final. A timeout fails the assertion, while a null result is simply
     * returned.
     */
    private static Gpx fetch(String url) throws InterruptedException {
        final Gpx[] result = new Gpx[1];
        final CountDownLatch done = new CountDownLatch(1);
        new FetchAndParseGPXTask(url, new GpxFetchedAndParsed() {
            @Override
            public void onGpxFetchedAndParsed(Gpx gpx) {
                result[0] = gpx;
                done.countDown();
            }
        }).execute();
        assertTrue("the listener is called", done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void servedGpxIsFetchedAndParsedAndAMissingOneGivesNull() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /route.gpx have a handler, so /missing.gpx gets the server's default
        // 404.
        server.createContext("/route.gpx", exchange -> {
            byte[] body = GPX.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/gpx+xml");
            // The body length is given up front, so the response is sent with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Gpx gpx = fetch(base + "/route.gpx");
            assertEquals(1, gpx.getTracks().size());
            List<TrackPoint> points = gpx.getTracks().get(0).getTrackSegments().get(0).getTrackPoints();
            assertEquals(2, points.size());
            assertEquals(11.6, points.get(1).getLongitude(), 0);

            // A 404 reaches the listener as null.
            assertNull(fetch(base + "/missing.gpx"));
        } finally {
            // Runs even when an assertion fails, so the server stops at once and frees its port.
            server.stop(0);
        }
    }
}
