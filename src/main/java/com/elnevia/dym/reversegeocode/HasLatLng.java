/*
 * Exposes a position as latitude, longitude and a LatLng; CreateKDTree reads only getLatLng.
 */
package com.elnevia.dym.reversegeocode;

import com.elnevia.LatLng;

public interface HasLatLng {
    double getLat();

    double getLng();

    public LatLng getLatLng();
}
