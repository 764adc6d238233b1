/*
 * Fetches the active mission list and the current user's mission, and hands each result to a
 * listener as JSON text. Both requests go through the inherited getObjectData with an endpoint and
 * an optional list of query strings. The callback unwraps either the "missions" array or the
 * "mission" object from the body. A failed request or a null body gives the listener false, the
 * inherited default error message and the status code.
 */
package galdeto.asign.client.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionAPIManager extends GenericAPIManager {

    // endpoints
    private static final String kMissionsListEndPoint = "missions.json";
    private static final String kCurrentUserMissionEndPoint = "users/mission.json";

    // Request parameter strings
    private static final String kActiveMissionsParam = "active=true";
    private static final String kIncludeAllOrganizationsParam = "include_all_organizations=false";

    // JSON tags
    private static final String kTagMissions = "missions";
    private static final String kTagMission  = "mission";

    public MissionAPIManager(Context mContext) {
        super(mContext);
    }

    /**
     * Sends "active=true" and "include_all_organizations=false" together. The listener gets the
     * mission array as compact JSON text, or an error message.
     */
    public void getActiveMissionList(final AsignAPIManager.Listener listener){

        final MissionAPIManager self = this;
        List<String> params = new ArrayList<>();
        // parameters
        params.add(kActiveMissionsParam);
        params.add(kIncludeAllOrganizationsParam);
        getObjectData(kMissionsListEndPoint, params, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                String stringMissionList = self.getStringMissionList(responseBody);
                // Success depends on parsing as well as on the request. A 2xx reply with no
                // "missions" array is still reported as a failure, with the default error message.
                listener.onRequestFinished(stringMissionList != null, stringMissionList != null ? stringMissionList : self.getDefaultErrorMessage(code, responseBody), code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    public void getUserCurrentMission(final AsignAPIManager.Listener listener)
    {
        final MissionAPIManager self = this;

        // No query parameters are passed; the callback follows the same success and failure split
        // as the list request.
        getObjectData(kCurrentUserMissionEndPoint, null, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                String stringMission = self.getStringMission(responseBody);
                // Unlike the list request, success here does not depend on parsing. When the reply
                // lacks a "mission" object, the listener receives true with the text "null", so
                // callers must check for that value.
                listener.onRequestFinished(true, stringMission, code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    /**
     * If the body is not JSON or has no "missions" array, the exception is printed and
     * null is returned. The caller then reports that as an error.
     */
    private String getStringMissionList( String responseBody){
        JSONArray jsonMissionList = null;
        try {
            final JSONObject json = new JSONObject(responseBody);
            jsonMissionList = json.getJSONArray(kTagMissions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSONArray.toString yields compact JSON with no extra whitespace, for example [{"id":1}].
        return jsonMissionList == null ? null : jsonMissionList.toString();
    }

    /**
     * Like getStringMissionList, but for the single "mission" object; on a parse failure it yields the text "null".
     */
    private String getStringMission( String responseBody){
        JSONObject jsonMission = null;
        try {
            final JSONObject json = new JSONObject(responseBody);
            jsonMission = json.getJSONObject(kTagMission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(jsonMission);
    }
}
