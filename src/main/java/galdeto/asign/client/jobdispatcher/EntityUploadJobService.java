/*
 * Runs the entity upload work by handing it to EntityUploadAsyncTask, either as a dispatched job
 * or directly when the app is in view. Both paths queue on one shared single-thread executor, so
 * uploads run one at a time in arrival order. The job path passes the service and job parameters
 * to the task and returns true, which leaves ending the job to the task. The direct path passes
 * null for both. A static flag records whether an upload is under way.
 */
package galdeto.asign.client.jobdispatcher;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.jobdispatcher.task.EntityUploadAsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EntityUploadJobService extends JobService {
    private static final String TAG = "EntityUploadJobService";

    /**
     * Shared by every instance; written only through setIsUploadingNow and cleared by onStopJob.
     */
    private static boolean mIsUploading = false;
    public static final String kEntityUploadJobServiceStaySilent = "kEntityUploadJobServiceStaySilent";
    public static final String kEntityUploadJobServiceHashToMonitor = "kEntityUploadJobServiceHashToMonitor";

    public static final String kUploadServiceWillUploadNotification = "kUploadServiceWillUploadNotification";
    public static final String kUploadServiceDidUploadNotification  = "kUploadServiceDidUploadNotification";
    public static final String kUploadServiceEntityHash = "kUploadServiceEntityHash";

    /**
     * Static, so the job path and the direct path feed the same queue.
     */
    private static final ExecutorService ENTITY_UPLOAD_SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        boolean staySilent = jobParameters.getExtras().getBoolean(kEntityUploadJobServiceStaySilent, false);
        // Missing extras fall back to false and an empty hash.
        String hashToMonitor = jobParameters.getExtras().getString(kEntityUploadJobServiceHashToMonitor, "");

        new EntityUploadAsyncTask(
                getApplicationContext(),
                this,
                jobParameters,
                staySilent,
                AsignJobDispatcher.getInstance().getFeatureDetectorInterface(),
                hashToMonitor)
                .executeOnExecutor(ENTITY_UPLOAD_SERIAL_EXECUTOR, (Void[]) null);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "Job Service Stopped");
        // Clear our state and make room for a fresh start next time this call is requested
        mIsUploading = false;
        // False means the stopped job is not retried. Clearing the flag stops isUploadingNow from
        // reporting an upload that is no longer running.
        return false;
    }

    public static boolean isUploadingNow() {
        return mIsUploading;
    }
    public static void setIsUploadingNow(boolean yes) {
        mIsUploading = yes;
    }

    /**
     * Builds an instance only to reach the private helper; it is never started as a service.
     * Returns true once the task is queued, not when it finishes.
     */
    public static boolean runNowAsTask(final Context context, final boolean staySilent) {
        EntityUploadJobService tempService = new EntityUploadJobService();
        return tempService._runNowAsTask(context, staySilent);
    }

    private boolean _runNowAsTask(final Context context, final boolean staySilent) {
        Log.d(TAG, "Running as task, not as service, for immediate dispatch");
        new EntityUploadAsyncTask(
                context,
                null,
                null,
                staySilent,
                AsignJobDispatcher.getInstance().getFeatureDetectorInterface(),
                "")
                .executeOnExecutor(ENTITY_UPLOAD_SERIAL_EXECUTOR, (Void[]) null);

        return true;
    }
}
