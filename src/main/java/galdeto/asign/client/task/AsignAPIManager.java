/*
 * Gives app code one entry point to the mission, user and photo APIs. Each call is handed to one
 * of three sub-managers built from the Context passed to init. init must run once at startup
 * before getInstance is used. Some methods first build a JSONObject of changes. updateUserMission
 * also wraps the caller's Listener, so it can report a 200 reply that refuses to start the mission
 * as status 423.
 */
package galdeto.asign.client.task;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AsignAPIManager {
    /**
     * Callback that receives the outcome, the raw response body and the HTTP status;
     * updateUserMission may replace that status with 423.
     */
    public interface Listener {
        void onRequestFinished(boolean success, String responseBody, int responseStatus);
    }

    private static final String TAG = "AsignAPIMgr";

    /**
     * Set only by the first successful init; later calls to init leave the existing instance
     * alone.
     */
    private static AsignAPIManager sharedInstance;
    private MissionAPIManager missionAPI;
    private UserAPIManager userAPI;
    private PhotoAPIManager photoAPI;

    /**
     * With a null context nothing is created and only an error is logged, so a later getInstance
     * still returns null.
     */
    public static void init(Context context) {
        if (sharedInstance == null) {
            if (context != null) {
                sharedInstance = new AsignAPIManager(context);
            } else {
                Log.e(TAG, "Shared AsignAPIManager object must be initialised with a valid Context.");
            }
        }
    }

    /**
     * Logs but still returns null when init has not run, so callers that use the result at once
     * get a NullPointerException.
     */
    public static AsignAPIManager getInstance() {
        if (sharedInstance == null) {
            Log.e(TAG, "sharedInstance is null - you must call init() on startup with valid application context.");
        }
        return sharedInstance;
    }

    private AsignAPIManager(Context context) {
        missionAPI = new MissionAPIManager(context);
        userAPI = new UserAPIManager(context);
        photoAPI = new PhotoAPIManager(context);
    }

    public void getMissionList(final Listener listener) {
        missionAPI.getActiveMissionList(listener);
    }

    public void getUserCurrentMission(final Listener listener) {
        missionAPI.getUserCurrentMission(listener);
    }

    public void getCurrentUser(final Listener listener) {
        userAPI.getCurrentUser(listener);
    }

    /**
     * Sends {"active_mission": slug} as the user update. A null listener means the reply is
     * discarded.
     */
    public void updateUserMission(final Listener listener, String slug) {
        JSONObject changes = new JSONObject();
        try {
            changes.put("active_mission", slug);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        userAPI.updateUserInformation(changes, new Listener() {
            @Override
            public void onRequestFinished(boolean success, String responseBody, int responseStatus) {
                if (listener != null) {
                    // Guarantees exactly one callback: either the 423 substitute or the original
                    // result, never both.
                    boolean invokeListener = true;
                    if (success) {
                        // server can return 200 OK, but with startMission = false, this is same as "Locked"
                        boolean missionNotStarted = false;
                        // A body that is not JSON or has no startMission boolean raises
                        // JSONException. The empty catch then leaves missionNotStarted false, so
                        // the original status is passed on.
                        try {
                            JSONObject obj = new JSONObject(responseBody);
                            missionNotStarted = !obj.getBoolean("startMission");
                        } catch (JSONException je) {
                        }

                        // Example: a 200 reply with startMission false reaches the listener as
                        // success true and status 423, with the body unchanged.
                        if (missionNotStarted) {
                            // shortcut for failed because of Locked status
                            listener.onRequestFinished(success, responseBody, 423);
                            invokeListener = false;
                        }
                    }
                    if (invokeListener) {
                        listener.onRequestFinished(success, responseBody, responseStatus);
                    }
                }
            }
        });
    }

    /**
     * Nests the status as {"meta":{"UAV-Pilot":{"flight_status":status}}} and sends it as a user
     * update.
     */
    public void updateUserFlightStatus(int status, final Listener listener) {
        JSONObject userUAVPilotMeta = new JSONObject();
        try {
            JSONObject flightStatus = new JSONObject();
            flightStatus.put("flight_status", status);
            JSONObject uavPilot = new JSONObject();
            uavPilot.put("UAV-Pilot", flightStatus);
            userUAVPilotMeta.put("meta", uavPilot);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        userAPI.updateUserInformation(userUAVPilotMeta, listener);
    }

    //region Photo Requests

    public void getPhotosFromMission(boolean getMessages, Date startDate, int startIndex, int pageSize, String query, final Listener listener) {
        photoAPI.getPhotosFromMission(getMessages, startDate, startIndex, pageSize, query, listener);
    }

    public void updatePhotoPriority(String photoId, String priority, final Listener listener) {
        photoAPI.updatePhotoPriority(photoId, priority, listener);
    }

    public void updatePhotoCaption(String photoId, String caption, final Listener listener) {
        photoAPI.updatePhotoCaption(photoId, caption, listener);
    }

    /**
     * Sends only longitude and latitude; location must not be null, since both getters are called
     * on it directly.
     */
    public void updatePhotoLocation(String photoId, Location location, final Listener listener) {
        JSONObject changes = new JSONObject();
        try {
            changes.put("longitude", location.getLongitude());
            changes.put("latitude", location.getLatitude());
        } catch (JSONException je) {
            je.printStackTrace();
        }

        photoAPI.updatePhotoLocation(photoId, changes, listener);
    }

    public void updatePhotoCategory(String photoId, String category, final Listener listener) {
        photoAPI.updatePhotoCategory(photoId, category, listener);
    }

    //endregion
}
