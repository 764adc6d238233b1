package com.bellelin.mapareas;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A circle on the map with two draggable markers: one at the centre to move it, one on its edge
 * (due east of the centre) to resize it. A radius given in pixels is turned into meters with the
 * map's projection when the circle is made.
 */
public class MapAreaWrapper {

    private final Circle circle;
    private final Marker moveMarker;
    private final Marker resizeMarker;
    private double radiusMeters;

    private int strokeColor;
    private int fillColor;
    private int highlightStrokeColour;
    private int highlightFillColour;
    private boolean highlighted;

    public MapAreaWrapper(GoogleMap map, LatLng center, MapAreaMeasure radius, int strokeWidth,
                          int strokeColor, int fillColor, int highlightStrokeColour,
                          int highlightFillColour, int moveDrawableRes, int resizeDrawableRes) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.highlightStrokeColour = highlightStrokeColour;
        this.highlightFillColour = highlightFillColour;

        if (radius.unit == MapAreaMeasure.Unit.pixels) {
            Projection projection = map.getProjection();
            Point point = projection.toScreenLocation(center);
            point.x += (int) radius.value;
            radiusMeters = MapAreasUtils.toRadiusMeters(center, projection.fromScreenLocation(point));
        } else {
            radiusMeters = radius.value;
        }

        circle = map.addCircle(new CircleOptions()
                .center(center)
                .radius(radiusMeters)
                .strokeWidth(strokeWidth)
                .strokeColor(strokeColor)
                .fillColor(fillColor));
        moveMarker = map.addMarker(new MarkerOptions()
                .position(center)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(moveDrawableRes))
                .anchor(.5f, .5f));
        resizeMarker = map.addMarker(new MarkerOptions()
                .position(MapAreasUtils.toRadiusLatLng(center, radiusMeters))
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(resizeDrawableRes))
                .anchor(.5f, .5f));
    }

    public LatLng getCenter() {
        return circle.getCenter();
    }

    /** In meters. */
    public double getRadius() {
        return radiusMeters;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        circle.setStrokeColor(highlighted ? highlightStrokeColour : strokeColor);
        circle.setFillColor(highlighted ? highlightFillColour : fillColor);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        setHighlighted(highlighted);
    }

    public void setFillColor(int color) {
        fillColor = color;
        setHighlighted(highlighted);
    }

    public void setHighlightStrokeColour(int colour) {
        highlightStrokeColour = colour;
        setHighlighted(highlighted);
    }

    public void setHighlightFillColour(int colour) {
        highlightFillColour = colour;
        setHighlighted(highlighted);
    }

    Marker getMoveMarker() {
        return moveMarker;
    }

    Marker getResizeMarker() {
        return resizeMarker;
    }

    void setAnchors(float moveU, float moveV, float resizeU, float resizeV) {
        moveMarker.setAnchor(moveU, moveV);
        resizeMarker.setAnchor(resizeU, resizeV);
    }

    /** The circle follows the move marker, and the resize marker keeps its place on the edge. */
    void onMoveMarkerDragged() {
        circle.setCenter(moveMarker.getPosition());
        resizeMarker.setPosition(MapAreasUtils.toRadiusLatLng(moveMarker.getPosition(), radiusMeters));
    }

    /** The radius follows the resize marker, held between the given bounds. */
    void onResizeMarkerDragged(double minRadius, double maxRadius) {
        double meters = MapAreasUtils.toRadiusMeters(circle.getCenter(), resizeMarker.getPosition());
        radiusMeters = Math.max(minRadius, Math.min(maxRadius, meters));
        circle.setRadius(radiusMeters);
    }

    /** Puts the resize marker back on the edge, where a drag past a bound left it off it. */
    void placeResizeMarker() {
        resizeMarker.setPosition(MapAreasUtils.toRadiusLatLng(circle.getCenter(), radiusMeters));
    }

    void remove() {
        circle.remove();
        moveMarker.remove();
        resizeMarker.remove();
    }
}
