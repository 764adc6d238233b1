package galdeto.asign.client.geoalarm;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import galdeto.asign.client.UserPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GeoAlarmManager {
	
	private static final String TAG = "GeoAlarmManager";
	
	private static final boolean DEBUG_TESTING = false;
	public static long ALARM_CHECK_INTERVAL = 1000L;// 1s
	
	private static GeoAlarmManager mInstance;
	
	/**
	 * The context from the first call is kept for the life of the instance.
	 */
	public static GeoAlarmManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GeoAlarmManager();
			mInstance.mContext = context;
		}
		return mInstance;
	}
	
	public Context mContext;
	
	int spoofCounter = 0;
	
	/**
	 * For testing alerts zones - cycles through 4 spoofed locations.
	 * 
	 * @return Location object containing one of four test locations.
	 */
	@SuppressWarnings("unused")
	private Location spoofLocationForTesting() {

		// 4 test locations
		LatLng[] spooflatlng = new LatLng[] {
				new LatLng(41.436834, 2.173324),
				new LatLng(41.441558, 2.166163),
				new LatLng(41.443504, 2.178737),
				new LatLng(41.443858, 2.190882)
		};
		
		String[] spoofTitles = new String[]{
				"Llucmayor",
				"Canyelles",
				"Via Julia",
				"Torres y Bages"
		};
		
		
		Location spoofedLocation = new Location(spoofTitles[spoofCounter]);
		spoofedLocation.setLatitude(spooflatlng[spoofCounter].latitude);
		spoofedLocation.setLongitude(spooflatlng[spoofCounter].longitude);
		
		// Cycles through indexes 0 to 3, then wraps back to 0.
		spoofCounter++;
		if (spoofCounter == spooflatlng.length) {
			spoofCounter = 0;
		}
		
		Log.e(TAG, "TEST: Spoofing location '" + spoofedLocation.getProvider() +  "'");
		return spoofedLocation;
	}
	
	/**
	 * Should be called by the GPS location listener to check if this new location
	 * is situated inside an alarm zone if there is an alarm zone. 
	 * 
	 * @param locationFix the last locationFix from our GPS Fix.
	 */
	public void checkAllAlarms(Location locationFix){
		
		List<GeoAlarmZone> alarmZones = UserPreferences.sharedPrefs().geoAlarmZones();
		
		if(alarmZones != null && alarmZones.size() > 0){
			
			if (locationFix == null) {
				Log.e("ERROR", "Location is null");
			}
			
			// With DEBUG_TESTING false, a null fix skips every check. With it true, the fix is
			// replaced by a spoofed location.
			if (locationFix != null || DEBUG_TESTING) {
				
				if (DEBUG_TESTING) {
					locationFix = spoofLocationForTesting();// Program edge case for testing.
				}
				
				// Every zone is checked, so one fix can sound several alarms. Zone check state is
				// changed on the list from preferences and is not stored back here.
				for(GeoAlarmZone alarmZone: alarmZones){
					GeoAlarm locationAlarm = GeoAlarmHelper.checkLocationAlarm(alarmZone, locationFix);

					if (locationAlarm != null) {
						// Let's sound an alarm!
						locationAlarm.alarmZoneType = alarmZone.type;
						
						GeoAlarmHelper.init(this.mContext).soundAlarm(locationAlarm);
					}
				}
			}
		}
	}
	
	public void stopAllAlarms() {
		Log.i(TAG, "stopAllAlarms() called");
		
		List<GeoAlarmZone> alarmZones = UserPreferences.sharedPrefs().geoAlarmZones();
		
		if (alarmZones != null) {
			for (GeoAlarmZone alarmZone : alarmZones) {
				
				for (GeoAlarm alarm : alarmZone.alarms) {
					// stopAlarm ignores null intents, so alarms that never sounded are skipped.
					GeoAlarmHelper.init(this.mContext).stopAlarm(alarm.alarmIntent);
				}	
			}
		}
	}
	
}
