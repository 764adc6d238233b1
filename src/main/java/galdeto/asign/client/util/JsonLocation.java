/*
 * Converts an Android Location to a JSON string and back. It keeps provider, latitude and
 * longitude, and keeps accuracy and altitude only when the Location reports them.
 */
package galdeto.asign.client.util;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class JsonLocation {

    private static final String PROVIDER = "provider";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ACCURACY = "accuracy";
    private static final String ALTITUDE = "altitude";

    /**
     * Returns null for a null Location, or when JSONObject rejects a value.
     */
    public static String encode( Location location ) {

        if (location == null) {
            return null;
        }

        JSONObject jo = new JSONObject();

        try {
            jo.put(PROVIDER, location.getProvider());
            jo.put(LATITUDE, location.getLatitude());
            jo.put(LONGITUDE, location.getLongitude());
            if ( location.hasAccuracy() ) {
                jo.put( ACCURACY, location.getAccuracy() );
            }
            if ( location.hasAltitude() ) {
                jo.put( ALTITUDE, location.getAltitude() );
            }
        } catch (JSONException e) {
            return null;
        }

        return jo.toString();

    }

    /**
     * Returns null for null or empty input. Returns null if provider, latitude or longitude is
     * missing, because the getter throws JSONException. Accuracy and altitude are set only when
     * their keys exist, so their has flags come back as they were encoded.
     */
    public static Location decode( String jsonLocation) {

        if (jsonLocation == null || jsonLocation.length()==0) {
            return null;
        }

        try {

            JSONObject jo = new JSONObject(jsonLocation);

            Location location = new Location(jo.getString(PROVIDER));
            location.setLatitude(jo.getDouble(LATITUDE));
            location.setLongitude(jo.getDouble(LONGITUDE));

            if ( jo.has(ACCURACY) ) {
                location.setAccuracy( (float)jo.getDouble(ACCURACY) );
            }

            if ( jo.has(ALTITUDE) ) {
                location.setAltitude(jo.getDouble(ALTITUDE));
            }

            return location;

        } catch (JSONException e) {
            return null;
        }

    }

}
