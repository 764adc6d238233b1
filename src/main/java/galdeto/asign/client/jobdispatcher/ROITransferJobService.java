/*
 * Runs the ROI request work by handing it to ROIRequestsAsyncTask, either as a dispatched job or
 * directly. A private single-thread executor keeps runs from overlapping. On the job path the task
 * calls jobFinished and schedules the next poll itself, which is why onStartJob returns true.
 */
package galdeto.asign.client.jobdispatcher;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.jobdispatcher.task.ROIRequestsAsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ROITransferJobService extends JobService {
    private static final String TAG = "ROITransferService";

    public static final String kROIUpdateNotification  = "kROIUpdateNotification";

    private static final ExecutorService ROI_UPLOAD_SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    public ROITransferJobService() {
        super();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Checking ROI poll");

        new ROIRequestsAsyncTask(
                getApplicationContext(),
                this,
                params).executeOnExecutor(ROI_UPLOAD_SERIAL_EXECUTOR, (Void[]) null);
        // return FALSE if work done; TRUE if we're still working in the background (e.g. because of an asynctask)
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "Job Service Stopped");
        // False asks the dispatcher not to retry a stopped poll.
        return false;
    }

    /**
     * The task gets no service and no job parameters, so it neither finishes a job nor schedules a
     * next poll. Returns true once the task is queued.
     */
    public static boolean runNowAsTask(final Context context, final boolean staySilent) {
        ROITransferJobService tempService = new ROITransferJobService();
        return tempService._runNowAsTask(context, staySilent);
    }

    private boolean _runNowAsTask(final Context context, final boolean staySilent) {
        Log.v(TAG, "Running as task, not as service, for immediate dispatch");
        new ROIRequestsAsyncTask(context, null, null)
                .executeOnExecutor(ROI_UPLOAD_SERIAL_EXECUTOR, (Void[]) null);
        return true;
    }

}
