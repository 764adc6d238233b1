package galdeto.asign.client.geoalarm;

import galdeto.asign.client.geozone.GeoZone;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeoAlarmZone {
	
	/** Type of area that triggers alarms */
	public enum Type{
		DangerZone,
		SafeZone,
	}
	
	/**
	 * Read through getUID. It stays 0 unless a UID is passed in or set during deserialisation.
	 */
	@Expose
	private long id = 0;
	
	@Expose
	public String name = "";
	
	@Expose
	public GeoZone zone;

	@Expose
	public Type type;
	
	@Expose
	public List<GeoAlarm> alarms = new ArrayList<GeoAlarm>();
	
	/**
	 * False marks a server-sourced zone, which a server update replaces.
	 */
	@Expose
	public boolean userGenerated;
	
	/** Date zone was made on the device as epoch time */
	@Expose
	public long dateCreated;
	
	/** Date of recent edits on the device as epoch time (default to when created) */
	@Expose
	public long dateUpdated;
	
	// Used by Location Algorithm to note which event we have previously checked.
	@Expose
	public boolean firstCheckDone = false;
	
	/**
	 * Serialised so the inside or outside state survives with the stored zone and no event fires
	 * falsely after a reload.
	 */
	@Expose
	public boolean lastCheckInside = false;
	
	/**
	 * Leaves zone and type null and userGenerated false.
	 */
	public GeoAlarmZone(long UID) {
		id = UID;
		
		// Recently created & update times set to now (epoch):
		dateCreated = new Date().getTime();
		// Equal dates mean unedited. An edit must raise dateUpdated above dateCreated for a server
		// update to keep it.
		dateUpdated = dateCreated;
	}
	
	public GeoAlarmZone(long UID, GeoZone zone, Type type, String name, boolean userDefined){
		id = UID;
		
		this.zone = zone;
		this.type = type;
		this.name = name;
		this.userGenerated = userDefined;
		
		// Recently created & update times set to now (epoch):
		dateCreated = new Date().getTime();
		dateUpdated = dateCreated;
	}
	
	public long getUID(){
		return id;
	}
	
	/**
	 * Matches both id and origin, so a user zone and a server zone with the same id stay distinct.
	 */
	public boolean compare(long id, boolean userGenerated){
		return(this.getUID() == id && this.userGenerated == userGenerated);
	}
	
}
