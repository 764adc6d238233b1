/*
 * Reads and updates the signed-in user's record at users/me.json. getCurrentUser asks for the
 * mission name to be included and unwraps the "user" object from the reply. It reports failure
 * when that object is absent. updateUserInformation wraps the given fields under "User" and sends
 * them through updateObject. The public constants give other code the metadata namespace and key
 * names.
 */
package galdeto.asign.client.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAPIManager extends GenericAPIManager {
    // constants
    public static final String kUserMetadataNamespace  = "UAV-Pilot";
    public static final String kUserMetaKeyFlightStatus = "flight_status";

    //API
    public static final String kUserMissionField = "active_mission";

    public static final String kUserIncludeMeta = "meta";

    // endpoints
    private static final String kCurrentUserEndPoint = "users/me.json";
    private static final String kIncludeAssociatedFields = "include_associated_fields=%s";
    private static final String kUserIncludeMissionName = "mission_name";
    // JSON tags
    private static final String kTagUser = "user";
    private static final String kTagUserPut = "User";
    private static final String TAG = "UserAPIManager";

    public UserAPIManager(Context mContext) {
        super(mContext);
    }

    public void getCurrentUser( final AsignAPIManager.Listener listener){

        final UserAPIManager self = this;
        List<String> params = new ArrayList<>();
        // parameters
        params.add(String.format(kIncludeAssociatedFields, kUserIncludeMissionName));
        getObjectData(kCurrentUserEndPoint, params, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                String stringUser = getStringUser(responseBody);
                // getStringUser returns the text "null", not a null reference, when the body is
                // not JSON or has no "user" object. That is why the check compares against the
                // string.
                if ("null".equals(stringUser)) {
                    listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
                } else {
                    listener.onRequestFinished(true, stringUser, code);
                }
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    public void updateUserInformation( final JSONObject userInformation, final AsignAPIManager.Listener listener){

        final UserAPIManager self = this;

        updateObject(kCurrentUserEndPoint, createUserJSON(userInformation), (success, code, responseBody) -> {
            if (success && responseBody != null) {
                listener.onRequestFinished(true, responseBody, code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    /**
     * Returns null for a null body and the text "null" when parsing fails or "user" is missing.
     * Otherwise it returns the user object as compact JSON text.
     */
    public static String getStringUser( String responseBody){
        JSONObject jsonUser = null;
        if (responseBody != null) {
            try {
                final JSONObject json = new JSONObject(responseBody);
                jsonUser = json.getJSONObject(kTagUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return String.valueOf(jsonUser);
        }

        return null;

    }

    /**
     * Builds {"User": {...}} around the given object. With org.json, putting a null value removes
     * the key, so a null argument yields {}.
     */
    private JSONObject createUserJSON( final JSONObject userInformation) {

        JSONObject putBody = new JSONObject();
        try {
            putBody.put(kTagUserPut, userInformation);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return putBody;
    }
}
