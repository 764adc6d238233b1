/*
 * Sends locally stored EMSyncJob changes for entities through the app's API calls, one job at a
 * time, and deletes each job once its call succeeds. sync loads every stored job, removes those
 * that cannot be sent, and passes the rest to the perform method for their data type. That method
 * starts an asynchronous call and then blocks the syncing thread on a semaphore. The call's
 * listener, built by apiListenerForTask or genericListenerForTask, ends in
 * unblockingListenerProcess. It shows an optional toast, deletes the job on success and releases
 * the semaphore so the loop moves on. Failed jobs stay stored for a later sync.
 */
package galdeto.asign.client.database.ormdata.metadataSync;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.service.NetworkStateReceiver;
import galdeto.asign.client.task.AsignAPIManager;
import galdeto.asign.client.task.GenericAPIManager;
import galdeto.asign.client.task.VoiceCaptionPutTask;

import java.util.List;
import java.util.concurrent.Semaphore;

public class EMSyncManager {

    /**
     * Created lazily by getInstance under mLock, so concurrent first calls get the same instance.
     */
    private static EMSyncManager mInstance;
    private static final Object mLock     = new Object();
    /**
     * Held for a whole sync pass, so a second sync call, for example from another syncBackground
     * thread, waits until the first pass has finished.
     */
    private static final Object syncLock  = new Object();

    private static final String TAG       = "EMSyncManager";

    // Blocks the sync thread until the running task's listener has fired.
    private Semaphore mSemaphore = new Semaphore(0, true);

    public static EMSyncManager getInstance() {
        synchronized (mLock) {
            if (mInstance == null) {
                mInstance = new EMSyncManager();
            }
            return mInstance;
        }
    }

    /**
     * Append a new {@link EMSyncJob}.
     * @param newJob The new desired sync job to be appended to the existing job queue.
     * @return  True if the job object was correctly saved, otherwise false.
     */
    public boolean appendSyncJob(EMSyncJob newJob) {
        // removeDuplicates deletes stored jobs with the same entity ID and data type before the
        // new one is saved. Appending a priority job for entity 42 twice therefore leaves one row
        // for that pair. removeDuplicates returns true, so the result is that of save.
        if (newJob.removeDuplicates()) {
            return newJob.save();
        } else {
            return false;
        }
    }

    /** @return Number of pending {@link EMSyncJob} in the queue. */
    public long syncJobCount(){
        // Loads every row and counts them in memory.
        return EMSyncJob.Session().getEMSyncJobDao().loadAll().size();
    }

    /** sync outstanding sync jobs for tasks that are appropriate. */
    public void sync(Context c) {
        synchronized (syncLock) {
            // When offline, nothing is loaded or removed, and every job waits for a later call.
            if (!NetworkStateReceiver.checkConnectivityNow(c)) {
                Log.i(TAG, "offline state, not syncing now.");
                return;
            }
            List<EMSyncJob> toDoList = EMSyncJob.Session().getEMSyncJobDao().loadAll();
            Log.v(TAG, "Found job list count: " + toDoList.size());
            // Walks the loaded list from its last element to its first. Each job is handled fully,
            // including the wait for its network call, before the next one starts.
            for (int i = toDoList.size() - 1; i >= 0; i--) {
                EMSyncJob job = toDoList.get(i);
                Log.i(TAG, "Found job: " + job + "(" + EMSyncJob.SDTypeName(job.getSyncDataType()) + ")");
                // This is the type set by the no-argument EMSyncJob constructor.
                if (job.getSyncDataType() == EMSyncJob.SDTypeNullTest) {
                    // Null test jobs are simply discarded.
                    job.remove();
                    continue;
                }

                // A job whose entity is missing or flagged as deleted can never be sent, so it is
                // removed rather than kept.
                Entity entity = ObservationDatabase.getInstance(c).findById(job.getEntityID(), BaseDatabase.FilterCriteria.None);
                if (entity == null || entity.isDeleted() != 0) {
                    // Entity was likely deleted after sync job creation - remove un-sync'able data
                    Log.e(TAG, "Couldn't find entity for job " + job + ", unable to process job. removing.");
                    job.remove();
                    continue;
                }

                //Run appropriate API Endpoint
                switch (job.getSyncDataType()) {
                    case EMSyncJob.SDTypeVoiceCaption:
                        performVoiceCaptionTaskForJob(job, entity, c);
                        break;
                    case EMSyncJob.SDTypeEntityPriority:
                        performPriorityTaskForJob(job, entity, c);
                        break;
                    case EMSyncJob.SDTypeEntityCaption:
                        performCaptionTaskForJob(job, entity, c);
                        break;
                    case EMSyncJob.SDTypeEntityLocation:
                        performLocationTaskForJob(job, entity, c);
                        break;
                    // A type with no handler is only logged. The job stays stored and is met again
                    // on every sync.
                    default:
                        Log.e(TAG, "ERROR: sync task not yet programmed for " + EMSyncJob.SDTypeName(job.getSyncDataType()));
                        break;
                }
            }
        }
    }

