/*
 * Polls the server for ROI transfer requests and executes each one. Each committed region is
 * stored on its entity, and progress is reported with notifications and a closing toast. While a
 * GR4 client instance exists, the task then schedules processing for pending video ROIs. The job
 * fields are null on the direct path; when they are set, onPostExecute finishes the job and
 * schedules the next poll from the server contact interval, so the dispatcher path keeps polling
 * on its own. A cancelled run takes the same ending through onCancelled.
 */
package galdeto.asign.client.jobdispatcher.task;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.rois.GenericROI;
import galdeto.asign.client.flowtask.VideoROIProcessTask;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.jobdispatcher.ROITransferJobService;
import galdeto.asign.client.notification.NotificationChannelManager;
import galdeto.asign.client.transfer.BaseTransfer;
import galdeto.asign.client.transfer.Connection;
import galdeto.asign.client.transfer.Credentials;
import galdeto.asign.client.transfer.Endpoint;
import galdeto.asign.client.transfer.TransferNegotiator;
import galdeto.asign.client.transfer.TransferQueue;
import galdeto.asign.gr4coms.manager.GR4Client;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.List;

/*
    ROIRequestsTask: Executes the ROI requests listed by the server and schedules
    processing of pending ROIs, then reschedules itself when run as a JobService.
 */
