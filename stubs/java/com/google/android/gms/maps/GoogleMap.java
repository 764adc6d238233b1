// Stand-in for Google Maps, a renderer that can't run here: the map of a MapFragment. It draws
// nothing; it keeps the markers, lines, polygons and circles added to it, its camera, padding,
// settings and listeners. Camera moves take effect at once and are reported to the camera
// listener. A tap on its view reports the marker under it (by the marker's image, anchored at
// its position) to the marker click listener, or else the point to the map click listener; a
// touch that starts on a draggable marker and moves drags it and reports to the drag listener.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Overlays;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlays sit in lists in the order they were added, and hit tests walk the markers from the last
 * added down; the state of one touch gesture (where it went down, the marker under it, whether it
 * drags) is kept between touch events. Unlike Google Maps, it renders nothing.
 */
public class GoogleMap implements Overlays {
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Size of a marker without an image, in dp. */
    private static final int DEFAULT_MARKER_DP = 48;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private View view;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapLoadedCallback mapLoadedCallback;

    private float downX;
    private float downY;
    private Marker touchedMarker;
    private boolean dragging;

    GoogleMap() {
    }

    /** The plain view shows no map tiles, so the type is not kept. */
    public void setMapType(int mapType) {
    }

    /**
     * Does nothing in this stub, unlike Google Maps, which shows the my-location layer and throws
     * SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The callback runs on the main looper once the map's view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null && getWidth() > 0 && getHeight() > 0) {
            onLaidOut();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.move.apply(this);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** Moves at once, as moveCamera does. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, line, polygon and circle. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
    }

    @Override
    public void remove(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        polygons.remove(overlay);
        circles.remove(overlay);
    }

    /** What is on the map now, for a reader of this stand-in. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    int getWidth() {
        return view != null ? view.getWidth() : 0;
    }

    int getHeight() {
        return view != null ? view.getHeight() : 0;
    }

    void attach(View view) {
        this.view = view;
    }

    void onLaidOut() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback != null) {
            handler.post(() -> {
                if (mapLoadedCallback == callback) {
                    mapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            });
        }
    }

    boolean onTouch(MotionEvent ev) {
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchedMarker = markerAt(downX, downY);
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchedMarker != null && touchedMarker.isDraggable()) {
                    // Here a drag starts once the finger moves past the touch slop, unlike Google
                    // Maps, where a marker drag starts with a long press on the marker.
                    if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > slop) {
                        dragging = true;
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDragStart(touchedMarker);
                        }
                    }
                    if (dragging) {
                        touchedMarker.setPosition(getProjection().fromScreenLocation(new Point((int) ev.getX(), (int) ev.getY())));
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDrag(touchedMarker);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (markerDragListener != null) {
                        markerDragListener.onMarkerDragEnd(touchedMarker);
                    }
                } else if (Math.hypot(ev.getX() - downX, ev.getY() - downY) <= slop) {
                    if (touchedMarker != null) {
                        if (markerClickListener != null) {
                            // The listener's result is ignored here, unlike Google Maps, where
                            // returning false lets the default action run: the camera moves to the
                            // marker and its info window opens.
                            markerClickListener.onMarkerClick(touchedMarker);
                        }
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) ev.getX(), (int) ev.getY())));
                    }
                }
                touchedMarker = null;
                return true;
            default:
                return true;
        }
    }

    /** The topmost visible marker whose image covers the point. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        int defaultSize = Math.round(DEFAULT_MARKER_DP * view.getResources().getDisplayMetrics().density);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(view.getResources()) : null;
            int width = icon != null ? icon.getWidth() : defaultSize;
            int height = icon != null ? icon.getHeight() : defaultSize;
            Point anchor = projection.toScreenLocation(marker.getPosition());
            float left = anchor.x - marker.getAnchorU() * width;
            float top = anchor.y - marker.getAnchorV() * height;
            if (left <= x && x <= left + width && top <= y && y <= top + height) {
                return marker;
            }
        }
        return null;
    }
}
