/*
 * Formats epoch-millisecond times with the default-locale date styles, and turns a count of
 * seconds into zero-padded minutes and seconds.
 */
package galdeto.asign.client.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeHelper {

	public static String formatDateTimeSince1970( long timeSince1970InMillis ) {
		
		DateFormat df = DateFormat.getDateTimeInstance();
		Date date = new Date( timeSince1970InMillis );
		return df.format( date );
		
	}
	
	public static String formatDateSince1970( long timeSince1970InMillis ) {
		
		DateFormat df = DateFormat.getDateInstance();
		Date date = new Date( timeSince1970InMillis );
		return df.format( date );
		
	}	
		
    /**
     * 125 gives 2 minutes with 5 left over, printed as "02:05". Values under 60 skip the minute
     * step, so 45 gives "00:45".
     */
    public static String formatDurationStringMinsSecs( long totalDurationInSecs ) {
		long remainingInSecs = totalDurationInSecs;
		long mins = 0;
		long secs = 0;
		if ( remainingInSecs > 59 ) {
			mins = (remainingInSecs%3600)/60;
			remainingInSecs-=mins*60;
		}
		secs = remainingInSecs%60;
		return String.format(Locale.US,"%02d:%02d",mins,secs);
    }
    
}
