/*
 * Carries out a deferred entity delete. It sends the server a caption change for the entity named
 * by its signature, then removes the local copy once the server accepts the change or answers 403
 * or 404. The signature and caption arrive as job extras set by startEntityDeleteJob. The server
 * reply comes back on a callback, so onStartJob returns at once and the callback ends the job with
 * jobFinished, asking for a retry only on other failures. A local broadcast tells listeners about
 * each handled delete.
 */
package galdeto.asign.client.jobdispatcher;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.task.AsignAPIManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class EntityDeleteJobService extends JobService {
    private static final String TAG = "EntityDeleteJobService";

    /**
     * Keys for the extras that startEntityDeleteJob puts in the job bundle.
     */
    public static final String kEntityDeleteJobServiceEntitySignature = "kEntityDeleteJobServiceEntitySignature";
    public static final String kEntityDeleteJobServiceEntityCaption = "kEntityDeleteJobServiceEntityCaption";

    /**
     * Local broadcast action, sent when a delete attempt ends for an entity still in the database,
     * whether or not the entity was removed.
     */
    public static final String kEntityDeleteJobServiceDidDeleted = "kEntityDeleteJobServiceDidDeleted";

    public EntityDeleteJobService() {
        super();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final String entitySignatureToDelete = params.getExtras().getString(kEntityDeleteJobServiceEntitySignature);
        final String deleteCaption = params.getExtras().getString(kEntityDeleteJobServiceEntityCaption);

        Log.i(TAG, "Started EntityDeleteJobService for entity signature " + entitySignatureToDelete);

        // Without a signature there is nothing to delete, so returning false ends the job at once
        // with no retry.
        if(entitySignatureToDelete == null) {
            return false;
        }

        deleteEntities(params, entitySignatureToDelete, deleteCaption);
        // True keeps the job open until the callback calls jobFinished.
        return true;
    }


    private void deleteEntities(final JobParameters jobParameters,
                                final String entitySignature,
                                final String deleteCaption ) {
        // Captured so the lambda can reach this service's jobFinished and its context.
        final EntityDeleteJobService self = this;

        AsignAPIManager.getInstance().updatePhotoCaption(entitySignature, deleteCaption,
                (isSuccess, msg, serverCode) -> {
                    // Reload in case the entity has moved being loaded into memory - not likely, but since this possible delay
                    // until the server responds has specific support, it's good to double check with the database
                    Entity e = ObservationDatabase.getInstance(getApplicationContext()).findBySignature(
                            entitySignature, BaseDatabase.FilterCriteria.None);
                    // Only the generic failure branch sets this, so success, 403 and 404 end the
                    // job for good.
                    boolean wantsReschedule = false;
                    if(e == null) {
                        Log.w(TAG, "rescheduled deleteEntities for an entity that doesn't exist any more in DB");
                        // No broadcast is sent on this path, since there is no entity left to
                        // report on.
                        self.jobFinished(jobParameters, wantsReschedule);
                    }else {

                        if (isSuccess){
                            ObservationDatabase.getInstance(self).remove(e);
                        }
                        else {
                            // A 403 reply drops the entity locally just as success does; a 500
                            // keeps the entity and asks for a retry.
                            if( serverCode == 404 || serverCode == 403 ){
                                Log.w(TAG, "Couldn't update entity with delete tag because it's not on server, or not changeable - removing from DB now.");
                                ObservationDatabase.getInstance(self).remove(e);
                            }else {
                                wantsReschedule = true;
                                Log.w(TAG, "Couldn't update entity with delete tag. job will be rescheduled.");
                            }
                        }

                        // Notify any listeners that the delete has been handled
                        Intent intent = new Intent(EntityDeleteJobService.kEntityDeleteJobServiceDidDeleted);
                        LocalBroadcastManager.getInstance(self.getApplicationContext()).sendBroadcast(intent);
                        // With true, the dispatcher runs the job again later with the same extras.
                        self.jobFinished(jobParameters, wantsReschedule);
                    }
                }
        );
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the dispatcher not to retry a job the system stopped.
        return false;
    }
}
