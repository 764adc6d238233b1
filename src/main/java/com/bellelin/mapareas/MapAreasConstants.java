/*
 * Holds the mean Earth radius in meters used for map distance conversions.
 */
package com.bellelin.mapareas;

public class MapAreasConstants {

    public final static double RADIUS_OF_EARTH_METERS = 6371009;
}
