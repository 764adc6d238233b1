// Stand-in for Google Maps, a renderer that can't run here: turns points of the map into pixels of
// its view and back (Web Mercator, 256 px tiles, the camera's target at the middle of the view
// less its padding).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double TILE = 256;

    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final double scale;

    Projection(GoogleMap map) {
        centerX = (map.paddingLeft + map.getWidth() - map.paddingRight) / 2.0;
        centerY = (map.paddingTop + map.getHeight() - map.paddingBottom) / 2.0;
        targetX = worldX(map.getCameraPosition().target.longitude);
        targetY = worldY(map.getCameraPosition().target.latitude);
        scale = Math.pow(2, map.getCameraPosition().zoom);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (worldX(location.longitude) - targetX) * scale),
                (int) Math.round(centerY + (worldY(location.latitude) - targetY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(targetY + (point.y - centerY) / scale),
                longitude(targetX + (point.x - centerX) / scale));
    }

    /** Pixels from the west edge of the world at zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * TILE;
    }

    /** Pixels from the north edge of the world at zoom 0. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE;
    }

    static double longitude(double worldX) {
        return worldX / TILE * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        double n = Math.PI * (1 - 2 * worldY / TILE);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
