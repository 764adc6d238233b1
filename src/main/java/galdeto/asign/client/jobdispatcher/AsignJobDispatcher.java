/*
 * Schedules the app's background network work through one shared wrapper around
 * FirebaseJobDispatcher, backed by Google Play services. init must run first with a non-null
 * Context. It creates the shared instance once, and later calls return that same instance and
 * ignore their arguments. Each start method builds a one-shot job that is kept across reboots and
 * waits for any network, and passes its inputs to the matching JobService as extras. The optional
 * feature detector given to init is kept here so upload tasks can read it back through
 * getFeatureDetectorInterface.
 */
package galdeto.asign.client.jobdispatcher;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import galdeto.asign.client.computerVision.FeatureDetectorInterface;
import galdeto.asign.client.util.Foreground;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;

/*
    AsignJobDispatcher: Schedules the background jobs (entity delete, entity upload, ROI transfer)
    with the Firebase JobDispatcher.
 */
public class AsignJobDispatcher {
    private static final String TAG = "AsignJobDispatcher";

    /* <<<<<<<<<< Job tags >>>>>>>>>> */
    public static final String kROITransferJobService = "kROITransferJobService";
    public static final String kLiveMissionStreamJobService = "kLiveMissionStreamJobService";
    public static final String kEntityUploadJobService = "kEntityUploadJobService";
    public static final String kEntityDeleteJobService = "kEntityDeleteJobService";

    /**
     * Set only by init and never replaced afterwards; it stays null while init has only been
     * called with a null Context.
     */
    private static AsignJobDispatcher asignJobDispatcherInstance = null; // shared
    private FirebaseJobDispatcher firebaseJobDispatcher = null;
    private FeatureDetectorInterface featureDetectorInterface = null;

    /**
     * With a null Context nothing is created and null is returned until a later call supplies one.
     * A null feature detector still creates the instance, and getFeatureDetectorInterface then
     * returns null.
     */
    public static AsignJobDispatcher init(Context context, FeatureDetectorInterface featureDetectorInterface) {
        if(asignJobDispatcherInstance == null) {
            if(context != null) {
                if(featureDetectorInterface != null) {
                    asignJobDispatcherInstance = new AsignJobDispatcher(context, featureDetectorInterface);
                }else{
                    asignJobDispatcherInstance = new AsignJobDispatcher(context);
                }
            }else{
                Log.e(TAG, "Shared AsignJobDispatcher object must be initialised with a valid Context.");
            }
        }
        return asignJobDispatcherInstance;
    }

    /**
     * Returns null, after logging an error, while init has not yet created the instance.
     */
    public static AsignJobDispatcher getInstance() {
        if(asignJobDispatcherInstance == null) {
            Log.e(TAG, "Shared AsignJobDispatcher object must have been initialised with init before you can access it with getInstance().");
        }

        return asignJobDispatcherInstance;
    }

    private AsignJobDispatcher(Context context) {
        this.firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    private AsignJobDispatcher(Context context, FeatureDetectorInterface featureDetectorInterface) {
        this.firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        this.featureDetectorInterface = featureDetectorInterface;
    }

    public FeatureDetectorInterface getFeatureDetectorInterface() {
        return this.featureDetectorInterface;
    }

    /**
     * The tag carries the entity signature, so signature "abc" gives "kEntityDeleteJobService
     * abc". Each entity therefore has its own job, and cancelJob needs that full string. Because
     * replaceCurrent is false, a second request for the same signature does not replace the
     * pending one. The execution window starts and ends at runDelaySeconds, so 30 asks for a run
     * as close to 30 seconds from now as the network constraint allows. Returns the dispatcher's
     * schedule result code.
     */
    public int startEntityDeleteJob(String entitySignature, String entityCaption, int runDelaySeconds) {
        Bundle bundle = new Bundle();
        bundle.putString(EntityDeleteJobService.kEntityDeleteJobServiceEntitySignature, entitySignature);
        bundle.putString(EntityDeleteJobService.kEntityDeleteJobServiceEntityCaption, entityCaption);

        Job job = firebaseJobDispatcher.newJobBuilder()
                .setService(EntityDeleteJobService.class)
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(false) // can be combined with trigger
                .setTag(kEntityDeleteJobService + " " + entitySignature)
                .setReplaceCurrent(false)
                .setTrigger(Trigger.executionWindow(
                        runDelaySeconds,
                        runDelaySeconds
                ))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(bundle)
                .build();

        return firebaseJobDispatcher.schedule(job);
    }

    /**
     * In the foreground the upload runs at once as a local task and returns 0, the code schedule
     * gives on success; that path does not forward hashToMonitor. A null Context skips the
     * foreground check, so the job is scheduled. The 0..0 window asks for a run as soon as a
     * network is there. With replaceCurrent false, an upload job already pending under the same
     * fixed tag is kept rather than replaced.
     */
    public int startEntityUploadJob(final Context context, final boolean staySilent, final String hashToMonitor) {
        // If the user is in the foreground, then simply run the execute on an AsyncTask where it
        // runs now with the UI responses, instead of as a JobService service with no UI feedback
        if(context != null) {
            if(Foreground.get().isForeground()) {
                EntityUploadJobService.runNowAsTask(context, staySilent);
                return 0;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(EntityUploadJobService.kEntityUploadJobServiceStaySilent, staySilent);
        bundle.putString(EntityUploadJobService.kEntityUploadJobServiceHashToMonitor, hashToMonitor);

        Job job = firebaseJobDispatcher.newJobBuilder()
                .setService(EntityUploadJobService.class)
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(false) // can be combined with trigger
                .setTag(kEntityUploadJobService)
                .setReplaceCurrent(false)
                .setTrigger(Trigger.executionWindow(
                        0,
                        0
                ))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setExtras(bundle)
                .build();

        return firebaseJobDispatcher.schedule(job);
    }

    /**
     * Both arguments go straight into the execution window as its start and end in seconds, so
     * they are window bounds and not a delay plus a tolerance; for example, (900, 900) runs about
     * 15 minutes from now. replaceCurrent true makes each call replace any pending job with this
     * tag, so only one poll waits at a time.
     */
    public int startROITransferJob(final int runWithinSeconds, final int tolerancePlusMinus) {
        Job job = firebaseJobDispatcher.newJobBuilder()
                .setService(ROITransferJobService.class)
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(false) // can be combined with trigger
                .setTag(kROITransferJobService)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(
                        runWithinSeconds,
                        tolerancePlusMinus
                ))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

        return firebaseJobDispatcher.schedule(job);
    }

    /**
     * Runs the ROI requests at once on the ROI service's serial executor, outside the dispatcher,
     * so when the task ends no job is finished and no next poll is scheduled.
     */
    public void startROITransferAsyncTask(final Context context) {
        ROITransferJobService.runNowAsTask(context, false);
    }

    /**
     * someKey must be the exact tag used when the job was scheduled, including the signature
     * suffix for delete jobs.
     */
    public void cancelJob(String someKey) {
        firebaseJobDispatcher.cancel(someKey);
    }
}
