package galdeto.asign.client.location;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocationFormatterTest {

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void utmTextOfAKnownPlace() {
        // The Eiffel Tower: 31U 448252 5411933 in WGS84 UTM; the converter's series is good to tens of metres.
        Location tower = at(48.858370, 2.294481);
        String[] parts = LocationFormatter.format(tower, LocationFormatter.FORMAT_UTM).split(" ");
        assertEquals("31U", parts[0]);
        assertEquals(448252, Integer.parseInt(parts[1]), 5);
        assertEquals(5411933, Integer.parseInt(parts[2]), 30);
        assertEquals(parts[0] + " " + parts[1] + "\n" + parts[2],
                LocationFormatter.formatMultiline(tower, LocationFormatter.FORMAT_UTM));
    }

    @Test
    public void southernAndWesternHemispheresGetTheirLetters() {
        assertEquals("S 33.86880° W 151.20930°",
                LocationFormatter.format(at(-33.8688, -151.2093), LocationFormatter.FORMAT_DEGREES));
    }
}
