package galdeto.asign.client.geoalarm;

import android.app.PendingIntent;

import com.google.gson.annotations.Expose;

/**
 * Represents an alarm triggered by geo location changes. 
 *
 */
public class GeoAlarm {
	
	/** Type of event to trigger this alarm */
	public enum Event {
		/**
		 * Returned by the location check when no enter or exit transition happened.
		 */
		None,
		Entering,
		Exiting
	}
	
	@Expose
	public boolean alertUser;
	
	@Expose
	public boolean alertServer;
	
	@Expose
	public String message;
	
	@Expose
	public Event event;
	
	/**
	 * In seconds; 0 means fire once. soundAlarm multiplies by 1000 for AlarmManager.
	 */
	@Expose
	public long repeatInterval = 0;
	
	@Expose
	public boolean turnOnScreen;
	
	@Expose
	public boolean vibrate;
	
	@Expose
	public boolean playAudio;
	
	/** The type of alarm zone that this alarm is associated with */
	@Expose
	public GeoAlarmZone.Type alarmZoneType;
	
	// Not serialised because it is only used at runtime:
	
	public PendingIntent alarmIntent;
	
	/**
	 * turnOnScreen and vibrate always start true. alarmZoneType stays null until GeoAlarmManager
	 * copies the zone type in before sounding.
	 */
	public GeoAlarm(Event event, boolean alertUser, boolean alertServer, String message, boolean playAudio, long repeatSeconds) {
		super();
		this.event = event;
		this.alertUser = alertUser;
		this.alertServer = alertServer;
		this.message = message;
		this.playAudio = playAudio;
		this.repeatInterval = repeatSeconds;
		
		turnOnScreen = true;
		vibrate = true;
	}
	
}