public class ROIRequestsAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "ROIRequestsTask";
    /**
     * Every notification from this task uses this id, so each one replaces the last and the user
     * sees a single updating entry.
     */
    private static final int NOTIFICATION_ID = 0x40;

    /**
     * Held only until onPostExecute clears it.
     */
    @SuppressLint("StaticFieldLeak")
    private Context currentContext = null;
    @SuppressLint("StaticFieldLeak")
    private JobService parentService = null;
    /**
     * Null on the direct path; it decides whether onPostExecute finishes the job and reschedules.
     */
    private JobParameters job = null;

    private UserPreferences userPreferences;

    public ROIRequestsAsyncTask(Context applicationContext, @Nullable JobService jobService, @Nullable JobParameters jobParameters) {
        this.currentContext = applicationContext;
        this.parentService = jobService;
        this.job = jobParameters;
        this.userPreferences = UserPreferences.sharedPrefs();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Credentials credentials = new Credentials(userPreferences.userName(), userPreferences.password());

        // Returning early still reaches onPostExecute, so a job run with no user name still
        // finishes and schedules the next poll.
        if(userPreferences.userName().length() == 0) {
            Log.w(TAG, "Username is empty, will not connect to server");
            return null;
        }

        Endpoint endpoint = new Endpoint(userPreferences.hostName(), userPreferences.port());
        Connection connection = new Connection(
                userPreferences.hostName(), userPreferences.port());

        ObservationDatabase database = ObservationDatabase.getInstance(currentContext);

        TransferNegotiator negotiator = new TransferNegotiator(currentContext, database, connection, credentials);
        // The size of this list is fixed here as the total shown in progress and compared at the
        // end.
        TransferQueue queue = negotiator.listRequests();

        Log.i(TAG, "Listing requests from server: " + endpoint.getHost() + ":" + endpoint.getPort() + ": Count " + queue.size());

        // Send what we can
        int transfers_committed = 0;
        int transfers_enqueued = queue.size();

        if(transfers_enqueued > 0) {
            while (!queue.isEmpty()) {
                // The index counts committed transfers, so with 3 requests where the first fails,
                // the second is also shown as 1 of 3.
                showUploadingNotification(transfers_committed+1, transfers_enqueued);

                BaseTransfer transfer = queue.dequeue();
                // A null dequeue or a failed execute leaves the counter unchanged, which makes the
                // run count as a failure.
                if (transfer != null) {
                    boolean isCommitted = transfer.execute(endpoint, null);
                    if (isCommitted) {
                        // Store the ROI on the entity and notify listeners
                        // Read afresh: an earlier transfer of this run may have stored a region on it.
                        Entity e = database.findById(transfer.getEntity().getId(), BaseDatabase.FilterCriteria.None);
                        e.addROI(transfer.getDetails().getMeta());
                        database.store(e);
                        LocalBroadcastManager.getInstance(currentContext).sendBroadcast(new Intent(ROITransferJobService.kROIUpdateNotification));

                        transfers_committed += 1;
                    }
                }
            }

            // With 3 enqueued and 3 committed, the run toasts and reports success. With 2 of 3, it
            // logs "2 photo(s) out of 3 sent" and posts the failure notification.
            if (transfers_enqueued == transfers_committed) {
                if(currentContext != null) {
                    String toastMessage = String.format(currentContext.getString(R.string.roi_sent_success_fmt), transfers_committed);
                    Log.i(TAG, toastMessage);
                    GlobalToaster.makeToast(toastMessage, null, Gravity.TOP, Toast.LENGTH_LONG);
                }
                showUploadCompletedNotification(true);
            } else {
                String msg = transfers_committed + " photo(s) out of " + transfers_enqueued + " sent";

                Log.e(TAG, msg);
                showUploadCompletedNotification(false);
            }
        }

        // Runs even when the server list was empty, as long as a GR4 client instance exists.
        if(GR4Client.getInstance() != null) {
            // There is a connection to GR4, so the pending ROIs can be processed
            if(isCancelled() == true) {
                return null;
            }
            // Only VIDEO ROIs in this list are acted on; other types are logged and not changed.
            List<GenericROI> pendingROIs = ROIDatabase.getInstance().findPendingROIsByType(null);
            Log.i(TAG, "Checking pending ROIs, found " + pendingROIs.size());
            for(GenericROI r : pendingROIs) {
                if(isCancelled() == true) {
                    return null;
                }
                Log.i(TAG, "Found pending ROI of type " + r.type + " -- " + r);
                switch(r.type) {
                    case VIDEO: {
                        // Start background process and let this doInBackground task finish
                        VideoROIProcessTask t = new VideoROIProcessTask(currentContext, r.getID());
                        userPreferences.ffmpegProcessingTaskManager().scheduleTask(t);
                        break;
                    }
                    default: {
                        Log.e(TAG, "Type of ROI pending not yet dealt with in processRequestsInDB");
                        break;
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // A set job marks the dispatcher path; the direct path only releases the context.
        if(job != null) {
            // We are running as a JobService, so free it up to do other tasks now that we have finished
            Log.i(TAG, "Finished job completely as JobService");
            scheduleNewJobService();
            // Dropping the service and context references lets them be collected once the task
            // ends.
            parentService = null;
        }else{
            Log.i(TAG, "Finished job completely as standalone AsyncTask (not service)");
        }
        currentContext = null;
    }

    /**
     * Sends cancellation through the same ending, so a cancelled job is still finished and the
     * next poll is still scheduled.
     */
    @Override
    protected void onCancelled(Void unused) {
        super.onCancelled();
        onPostExecute(unused);
    }

    private void scheduleNewJobService() {
        // Schedule the next poll after the server contact interval (in minutes)
        if(this.parentService != null) {
            // The job ends without a retry request; the next run comes from the new schedule
            // below.
            parentService.jobFinished(job, false);

            // The interval is in minutes and the cast truncates: 15 gives 900 seconds, 0.5 gives
            // 30, 0 gives a 0..0 window, and -1 gives -60. The same value serves as both window
            // bounds.
            int nextROIPollSeconds = (int)(UserPreferences.sharedPrefs().serverContactInterval() * 60f);
            if(nextROIPollSeconds >= 0) {
                Log.i(TAG, "Next run is in " + nextROIPollSeconds + " seconds");
                AsignJobDispatcher.getInstance().startROITransferJob(nextROIPollSeconds, nextROIPollSeconds);
            }else{
                // A negative value means don't poll the server again
                Log.i(TAG, "Not scheduling future ROI Request tasks");
            }
        }else{
            Log.e(TAG, "You need to supply parentService to signal jobFinished");
        }
    }

    /**
     * Only logs when the context has already been released.
     */
    private void showNotification(String ticker, String body) {
        if(currentContext == null) {
            Log.e(TAG, "Can't show notification '" + body + "', currentContext is null");
            return;
        }
        String title = currentContext.getString(userPreferences.notificationAppNameID);

        long notificationTime = System.currentTimeMillis();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(currentContext, NotificationChannelManager.CHANNEL_ONE_ID);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        int notificationBarIcon = userPreferences.getAptNotificationBarIcon();
        // A zero resource id leaves the small icon unset.
        if(notificationBarIcon != 0) {
            notificationBuilder.setSmallIcon(notificationBarIcon);
        }
        Class tappedClass = UserPreferences.sharedPrefs().notificationTapToOpenClass;
        // A tap opens the configured class with CLEAR_TOP; FLAG_ONE_SHOT lets the pending intent
        // be used only once.
        if(tappedClass != null) {
            Intent intent = new Intent(currentContext, tappedClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(currentContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(contentIntent);
        }
        notificationBuilder.setWhen(notificationTime);

        // On Android O and later the channel id is set again here, taking the place of the one
        // given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("galdeto.asign.default");
        }

        AsignNotificationHelper.getInstance().getNotificationManager().notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Picks the completed or failed body text; both use the completed ticker.
     */
    private void showUploadCompletedNotification(boolean success) {
        String ticker = currentContext.getString(R.string.roi_uploading_completed_ticker);
        String body = currentContext.getString(success ?
                R.string.roi_uploading_completed_body :
                R.string.roi_uploading_failed_body);
        showNotification(ticker, body);
    }

    /**
     * index and count fill the format string, for example (2, 5) for the second of five transfers.
     */
    private void showUploadingNotification(int index, int count) {
        String ticker = currentContext.getString(R.string.roi_uploading_photo_ticker);
        String body = String.format(
                currentContext.getString(R.string.roi_uploading_photo_body),
                index,
                count);
        showNotification(ticker, body);
    }
}
