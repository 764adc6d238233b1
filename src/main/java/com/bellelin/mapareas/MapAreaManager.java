/*
 * Routes the map's marker drag and click events to the MapAreaWrapper whose move or resize marker
 * was touched. Markers are matched to circles by reference. During a drag the circle updates
 * itself on every frame. When a resize drag ends, the radius is held between 10 and 100000 meters.
 * The listener is told if the radius sits at either bound, and the resize marker is put back on
 * the edge. Because the constructor registers the manager on the map, it replaces any drag or
 * click listener set on the map before.
 */
package com.bellelin.mapareas;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the circles of a map and lets the user move and resize them by dragging their markers,
 * or select one by tapping a marker. It takes the map's marker drag and marker click listeners;
 * the map click listener stays with the screen.
 */
public class MapAreaManager implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener {

    /**
     * Each callback gets the circle concerned. The end callbacks fire only after the circle has
     * taken the marker's final position.
     */
    public interface CircleManagerListener {
        void onCreateCircle(MapAreaWrapper circle);

        void onMoveCircleStart(MapAreaWrapper circle);

        void onMoveCircleEnd(MapAreaWrapper circle);

        void onResizeCircleStart(MapAreaWrapper circle);

        void onResizeCircleEnd(MapAreaWrapper circle);

        /**
         * Fires at drag end when the held radius equals the lower bound, before onResizeCircleEnd.
         */
        void onMinRadius(MapAreaWrapper circle);

        void onMaxRadius(MapAreaWrapper circle);

        /**
         * Fires when either marker of a circle is tapped; the tap is then consumed.
         */
        void onTapSelection(MapAreaWrapper circle);
    }

    /**
     * Every resize is held in this range; for example, a resize marker measured 3 m from the
     * centre gives a 10 m radius.
     */
    private static final double MIN_RADIUS_METERS = 10;
    private static final double MAX_RADIUS_METERS = 100000;

    /**
     * Kept in the order the circles were added; getCircles hands out this same list.
     */
    private final List<MapAreaWrapper> circles = new ArrayList<>();
    /**
     * Returned as is by getDefaultInitRadiusMeasure; the manager itself makes no circles.
     */
    private final MapAreaMeasure initRadius;
    private final CircleManagerListener listener;
    /**
     * Applied by add to each circle's markers, replacing the centred anchors the wrapper gives
     * them.
     */
    private final float moveAnchorU;
    private final float moveAnchorV;
    private final float resizeAnchorU;
    private final float resizeAnchorV;

    /**
     * The stroke, colours and drawables are the defaults of the circles the screen makes; each
     * MapAreaWrapper is given its own when it is made.
     */
    public MapAreaManager(GoogleMap map, int strokeWidth, int strokeColor, int fillColor,
                          int moveDrawableRes, int resizeDrawableRes,
                          float moveAnchorU, float moveAnchorV, float resizeAnchorU, float resizeAnchorV,
                          MapAreaMeasure initRadius, CircleManagerListener listener) {
        this.initRadius = initRadius;
        this.listener = listener;
        this.moveAnchorU = moveAnchorU;
        this.moveAnchorV = moveAnchorV;
        this.resizeAnchorU = resizeAnchorU;
        this.resizeAnchorV = resizeAnchorV;
        // A later call to either setter on the map would cut this manager off from those events.
        map.setOnMarkerDragListener(this);
        map.setOnMarkerClickListener(this);
    }

    public MapAreaMeasure getDefaultInitRadiusMeasure() {
        return initRadius;
    }

    public void add(MapAreaWrapper circle) {
        // Anchors are set before the circle is listed and announced, so the listener sees it in
        // its final form.
        circle.setAnchors(moveAnchorU, moveAnchorV, resizeAnchorU, resizeAnchorV);
        circles.add(circle);
        listener.onCreateCircle(circle);
    }

    public void remove(MapAreaWrapper circle) {
        // The circle's shapes leave the map even if it was never in the list.
        circles.remove(circle);
        circle.remove();
    }

    public Collection<MapAreaWrapper> getCircles() {
        // This is the live list, not a copy; adding or removing through it from a callback can
        // make the loops below throw ConcurrentModificationException.
        return circles;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // A marker that belongs to no circle is ignored.
        for (MapAreaWrapper circle : circles) {
            if (marker == circle.getMoveMarker()) {
                listener.onMoveCircleStart(circle);
            } else if (marker == circle.getResizeMarker()) {
                listener.onResizeCircleStart(circle);
            }
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        for (MapAreaWrapper circle : circles) {
            if (marker == circle.getMoveMarker()) {
                circle.onMoveMarkerDragged();
            } else if (marker == circle.getResizeMarker()) {
                // Each frame holds the radius within the bounds, but the marker itself can sit
                // past a bound until release.
                circle.onResizeMarkerDragged(MIN_RADIUS_METERS, MAX_RADIUS_METERS);
            }
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        for (MapAreaWrapper circle : circles) {
            if (marker == circle.getMoveMarker()) {
                // The released position is applied once more, so the circle matches the marker
                // before the listener is told.
                circle.onMoveMarkerDragged();
                listener.onMoveCircleEnd(circle);
            } else if (marker == circle.getResizeMarker()) {
                circle.onResizeMarkerDragged(MIN_RADIUS_METERS, MAX_RADIUS_METERS);
                // The clamp makes the radius exactly equal to a bound, hence <= and >=; for
                // example, a release measured at 250000 m gives 100000 and onMaxRadius.
                if (circle.getRadius() <= MIN_RADIUS_METERS) {
                    listener.onMinRadius(circle);
                } else if (circle.getRadius() >= MAX_RADIUS_METERS) {
                    listener.onMaxRadius(circle);
                }
                // Moves a marker left past a bound onto the edge, and does so before
                // onResizeCircleEnd, so the listener sees the final marker.
                circle.placeResizeMarker();
                listener.onResizeCircleEnd(circle);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (MapAreaWrapper circle : circles) {
            // Returning true consumes the click, so the map's default marker behaviour is skipped;
            // other markers get false and keep it.
            if (marker == circle.getMoveMarker() || marker == circle.getResizeMarker()) {
                listener.onTapSelection(circle);
                return true;
            }
        }
        return false;
    }
}