    /** Run the synchronization network API call in a background thread to prevent locking up UI thread. **/
    public void syncBackground(final Context c) {
        // Each call starts a new thread, and syncLock keeps their passes from overlapping.
        new Thread(new Runnable() {
            public void run() {
                sync(c);
            }
        }).start();
    }

    private void blockThread() {
        try {
            // The semaphore starts with zero permits, so acquire returns only after
            // unblockingListenerProcess has released one. If the thread is interrupted, the wait
            // ends without a permit and the loop goes on.
            mSemaphore.acquire();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    private void unblockThread() { mSemaphore.release(); }

    // This method is used to reduce repeated code between each of the
    //  different sync task block listeners.
    private void unblockingListenerProcess(Context c, Entity eObj,
                                           EMSyncJob job,
                                           String successMSG,
                                           String errorMSG,
                                           String taskName,
                                           boolean success, String eMsg) {
        // The thumbnail is decoded before success is checked, so it is built even when no toast is
        // shown.
        Bitmap thumb = ImageUtil.saferDecodeStream(new ThumbnailManager(c).getThumbnailForEntity(eObj));
        // On failure the job is not removed, so it is sent again on the next sync.
        if (success) {
            if (job.getNotifyUser()) {
                GlobalToaster.makeSuccessToast(successMSG,
                        thumb,
                        GlobalToaster.ToastIconState.Small, Gravity.TOP);
            }
            Log.i(TAG, "Set " + taskName + " successfully for entity " + eObj.getSignature());
            job.remove();
        } else {
            if (job.getNotifyUser()) {
                GlobalToaster.makeErrorToast(errorMSG,
                        thumb,
                        GlobalToaster.ToastIconState.Small, Gravity.TOP);
            }
            Log.e(TAG, "Failed to update " + taskName + " for entity " + eObj.getSignature() + " - " + eMsg);
        }
        // Runs on both paths. Without this release, the sync thread would stay blocked in
        // blockThread while still holding syncLock.
        unblockThread();
    }

    // Generator method to create new updatePhotoProperty async task listener.
    private AsignAPIManager.Listener apiListenerForTask(Context c,
                                                        Entity eObj,
                                                        EMSyncJob job,
                                                        String successMSG,
                                                        String errorMSG,
                                                        String taskName) {
        // The two listener types take the status code and message in a different order, and both
        // generators reorder them into the same call.
        return (boolean success, String eMsg, int code) ->
                unblockingListenerProcess(c, eObj, job, successMSG, errorMSG, taskName, success, eMsg);
    }

    // Generator method to create new genericAsyncTask listener.
    private GenericAPIManager.Listener genericListenerForTask(Context c,
                                                              Entity eObj,
                                                              EMSyncJob job,
                                                              String successMSG,
                                                              String errorMSG,
                                                              String taskName) {
        return (boolean success, int code, String eMsg) ->
                unblockingListenerProcess(c, eObj, job, successMSG, errorMSG, taskName, success, eMsg);
    }

    private void performPriorityTaskForJob(EMSyncJob job, Entity entity, Context c) {
        // For an entity not yet uploaded, the job is dropped without a network call. No listener
        // will then release a permit, so this branch must not block.
        if (entity.isUploaded()) {
            AsignAPIManager.getInstance().updatePhotoPriority(
                    entity.getSignature(),
                    String.valueOf(entity.getPriority().code()),
                    apiListenerForTask(c, entity, job,
                            c.getString(R.string.priority_update_success),
                            c.getString(R.string.priority_update_fail),
                            "PRIORITY"));
            // Called after the request is started, so the loop waits for its listener. If the
            // listener has already run, its permit is waiting and acquire returns at once.
            blockThread();
        } else {
            job.remove();
        }
    }

    private void performCaptionTaskForJob(EMSyncJob job, Entity entity, Context c) {
        if (entity.isUploaded()) {
            AsignAPIManager.getInstance().updatePhotoCaption(
                    entity.getSignature(),
                    entity.getCaption(),
                    apiListenerForTask(c, entity, job,
                            c.getString(R.string.caption_update_success),
                            c.getString(R.string.caption_update_fail),
                            "CAPTION"));
            blockThread();
        } else {
            job.remove();
        }
    }

    private void performVoiceCaptionTaskForJob(EMSyncJob job, Entity entity, Context c) {
        if (entity.isUploaded()) {
            // Voice captions go through a task object instead of AsignAPIManager. The listener is
            // set on the task's field before execute starts it.
            VoiceCaptionPutTask task = new VoiceCaptionPutTask(entity, c);
            task.listener = genericListenerForTask(c, entity, job,
                            c.getString(R.string.voice_caption_update_success),
                            c.getString(R.string.voice_caption_update_fail),
                            "VOICE CAPTION");
            task.execute();
            blockThread();
        } else {
            job.remove();
        }
    }

    private void performLocationTaskForJob(EMSyncJob job, Entity entity, Context c) {
        if (entity.isUploaded()) {
            AsignAPIManager.getInstance().updatePhotoLocation(
                    entity.getSignature(),
                    entity.getLocation(),
                    apiListenerForTask(c, entity, job,
                            c.getString(R.string.location_update_success),
                            c.getString(R.string.location_update_fail),
                            "LOCATION"));
            blockThread();
        } else {
            job.remove();
        }
    }
}
