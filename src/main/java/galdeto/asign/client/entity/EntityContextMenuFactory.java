/*
 * Builds the long-press menu for one stored entity and carries out the action picked from it. Each
 * method looks the entity up again by mEntityID, so it always works on the stored entity rather
 * than a held copy. constructMenu adds items keyed by the ACTION_* ids, depending on the entity
 * type, upload state, login state and whether it has a location, then removes any ids the caller
 * lists. tryDefaultActionResponse takes one of those ids and opens an activity or dialog, edits
 * the entity under a per-ID database lock, or exports media through AsyncTasks. Video export may
 * decrypt first and then copies the file to external storage.
 */
package galdeto.asign.client.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.CategoryActivity;
import galdeto.asign.client.activity.ChangeLocationActivity;
import galdeto.asign.client.activity.MapViewActivity;
import galdeto.asign.client.activity.ViewPhotoCoreActivity;
import galdeto.asign.client.activity.ViewVideoActivity;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.PriorityDialog;
import galdeto.asign.client.dialog.TextBoxDialog;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.StreamCloser;
import galdeto.asign.client.video.VideoCryptHelper;
import galdeto.asign.client.video.VideoCrypterTask;
import galdeto.asign.client.video.VideoDecrypterTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class EntityContextMenuFactory
{
	/**
	 * Menu item ids shared by constructMenu and tryDefaultActionResponse, so each value must stay
	 * distinct; as written, all fourteen differ.
	 */
	public static final int ACTION_UPLOAD = 7;
	public static final int ACTION_VIEW = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_SHARE_PHOTO = 3;
    public static final int ACTION_SET_CATEGORY = 4;
    public static final int ACTION_SET_PRIORITY = 5;
    public static final int ACTION_DEBUG = 100;
    public static final int ACTION_SET_CAPTION = 6;
    public static final int ACTION_EXPORT = 8;
    public static final int ACTION_VIEW_MANUAL_ROI = 0;
	private static final String TAG = "EntContextMenuFactory";
    public static final int ACTION_TOGGLE_VIDEO_ENCRYPTION = 10;
    public static final int ACTION_SEE_ON_MAP = 9;
    /**
     * Fragment-manager tag the caption TextBoxDialog is shown under.
     */
    public static final java.lang.String CAPTION_DIALOG_TAG = "caption";
    public final static int ACTION_CHANGE_LOCATION = 11;
    public final static int ACTION_EXTRA_INFO = 12;

    /**
     * When true, Send is offered even for entities already uploaded, and ACTION_UPLOAD resets the
     * uploaded time to 0 before storing.
     */
    public static boolean DEBUG_ALLOW_RESEND;


    /**
     * Passed unchanged as the observation set id extra when a photo is opened for viewing; it
     * stays -1 unless a caller sets it.
     */
    public long defaultPhotoViewObservationSetLimiter = -1;
    /**
     * Only the id is kept, and every method reloads the entity by it. This means edits made
     * elsewhere show up the next time the menu is built or an action runs.
     */
    private long mEntityID;
    private UserPreferences mUserPrefs;

    /**
     * Set when export has to decrypt a video first; the task's onPostExecute callback reads the
     * decrypted file path back through this field.
     */
    private VideoDecrypterTask videoDecrypterTask;

    /**
     * Reads the shared UserPreferences once. constructMenu uses them to decide on login-only
     * items.
     */
    public EntityContextMenuFactory(long mEntityID) {
        this.mEntityID = mEntityID;
        mUserPrefs = UserPreferences.sharedPrefs();
    }

    /**
     * Carries out one action id for the entity. It returns true for view (photo, text or video),
     * category, priority, caption, upload, map, change location, and extra info on a video. It
     * returns false for export, encryption toggle, delete, share, extra info on a non-video,
     * viewing an unsupported type and any id not in the switch. StaticFieldLeak is suppressed
     * because anonymous AsyncTasks here hold the activity.
     */
    @SuppressLint("StaticFieldLeak")
    public boolean tryDefaultActionResponse(final Activity activity, int resID) {

        //we need the entity to do anything at all!
        final Entity mEntity = ObservationDatabase.getInstance().findById(mEntityID, BaseDatabase.FilterCriteria.None);

        mEntity.getSignature();

        Intent vidIntent;

        switch(resID) {
            // Both view ids share one branch; for photos the only difference is whether manual
            // region-of-interest editing is disabled.
            case ACTION_VIEW:
            case ACTION_VIEW_MANUAL_ROI:

                if (mEntity instanceof PhotoEntity ) {

                    final Intent intent = new Intent(activity, ViewPhotoCoreActivity.class);
                    intent.putExtra("galdeto.asign.client.photo.id", mEntity.getId());
                    intent.putExtra("galdeto.asign.client.observationset.id", defaultPhotoViewObservationSetLimiter);
                    // ACTION_VIEW sends the disable flag as true, while ACTION_VIEW_MANUAL_ROI
                    // leaves it out, so the photo viewer is opened with manual ROI allowed.
                    if (resID == ACTION_VIEW) {
                        intent.putExtra("galdeto.asign.client.disable.manual.roi", true);
                    }
                    activity.startActivity(intent);
                } else if (mEntity instanceof TextEntity) {
                    ((TextEntity) mEntity).quickShowTextAlert(activity);
                }else if(mEntity instanceof VideoEntity) {
                    vidIntent = new Intent(activity, ViewVideoActivity.class);
                    // The video viewer is started in a new task.
                    vidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    vidIntent.putExtra("galdeto.asign.client.video.id",mEntity.getId());
                    activity.startActivity(vidIntent);
                }else {
                    // Any entity that is not a photo, text or video is logged and reported as not
                    // handled.
                    Log.e(TAG, "Error - tried to view an entity that was not photo or text (twas " + mEntity.getClass() + ")");
                    return false;
                }

                return true;

            case ACTION_SET_CATEGORY:

                Intent categoryIntent = new Intent(activity, CategoryActivity.class);
                // Opened with ACTION_PICK and the entity id, so CategoryActivity acts as a picker
                // for this entity.
                categoryIntent.setAction(Intent.ACTION_PICK);
                categoryIntent.putExtra("CategoryActivity.entityID", mEntity.getId());
                activity.startActivity(categoryIntent);

                return true;
            case ACTION_SET_PRIORITY:
                // The listener runs after the user picks a priority. It reloads the entity under
                // the ID lock, sets and stores the priority, then unlocks. Only after that does it
                // queue a priority sync job and start a background sync, so the sync can only pick
                // up the entity once the new value is stored.
                PriorityDialog priorityDialog =
                        PriorityDialog.newInstance(new PriorityDialog.SelectionListener() {
                            @Override
                            public void onItemSelected(PriorityDialog dialog, Priority selection) {

                                //get a safe reference to the Entity so we can make modifications without changing
                                //any data that the UI may be referencing

                                //lock for our target observation id
                                ObservationDatabase.getInstance().lockForID(mEntityID);


                                //we shouldn't get to "null" here, but if we do...something has gone SUPER wrong
                                Entity targetEntity = ObservationDatabase.getInstance().findById(mEntityID, BaseDatabase.FilterCriteria.None);

                                targetEntity.setPriority(selection);
                                ObservationDatabase.getInstance(activity).store(targetEntity);

                                //unlock the observation, letting other processes (specifically the sync service)
                                //continue now that we've finished our data edits
                                ObservationDatabase.getInstance().unlockForID(mEntityID);

                                Log.i(TAG, "Entity priority set to " + selection);

                                //NOTIFY DATABASE TO SYNC
                                EMSyncJob syncJob = new EMSyncJob(mEntityID, EMSyncJob.SDTypeEntityPriority);
                                // Marks the sync job so the user is notified about it.
                                syncJob.setNotifyUser(true);
                                EMSyncManager.getInstance().appendSyncJob(syncJob);

                                // Queuing the job alone does not send it; this starts the
                                // background sync run.
                                EMSyncManager.getInstance().syncBackground(activity);

                            }
                        });

                // The action returns true right after the dialog is shown; the priority change
                // happens later in the callback.
                priorityDialog.show(activity.getFragmentManager(), "priority");
                return true;

            case ACTION_SET_CAPTION:
                // The dialog is pre-filled with the current caption; the other arguments are
                // passed as null.
                TextBoxDialog captionBoxDialog =
                        TextBoxDialog.newInstance(activity.getString(R.string.caption),
                                null, mEntity.getCaption(),
                                null, null);
                captionBoxDialog.show(activity.getFragmentManager(), CAPTION_DIALOG_TAG);

                return true;
            case ACTION_UPLOAD:
                // Upload runs in a fixed order: lock, reload, mark ready, optionally reset the
                // uploaded time, store, then unlock. The upload job starts only after the store,
                // so the ready flag is already saved when the dispatcher runs.
                ObservationDatabase db = ObservationDatabase.getInstance(activity.getApplicationContext());
                // We need to get a safe reference that we can make changes to without affecting the currently cached Entity
                ObservationDatabase.getInstance().lockForID(mEntityID);
                Entity mObservation = ObservationDatabase.getInstance().findById(mEntityID, BaseDatabase.FilterCriteria.None);
                // Mark the Entity as ready for upload
                mObservation.setReadyForUpload(true);
                // If resending is allowed, re-set the uploaded time to 0
                if (DEBUG_ALLOW_RESEND) {
                    // Re-set the uploaded time to 0
                    mObservation.setUploadedTime(0);
                }
                // Store the observation back to the database
                db.store(mObservation);

                ObservationDatabase.getInstance().unlockForID(mEntityID);

                // Start the upload job
                AsignJobDispatcher.getInstance().startEntityUploadJob(activity, false, null);
                return true;
            case ACTION_EXPORT:
                // Photo export decodes the stored photo on a worker thread and hands the bitmap, a
                // fixed title and the caption to ImageUtil.insertImage. Toasts on the UI thread
                // report the start and the outcome.
                if(mEntity.getType() == Entity.Type.PHOTO) {

                    new AsyncTask<Void,Void,Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            GlobalToaster.makeToast(activity.getString(R.string.export_photo_begins), Gravity.BOTTOM);
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // Stays false unless both decode and insert return without an
                            // IOException.
                            boolean success = false;

                            FileManager fileManager = FileManager.getInstance(activity);
                            //we're going to be annoying and just load the entity twice
                            Entity photoEntity = ObservationDatabase.getInstance().findById(mEntityID, BaseDatabase.FilterCriteria.None);
                            FileManager.EncryptedFile encryptedPhoto = fileManager.getEntityFile(photoEntity);

                            InputStream in = null;

                            try {
                                in = encryptedPhoto.openForReading();
                                BitmapFactory.Options options=new BitmapFactory.Options();
                                // A sample size of 1 means no downscaling, so the photo is
                                // exported at full resolution.
                                options.inSampleSize = 1;
                                Bitmap image = ImageUtil.saferDecodeStream(in, null, options);
                                ImageUtil.insertImage(activity.getContentResolver(), image, "ASIGN Exported Photo", photoEntity.getCaption());
                                success = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }finally {
                                // Closes the stream whether or not the decode succeeded.
                                StreamCloser.close(in);
                            }

                            return success;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);

                            if (success) {
                                GlobalToaster.makeSuccessToast(activity.getString(R.string.export_photo_success), Gravity.BOTTOM);
                            }else{
                                GlobalToaster.makeErrorToast(activity.getString(R.string.export_photo_failure), Gravity.BOTTOM);
                            }

                        }
                    }.execute();

                }else if(mEntity.getType() == Entity.Type.VIDEO){
                    // Video export reloads the entity as a VideoEntity. How it copies depends on
                    // whether a decrypted file is already on disk.
                    VideoEntity videoEntity = (VideoEntity)ObservationDatabase.getInstance().findById(mEntityID, BaseDatabase.FilterCriteria.None);

                    // A video already decrypted on disk is copied straight from the media path.
                    // Otherwise it is decrypted first, and the decrypted file is copied from
                    // onPostExecute.
                    if(videoEntity.isDecryptedOnDisk()){
                        GlobalToaster.makeToast(activity.getString(R.string.export_video_begins), Gravity.BOTTOM);
                        exportVideoInBackground(activity, new File(FileManager.getMediaPath() + "/" + videoEntity.getFileName()));
                    }else{

                        // The decrypter is given the entity's file name. The resulting path is
                        // later read from the task kept in videoDecrypterTask.
                        videoDecrypterTask = VideoDecrypterTask.buildTaskAndRun(videoEntity, activity, mEntity.getFileName(), new VideoCrypterTask.Delegate() {
                            @Override
                            public void onPreExecute(VideoCrypterTask task) {
                                GlobalToaster.makeToast(activity.getString(R.string.export_encrypted_video), Gravity.BOTTOM);
                            }

                            @Override
                            public void onPostExecute(VideoCrypterTask task) {
                                exportVideoInBackground(activity, new File(videoDecrypterTask.decryptedVideoFilePath()));

                            }

                            // Progress, crypt failure and cancellation are ignored, so in those
                            // cases no success or failure toast follows the start toast.
                            @Override
                            public void onProgress(VideoCrypterTask task, float progress) {

                            }

                            @Override
                            public void onCryptFailure(VideoCrypterTask task) {

                            }

                            @Override
                            public void onCancelled(VideoCrypterTask task) {

                            }
                        });



                    }
                }else{
                    // Reached for any type other than photo or video.
                    GlobalToaster.makeErrorToast("Couldn't export observation - not a photo!", Gravity.CENTER);
                }
                // Export returns false in all three branches, even after starting background work.
                return false;
            case ACTION_SEE_ON_MAP:
                Intent mapIntent = new Intent(activity, MapViewActivity.class);
                // The map activity takes an array of entity ids; here it holds just this one.
                long entities[] = new long[1];
                entities[0] = mEntity.getId();

                mapIntent.putExtra("MapViewActivity.Entities", entities);
                activity.startActivity(mapIntent);
                return true;
            case ACTION_TOGGLE_VIDEO_ENCRYPTION:
                // constructMenu only offers this item for videos; any other entity type would
                // throw ClassCastException on this cast.
                VideoEntity videoEntity = (VideoEntity)mEntity;

                //toggle the on-disk encryption state of the video - the helper finishes on its own
                VideoCryptHelper cryptHelper = new VideoCryptHelper(activity, videoEntity, new VideoCryptHelper.Listener() {
                    @Override
                    public void cryptHelperFinished(VideoCryptHelper cryptHelper, boolean success) {

                     // The broadcast is sent whether or not encryption succeeded, using the same
                     // action string as the upload notification.
                     Intent reloadIntent = new Intent("kUploadServiceDidUploadNotification");
                     LocalBroadcastManager.getInstance(activity).sendBroadcast(reloadIntent);
                    }
                });
                // The direction follows the current on-disk state: a decrypted video is encrypted,
                // and an encrypted one is decrypted.
                if(videoEntity.isDecryptedOnDisk()) {
                    //start encryption
                    cryptHelper.startEncryption();
                }else{
                    //start decryption
                    cryptHelper.startDecryption();
                }
                // Returns false even though the helper keeps running in the background.
                return false;

            case ACTION_DELETE:
            case ACTION_SHARE_PHOTO:
                //do nothing, these cannot be default actions
                return false;
            case ACTION_EXTRA_INFO:  //This should only ever say video info
                if(mEntity.getType() == Entity.Type.VIDEO) {
                VideoEntity video = (VideoEntity)mEntity;
                    // The details dialog formats locations using the user's chosen location
                    // format.
                    ViewVideoActivity.VideoDetailsDialog.newInstance(video, UserPreferences.sharedPrefs().locationFormat()).show(activity.getFragmentManager(), "video_details");
                    return true;
                }else {
                    return false;
                }
            case ACTION_CHANGE_LOCATION:
                Log.i("ID-ENTITY", String.valueOf(mEntity.getId()));
                Intent locationChangeIntent = new Intent(activity, ChangeLocationActivity.class);
                // The change-location activity receives the entity id under this extra key.
                locationChangeIntent.putExtra("kChangeLocationEntityID", mEntity.getId());
                activity.startActivity(locationChangeIntent);
                return true;

        }


        // Ids with no case, such as ACTION_DEBUG, fall through to here.
        return false;

    }

    /**
     * Copies videoFile into a Videos folder on external storage under the same name, replacing any
     * existing file, then asks the media scanner to index it. It returns true once the whole
     * file is copied and both streams close, and false if the copy fails or opening or closing
     * either stream throws.
     */
    /**
     * Copies the video to external storage off the UI thread, then toasts whether it worked.
     */
    private void exportVideoInBackground(final Activity activity, final File videoFile) {
        // The copy runs in doInBackground; the result decides which toast onPostExecute shows on
        // the UI thread.
        new AsyncTask<Void,Void,Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                return exportVideo(activity, videoFile);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if(success){
                    GlobalToaster.makeSuccessToast(activity.getString(R.string.export_video_success), Gravity.BOTTOM);
                }else{
                    GlobalToaster.makeErrorToast(activity.getString(R.string.export_video_failure), Gravity.BOTTOM);
                }
            }
        }.execute();
    }

    private boolean exportVideo(Activity activity, File videoFile) {
        //Save our video
        File videosFolder = new File(Environment.getExternalStorageDirectory() + "/Videos");

        if(!videosFolder.exists()){
            videosFolder.mkdirs();
        }

        File sdCardVideo = new File(videosFolder.getPath(), videoFile.getName());

        // A failure to create the file is only printed. Opening the FileOutputStream below still
        // creates the file or fails, and that failure then reaches the outer catch.
        if(!sdCardVideo.exists()) {
            try {
                sdCardVideo.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            InputStream inputStream = new FileInputStream(videoFile);
            OutputStream outputStream;
            try {
                // If the output cannot be opened, the input is closed before rethrowing. The outer
                // catch then logs the error and returns false.
                outputStream = new FileOutputStream(sdCardVideo);
            } catch (IOException e) {
                inputStream.close();
                throw e;
            }

            byte[] buffer = new byte[1024];

            boolean success = false;

            try {

                // Copies in 1024-byte chunks until read returns -1, writing only the bytes each
                // read delivered. For a 2500-byte file that is 1024, 1024, then 452 bytes.
                for (int length = inputStream.read(buffer); length != -1; length = inputStream.read(buffer)) {
                    outputStream.write(buffer, 0, length);
                }
                success = true;
            } catch (Throwable e) {
                // a copy error leaves success false, so the export is reported as failed
            }finally {
                // The streams are closed and the media scan is requested even after a failed copy.
                // If a close throws, the broadcast is skipped and the outer catch returns false.
                inputStream.close();
                outputStream.close();

                // Asks the media scanner to index the copied file so it shows up in gallery apps.
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri fileContentUri = Uri.fromFile(sdCardVideo);
                mediaScanIntent.setData(fileContentUri);
                activity.sendBroadcast(mediaScanIntent);
            }
            return success;
        } catch(Exception e) {
            Log.e(TAG,e.getMessage());
        }
        return false;
    }

    /**
     * Wraps a string resource in a span that colors its whole text, from 0 to its length, with the
     * given color resource.
     */
    private SpannableString menuEntryString(Context context, int stringRes, int colorRes) {
        SpannableString entryString = new SpannableString(context.getString(stringRes));

        entryString.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), 0, entryString.length(), 0);

        return entryString;
    }

    /**
     * Fills the menu for the entity's type. Items in removeItems are removed last, so a caller can
     * hide any id. For photos, listing ACTION_VIEW_MANUAL_ROI also swaps the first item: with
     * removeItems = [ACTION_VIEW_MANUAL_ROI], View is added as id 1, and removing id 0 finds
     * nothing.
     */
    public void constructMenu(Activity parent, ContextMenu menu, @NonNull List<Integer> removeItems) {

        Entity mEntity = ObservationDatabase.getInstance().findById(mEntityID, BaseDatabase.FilterCriteria.None);

        // An entity counts as unsynced until it is marked uploaded; this controls Send, category,
        // priority and the photo view label.
        boolean entityUnsynced = (mEntity.isUploaded() == false);

        menu.setHeaderTitle(R.string.action);

        int menuStringColor = R.color.colorPrimaryDark;

        if (mEntity.getType() == Entity.Type.PHOTO) {
            //default action
            if (removeItems.contains(ACTION_VIEW_MANUAL_ROI)) {
                menu.add(0, ACTION_VIEW, 0, menuEntryString(parent, R.string.view, menuStringColor));
            } else {
                // An unsynced photo still gets the manual-ROI id but is labelled as plain view;
                // the view-or-ROI label appears only after upload.
                menu.add(0, ACTION_VIEW_MANUAL_ROI, 0, menuEntryString(parent, entityUnsynced ? R.string.view : R.string.view_or_roi, menuStringColor));
            }
            // Send needs login, and either an unsynced entity or resend allowed for debugging.
            if (mUserPrefs.isLoggedIn() && (entityUnsynced | DEBUG_ALLOW_RESEND)) {
                menu.add(0, ACTION_UPLOAD, 0, menuEntryString(parent, R.string.send, menuStringColor));
            }

            if (mEntity.hasLocation()) {
                menu.add(0, ACTION_SEE_ON_MAP, 0, menuEntryString(parent, R.string.show_obs_location, menuStringColor));
            }

            // Category and priority are offered only for uploaded entities while logged in,
            // matching the sync job the priority action queues.
            if (!entityUnsynced && mUserPrefs.isLoggedIn()) {
                menu.add(0, ACTION_SET_CATEGORY, 0, menuEntryString(parent, R.string.category, menuStringColor));
                menu.add(0, ACTION_SET_PRIORITY, 0, menuEntryString(parent, R.string.priority, menuStringColor));
            }

            menu.add(0, ACTION_SET_CAPTION, 0, menuEntryString(parent, R.string.caption, menuStringColor));
            menu.add(0, ACTION_CHANGE_LOCATION, 0, menuEntryString(parent, R.string.correct_location, menuStringColor));
            // Delete is colored red; tryDefaultActionResponse returns false for it, so the caller
            // handles it.
            menu.add(0, ACTION_DELETE, 0, menuEntryString(parent, R.string.delete, R.color.red));
            menu.add(0, ACTION_EXPORT, 0, menuEntryString(parent, R.string.export_photo, menuStringColor));
            menu.add(0, ACTION_SHARE_PHOTO, 0, menuEntryString(parent, R.string.share, menuStringColor));
        } else if (mEntity.getType() == Entity.Type.VIDEO) {
            // Videos always use the plain view id; manual ROI applies only to photos.
            menu.add(0, ACTION_VIEW, 0, menuEntryString(parent, R.string.view, menuStringColor));

            if (mUserPrefs.isLoggedIn() && (entityUnsynced | DEBUG_ALLOW_RESEND)) {
                menu.add(0, ACTION_UPLOAD, 0, menuEntryString(parent, R.string.send, menuStringColor));
            }

            if (mEntity.hasLocation()) {
                menu.add(0, ACTION_SEE_ON_MAP, 0, menuEntryString(parent, R.string.show_obs_location, menuStringColor));
            }

            VideoEntity v = (VideoEntity) mEntity;

            //can toggle the encryption state on a video
            if(v.isDecryptedOnDisk()) {
                // The label shows the opposite of the current on-disk state, matching the toggle
                // in tryDefaultActionResponse.
                menu.add(0, ACTION_TOGGLE_VIDEO_ENCRYPTION, 0, menuEntryString(parent, R.string.encrypt_video_on_disk, menuStringColor));
            }else{
                menu.add(0, ACTION_TOGGLE_VIDEO_ENCRYPTION, 0, menuEntryString(parent, R.string.decrypt_video_on_disk, menuStringColor));
            }

            if (!entityUnsynced && mUserPrefs.isLoggedIn()) {
                menu.add(0, ACTION_SET_CATEGORY, 0, menuEntryString(parent, R.string.category, menuStringColor));
                menu.add(0, ACTION_SET_PRIORITY, 0, menuEntryString(parent, R.string.priority, menuStringColor));
            }

            menu.add(0, ACTION_SET_CAPTION, 0, menuEntryString(parent, R.string.caption, menuStringColor));
            menu.add(0, ACTION_DELETE, 0, menuEntryString(parent, R.string.delete, R.color.red));
            menu.add(0, ACTION_EXPORT, 0, menuEntryString(parent, R.string.export_video, menuStringColor));
            // Information is offered only for videos, matching the type check in the
            // ACTION_EXTRA_INFO case.
            menu.add(0, ACTION_EXTRA_INFO, 0, menuEntryString(parent, R.string.information, menuStringColor));

        } else if (mEntity.getType() == Entity.Type.TEXT) {
            // Text entities get only view, send, map and delete; any other type gets the header
            // alone.
            menu.add(0, ACTION_VIEW, 0, menuEntryString(parent, R.string.view, menuStringColor));

            if (mUserPrefs.isLoggedIn() && (entityUnsynced | DEBUG_ALLOW_RESEND))
                menu.add(0, ACTION_UPLOAD, 0, menuEntryString(parent, R.string.send, menuStringColor));

            if (mEntity.hasLocation()) {
                menu.add(0, ACTION_SEE_ON_MAP, 0, menuEntryString(parent, R.string.show_obs_location, menuStringColor));
            }

            menu.add(0, ACTION_DELETE, 0, menuEntryString(parent, R.string.delete, R.color.red));
        }

        //are there any ContextMenu items we need to remove?
        for (Integer id : removeItems) {
            // Removing an id that was never added does nothing, so callers can list ids that do
            // not apply to this type.
            menu.removeItem(id);
        }

    }
}
