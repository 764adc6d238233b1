/*
 * Turns an Android Location into display text: a latitude/longitude pair in decimal degrees, in
 * degrees and minutes, or in degrees, minutes and seconds, or else a UTM grid reference. The
 * public format and formatMultiline first let a registered extraFormatter handle the requested
 * code. They then send UTM through UtmConverter, and otherwise format each axis on its own and
 * join the two halves with a space or a newline. Each axis is printed from its absolute value with
 * a hemisphere letter in front, so no minus sign appears.
 */
package galdeto.asign.client.location;

import android.location.Location;

import java.util.Locale;

public class LocationFormatter {
    public static final int FORMAT_DEGREES = 0;
    public static final int FORMAT_MINUTES = 1;
    public static final int FORMAT_SECONDS = 2;
    public static final int FORMAT_UTM = 3;

    /**
     * Pluggable formatter tried before the built-in formats; canFormat decides, per format code,
     * whether this object's format or formatMultiline replaces the built-in output.
     */
    public interface ExternalFormatter {
        public boolean canFormat(int format);
        public String format(Location loc, int format);
        public String formatMultiline(Location loc, int format);
    }

    /**
     * Shared static hook; while it is null only the built-in formats are used.
     */
    public static ExternalFormatter extraFormatter;

    private static String format(double raw, int format) {
        // Codes outside 0 to 2, FORMAT_UTM included, fall back to decimal degrees here, so
        // formatLatitude or formatLongitude called directly with FORMAT_UTM prints degrees.
        if (format < FORMAT_DEGREES || format > FORMAT_SECONDS) {
            format = FORMAT_DEGREES;
        }

        double absolute = raw < 0.0 ? -raw : raw;

        switch (format) {
            case FORMAT_DEGREES:
                // Locale.US keeps the decimal separator a dot on any device locale; for example
                // -33.5 becomes "33.50000°" and formatLatitude puts "S " in front.
                return String.format(Locale.US, "%.5f%c", absolute, (char) 0x00B0);
            case FORMAT_SECONDS:
                String slong = Location.convert(absolute, Location.FORMAT_SECONDS);
                // Location.convert gives colon-separated degrees, minutes and seconds; the first
                // colon becomes the degree sign, the second a minute mark, and the seconds mark is
                // appended.
                slong = slong.replaceFirst(":", "°").replace(':', '\'');
                return slong + '\"';
            case FORMAT_MINUTES:
                return Location.convert(absolute, Location.FORMAT_MINUTES).replace(':', '°') + '\'';
        }
        return "";
    }

    private static String formatUtm(Location loc) {
        UtmCoordinate coord = UtmConverter.convert(loc);
        return coord.toString();
    }

    private static String formatUtmMultiline(Location loc) {
        UtmCoordinate coord = UtmConverter.convert(loc);
        // Zone identifier and easting on the first line, northing alone on the second.
        return coord.getZoneIdentifier() + ' ' + coord.getEasting() + '\n' + coord.getNorthing();
    }

    public static String formatLatitude(double latitude, int format) {
        String lat = format(latitude, format);
        String latpre = latitudePrefix(latitude);
        lat = latpre + lat;
        return lat;
    }

    public static String formatLongitude(double longitude, int format) {
        String lon = format(longitude, format);
        String lonpre = longitudePrefix(longitude);
        lon = lonpre + lon;
        return lon;
    }

    public static String format(Location loc, int format) {
        if (null != extraFormatter && extraFormatter.canFormat(format)) {
            return extraFormatter.format(loc, format);
        }
        if (format == FORMAT_UTM) {
            return formatUtm(loc);
        }
        double lat = loc.getLatitude();
        String slat = formatLatitude(lat, format);
        double lon = loc.getLongitude();
        String slon = formatLongitude(lon, format);

        return slat + ' ' + slon;
    }

    public static String formatMultiline(Location loc, int format) {
        if (null != extraFormatter && extraFormatter.canFormat(format)) {
            return extraFormatter.formatMultiline(loc, format);
        }
        if (format == FORMAT_UTM) {
            return formatUtmMultiline(loc);
        }
        double lat = loc.getLatitude();
        String slat = formatLatitude(lat, format);
        double lon = loc.getLongitude();
        String slon = formatLongitude(lon, format);

        return slat + '\n' + slon;
    }

    private static String latitudePrefix(double sLatitude) {
        // Zero counts as north here, and zero longitude counts as east below.
        return  (0.0 <= sLatitude ? "N " : "S ");
    }

    private static String longitudePrefix(double sLongitude) {
        return  (0.0 <= sLongitude ? "E " : "W ");
    }
}
