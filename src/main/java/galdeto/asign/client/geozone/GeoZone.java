package galdeto.asign.client.geozone;

import android.location.Location;

/**
 * An area on the map. Zones are stored as JSON through GsonHelper, which writes each subtype's
 * name into a "type" member, so no subclass may have a field of that name.
 */
public abstract class GeoZone {

    public abstract boolean containsLocation(Location location);
}
