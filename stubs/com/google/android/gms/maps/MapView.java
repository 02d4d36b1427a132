/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * a plain view that draws its GoogleMap: a background per map type (or per map style), a faint
 * tile grid, a tint while a tile overlay shows (tiles come from outside servers and are not
 * fetched), then the polylines and markers projected around the camera target at its zoom.
 * getMapAsync answers on the main thread. A tap reports a map click; a drag pans the map while
 * scroll gestures are enabled.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.TileOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";
    private static final int COLOR_NORMAL = 0xffece8dc;
    private static final int COLOR_SATELLITE = 0xff34432f;
    private static final int COLOR_TERRAIN = 0xffd9e4c6;
    private static final int COLOR_NONE = 0xfff2f2f2;
    private static final int COLOR_TILES = 0xffcfe0cc;

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // ---- lifecycle (forwarded by the owner) ----

    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            map.cameraMoved(new CameraPosition(new LatLng(state.getDouble("lat"), state.getDouble("lng")),
                    state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing")),
                    GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
    }

    /**
     * In this stub onStart, onPause, onStop, onDestroy and onLowMemory do nothing, and the map
     * draws with or without these calls; in the SDK the owner must forward them, as they start,
     * pause and release the map's renderer.
     */
    public void onStart() {
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("lat", c.target.latitude);
        state.putDouble("lng", c.target.longitude);
        state.putFloat("zoom", c.zoom);
        state.putFloat("tilt", c.tilt);
        state.putFloat("bearing", c.bearing);
        outState.putBundle(STATE_KEY, state);
    }

    /** Hands the map over on the main thread, as the SDK does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        handler.post(() -> callback.onMapReady(map));
    }

    // ---- layout, touch ----

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Loaded is reported as soon as the view has a non-zero size, because no tiles are
        // fetched; the SDK waits until the map has finished rendering.
        if (right - left > 0 && bottom - top > 0) map.deliverLoaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag and a tap are handled: there is no pinch or double-tap zoom,
        // rotation, tilt or fling as in the SDK, and a tap on a marker reports a map click, where
        // the SDK reports a marker click instead.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop)
                    dragging = map.getUiSettings().isScrollGesturesEnabled();
                if (dragging) {
                    Projection p = map.getProjection();
                    Point centre = new Point(Math.round(getWidth() / 2f - (event.getX() - lastX)),
                            Math.round(getHeight() / 2f - (event.getY() - lastY)));
                    CameraPosition c = map.getCameraPosition();
                    // Every move event reports onCameraMoveStarted again with REASON_GESTURE,
                    // where the SDK reports it once, when the movement starts.
                    map.cameraMoved(new CameraPosition(p.fromScreenLocation(centre), c.zoom, c.tilt, c.bearing),
                            GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    map.click(map.getProjection().fromScreenLocation(new Point(Math.round(event.getX()), Math.round(event.getY()))));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMap(canvas);
    }

    /** The colour a style gives the plain ground, the default colour if it names none; null if the JSON is bad. */
    static Integer styleBackground(MapStyleOptions style) {
        // Only unreadable JSON or a colour that Color.parseColor rejects gives null, which makes
        // setMapStyle answer false; the SDK also answers false for unknown feature types, element
        // types and styler keys, which pass here.
        try {
            JSONArray rules = new JSONArray(style.getJson());
            Integer landscape = null;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                String feature = rule.optString("featureType", "all");
                String element = rule.optString("elementType", "all");
                if (!element.equals("all") && !element.startsWith("geometry")) continue;
                JSONArray stylers = rule.optJSONArray("stylers");
                if (stylers == null) continue;
                for (int j = 0; j < stylers.length(); j++) {
                    String colour = stylers.getJSONObject(j).optString("color", null);
                    if (colour == null) continue;
                    int c = Color.parseColor(colour);
                    if (feature.equals("all")) return c;
                    if (feature.startsWith("landscape") && landscape == null) landscape = c;
                }
            }
            return landscape != null ? landscape : COLOR_NORMAL;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private int background() {
        boolean tiles = false;
        for (MapObject o : map.objects())
            if (o instanceof TileOverlay && ((TileOverlay) o).isVisible() && ((TileOverlay) o).getTransparency() < 1f)
                tiles = true;
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID:
                return COLOR_SATELLITE;
            case GoogleMap.MAP_TYPE_TERRAIN:
                return COLOR_TERRAIN;
            case GoogleMap.MAP_TYPE_NONE:
                return tiles ? COLOR_TILES : COLOR_NONE;
            default:
                Integer styled = map.getMapStyle() == null ? null : styleBackground(map.getMapStyle());
                int base = styled != null ? styled : COLOR_NORMAL;
                return tiles ? blend(base, COLOR_TILES) : base;
        }
    }

    private static int blend(int a, int b) {
        return Color.rgb((Color.red(a) + Color.red(b)) / 2, (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }

    void drawMap(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        int bg = background();
        canvas.drawColor(bg);
        Projection projection = map.getProjection();
        drawGrid(canvas, projection, bg, w, h);

        List<MapObject> objects = map.objects();
        Comparator<MapObject> byZ = (a, b) -> Float.compare(a.getZIndex(), b.getZIndex());
        List<Polyline> lines = new ArrayList<>();
        List<Marker> markers = new ArrayList<>();
        for (MapObject o : objects) {
            if (o instanceof Polyline) lines.add((Polyline) o);
            else if (o instanceof Marker) markers.add((Marker) o);
        }
        lines.sort(byZ);
        markers.sort(byZ);
        for (Polyline line : lines) drawPolyline(canvas, projection, line);
        for (Marker marker : markers) drawMarker(canvas, projection, marker);
    }

    /** Faint lines at the tile edges of the current zoom level, so that panning shows. */
    private void drawGrid(Canvas canvas, Projection projection, int bg, int w, int h) {
        CameraPosition c = map.getCameraPosition();
        double tiles = Math.pow(2, Math.floor(c.zoom));
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point corner : new Point[]{new Point(0, 0), new Point(w, 0), new Point(0, h), new Point(w, h)}) {
            LatLng l = projection.fromScreenLocation(corner);
            minX = Math.min(minX, Projection.worldX(l.longitude));
            maxX = Math.max(maxX, Projection.worldX(l.longitude));
            minY = Math.min(minY, Projection.worldY(l.latitude));
            maxY = Math.max(maxY, Projection.worldY(l.latitude));
        }
        if ((maxX - minX) * tiles > 40 || (maxY - minY) * tiles > 40) return;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.luminance(bg) > 0.5f ? 0x22000000 : 0x33ffffff);
        for (double x = Math.ceil(minX * tiles) / tiles; x <= maxX; x += 1 / tiles) {
            float[] a = projection.toScreen(new LatLng(Projection.latitude(minY), Projection.longitude(x)));
            float[] b = projection.toScreen(new LatLng(Projection.latitude(maxY), Projection.longitude(x)));
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
        for (double y = Math.ceil(minY * tiles) / tiles; y <= maxY; y += 1 / tiles) {
            float[] a = projection.toScreen(new LatLng(Projection.latitude(y), Projection.longitude(minX)));
            float[] b = projection.toScreen(new LatLng(Projection.latitude(y), Projection.longitude(maxX)));
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
    }

    private void drawPolyline(Canvas canvas, Projection projection, Polyline line) {
        List<LatLng> points = line.getPoints();
        if (!line.isVisible() || points.isEmpty()) return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] p = projection.toScreen(points.get(i));
            if (i == 0) path.moveTo(p[0], p[1]);
            else path.lineTo(p[0], p[1]);
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line.getWidth());
        paint.setColor(line.getColor());
        // Joins are always round, whatever joint type the polyline asks for, while the SDK's
        // default joint is mitred.
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Both ends get round caps when either end asks for one, and a SquareCap or CustomCap is
        // drawn as a butt end; the SDK draws each end with its own cap.
        boolean round = line.getStartCap() instanceof RoundCap || line.getEndCap() instanceof RoundCap;
        List<PatternItem> pattern = line.getPattern();
        if (pattern != null && !pattern.isEmpty()) {
            // intervals alternate on, off; a dot is a very short dash drawn with round caps
            List<Float> intervals = new ArrayList<>();
            for (PatternItem item : pattern) {
                boolean isGap = item instanceof Gap;
                boolean wantOff = intervals.size() % 2 == 1;
                if (isGap != wantOff) intervals.add(0.1f);
                float length = item instanceof Dot ? 0.1f : item.getLength();
                if (item instanceof Dot) round = true;
                intervals.add(isGap && round ? length + line.getWidth() : length);
            }
            if (intervals.size() % 2 == 1) intervals.add(line.getWidth());
            float[] array = new float[intervals.size()];
            for (int i = 0; i < array.length; i++) array[i] = Math.max(0.1f, intervals.get(i));
            paint.setPathEffect(new DashPathEffect(array, 0));
        }
        paint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        canvas.drawPath(path, paint);
    }

    private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
        if (!marker.isVisible()) return;
        float[] p = projection.toScreen(marker.getPosition());
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().toBitmap(getContext());
        float rotation = marker.isFlat() ? marker.getRotation() - map.getCameraPosition().bearing : marker.getRotation();
        canvas.save();
        canvas.translate(p[0], p[1]);
        canvas.rotate(rotation);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(Math.round(255 * marker.getAlpha()));
        if (icon != null) {
            canvas.drawBitmap(icon, -marker.getAnchorU() * icon.getWidth(), -marker.getAnchorV() * icon.getHeight(), paint);
        } else {
            // default pin: a red disc whose anchor point is the bottom tip
            float r = 10 * map.density();
            paint.setColor(0xffe53935);
            paint.setAlpha(Math.round(255 * marker.getAlpha()));
            float cx = (0.5f - marker.getAnchorU()) * 2 * r, cy = (0.5f - marker.getAnchorV()) * 2 * r;
            canvas.drawCircle(cx, cy, r, paint);
        }
        canvas.restore();
    }
}
