/*
 * Holds a user's profile as parsed from JSON: name, contact details, the active mission's id and
 * name, and a nested pilot flight status. Instances come from Gson through parseJSONUser, either
 * directly or through setupFromJSON, which copies a parsed instance's values into this one. Each
 * bulk update, whether from JSON or from a Mission, stamps lastUpdatedTimeStamp with the current
 * clock time. The integer flight-status constants are the codes that flightStatusName turns into
 * localized display text.
 */
package galdeto.asign.client;

import android.content.Context;

import galdeto.asign.client.mission.Mission;
import galdeto.asign.client.util.GsonHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.json.JSONException;

public class AsignUserDetails
{
    /**
     * Codes stored in the flight_status field. FlightStatusNull is the initial value of a new
     * UAVPilot and has no display string of its own.
     */
    public static final int FlightStatusNull                = -1;
    public static final int FlightStatusIdle                = 0;
    public static final int FlightStatusReady               = 1;
    public static final int FlightStatusFlying              = 2;
    public static final int FlightStatusLandedOK            = 3;
    public static final int FlightStatusLandedProblems      = 4;

    @Expose private String name;
    /**
     * Epoch milliseconds of the last local update. setupFromJSON and updateMissionInformation
     * overwrite it with the current time rather than keeping any parsed value.
     */
    @Expose private long lastUpdatedTimeStamp;
    @Expose private String email;
    @Expose private String phone;

    @Expose @SerializedName(value="active_mission") private String mission;
    @Expose @SerializedName(value="mission_name") private String missionName;
    @Expose private Meta meta = new Meta();

    public AsignUserDetails() {}

    public AsignUserDetails(String encodedJSONUser) throws JSONException
    {
        setupFromJSON(encodedJSONUser);
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getMission() {
        return mission;
    }

    /**
     * Unlike setMission, the name, email and phone setters store an empty string for both null and
     * the text "null".
     */
    public void setName(String name) {
        this.name = jsonNullSafeString(name);
    }

    public void setEmail(String email) {
        this.email = jsonNullSafeString(email);
    }

    public void setPhone(String phone) {
        this.phone = jsonNullSafeString(phone);
    }

    public void setMission(String mission) {
        this.mission = mission;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public long getLastUpdatedTimeStamp() {
        return lastUpdatedTimeStamp;
    }

    public void setLastUpdatedTimeStamp(long lastUpdatedTimeStamp) {
        this.lastUpdatedTimeStamp = lastUpdatedTimeStamp;
    }

    public Meta getMeta() {
        return meta;
    }
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * Maps null and the exact text "null" to "". Any other value, such as "NULL" or " null",
     * passes through unchanged.
     */
    private String jsonNullSafeString(String string)
    {
        if (string == null || string.compareTo("null") == 0)
            string = "";
        return string;
    }

    /**
     * Copies name, contact, mission and flight status from the parsed JSON into this instance,
     * keeping the existing Meta objects. Fields are assigned directly, so a "null" string is kept
     * rather than turned into "". When parsing yields null, nothing changes, not even the
     * timestamp.
     */
    public void setupFromJSON(String encodedJSONUser)
    {
        AsignUserDetails decodedDetails = AsignUserDetails.parseJSONUser(encodedJSONUser);
        if (decodedDetails != null) {
            this.name = decodedDetails.name;
            this.phone = decodedDetails.phone;
            this.email = decodedDetails.email;
            this.mission = decodedDetails.mission;
            this.missionName = decodedDetails.missionName;
            // The status is copied only when the parsed object has a pilot section; otherwise the
            // current value stays.
            if (decodedDetails.meta != null && decodedDetails.meta.uavPilot != null)
                this.meta.uavPilot.flightStatus = decodedDetails.meta.uavPilot.flightStatus;

            this.lastUpdatedTimeStamp = new Date().getTime();
        }
    }

    public void updateMissionInformation(Mission mission)
    {
        // A null mission, or one with null fields, clears the stored id and name.
        this.mission = mission == null ? null : (mission.id == null ? null : mission.id);
        this.missionName = mission == null ? null : (mission.name == null ? null : mission.name);
        this.lastUpdatedTimeStamp = new Date().getTime();
    }

    public static AsignUserDetails parseJSONUser(String encodedJSONUser)
    {
        return GsonHelper.init().getGson().fromJson(encodedJSONUser, AsignUserDetails.class);
    }

    public class Meta
    {
        @Expose
        @SerializedName(value="UAV-Pilot")
        UAVPilot uavPilot = new UAVPilot();

        public UAVPilot getUavPilot() {
            return uavPilot;
        }
        public void setUavPilot(UAVPilot uavPilot) {
            this.uavPilot = uavPilot;
        }

        public class UAVPilot
        {
            @Expose @SerializedName(value="flight_status") int flightStatus = FlightStatusNull;

            public int getFlightStatus() {
                return flightStatus;
            }
            public void setFlightStatus(int flightStatus) {
                this.flightStatus = flightStatus;
            }
        }
    }

    /**
     * Any code outside 0 to 4, including FlightStatusNull, falls through the switch and yields the
     * unknown string.
     */
    public static String flightStatusName(Context context, int flightStatus)
    {
        String displayFlightStatusName = context.getString(R.string.unknown);
        switch (flightStatus)
        {
            case FlightStatusIdle:
                displayFlightStatusName = context.getString(R.string.idle);
                break;

            case FlightStatusReady:
                displayFlightStatusName = context.getString(R.string.ready_to_fly);
                break;

            case FlightStatusFlying:
                displayFlightStatusName = context.getString(R.string.flying);
                break;

            case FlightStatusLandedOK:
                displayFlightStatusName = context.getString(R.string.landed_ok);
                break;

            case FlightStatusLandedProblems:
                displayFlightStatusName = context.getString(R.string.landed_problems);
                break;
        }
        return displayFlightStatusName;
    }
}
