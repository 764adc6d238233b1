package galdeto.asign.client.mission;

import android.util.Log;

import galdeto.asign.client.util.GsonHelper;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A mission from the server. Times are kept as the server's text; area is a list of
 * "latitude longitude" pairs separated by commas.
 */
public class Mission {

    private static final String TAG = "Mission";

    @Expose public String id;
    @Expose public String name;
    @Expose public String description;
    @Expose public String startTime;
    @Expose public String endTime;
    @Expose public String area;
    @Expose public String userLimit;

    /**
     * A mission with an end time has ended, the same rule the mission list's "ended" filter uses.
     */
    public boolean isEnded() {
        return endTime != null;
    }

    /**
     * Parses one mission object. The text "null" (no current mission) and unparseable input give
     * null.
     */
    public static Mission parseJSONMission(String json) {
        try {
            return GsonHelper.init().getGson().fromJson(json, Mission.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "Couldn't parse mission: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses an array of missions; "null" and unparseable input give null.
     */
    public static List<Mission> parseJSONMissionList(String json) {
        try {
            return GsonHelper.init().getGson().fromJson(json, new TypeToken<List<Mission>>(){}.getType());
        } catch (JsonParseException e) {
            Log.e(TAG, "Couldn't parse mission list: " + e.getMessage());
            return null;
        }
    }
}
