/*
 * Uploads one stored track and its unsent points to the server, blocking the calling thread until
 * each asynchronous API call reports back. The constructor loads the track by id, filtered by
 * username. execute returns a Failed error at the first check that fails: login, track present,
 * owner, connectivity, not yet uploaded. Then it stores the track locally if it has no id, creates
 * it on the server if it has no server id, reloads it, posts unsent points, and posts finish once
 * none remain. One zero-permit semaphore pairs each callback's release with the acquire that
 * follows it, so the calls run strictly in order.
 */
package galdeto.asign.client.tracking;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.TrackPointDatabase;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.service.NetworkStateReceiver;
import galdeto.asign.client.task.TrackingAPIManager;

import java.util.List;
import java.util.concurrent.Semaphore;

public class TrackSenderTask {
    private static final String TAG = "TrackSenderTask";

    private Context mContext = null;
    private Track mTrack = null;
    private TrackingAPIManager apiMgr;
    private TrackDatabase db;


    public TrackSenderTask(@NonNull Context context, long trackId) {
        mContext = context;
        apiMgr = new TrackingAPIManager(context);
        db = TrackDatabase.getInstance(mContext);
        mTrack = db.findById(trackId, BaseDatabase.FilterCriteria.Username);
    }

    public FlowTask.Error execute() throws InterruptedException {
        Log.i(TAG, "Tracking Send Task " + "Beginning");
        FlowTask.Error err = new FlowTask.Error();

        final UserPreferences prefs = UserPreferences.sharedPrefs();
        // Starts with no permits, so each acquire below blocks until the matching callback
        // releases; the callbacks also write into err, and the release/acquire pair makes those
        // writes visible here.
        final Semaphore lock = new Semaphore(0, true);
        TrackPointDatabase trackPointDB = TrackPointDatabase.getInstance(mContext);

        if (prefs.isLoggedIn() == false) {
            Log.e(TAG, "Can't do track sending work when you're offline.");
            err.code = FlowTask.Result.Failed;
            return err;
        }

        if(mTrack == null) {
            Log.e(TAG, "Got null track somehow!");
            err.code = FlowTask.Result.Failed;
            return err;
        }

        // A null or empty username means the track is unassigned and passes; for example, a track
        // owned by another user name fails here, while the same name gives compareTo 0 and passes.
        if (mTrack.username != null && mTrack.username.length() > 0 && prefs.userName().compareTo(mTrack.username) != 0) {
            Log.e(TAG, "This track is already assigned to a different user (" +
                    mTrack.username + ") - skipping TrackSender work.");
            err.code = FlowTask.Result.Failed;
            return err;
        }

        if (NetworkStateReceiver.checkConnectivityNow(mContext) == false) {
            Log.w(TAG, "TrackSenderTask skipping, as we're disconnected.");
            err.code = FlowTask.Result.Failed;
            return err;
        }

        if (mTrack == null) {
            Log.e(TAG, "Track ID not available, you got a null track!");
            err.code = FlowTask.Result.Failed;
            return err;
        }

        if (mTrack.isUploaded() == true) {
            Log.e(TAG, "Track " + mTrack.getName() + " is finished on server - not doing any more API posts on it now.");
            err.code = FlowTask.Result.Failed;
            return err;
        }

        // If our track is not yet stored in the track database, store it now.
        if (mTrack.hasId() == false) {
            mTrack.setId(db.store(mTrack));
        }

        // Call postCreateTrack to create the track on our endpoint.
        if (mTrack.serverOriginalUID <= 0) {
            // The callback is the only place a create failure is recorded, with a localised
            // message for the user.
            apiMgr.postCreateTrack(mTrack, (boolean success, int statusCode, String statusMessage) -> {
                if (!success) {
                    err.code = FlowTask.Result.Failed;
                    err.localisedDescription = mContext.getString(R.string.tracking_failed_to_create_track_on_server);
                }
                lock.release();
            });
            // Throws InterruptedException out of execute if the thread is interrupted while
            // waiting.
            lock.acquire();  // Wait until it's finished
            // A failed create stops the task here, so no points are posted for a track with no
            // server record.
            if (err.code == FlowTask.Result.Failed) {
                return err;
            }
        }

        // Reloads the stored track without the username filter, so the steps below use the
        // database copy rather than the in-memory one.
        mTrack = db.findById(mTrack.getId(), BaseDatabase.FilterCriteria.None);

        // Call postNewTrackLocations to add locations (trackpoints to the created track
        List pts = trackPointDB.findAllTrackPointsUnsent(mTrack.getId());
        if (pts.size() > 0) {
            // A failed points post only marks err; the task continues to the finish check.
            apiMgr.postNewTrackLocations(pts, mTrack, (boolean success, int statusCode, String statusMessage) -> {
                if (!success) {
                    err.code = FlowTask.Result.Failed;
                }
                lock.release();
            });
            lock.acquire();  // Wait until it's finished
        }

        /**
         * Only finish the track on the server once all its points were sent
         */
        if (mTrack.finished && trackPointDB.findAllTrackPointsUnsent(mTrack.getId()).size() == 0) {
            // The unsent count is read again after the points post, so points just sent count as
            // sent; any still unsent keep the track open on the server.
            apiMgr.postFinishTrack(mTrack, (boolean success, int statusCode, String statusMessage) -> {
                if (!success) {
                    err.code = FlowTask.Result.Failed;
                }
                lock.release();
            });
            lock.acquire();  // Wait until it's finished
        }

        return err;
    }
}
