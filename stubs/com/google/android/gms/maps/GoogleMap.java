/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * the map of one MapView. It keeps the markers, polylines, tile overlays, camera, map type, style,
 * UI settings and listeners the code gives it, answers from them, and has its MapView draw them.
 * Camera changes are applied at once; the move-started listener hears of them at once and the
 * camera-idle listener on the next main-thread turn.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObject;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapObject> objects = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean buildingsEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean idlePending;

    private final MapObject.Owner owner = new MapObject.Owner() {
        @Override
        public void changed(MapObject object) {
            view.postInvalidate();
        }

        @Override
        public void removed(MapObject object) {
            synchronized (objects) {
                objects.remove(object);
            }
            view.postInvalidate();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    // ---- shapes ----

    public final Marker addMarker(MarkerOptions options) {
        return add(new Marker(options, owner));
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(options, owner));
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(options, owner));
    }

    private <T extends MapObject> T add(T object) {
        synchronized (objects) {
            objects.add(object);
        }
        view.postInvalidate();
        return object;
    }

    /** Removes every marker, polyline and tile overlay. */
    public final void clear() {
        List<MapObject> copy = objects();
        for (MapObject o : copy) o.remove();
    }

    /** The shapes on the map, in the order added (stand-in only, for drawing and checks). */
    public final List<MapObject> objects() {
        synchronized (objects) {
            return new ArrayList<>(objects);
        }
    }

    // ---- camera ----

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public final void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        cameraMoved(next, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    void cameraMoved(CameraPosition next, int reason) {
        if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(reason);
        camera = next;
        view.invalidate();
        if (!idlePending) {
            idlePending = true;
            handler.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            });
        }
    }

    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ---- look ----

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Returns true when the style could be read (a null style resets to the default look). */
    public final boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        view.invalidate();
        return style == null || MapView.styleBackground(style) != null;
    }

    /** Stand-in only: the style set last, or null. */
    public final MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public final boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners ----

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Called once the map has been laid out (at once, on the next turn, if it already is). */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null && view.getWidth() > 0 && view.getHeight() > 0) deliverLoaded();
    }

    void deliverLoaded() {
        final OnMapLoadedCallback callback = onMapLoadedCallback;
        if (callback == null) return;
        onMapLoadedCallback = null;
        handler.post(callback::onMapLoaded);
    }

    void click(LatLng latLng) {
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    /** Draws the map view into a bitmap and hands it over on the main thread. */
    public final void snapshot(final SnapshotReadyCallback callback) {
        handler.post(() -> {
            int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.drawMap(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }
}
