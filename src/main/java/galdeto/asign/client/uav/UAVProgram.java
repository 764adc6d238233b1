package galdeto.asign.client.uav;

import galdeto.asign.client.geozone.GeoZone;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents an UAV scanning program with a time window, a photo interval and a set of GeoZones.
 */

public class UAVProgram {
    private static final String TAG = UAVProgram.class.getSimpleName();

    @Expose
    public Date startTime = null;
    @Expose
    public Date stopTime = null;
    @Expose
    public int photoIntervalSeconds = 10;   // Indicates to a UAV how often it should take photos.

    /**
     * Starts as an empty list and is never null, so zones can be added without a null check.
     */
    @Expose
    private ArrayList<GeoZone> mGeoZones = new ArrayList<>();

    /**
     * Returns the live list, so a caller's changes alter this program's zones.
     */
    public ArrayList<GeoZone> getGeoZones() {
        return mGeoZones;
    }
}
