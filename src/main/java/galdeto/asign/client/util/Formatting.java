/*
 * Turns dates, directions, byte counts and durations into display strings. Most methods use
 * Locale.US so digits and decimal points do not vary by device; formatTimeDuration uses the
 * default locale.
 */
package galdeto.asign.client.util;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Formatting {

	/**
	 * Creates a new SimpleDateFormat on each call and applies the given zone, so the same instant
	 * prints differently in different zones.
	 */
	public static String formatDate( Date date, TimeZone timeZone ) {
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", java.util.Locale.US );
		sdf.setTimeZone(timeZone);
		return sdf.format( date );
	}
	
	// Formats in the default (local) time zone.
	public static String formatDate( long dateMillis ) {
		return formatDate( new Date(dateMillis), TimeZone.getDefault() );
	}

	@NonNull
	public static String formatDate( long dateMillis, @NonNull TimeZone timeZone ) {
		return formatDate( new Date( dateMillis ), timeZone );
	}
	
	@SuppressLint("DefaultLocale")
	public static String formatDirection(int direction) { return String.format(Locale.US, "%d%c", direction, (char)0xB0); };
	   
    @SuppressLint("DefaultLocale")
    public static String formatBytes( long bytes ) {
		
		// Uses 1024-based units: 500 gives "500 bytes", 1536 gives "1.50 KB" and 3145728 gives
		// "3.00 MB".
		if ( bytes < 1024 ) {
			return String.format(Locale.US,"%d bytes",bytes);
		} else if ( bytes < 1024*1024 ) {
			return String.format( Locale.US, "%.2f KB", (double)(float)bytes/1024.0 );
		} else {
			return String.format( Locale.US, "%.2f MB", ((float)bytes/(1024.0f*1024.0f)) );
		}
		
	}
    
    /**
     * Takes off whole hours, then minutes, then seconds, and keeps the rest as milliseconds.
     * 3723004 gives "1:2:3.4", with no zero padding.
     */
    public static String formatTimeDuration(long durationInMillis, boolean includeMillis) {
        final int hours = (int)(durationInMillis / (1000 * 60 * 60));
        final long afterHours = durationInMillis - hours * (1000L * 60 * 60);
        final int mins = (int)(afterHours / (1000 * 60));
        final long afterMins = afterHours - mins * (1000L * 60);
        final int secs = (int)(afterMins / 1000);
        final int ms = (int)(afterMins - secs * 1000L);

        if(includeMillis) {
            return String.format(Locale.getDefault(), "%d:%d:%d.%d", hours, mins, secs, ms);

        } else {

            return String.format(Locale.getDefault(), "%d:%d:%d", hours, mins, secs);
        }
    }

	@SuppressLint("DefaultLocale")
	public static String formatTimeForVideo( long durationInMillis ) {
	
		// Under a minute, it prints tenths of a second, so 4500 gives "4.5 sec.". From 60000 up it
		// prints minutes, so 90000 gives "1.50 min.".
		double durationInSeconds = (double)((float)durationInMillis)/1000.0;
		
		if ( durationInSeconds < 60.0 ) {
			return String.format( Locale.US, "%.1f sec.", durationInSeconds );
		} else {
			double durationInMinutes = (double)(float)durationInSeconds/60.0;
			return String.format( Locale.US, "%.2f min.", durationInMinutes );
		}
		
	}

}
