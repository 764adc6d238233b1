/*
 * Tests GeoZoneRadial: which locations fall inside its radius, and that Gson reads a stored circle
 * through the GeoZone base type and writes it back with its type tag.
 */
package galdeto.asign.client.geozone;

import android.location.Location;

import galdeto.asign.client.util.GsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeoZoneRadialTest {

    /**
     * Builds a bare Location from a test provider with only latitude and longitude set.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void containsLocationsWithinItsRadius() {
        GeoZoneRadial zone = new GeoZoneRadial();
        zone.definition.latitude = 59.9;
        zone.definition.longitude = 10.7;
        zone.definition.radius = 1000;

        // 0.0081 degrees of latitude is about 900 m, 0.0099 about 1100 m.
        assertTrue(zone.containsLocation(at(59.9, 10.7)));
        assertTrue(zone.containsLocation(at(59.9081, 10.7)));
        assertFalse(zone.containsLocation(at(59.9099, 10.7)));
        // At latitude 59.9 a degree of longitude is roughly half a degree of latitude, so 0.02
        // degrees east is about 1.1 km, outside the 1000 m radius.
        assertFalse(zone.containsLocation(at(59.9, 10.72)));
    }

    @Test
    public void aStoredCircleReadsBackAsARadialZone() {
        String json = "{\"type\":\"Circle\",\"definition\":{\"latitude\":59.9,\"longitude\":10.7,\"radius\":250.5}}";
        // Reading through GeoZone.class lets the type field pick the subclass.
        GeoZone zone = GsonHelper.init().getGson().fromJson(json, GeoZone.class);

        assertTrue(zone instanceof GeoZoneRadial);
        assertEquals(250.5, ((GeoZoneRadial) zone).definition.radius, 0);
        assertTrue(zone.containsLocation(at(59.9, 10.7)));
        assertTrue(GsonHelper.init().getGson().toJson(zone, GeoZone.class).startsWith("{\"type\":\"Circle\""));
    }
}
