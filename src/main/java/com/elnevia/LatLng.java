/*
 * Holds a pair of degree values fixed at construction; neither is range-checked or wrapped.
 */
package com.elnevia;

/**
 * A latitude and longitude in degrees.
 */
public final class LatLng {
    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
