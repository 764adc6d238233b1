/*
 * Checks how LocationFormatter writes a Location as text in UTM, decimal degrees, degrees and
 * minutes, and three words, and how UtmConverter picks latitude bands. Each test builds a bare
 * Location with at() and compares the formatted text. The settings test first stores the format in
 * UserPreferences and reads it back. For the three-word case it polls the shared preferences until
 * word lists are present, pumping the main looper between tries.
 */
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

    /**
     * Only latitude and longitude are set, under provider "test", so only the coordinates reach
     * the formatters.
     */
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
        // The easting may be off by up to 5 m and the northing by up to 30 m. For example, any
        // easting from 448247 to 448257 passes.
        assertEquals(448252, Integer.parseInt(parts[1]), 5);
        assertEquals(5411933, Integer.parseInt(parts[2]), 30);
        // formatMultiline must give the same zone and easting, then the northing on a second line.
        assertEquals(parts[0] + " " + parts[1] + "\n" + parts[2],
                LocationFormatter.formatMultiline(tower, LocationFormatter.FORMAT_UTM));
    }

    @Test
    public void southernAndWesternHemispheresGetTheirLetters() {
        // A negative latitude gives S and a negative longitude gives W. The sign is dropped and
        // five decimals are kept, so -33.8688 becomes 33.86880.
        assertEquals("S 33.86880° W 151.20930°",
                LocationFormatter.format(at(-33.8688, -151.2093), LocationFormatter.FORMAT_DEGREES));
    }

    private static String formatAsSet(Location location, int format) {
        // Stores the format and reads it back before formatting, so the stored choice has to
        // survive the round trip.
        UserPreferences prefs = UserPreferences.sharedPrefs();
        prefs.setLocationFormat(format);
        return LocationFormatter.format(location, prefs.locationFormat());
    }

    @Test
    public void formatsAsTheSettingsChoose() throws InterruptedException {
        // Minutes come from the fraction times 60: 0.87 × 60 = 52.2', and 0.21 × 60 = 12.6'.
        assertEquals("S 33°52.2' E 151°12.6'", formatAsSet(at(-33.87, 151.21), LocationFormatter.FORMAT_MINUTES));
        assertEquals("32V 595101 6641495", formatAsSet(at(59.9, 10.7), LocationFormatter.FORMAT_UTM));

        // Three words, once the word lists the app loads at start are in.
        for (int i = 0; i < 100 && UserPreferences.sharedPrefs().getW3W() == null; i++) {
            // Waits at most 100 rounds of 100 ms for getW3W() to become non-null. Idling the main
            // looper lets posted work run between tries.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The raw code 4 picks three words. The result must be three runs of Unicode letters
        // joined by dots, so non-Latin words also pass.
        String words = formatAsSet(at(59.9, 10.7), 4);
        assertTrue(words, words.matches("\\p{L}+\\.\\p{L}+\\.\\p{L}+"));
    }

    @Test
    public void utmLatitudeBandsAtTheirSouthernEdges() {
        // UTM bands are 8° wide, starting with C at -80. -80 opens C, -8 opens M, -10 falls inside
        // L (-16 to -8), and 0 opens N, the first northern band.
        assertEquals('C', UtmConverter.convert(at(-80.0, 10)).getLatitudeBand());
        assertEquals('M', UtmConverter.convert(at(-8.0, 10)).getLatitudeBand());
        assertEquals('L', UtmConverter.convert(at(-10.0, 10)).getLatitudeBand());
        assertEquals('N', UtmConverter.convert(at(0.0, 10)).getLatitudeBand());
    }
}
