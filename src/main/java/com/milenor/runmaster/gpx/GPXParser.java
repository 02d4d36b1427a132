/*
 * Turns a GPX stream into a Gpx of tracks and routes by moving an XmlPullParser cursor down the
 * element tree. parse checks the root and hands it to readGpx, which sends trk elements to
 * readTrack and rte elements to readRoute; both call readPoint for each point and pass every other
 * element to skip. nextChild and skip share one cursor rule: each is called just inside an
 * element's start tag, and each leaves the cursor on that element's end tag, so the readers can
 * nest them freely. parse closes the input stream whether it returns or throws.
 */
package com.milenor.runmaster.gpx;

import android.util.Xml;

import com.milenor.runmaster.gpx.domain.Gpx;
import com.milenor.runmaster.gpx.domain.Point;
import com.milenor.runmaster.gpx.domain.Route;
import com.milenor.runmaster.gpx.domain.RoutePoint;
import com.milenor.runmaster.gpx.domain.Track;
import com.milenor.runmaster.gpx.domain.TrackPoint;
import com.milenor.runmaster.gpx.domain.TrackSegment;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a GPX 1.1 (or 1.0) document: tracks (trk/trkseg/trkpt) and routes (rte/rtept), each point
 * with lat/lon attributes and optional ele and time elements. Waypoints, metadata and extensions
 * are skipped. A document that is not well-formed XML, whose root is not gpx, or with a point
 * lacking a valid lat/lon (or with an unreadable ele/time) fails with XmlPullParserException.
 */
public class GPXParser {

    /**
     * withOffsetParsed gives each DateTime the zone offset written in the text (Z or +02:00)
     * instead of converting it to the default zone.
     */
    private static final DateTimeFormatter TIME = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    public Gpx parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as "gpx:trkpt" arrive as written; localName
            // strips the prefix so both forms match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or the byte order
            // mark.
            parser.setInput(in, null);
            // nextTag moves past the prolog to the root start tag, and throws if non-whitespace
            // text comes first.
            parser.nextTag();
            if (!"gpx".equals(localName(parser)))
                throw new XmlPullParserException("not a GPX document: root is " + parser.getName(), parser, null);
            return readGpx(parser);
        } finally {
            in.close();
        }
    }

    private static String localName(XmlPullParser parser) {
        String name = parser.getName();
        // "gpx:trk" has its colon at 3 and yields "trk"; a name without a colon comes back
        // unchanged; a null name stays null, which equals() rejects.
        int colon = name == null ? -1 : name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private Gpx readGpx(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Track> tracks = new ArrayList<>();
        List<Route> routes = new ArrayList<>();
        while (nextChild(parser)) {
            String name = localName(parser);
            if ("trk".equals(name)) tracks.add(readTrack(parser));
            else if ("rte".equals(name)) routes.add(readRoute(parser));
            else skip(parser);
        }
        return new Gpx(tracks, routes);
    }

    private Track readTrack(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            if ("trkseg".equals(localName(parser))) {
                List<TrackPoint> points = new ArrayList<>();
                while (nextChild(parser)) {
                    if ("trkpt".equals(localName(parser))) {
                        // trkpt elements outside a trkseg are skipped, and a trk with no trkseg
                        // becomes a Track with an empty segment list.
                        points.add((TrackPoint) readPoint(parser, false));
                    } else skip(parser);
                }
                // A trkseg with no points is still kept, as an empty segment.
                segments.add(new TrackSegment(points));
            } else skip(parser);
        }
        return new Track(segments);
    }

    private Route readRoute(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<RoutePoint> points = new ArrayList<>();
        while (nextChild(parser)) {
            if ("rtept".equals(localName(parser))) {
                points.add((RoutePoint) readPoint(parser, true));
            } else skip(parser);
        }
        return new Route(points);
    }

    /** Reads the point at the cursor: a RoutePoint if route, else a TrackPoint. */
    private Point readPoint(XmlPullParser parser, boolean route) throws IOException, XmlPullParserException {
        // The attributes must be read here, before the child loop, because nextChild moves the
        // cursor off this start tag. A missing attribute gives null, which the next check rejects.
        Double lat = number(parser, parser.getAttributeValue(null, "lat"), "lat");
        Double lon = number(parser, parser.getAttributeValue(null, "lon"), "lon");
        // One point out of range, such as lat 91, fails the whole document rather than only that
        // point.
        if (lat == null || lon == null || lat < -90 || lat > 90 || lon < -180 || lon > 180)
            throw new XmlPullParserException("point without a valid lat/lon", parser, null);
        Double ele = null;
        DateTime time = null;
        while (nextChild(parser)) {
            String name = localName(parser);
            if ("ele".equals(name)) {
                // nextText leaves the cursor on the ele end tag, so the loop goes on with the
                // siblings; an empty ele gives "", whose NumberFormatException becomes an
                // XmlPullParserException.
                ele = number(parser, parser.nextText(), "ele");
            } else if ("time".equals(name)) {
                String text = parser.nextText().trim();
                try {
                    time = TIME.parseDateTime(text);
                } catch (IllegalArgumentException e) {
                    throw new XmlPullParserException("bad time: " + text, parser, e);
                }
            } else skip(parser);
        }
        // The readers' casts depend on this flag: readRoute passes true and readTrack passes
        // false.
        return route ? new RoutePoint(lat, lon, ele, time) : new TrackPoint(lat, lon, ele, time);
    }

    private static Double number(XmlPullParser parser, String text, String what) throws XmlPullParserException {
        // null comes only from a missing lat or lon attribute; ele text is never null here.
        if (text == null) return null;
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("bad " + what + ": " + text, parser, e);
        }
    }

    /** Moves to the next child element of the current one; false at the current element's end tag. */
    private static boolean nextChild(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (true) {
            // Text, comments and whitespace are passed over; returning false leaves the cursor on
            // the current element's end tag, which ends the caller's loop.
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) return true;
            if (event == XmlPullParser.END_TAG) return false;
            if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("unexpected end of document", parser, null);
        }
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts at depth 1 for the start tag under the cursor: for <extensions><a/></extensions>,
        // the a start goes to 2, the a end to 1, and the extensions end to 0, where the loop
        // stops.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("unexpected end of document", parser, null);
        }
    }
}
