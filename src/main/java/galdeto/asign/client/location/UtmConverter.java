/*
 * Converts a Location's latitude and longitude to a UTM coordinate with a series form of the
 * transverse Mercator projection. convert picks the longitude zone and latitude band letter. It
 * then computes the northing and the easting relative to the zone's central meridian from fixed
 * constants and returns both, rounded to whole meters, in a UtmCoordinate.
 */
package galdeto.asign.client.location;

import android.location.Location;

public class UtmConverter {
    private static final double E = Math.sqrt(0.006694380004260814);
    private static final double EMS = E * E / (1 - E * E);
    private static final double K0 = 0.9996;
    private static final double A = 6378137;
    private static final double B = 6356752.31420;
    /**
     * Coefficients of the sine series for m in convert, applied to multiples of the latitude in
     * radians.
     */
    private static final double A0 = 6367449.145800845;
    private static final double B0 = 16038.508696860772;
    private static final double C0 = 16.8326133343344;
    private static final double D0 = 0.021984404273757342;
    private static final double E0 = 3.1148371319282926e-05;
    private static final char[] latBandLetters = {'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X'};


    public static UtmCoordinate convert(Location loc) {
        double latRad = degreeToRadian(loc.getLatitude());
        int zoneNumber = longitudeZone(loc.getLongitude());
        char zoneLetter = latitudeBand(loc.getLatitude());
        double n = A / Math.sqrt(1 - pow(E * sin(latRad), 2));
        double m = A0 * latRad
                         - B0 * sin(2 * latRad)
                         + C0 * sin(4 * latRad)
                         - D0 * sin(6 * latRad)
                         + E0 * sin(8 * latRad);
        double lonLocalRad = degreeToRadian(longitudeZoneDelta(loc.getLongitude(), zoneNumber));
        double sinRad = Math.sin(latRad);
        double cosRad = Math.cos(latRad);
        double tanRad = Math.tan(latRad);
        double k0 = K0;
        double nsinRad = k0 * n * sinRad;
        double c4 = nsinRad * pow(cosRad, 3) / 24 * (5 - tanRad * tanRad + 9 * EMS * cosRad * cosRad + 4 * EMS * EMS * pow(cosRad, 4));
        double c3 = k0 * n * pow(cosRad, 3) / 6 * (1 - tanRad * tanRad + EMS * cosRad * cosRad);
        double lon2 = lonLocalRad*lonLocalRad;
        double northing = k0 * m + (nsinRad * cosRad / 2 + c4 * lon2) * lon2;
        // Southern latitudes give a negative northing, so 10,000,000 is added to keep it positive.
        if (northing < 0) {
            northing += 10000000;
        }
        // Offset by 500000 so points west of the central meridian keep a positive easting.
        double easting = 500000 + (lonLocalRad * (k0 * n * cosRad + c3 * lon2));
        return new UtmCoordinate(zoneNumber, zoneLetter, (int)Math.round(easting), (int)Math.round(northing));
    }

    private static double sin(double rad) {
        return Math.sin(rad);
    }

    private static double pow(double a, double b) {
        return Math.pow(a, b);
    }

    private static double longitudeZoneDelta(double longitude, int zoneNumber) {
        // The central meridian is 6 × zone − 183 degrees, so zone 33 gives 15°.
        double centralMeridian = -(180 + 3) + (zoneNumber * 6);
        return longitude - centralMeridian;
    }

    private static char latitudeBand(double latitude) {
        // Outside -80 to 84 the band is a space, which then shows in the zone identifier.
        if (latitude < -80 || latitude > 84) {
            // zone letter is not between C and X
            return ' ';
        } else if (latitude > 72) {
            // Everything above 72 up to 84 falls in X.
            return 'X';
        } else if (latitude >= 0) {
            // Integer division takes 8-degree steps: 50° gives 10 + 6 = 16, which is 'U'.
            int index = 10 + ((int)latitude / 8);
            return latBandLetters[index];
        } else {
            // Rounding down, -10 gives -2 and index 8, which is 'L', -0.5 gives index 9, which is
            // 'M', and -80 gives index 0, which is 'C'.
            int index = 10 + (int) Math.floor(latitude / 8);
            return latBandLetters[index];
        }
    }

    private static double degreeToRadian(double degree) {
        return degree * Math.PI / 180;
    }

    private static int longitudeZone(double longitude) {
        // The cast truncates toward zero: 15.5 gives 15.5 / 6 + 31 ≈ 33.58, so zone 33, and -3
        // gives 177 / 6 + 1 = 30.5, so zone 30.
        int tmpLongitude = (int) (longitude < 0
                ? (longitude + 180) / 6 + 1
                : longitude / 6 + 31);
        return tmpLongitude;
    }
}
