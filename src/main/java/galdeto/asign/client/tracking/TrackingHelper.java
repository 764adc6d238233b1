/*
 * Static helpers that turn distances, speeds, durations and dates into display strings, formatting
 * numbers with the device's default locale.
 */
package galdeto.asign.client.tracking;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrackingHelper {
    public static String getDistanceString(double distanceInMeters) {
        String distanceString = "";
        // The cut-off is just above 999 m: 999 gives "999 m", while 1500 gives "1.5 km".
        if (distanceInMeters > 999) {
            distanceString = String.format(Locale.getDefault(), "%.1f km", distanceInMeters / 1000);
        } else {
            distanceString = String.format(Locale.getDefault(), "%.0f m", distanceInMeters);
        }
        return distanceString;
    }

    public static String getSpeedString(double speedInMetersPerSecond,boolean useKMPH) {
        String speedString = "";
        if(useKMPH) {
            // Multiplies by 3.6 to convert m/s to km/h; 10 m/s gives "36.0 km/h".
            speedString = String.format(Locale.getDefault(), "%.1f km/h", 3.6 * speedInMetersPerSecond);
        } else {
            speedString = String.format(Locale.getDefault(), "%.1f m/s", speedInMetersPerSecond);
        }
        return speedString;
    }

    /** Creates the default track name for a new track
     * @return The current date in the form yyyy/MM/dd kk:mm
     */
    public static String createDefaultTrackName() {
        return (android.text.format.DateFormat.format("yyyy/MM/dd kk:mm", new Date()).toString());
    }

    public static String getDurationString(long durationInMS) {
        // Drops leftover milliseconds; 3725000 ms gives 3725 s, then 1 hour, 125 s left, 2 minutes
        // and 5 seconds, so "01:02:05". Hours have no cap and can run past two digits.
        long sec = durationInMS / 1000;
        long hours = 0, mins = 0;
        String result;

        if (sec > 3599) {
            // there are hours to count
            hours = sec / 3600;
            sec = sec % 3600;
            mins = sec / 60;
            sec -= mins * 60;
        } else if (sec > 59) {
            // only minutes.
            mins = sec / 60;
            sec -= mins * 60;
        }

        result = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, sec);
        return result;
    }

    public static String formatDate(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String day = new SimpleDateFormat("EE", Locale.getDefault()).format(calendar.getTime());
        String monthDate = new SimpleDateFormat("dd MMM", Locale.getDefault()).format(date);

        return day + " " + monthDate;
    }

    public static String formatTime(final Date date) {
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);

        // The returned time always ends with a trailing space.
        return time + " ";
    }
}
