package com.bellelin.mapareas;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MapAreasUtils {

    /**
     * Converts a radius in meters to a new LatLng that is radius meters "to the right" of the
     * original. Useful for drawing circles on a map given a radius and center point.
     * NOTE: We cheat a bit, in that we project both points to the same line of latitude which
     * will still give a circle with a correct radius but which may not be exactly the circle you'd
     * expect for larger radii.
     *
     * @param origin      The center point of the circle
     * @param radiusMeter Radius of the circle, in meters
     * @return A new LatLng that is on the given circle
     */
    public static LatLng toRadiusLatLng(LatLng origin, double radiusMeter) {
        // Arc angle radius/R in degrees, widened by 1/cos(latitude) because meridians converge.
        // For example, 1000 m at latitude 60 gives about 0.009 / 0.5 = 0.018 degrees. Near the
        // poles the divisor approaches zero and the offset grows very large.
        double lng =
                Math.toDegrees(radiusMeter / MapAreasConstants.RADIUS_OF_EARTH_METERS)
                        / Math.cos(Math.toRadians(origin.latitude));
        // Latitude is kept, so the point lies on the origin's parallel.
        return new LatLng(origin.latitude, origin.longitude + lng);
    }

    /**
     * Computes the distance in meters between two given points
     *
     * @param latLng1 The center point of the circle
     * @param latLng2 The target point
     * @return The distance between the two points, in meters
     */
    public static double toRadiusMeters(LatLng latLng1, LatLng latLng2) {
        // Location.distanceBetween writes the distance into results[0]. One slot is enough because
        // bearings go only into longer arrays.
        float results[] = new float[1];
        Location.distanceBetween(latLng1.latitude, latLng1.longitude,
                latLng2.latitude, latLng2.longitude, results);
        return results[0];
    }
}
