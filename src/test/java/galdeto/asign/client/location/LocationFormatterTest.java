package galdeto.asign.client.location;

import android.location.Location;
import android.os.Looper;

import galdeto.asign.client.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationFormatterTest {

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static String formatAsSet(Location location, int format) {
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setLocationFormat(format);
        return LocationFormatter.format(location, prefs.locationFormat());
    }

    @Test
    public void formatsAsTheSettingsChoose() throws InterruptedException {
        assertEquals("N 59.90000° E 10.70000°", formatAsSet(at(59.9, 10.7), LocationFormatter.FORMAT_DEGREES));
        assertEquals("S 33°52.2' E 151°12.6'", formatAsSet(at(-33.87, 151.21), LocationFormatter.FORMAT_MINUTES));
        assertEquals("32V 595101 6641495", formatAsSet(at(59.9, 10.7), LocationFormatter.FORMAT_UTM));

        // Three words, once the word lists the app loads at start are in.
        for (int i = 0; i < 100 && UserPreferences.sharedPrefs().getW3W() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String words = formatAsSet(at(59.9, 10.7), 4);
        assertTrue(words, words.matches("\\p{L}+\\.\\p{L}+\\.\\p{L}+"));
    }

    @Test
    public void utmLatitudeBandsAtTheirSouthernEdges() {
        assertEquals('C', UtmConverter.convert(at(-80.0, 10)).getLatitudeBand());
        assertEquals('M', UtmConverter.convert(at(-8.0, 10)).getLatitudeBand());
        assertEquals('L', UtmConverter.convert(at(-10.0, 10)).getLatitudeBand());
        assertEquals('N', UtmConverter.convert(at(0.0, 10)).getLatitudeBand());
    }
}
