/*
 * Uploads a recorded track in three steps. postCreateTrack creates an observation and stores the
 * server id on the local track. postNewTrackLocations appends track points to that observation,
 * and postFinishTrack sends the stop time. The last two refuse to send until the track has a
 * positive serverOriginalUID, so postCreateTrack must succeed first. Each step posts JSON through
 * the inherited postObject. In the callback it updates the local database between lockForID and
 * unlockForID, re-reading the record first so a newer local copy is the one modified. Every path,
 * including failed preconditions, ends with one listener call carrying the success flag, code and
 * body.
 */
package galdeto.asign.client.task;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.TrackPointDatabase;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.tracking.TrackPoint;
import galdeto.asign.client.util.Formatting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingAPIManager extends GenericAPIManager {

    private static final String TAG = "TrackingAPI";

    /**
     * Taken from the TrackDatabase singleton once in the constructor and used for locking and
     * lookups inside the callbacks.
     */
    private TrackDatabase trackDB;

    public TrackingAPIManager(Context context) {
        super(context);
        trackDB = TrackDatabase.getInstance(context);
    }

    /**
     * Requires a non-empty username and signature and a non-null start date. If any is missing, no
     * request is made and the listener gets false with a locally chosen code of 400.
     */
    public void postCreateTrack( final Track track, final GenericAPIManager.Listener listener ) {

        // we need the track properly set up with a signature + username
        if (track.username == null || track.username.length() == 0 || track.getSignature() == null || track.getSignature().length() == 0 || track.getStartDate() == null) {
            Log.e(TAG, "Track not prepared for postCreateTrack (signature = " + track.getSignature() + ", username = " + track.username + ", start date = " + track.getStartDate() + ")");
            listener.onRequestFinished(false, 400, "Failed to send postCreateTrack");
            return;
        }

        JSONObject jBody = new JSONObject();
        JSONObject jObs = new JSONObject();

        try {
            // Both instant and started carry the track's start date as UTC text.
            jObs.put("instant", Formatting.formatDate(track.getStartDate(), TimeZone.getTimeZone("GMT+0")));
            jObs.put("signature", track.getSignature());
            jObs.put("priority", track.getPriority().code());
            // A track without a name is sent with the caption "Unnamed Track".
            jObs.put("caption", (track.getName() != null) ? track.getName() : "Unnamed Track");
            jObs.put("sign_type", 9);
            jObs.put("started", Formatting.formatDate(track.getStartDate(), TimeZone.getTimeZone("GMT+0")));
            // The application id is the per-user UUID that the preferences hold for the track's
            // username.
            jObs.put("application_id", UserPreferences.sharedPrefs().userSpecificUUID(track.username));
            jBody.put("Observation", jObs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final TrackingAPIManager self = this;

        // perform request
        postObject("observations.json", jBody, (success, code, responseBody) -> {
            if (success) {
                Log.i(TAG, "Successfully sent postCreateTrack for track " + track.getName());

                // extract the server-sided observation ID from the response
                try {

                    // Expects a reply like {"observation":{"id":"42"}}, where the id string is
                    // parsed to a long (42). A missing key or a non-numeric id is caught, and the
                    // local track is then left unchanged while the listener still receives success
                    // true.
                    JSONObject firstObject = new JSONObject(responseBody);
                    JSONObject secondObject = firstObject.getJSONObject("observation");
                    String theID = secondObject.getString("id");

                    //We've received a reply, now lock this object to update it
                    self.trackDB.lockForID(track.getId());

                    //Refresh the data to make sure we didn't change anything while we were away before locking it down.
                    Track newTrack =  self.trackDB.findById(track.getId(), BaseDatabase.FilterCriteria.None);
                    //Update the track with information from the server
                    newTrack.serverOriginalUID = Long.parseLong(theID);
                    // Records the host that issued the id, read from the current preferences at
                    // reply time.
                    newTrack.serverURI = UserPreferences.sharedPrefs().hostNameForHTTPS();
                    //Update the track
                    TrackDatabase.getInstance(mContext).store(newTrack);
                    //Unlock for the next update
                    self.trackDB.unlockForID( track.getId() );

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "Failed to postCreateTrack for track " + track.getName() + ". Code " + code + ", response = " + responseBody);
            }

            // response and callback
            listener.onRequestFinished(success, code, responseBody);
        });
    }

    /**
     * Points are sent only to an existing server observation. Afterwards, only the points included
     * in the request are marked as uploaded.
     */
    public void postNewTrackLocations(final List<TrackPoint> tpoints, final Track dbTrack, final GenericAPIManager.Listener listener) {

        // we need the track to have had a server-sided UID in order for appending subsequent locations to work
        if (dbTrack.serverOriginalUID <= 0) {
            Log.e(TAG, "Track needs server UID set first before you can append locations to it in the API!");
            listener.onRequestFinished(false, 400, "Couldn't send postNewTrackLocations");
            return;
        }

        // prepare JSON body
        JSONObject jBody = new JSONObject();
        JSONArray jLocations = new JSONArray();
        final ArrayList<TrackPoint> uploadedTrackPoints = new ArrayList<>();
        try {

            // compile all locations
            for (TrackPoint tpoint : tpoints) {
                // check if trackpoint's track ID is correct (should generally be)
                if (tpoint.getTrackID() == dbTrack.getId()) {
                    JSONObject jLocation = new JSONObject();
                    jLocation.put("latitude", tpoint.getLatitude());
                    jLocation.put("longitude", tpoint.getLongitude());
                    jLocation.put("time", Formatting.formatDate(tpoint.getTimestamp(), TimeZone.getTimeZone("GMT+0")));
                    jLocation.put("accuracy", tpoint.getAccuracy());
                    jLocation.put("altitude", tpoint.getAltitude());
                    jLocation.put("provider", tpoint.getProvider());
                    jLocation.put("speed", tpoint.getSpeed());
                    jLocations.put(jLocation);
                    uploadedTrackPoints.add(tpoint);
                } else {
                    Log.e(TAG, "Trackpoint for track ID " + tpoint.getTrackID() + " found in upload list destined for track " + dbTrack.getId() + " - ignoring it.");
                }
            }

            // An empty or fully filtered list still posts "Locations": [].
            jBody.put("Locations", jLocations);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final TrackingAPIManager self = this;

        // perform request
        postObject("observations/" + dbTrack.serverOriginalUID + "/locations.json", jBody, (success, code, responseBody) -> {
            boolean doMark = false;
            if (success) {
                Log.i(TAG, "Successfully sent postNewTrackLocations");
                doMark = true;
            } else {
                // A 404 means the observation no longer exists, so the points are marked as sent
                // anyway to stop them being retried. Other failures leave them unmarked for a
                // later attempt.
                if (code == 404) {
                    Log.e(TAG, "Failed to postNewTrackLocations for track " + dbTrack.getName() + ". Code " + code + ", since the track doesn't exist we'll mark the track points as sent!");
                    doMark = true;
                } else {
                    Log.e(TAG, "Failed to postNewTrackLocations for track " + dbTrack.getName() + ". Code " + code + ", response = " + responseBody);
                }
            }
            // now we mark all track points as "sent" if we were successful or the track no longer exists
            if (doMark) {
                for (TrackPoint trackpoint : uploadedTrackPoints) {
                    // A point with no local id is stored first, because locking and re-reading
                    // both need its database id.
                    if (!trackpoint.hasId()) {
                        //Store the trackpoint in the database if necessary
                        trackpoint.setId(TrackPointDatabase.getInstance(self.mContext).store(trackpoint));

                    }

                    // For each point: lock, re-read the stored copy, set isUploaded, store it,
                    // then unlock. This way only the flag is changed on the latest saved version.
                    TrackPointDatabase.getInstance(self.mContext).lockForID(trackpoint.getId());

                    //Refresh data to make sure we process the latest entry
                    TrackPoint newPoint = TrackPointDatabase.getInstance(self.mContext).findByID(trackpoint.getId());
                    //Update the point
                    newPoint.isUploaded = true;
                    //Store the new point
                    TrackPointDatabase.getInstance(self.mContext).store(newPoint);

                    //Unlock the point we're processing
                    TrackPointDatabase.getInstance(self.mContext).unlockForID(trackpoint.getId());

                }
            }

            // response and callback
            listener.onRequestFinished(success, code, responseBody);
        });
    }
    /**
     * Sends the stop time of a track that already has a server id and a start date. Either one
     * missing fails locally with code 400 and no request.
     */
    public void postFinishTrack( final Track dbTrack, final GenericAPIManager.Listener listener ) {
        // we need the track to have had a server-sided UID in order to finalise it
        if (dbTrack.serverOriginalUID <= 0) {
            Log.e(TAG, "Can't finalise track with nil observationID!");
            listener.onRequestFinished(false, 400, "Couldn't send postFinishTrack");
            return;
        }

        // we need the track to have had a start date
        if (dbTrack.getStartDate() == null) {
            Log.e(TAG, "Can't finalise track with nil start date!");
            listener.onRequestFinished(false, 400, "Couldn't send postFinishTrack");
            return;
        }

        String endpoint = "observations/" + dbTrack.serverOriginalUID + ".json";
        // The stop time is the start time in milliseconds plus the duration. For example, a
        // duration of 90000 gives a stop time 90 seconds after the start, formatted as UTC text.
        String stopDate = Formatting.formatDate(dbTrack.getStartDate().getTime() + dbTrack.getDuration(), TimeZone.getTimeZone("GMT+0"));
        JSONObject jBody = new JSONObject();
        JSONObject jObs = new JSONObject();
        try {
            jObs.put("stopped", stopDate);
            jBody.put("Observation", jObs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final TrackingAPIManager self = this;

        // perform request
        postObject(endpoint, jBody, (success, code, responseBody) -> {
            boolean doMark = false;
            if (success) {
                Log.i(TAG, "Successfully sent postFinishTrack");
                doMark = true;
            } else {
                // As with locations, a 404 is treated as finished, so the track is not re-sent.
                if (code == 404) {
                    Log.e(TAG, "Failed to postFinishTrack. Code " + code + ", since the track doesn't exist we'll mark the track as sent!");
                    doMark = true;
                } else {
                    Log.e(TAG, "Failed to postFinishTrack. Code " + code + ", response = " + responseBody);
                }
            }
            if (doMark) {
                // Under the lock, the track is re-read and its uploaded time set to the current
                // epoch milliseconds before it is stored again.
                self.trackDB.lockForID(dbTrack.getId());

                Track newTrack = self.trackDB.findById(dbTrack.getId(), BaseDatabase.FilterCriteria.None);
                //Update the date
                newTrack.setUploadedTime(new Date().getTime());
                //And store it
                TrackDatabase.getInstance(mContext).store(newTrack);

                //unlock it
                self.trackDB.unlockForID(dbTrack.getId());
            }

            // response and callback
            listener.onRequestFinished(success, code, responseBody);
        });
    }
}
