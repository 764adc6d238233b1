package galdeto.asign.client.geozone;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.annotations.Expose;

/**
 * A circular zone: a centre and a radius in metres. Its JSON type name is "Circle".
 */
public class GeoZoneRadial extends GeoZone {

    private static final double METRES_PER_DEGREE_LATITUDE = 111320.0;

    public static class Definition {
        @Expose public double latitude;
        @Expose public double longitude;
        /** Metres. */
        @Expose public double radius;
    }

    @Expose public Definition definition = new Definition();

    public GeoZoneRadial() {
    }

    /**
     * True when the location lies within the radius of the centre, the edge included.
     */
    @Override
    public boolean containsLocation(Location location) {
        if (location == null) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(definition.latitude, definition.longitude,
                location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= definition.radius;
    }

    /**
     * The smallest latitude/longitude box around the circle.
     */
    public LatLngBounds getBounds() {
        double latitudeDelta = definition.radius / METRES_PER_DEGREE_LATITUDE;
        double cosLatitude = Math.cos(Math.toRadians(definition.latitude));
        double longitudeDelta = cosLatitude > 0 ? definition.radius / (METRES_PER_DEGREE_LATITUDE * cosLatitude) : 180;
        return new LatLngBounds.Builder()
                .include(new LatLng(definition.latitude - latitudeDelta, definition.longitude - longitudeDelta))
                .include(new LatLng(definition.latitude + latitudeDelta, definition.longitude + longitudeDelta))
                .build();
    }
}
