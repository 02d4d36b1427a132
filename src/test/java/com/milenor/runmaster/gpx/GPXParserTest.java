/*
 * Feeds GPX documents held in strings to GPXParser as UTF-8 byte streams and checks the Gpx tree
 * it builds: tracks split into segments of points with latitude, longitude, optional elevation and
 * time, and routes made of points. The last test passes a set of bad inputs and requires each one
 * to end in an XmlPullParserException that carries a message.
 */
package com.milenor.runmaster.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milenor.runmaster.gpx.domain.Gpx;
import com.milenor.runmaster.gpx.domain.RoutePoint;
import com.milenor.runmaster.gpx.domain.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPXParserTest {

    /**
     * Encodes the text as UTF-8 and parses it with a new GPXParser on each call.
     */
    private static Gpx parse(String xml) throws Exception {
        return new GPXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsTrackSegmentsWithElevationAndTime() throws Exception {
        // Metadata and a waypoint come before the track, and the assertions below count only
        // tracks and routes. The second point carries only extensions, and the second segment
        // holds a single self-closing point.
        Gpx gpx = parse("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<metadata><name>m</name></metadata><wpt lat=\"1\" lon=\"2\"/>"
                + "<trk><name>run</name><trkseg>"
                + "<trkpt lat=\"48.1\" lon=\"11.5\"><ele>520.5</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"48.2\" lon=\"11.6\"><extensions><x>1</x></extensions></trkpt>"
                + "</trkseg><trkseg><trkpt lat=\"-33.9\" lon=\"151.2\"/></trkseg></trk></gpx>");
        assertEquals(0, gpx.getRoutes().size());
        assertEquals(1, gpx.getTracks().size());
        assertEquals(2, gpx.getTracks().get(0).getTrackSegments().size());
        List<TrackPoint> first = gpx.getTracks().get(0).getTrackSegments().get(0).getTrackPoints();
        assertEquals(2, first.size());
        assertEquals(48.1, first.get(0).getLatitude(), 0);
        assertEquals(11.5, first.get(0).getLongitude(), 0);
        assertEquals(520.5, first.get(0).getElevation(), 0);
        // The expected millis are the instant in the time element read as UTC, as its trailing Z
        // marks.
        assertEquals(1714557600000L, first.get(0).getTime().getMillis());
        // A point with no ele element gives a null elevation, not zero.
        assertNull(first.get(1).getElevation());
        assertEquals(151.2, gpx.getTracks().get(0).getTrackSegments().get(1).getTrackPoints().get(0).getLongitude(), 0);
    }

    @Test
    public void readsRoutes() throws Exception {
        // This input has no XML declaration and no namespace, and the integer text 400 must still
        // read as the double 400.0.
        Gpx gpx = parse("<gpx version=\"1.1\"><rte><name>r</name><rtept lat=\"47.0\" lon=\"8.0\"><ele>400</ele></rtept>"
                + "<rtept lat=\"47.5\" lon=\"8.5\"/></rte></gpx>");
        assertEquals(0, gpx.getTracks().size());
        List<RoutePoint> points = gpx.getRoutes().get(0).getRoutePoints();
        assertEquals(2, points.size());
        assertEquals(47.5, points.get(1).getLatitude(), 0);
        assertEquals(400.0, points.get(0).getElevation(), 0);
    }

    @Test
    public void brokenFilesFail() throws Exception {
        // Each entry fails in a different way: an unclosed element, truncated input, a wrong root
        // element, an unparseable latitude, a missing latitude attribute and empty input.
        String[] broken = {
                "<gpx><trk><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"></trkseg></trk></gpx>", // not well-formed
                "<gpx><trk><trkseg><trkpt lat=\"48.1\" lon=\"11.5\"/>", // cut off
                "<kml><trk/></kml>", // not GPX
                "<gpx><rte><rtept lat=\"north\" lon=\"11.5\"/></rte></gpx>", // bad number
                "<gpx><rte><rtept lon=\"11.5\"/></rte></gpx>", // no latitude
                "",
        };
        // Any other exception type escapes and fails the test. A parse that succeeds throws
        // AssertionError, which this catch does not take, so that fails too.
        for (String xml : broken) {
            try {
                parse(xml);
                throw new AssertionError("parsed: " + xml);
            } catch (XmlPullParserException expected) {
                // A parser failure must explain itself, so a null message fails the test.
                assertTrue(expected.getMessage() != null);
            }
        }
    }
}
