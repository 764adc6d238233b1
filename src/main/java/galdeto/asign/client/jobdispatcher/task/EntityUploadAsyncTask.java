/*
 * Uploads every observation the database reports as pending for the current user, in one
 * background pass that runs either alone or under a Firebase JobService. doInBackground builds
 * credentials and an endpoint from the user preferences. It skips uploading when the database is
 * updating or the user is logged out; otherwise it splits the pending entities by type and hands
 * photos to PhotoTransfer, texts to TextSenderTaskSynchronous and videos to the GR4 client, in
 * that order. Each per-type method marks an entity as uploading, broadcasts its hash, sends it,
 * stores the outcome and shows progress toasts. A static uploading flag on EntityUploadJobService
 * brackets the run, and onPostExecute or onCancelled signal completion to the parent JobService.
 */
package galdeto.asign.client.jobdispatcher.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.computerVision.FeatureDetectorInterface;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.DatabaseFactory;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.jobdispatcher.EntityUploadJobService;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.task.AsignAPIManager;
import galdeto.asign.client.task.ManualROISendTask;
import galdeto.asign.client.task.TextSenderTaskSynchronous;
import galdeto.asign.client.transfer.Credentials;
import galdeto.asign.client.transfer.Endpoint;
import galdeto.asign.client.transfer.PhotoTransfer;
import galdeto.asign.client.transfer.TransferDetails;
import galdeto.asign.client.transfer.TransferMessageObserver;
import galdeto.asign.client.util.StreamCloser;
import galdeto.asign.gr4coms.manager.GR4Client;
import galdeto.asign.gr4coms.manager.GR4FileSendManager;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Runs either as a standalone AsyncTask or wrapped in a Firebase JobService scheduled task
public class EntityUploadAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "EntityUploadAsyncTask";

    // ==============================================================
    // Constants
    // ==============================================================
    private final static int kMaxSentEntities = 60;
    private final static int kMediumSentEntities = 30;
    private final static int kMinSentEntities = 15;

    // ==============================================================
    // Fields
    // ==============================================================
    private Object mSyncObject = new Object();
    /**
     * Handed to PhotoTransfer only for the photo whose hash equals hashToMonitor, and cleared by
     * resetMessageObserver after each successful photo transfer.
     */
    private TransferMessageObserver transferMessageObserver = null;
    @SuppressLint("StaticFieldLeak")
    private Context currentContext = null;
    /**
     * Gate for errorSendingEntitiesMessage: each upload method sets it true and the first error
     * toast sets it false, so a batch shows at most one error toast.
     */
    private boolean sendErrorMessage = true;
    @SuppressLint("StaticFieldLeak")
    private JobService parentService;
    private JobParameters job;
    /**
     * When true, the batch announcements, per-item preview toasts and error toasts are suppressed;
     * success, milestone and feature toasts do not check it and still appear.
     */
    private boolean staySilent;
    /**
     * May be null; face and car detection runs only when it is non-null and reports OpenCV as
     * loaded.
     */
    private FeatureDetectorInterface featureDetector;
    /**
     * Must be non-null, since uploadPhotos calls compareTo on it for every photo.
     */
    private String hashToMonitor;         // hash of the entity whose transfer is being monitored
    /**
     * Shared FileManager instance used to open encrypted photo files and to load video
     * storyboards.
     */
    private FileManager mFileManager;

    //image preview manager
    private ThumbnailManager imagePreviewManager;

    /**
     * Rebuilt from the user preferences at the start of every doInBackground; the GR4 login, the
     * photo transfers and the username fallback read it.
     */
    Credentials credentials;
    /**
     * Host and port from the preferences; photo and video records store them as serverURI after a
     * successful send.
     */
    Endpoint endpoint;

    /**
     * Count of ROI sends reported successful through the ManualROISendTask listener for the
     * current photo; it is reset to zero before each photo's ROIs go out.
     */
    private int sentPhotoFeatures;
    /**
     * Successful video transfers in the current batch; incremented from the file-transfer callback
     * and read for the milestone and all-sent toasts.
     */
    int sentVideos;

    // ==============================================================
    // Constructors
    // ==============================================================
    public EntityUploadAsyncTask(Context context, @Nullable JobService service, @Nullable JobParameters jobParameters, boolean beSilent, FeatureDetectorInterface featureDetector, String hashToWatch) {
        // service and jobParameters are both null for a standalone run; if jobParameters is given
        // without service, onPostExecute cannot signal the job and only logs an error.
        super();
        this.currentContext = context;
        this.parentService = service;
        this.job = jobParameters;
        this.staySilent = beSilent;
        this.featureDetector = featureDetector;
        this.hashToMonitor = hashToWatch;
        // The fields are still null at this point, so both helper managers are created for every
        // instance.
        if (this.imagePreviewManager == null) {
            this.imagePreviewManager = new ThumbnailManager(this.currentContext);
        }


        if (this.mFileManager == null) {
            this.mFileManager = FileManager.getInstance(this.currentContext);
        }
    }

    // ==============================================================
    // Overridden Superclass Methods
    // ==============================================================
    @Override
    protected Void doInBackground(Void... params) {
        // The shared flag only produces a log here; this run proceeds even when another upload
        // cycle is marked as running.
        if (EntityUploadJobService.isUploadingNow()) {
            Log.e(TAG, "task skipped - already currently in an upload cycle triggered from somewhere else");
            // but continue right on down anyway
        }
        // Cleared again at the end of doInBackground on the normal return paths, including the
        // database-updating, offline and locked-database cases.
        EntityUploadJobService.setIsUploadingNow(true);

        Log.d(TAG, "Upload thread triggered!");

        // === prepare the credentials and endpoint we'll use later
        credentials = new Credentials(getUserPreferences().userName(), getUserPreferences().password());
        // Built before the update and login checks, so every run reads these preferences even when
        // it then uploads nothing.
        endpoint = new Endpoint(getUserPreferences().hostName(), getUserPreferences().port());

        // make sure we aren't updating
        if (DatabaseFactory.isUpdating()) {
            Log.i(TAG, "Problem uploading - SQL database is updating right now! Will try again..");
        }
        // make sure we are logged in
        else if (!getUserPreferences().isLoggedIn()) {
            Log.w(TAG, "Offline mode - not uploading.");
        } else {
            try {
                // === get an array of all the entities we should be uploading
                List<Entity> entities = ObservationDatabase.getInstance().findAllObservationsToUpload(BaseDatabase.FilterCriteria.Username, false);

                // === sort the entities by type
                List<PhotoEntity> photoEntities = new ArrayList<>();
                List<TextEntity> textEntities = new ArrayList<>();
                List<VideoEntity> videoEntities = new ArrayList<>();
                List<AudioEntity> audioEntities = new ArrayList<>();

                // Entities other than the four handled subclasses match none of these checks and
                // are not uploaded in this run.
                for (Entity entity : entities) {
                    if (entity instanceof PhotoEntity) {
                        photoEntities.add((PhotoEntity) entity);
                    } else if (entity instanceof TextEntity) {
                        textEntities.add((TextEntity) entity);
                    } else if (entity instanceof VideoEntity) {
                        videoEntities.add((VideoEntity) entity);
                    } else if (entity instanceof AudioEntity) {
                        audioEntities.add((AudioEntity) entity);
                    }
                }

                // (re)connect to GR4C server if not connected
                if (GR4Client.getInstance() != null) {
                    if (!GR4Client.getInstance().isConnected()) {
                        Log.i(TAG, "Entity upload task login happening..");
                        GR4Client.getInstance().login(true, credentials.getUsername(), getUserPreferences().password(), new GR4Client.ResponseCallbacks() {
                            @Override
                            public void success(GR4Client.ResponseData data) {
                                Log.d(TAG, "Wasn't connected to GR4 - connected now");
                            }

                            @Override
                            public void failure(GR4Client.ResponseData data) {
                                Log.e(TAG, "Couldn't connect to GR4 to send observations!");
                            }
                        });
                    }
                }

                // === upload results
                if (photoEntities.size() > 0) {
                    uploadPhotos(photoEntities);
                }

                if (textEntities.size() > 0) {
                    uploadTexts(textEntities);
                }

                if (videoEntities.size() > 0) {
                    gr4SendVideos(videoEntities);
                }

                if (audioEntities.size() > 0) {
                    uploadAudios(audioEntities);
                }

                // Sent whenever any pending entity existed, whether or not its upload succeeded.
                if (entities.size() > 0) {
                    // === post by local broadcast manager
                    Intent notification = new Intent("kUploadServiceDidUploadNotification");
                    LocalBroadcastManager.getInstance(currentContext).sendBroadcast(notification);
                }
            } catch (SQLiteDatabaseLockedException e) {
                Log.e(TAG, "Got SQLiteDatabaseLockedException on upload thread so retriggering later..");
            }
        }
        this.staySilent = false;        // if first time round user wants to be quiet, set it to loud after it's done once
        // do extra goodies like voice caption sync
        EMSyncManager.getInstance().sync(this.currentContext);
        // === finish ===
        EntityUploadJobService.setIsUploadingNow(false);
        return null;
    }

    /**
     * Calls UserPreferences.init on each use, so values are read at the moment they are needed; it
     * requires currentContext to still be set.
     */
    final UserPreferences getUserPreferences() {
        return UserPreferences.init(this.currentContext);
    }

    /**
     * Decodes the full photo from its encrypted file for feature detection; it returns null when
     * opening or decoding throws IOException or runs out of memory, and closes the stream in
     * either case.
     */
    private Bitmap readEncryptedFileIntoBitmap(PhotoEntity photoEntity) {
        // open encrypted file and make a bitmap
        Bitmap previewBitmap = null;

        // open as encrypted file
        FileManager.EncryptedFile file = this.mFileManager.getEntityFile(photoEntity);
        InputStream inputStream = null;
        try {
            inputStream = file.openForReading();

            // decode to a normal bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 means no downsampling, so a 4000x3000 photo decodes to a full
            // 12-megapixel bitmap, which is why OutOfMemoryError is caught.
            options.inSampleSize = 1;
            previewBitmap = ImageUtil.saferDecodeStream(inputStream, null, options);
        } catch (IOException | OutOfMemoryError ex) {
            ex.printStackTrace();
        } finally {
            StreamCloser.close(inputStream);
        }

        // return the bitmap
        return previewBitmap;
    }

    /**
     * Requires currentContext, which onPostExecute clears.
     */
    final String getString(int resourceID) {
        return this.currentContext.getString(resourceID);
    }

    /**
     * Sends photos one at a time as previews through PhotoTransfer, updating each record before
     * and after its send; only successful sends count toward the milestone and all-sent toasts.
     */
    private void uploadPhotos(List<PhotoEntity> photoEntities) {
        final ObservationDatabase observationDatabase = ObservationDatabase.getInstance();
        this.sendErrorMessage = true;

        final int localSize = photoEntities.size();
        // Integer division runs before Math.round, so these values are floors: with 10 photos,
        // quarter is 2, half is 5 and three quarters is (10/4)*3 = 6, not 7.
        final int qtrPhotos = Math.round(localSize / 4);
        final int halfPhotos = Math.round(localSize / 2);
        final int threeQuarters = Math.round(localSize / 4 * 3);

        // A single photo gets its own preview toast further down instead of this batch message.
        if (!this.staySilent && localSize > 1) {
            String msg = String.format(getString(R.string.sending_multiple_photos_msg), localSize);
            GlobalToaster.makeToast(msg, Gravity.TOP);
        }

        int sentCount = 0;
        for (PhotoEntity entity : photoEntities) {
            // Cancellation is checked only between photos, so a transfer already in progress
            // finishes before the loop stops.
            if (this.isCancelled()) {
                break;
            }

            // update UI
            entity.setIsUploadingNow(true);
            observationDatabase.store(entity);
            Intent notification = new Intent("kUploadServiceWillUploadNotification");
            notification.putExtra("kUploadServiceEntityHash", entity.getHash());
            LocalBroadcastManager.getInstance(currentContext).sendBroadcast(notification);
            PhotoTransfer transfer;
            // The WebP preference chooses the format string of the preview TransferDetails;
            // otherwise an empty string is passed.
            if (this.getUserPreferences().isWebPEnabled()) {
                transfer = new PhotoTransfer(currentContext, entity, credentials, new TransferDetails(TransferDetails.Type.PREVIEW,  "WEBP"));
            }  else {
                transfer = new PhotoTransfer(currentContext, entity, credentials, new TransferDetails(TransferDetails.Type.PREVIEW, ""));
            }

            TransferMessageObserver observer = null;
            // Only the monitored photo gets the observer, and only while it is still set; every
            // other photo transfers with a null observer.
            if (this.hashToMonitor.compareTo(entity.getHash()) == 0) {
                if (this.transferMessageObserver != null) {
                    observer = this.transferMessageObserver;
                }
            }

            Log.d(TAG, "Upload Photo called!");

            // Captions of 16 characters or more are cut to their first 16 plus an ellipsis, so a
            // 20-character caption becomes 19 characters and a caption of exactly 16 still gains
            // the ellipsis.
            String safeCaption = entity.getCaption() == null ? "" : entity.getCaption();
            if (safeCaption.length() >= 16) {
                safeCaption = safeCaption.substring(0, 16) + "...";
            }

            // get preview bitmap for entity and show it
            Bitmap prevBMP = ImageUtil.saferDecodeStream(imagePreviewManager.getThumbnailForEntity(entity));

            // A missing thumbnail skips only this photo; the remaining photos are still attempted
            // in this run.
            if (prevBMP == null) {
                // Clearing the flag and storing the record undoes the in-progress mark set above;
                // no error toast is shown for this case.
                entity.setIsUploadingNow(false);
                observationDatabase.store(entity);
                continue;
            }
            if (!this.staySilent && localSize == 1) {
                // Toast Show photo preview with caption (if applicable)
                String msg = (safeCaption.length() == 0 ? getString(R.string.sending_photo_msg) : String.format(getString(R.string.sending_photo_msg_fmt), safeCaption));
                GlobalToaster.makeToast(msg, prevBMP, Gravity.TOP, Toast.LENGTH_LONG);
            }

            // The start time lives on the in-memory entity and is stored only if the send
            // succeeds; its difference from the uploaded time drives the single-photo timing
            // toast.
            entity.beginSendToServerTime = System.currentTimeMillis();
            if (transfer.execute(endpoint, observer)) {
                // Cleared after any successful send, so the observer is never handed to a later
                // transfer in this run.
                resetMessageObserver();

                entity.setUploadedTime(System.currentTimeMillis());
                // Recorded as host:port of the endpoint built at the start of the run; an existing
                // username is kept, and only a null or empty one is filled from the credentials.
                entity.serverURI = (endpoint.getHost() + ":" + endpoint.getPort());
                if (entity.username == null || entity.username.length() == 0) {
                    entity.username = credentials.getUsername();
                }
                entity.setIsUploadingNow(false);
                // Stored before any sync job is queued, so the record already carries its uploaded
                // time and server address when those jobs are appended.
                observationDatabase.store(entity);
                if (entity.hasVoiceCaption()) {
                    // append job to VC upload queue
                    EMSyncManager.getInstance().appendSyncJob(new EMSyncJob(entity.getId(), 0));
                }
                // Independent of the voice caption check above, so a photo that has a voice
                // caption and a priority code above 0 queues two jobs.
                if (entity.getPriority().code() > 0) {
                    // append a job to the upload metadata queue regardless of voice caption or not
                    EMSyncManager.getInstance().appendSyncJob(new EMSyncJob(entity.getId(), 1));
                }

                // === handoff to Face Detection ===
                if (this.featureDetector == null || !this.featureDetector.isOpenCVLoaded()) {
                    Log.e("ASIGN", "OpenCV not loaded");
                } else {
                    // if the user wants it, scan for faces
                    if (this.getUserPreferences().get_featureFaceDetection()) {
                        Log.i(TAG, "Attempting feature detection.");

                        // decode the uploaded photo for ROI detection
                        Bitmap bmp = readEncryptedFileIntoBitmap(entity);

                        // Front-face and front-car rectangles are merged into one list, and each
                        // rectangle is sent as a separate ROI.
                        if (bmp != null) {
                            ArrayList<Rect> featuresOfInterest = this.featureDetector.detectFeature(bmp, FeatureDetectorInterface.FeatureObject.FRONT_FACE);
                            featuresOfInterest.addAll(this.featureDetector.detectFeature(bmp, FeatureDetectorInterface.FeatureObject.FRONT_CAR));

                            // upload the ROI
                            this.sentPhotoFeatures = 0;
                            if (!featuresOfInterest.isEmpty()) {
                                GlobalToaster.makeSuccessToast(String.format(Locale.getDefault(), getString(R.string.feature_detect_roi_will_send_fmt), featuresOfInterest.size()), Gravity.CENTER);
                                for (Rect r : featuresOfInterest) {
                                    // sort rect
                                    r.sort();
                                    // Each ROI goes out through runOnCurrentThread on this
                                    // background thread; the listener counts an error code of 0 as
                                    // a success and logs any other code.
                                    new ManualROISendTask(currentContext, entity, new RectF(r), new ManualROISendTask.Listener() {
                                        @Override
                                        public void onStarted(ManualROISendTask task) {
                                            Log.d(TAG, "Started to send Feature of interest at left: " + r.left + ", top: " + r.top + ", right: " + r.right + ", bottom: " + r.bottom);
                                        }

                                        @Override
                                        public void onFinished(ManualROISendTask task, int errorCode) {
                                            if (errorCode == 0) {
                                                EntityUploadAsyncTask.this.sentPhotoFeatures++;
                                            } else {
                                                Log.e(TAG, "Error sending feature-detected ROI to server: " + errorCode);
                                            }
                                        }
                                    }).runOnCurrentThread();
                                }
                                // Reads sentPhotoFeatures right after the loop, so it reports the
                                // successes counted by that point, against the total announced
                                // before the loop.
                                GlobalToaster.makeSuccessToast(String.format(Locale.getDefault(), getString(R.string.feature_detect_roi_sent_fmt), this.sentPhotoFeatures), Gravity.TOP);
                            }
                        } else {
                            Log.e(TAG, "Error loading bitmap for feature detection!");
                        }
                    }
                }

                // increment how many entities the user has sent to server
                getUserPreferences().incrementSentEntityCount(Entity.Type.PHOTO);
                // A single photo shows its elapsed send time; in a batch, the success count
                // including this photo is checked against the milestones, so failed or skipped
                // photos delay the later milestones.
                if (localSize == 1) {
                    this.sentOneEntityMessage(entity.getUploadedTime() - entity.beginSendToServerTime, getString(R.string.photo));
                } else {
                    partialSentEntitiesMessage(sentCount + 1, localSize, qtrPhotos, halfPhotos, threeQuarters);
                }
                sentCount++;
            } else {
                // A failed transfer leaves the entity unsent with its flag cleared; only the first
                // failure in this batch raises an error toast.
                entity.setIsUploadingNow(false);
                observationDatabase.store(entity);
                errorSendingEntitiesMessage();
            }

            // when totally finished
            if (localSize > 1 && localSize == sentCount) {
                GlobalToaster.makeSuccessToast(String.format(getString(R.string.sent_all_photos_msg_fmt), localSize), Gravity.TOP);
            }
        }
    }

    private void resetMessageObserver() {
        // Holds mSyncObject so the clearing write is ordered with any other code that synchronizes
        // on the same object.
        synchronized (this.mSyncObject) {
            // get rid of the observer
            this.transferMessageObserver = null;
        }
    }

    final void errorSendingEntitiesMessage() {
        // Shows one error toast per upload method call, not one per failure; while staySilent is
        // set it shows none and leaves the gate open.
        if (!this.staySilent && this.sendErrorMessage) {
            GlobalToaster.makeErrorToast(getString(R.string.entity_upload_failed), Gravity.TOP);
            this.sendErrorMessage = false;  // don't gaze them with a swathe of different error messages if we're doing multiple uploads - do it once
        }
    }

    final void sentOneEntityMessage(float secondsDelta, String entityName) {
        // The argument is a millisecond difference despite its name: 2500 becomes 2.5 before it is
        // formatted with the entity name into the success message.
        float rounded = secondsDelta / 1000.0f;
        String msg = String.format(getString(R.string.sent_entity_msg_fmt), entityName, rounded);
        GlobalToaster.makeSuccessToast(msg, Gravity.TOP);
    }

    /**
     * soFar is the count the caller reports as sent so far. With half = 5, the toast appears when
     * soFar equals 5 and reports 5. Batches of up to 15 never show one;
     * 16 to 30 show only half; 31 to 59 show half and three quarters; 60 or more show all three.
     */
    final void partialSentEntitiesMessage(int soFar, int max, int quarter, int half, int threequarters) {
        // For 40 entities, half is 20 and three quarters is (40/4)*3 = 30, so toasts appear at 20
        // and 30 sent; the quarter, 10, is ignored because 40 is below 60.
        boolean shouldShowMsg = false;
        if (max > kMinSentEntities && max <= kMediumSentEntities) {
            if (soFar == half) {
                shouldShowMsg = true;
            }
        } else if (max > kMediumSentEntities && max < kMaxSentEntities) {
            if (soFar == half || soFar == threequarters) {
                shouldShowMsg = true;
            }
        } else if (max >= kMaxSentEntities) {
            if (soFar == quarter || soFar == half || soFar == threequarters) {
                shouldShowMsg = true;
            }
        }
        if (shouldShowMsg) {
            // Not gated by staySilent, so milestones also show on quiet runs.
            String msg = String.format(getString(R.string.sent_multiple_entities_msg_fmt), soFar, max);
            GlobalToaster.makeSuccessToast(msg, Gravity.TOP);
        }
    }

    /**
     * Sends texts one at a time; on success it reloads the stored record under a per-ID lock and
     * writes the upload details back, and on failure it stores the in-memory entity with its flag
     * cleared.
     */
    private void uploadTexts(List<TextEntity> textEntities) {
        this.sendErrorMessage = true;

        TextSenderTaskSynchronous sendTextTask;
        final ObservationDatabase observationDatabase = ObservationDatabase.getInstance();
        final int localSize = textEntities.size();
        // Floored milestones as for photos: 30 texts give 7, 15 and 21.
        final int qtrPhotos = Math.round(localSize / 4);
        final int halfPhotos = Math.round(localSize / 2);
        final int threeQuarters = Math.round(localSize / 4 * 3);

        if (!this.staySilent && localSize > 1) {
            String msg = String.format(getString(R.string.sending_multiple_texts_msg_fmt), localSize);
            GlobalToaster.makeToast(msg, null, Gravity.TOP, Toast.LENGTH_SHORT);
        }

        int sentCount = 0;
        for (TextEntity entity : textEntities) {
            if (this.isCancelled()) {
                break;
            }

            // update UI
            entity.setIsUploadingNow(true);
            observationDatabase.store(entity);
            Intent notification = new Intent("kUploadServiceWillUploadNotification");
            notification.putExtra("kUploadServiceEntityHash", entity.getHash());
            LocalBroadcastManager.getInstance(currentContext).sendBroadcast(notification);
            Log.i(TAG, "Uploading text '" + entity.getBody() + "'");
            if (!this.staySilent && localSize == 1) {
                String safeCaption = entity.getBody() == null ? "" : entity.getBody();
                // Bodies of 8 characters or more become their first 8 plus two dots for the toast
                // only; the log lines print the full body.
                if (safeCaption.length() >= 8) {
                    safeCaption = safeCaption.substring(0, 8) + "..";
                }

                String msg = String.format(getString(R.string.sending_text_msg_fmt), safeCaption);    //upload text entity
                GlobalToaster.makeToast(msg, null, Gravity.TOP, Toast.LENGTH_SHORT);
            }

            Location currentLocation = entity.getLocation();
            if (currentLocation != null) {
                // When a location is present, its timestamp is set to the entity's stored
                // geolocation time before sending, so the fix time goes out with the text.
                currentLocation.setTime(entity.geoLocationTime);
            }

            sendTextTask = new TextSenderTaskSynchronous(entity);
            long millisBeforeSend = System.currentTimeMillis();
            // sendText returns its result directly, so the timestamps on either side give the
            // elapsed time used for the single-text toast.
            if (sendTextTask.sendText()) {
                long secondsNow = System.currentTimeMillis();
                long entityIdAcquired = entity.getId();
                // Locking the ID and reloading means the write below starts from the database
                // copy, keeping changes stored since the entity was loaded; the finally block
                // releases the lock even if the cast or the store throws.
                observationDatabase.lockForID(entityIdAcquired);
                try {
                    TextEntity serverEntity = (TextEntity) observationDatabase.findById(entityIdAcquired, BaseDatabase.FilterCriteria.None);
                    if (serverEntity != null) {
                        serverEntity.beginSendToServerTime = millisBeforeSend;
                        serverEntity.setUploadedTime(secondsNow);
                        // Texts record hostNameForHTTPS and the port from the preferences, whereas
                        // photos and videos use the endpoint host.
                        serverEntity.serverURI = (getUserPreferences().hostNameForHTTPS() + ":" + getUserPreferences().port());
                        if (serverEntity.username == null || serverEntity.username.length() == 0) {
                            serverEntity.username = getUserPreferences().userName();
                        }
                        serverEntity.setIsUploadingNow(false);
                        observationDatabase.store(serverEntity);
                    }
                } finally {
                    observationDatabase.unlockForID(entityIdAcquired);
                }

                Log.i(TAG, "Successfully sent text '" + entity.getBody() + "'");

                getUserPreferences().incrementSentEntityCount(Entity.Type.TEXT);
                if (localSize == 1) {
                    this.sentOneEntityMessage(secondsNow - millisBeforeSend, getString(R.string.text));
                } else {
                    partialSentEntitiesMessage(sentCount + 1, localSize, qtrPhotos, halfPhotos, threeQuarters);
                }
                sentCount++;
            } else {
                // The in-memory entity is stored with only its flag cleared, so no upload time or
                // server address is written for the failed text.
                entity.setIsUploadingNow(false);
                observationDatabase.store(entity);
                errorSendingEntitiesMessage();
                Log.i(TAG, "Error sending text '" + entity.getBody() + "'");
            }

            // when finished
            if (localSize > 1 && localSize == sentCount) {
                String msg = String.format(getString(R.string.sent_all_texts_msg_fmt), localSize);
                GlobalToaster.makeSuccessToast(msg, Gravity.TOP);
            }
        }
    }

    private boolean uploadAudios(List<AudioEntity> audioEntityList) {
        boolean result = false;
        this.sendErrorMessage = true;

        //TODO: Implement GR4C file upload for Audio Entity Type here

        return result;
    }

    /**
     * Sends video storyboards through GR4Client, sending metadata first when no storyboard server
     * UID exists; the file transfer then reports its result through callbacks that update the
     * record and the counters.
     */
    private void gr4SendVideos(List<VideoEntity> videoEntities) {
        this.sendErrorMessage = true;

        sentVideos = 0;

        // Returns before any entity is touched, so the videos keep their stored state and no error
        // toast appears.
        if (GR4Client.getInstance() == null) {
            Log.e(TAG, "GR4 client not available - not sending videos this run.");
            return;
        }

        final int localSize = videoEntities.size();
        final ObservationDatabase currentDB = ObservationDatabase.getInstance();
        // Floored milestones as for photos and texts: 8 videos give 2, 4 and 6.
        final int qtrPhotos = Math.round(localSize / 4);
        final int halfPhotos = Math.round(localSize / 2);
        final int threeQuarters = Math.round(localSize / 4 * 3);

        if (!this.staySilent && localSize > 1) {
            String msg = String.format(getString(R.string.sending_multiple_storyboards_msg_fmt), localSize);
            GlobalToaster.makeToast(msg, null, Gravity.TOP, Toast.LENGTH_SHORT);
        }

        for (VideoEntity entity : videoEntities) {
            if (this.isCancelled()) {
                break;
            }
            Log.d(TAG, "Upload Videos called!");
            // set currently uploading
            entity.setIsUploadingNow(true);
            currentDB.store(entity);
            Intent notification = new Intent("kUploadServiceWillUploadNotification");
            notification.putExtra("kUploadServiceEntityHash", entity.getHash());
            LocalBroadcastManager.getInstance(currentContext).sendBroadcast(notification);

            Bitmap prevBMP = entity.getStoryboardBitmap(mFileManager);
            // A video with no storyboard bitmap is unmarked and skipped without an error toast.
            if (prevBMP == null) {
                Log.e(TAG, "WTF - your video file has no storyboard attached?");
                entity.setIsUploadingNow(false);
                currentDB.store(entity);
                continue;
            }
            if (!this.staySilent && localSize == 1) {
                String msg = getString(R.string.sending_storyboard_msg_fmt);
                GlobalToaster.makeToast(msg, prevBMP, Gravity.TOP, Toast.LENGTH_SHORT);
            }

            // Metadata is sent only when the entity lacks a storyboard server UID; its boolean
            // result is logged but not used to decide what happens next.
            if (!entity.hasServerUIDForStoryboard()) {
                Log.d(TAG, "Sending NEW Video metadata for video entity " + entity.getSignature());
                boolean videoMetaSendResult = GR4Client.getInstance().sendVideoMeta(true, entity);
                Log.d(TAG, "Meta Party over. Sent = " + videoMetaSendResult);
            } else {
                Log.e(TAG, "Found a video that's not yet had its storyboard uploaded!");
            }

            // retrieve the live entity from the database
            VideoEntity liveVideo = (VideoEntity) upToDateEntity(entity);

            // The reloaded database copy decides whether the file goes out, so a UID present in
            // the stored record counts even if the in-memory entity lacks it.
            if (liveVideo.hasServerUIDForStoryboard()) {
                // The start time is written only while it is still 0, so later attempts keep the
                // first start; the entity is reloaded under the ID lock before the write.
                if (liveVideo.beginSendToServerTime == 0) {
                    currentDB.lockForID(liveVideo.getId());
                    liveVideo = (VideoEntity) upToDateEntity(liveVideo);
                    liveVideo.beginSendToServerTime = System.currentTimeMillis();
                    currentDB.store(liveVideo);
                    currentDB.unlockForID(liveVideo.getId());
                }
                // The anonymous callback needs a final reference; all later updates go through it
                // and the database.
                final VideoEntity finalVideo = liveVideo;

                // Taken after the metadata step, so the single-video timing covers only the file
                // transfer request.
                long millisBeforeSend = System.currentTimeMillis();
                // The path is the media directory plus the storyboard file name; a false return
                // means the request itself failed and is handled after the callback block.
                if (!GR4Client.getInstance().sendVideoFile(true, FileManager.getMediaPath() + "/" + finalVideo.getStoryboardFile(), finalVideo.getServerUIDForStoryboard(), new GR4FileSendManager.TransferCallbacks() {
                    @Override
                    public void fileTransferStarted() {
                        // ~
                    }

                    @Override
                    public void fileTransferProgress(float progress) {
                        // ~
                    }

                    @Override
                    public void fileTransferRateUpdate(int kbitSpeed) {
                        // ~
                    }

                    @Override
                    public void fileTransferFinished(boolean success, GR4FileSendManager.TransferCallbacks.Result error) {
                        Log.i(TAG, "FILE XFER END SUCCESS = " + success + ", response = " + error);
                        // The uploading flag is cleared and stored on both success and failure,
                        // before the success branch reloads the record.
                        finalVideo.setIsUploadingNow(false);
                        currentDB.store(finalVideo);
                        if (success) {
                            long secondsNow = System.currentTimeMillis();
                            // As with texts, the record is reloaded under the ID lock so the
                            // uploaded time and address are written onto the current database
                            // copy.
                            currentDB.lockForID(finalVideo.getId());
                            try {
                                VideoEntity serverVideo = (VideoEntity) upToDateEntity(finalVideo);
                                if (serverVideo != null) {
                                    serverVideo.setUploadedTime(secondsNow);
                                    serverVideo.serverURI = endpoint.getHost() + ":" + endpoint.getPort();
                                    if (serverVideo.username == null || serverVideo.username.length() == 0) {
                                        serverVideo.username = credentials.getUsername();
                                    }
                                    // save video entity
                                    currentDB.store(serverVideo);
                                }
                            } finally {
                                currentDB.unlockForID(finalVideo.getId());
                            }

                            // increment how many entities the user has sent to server
                            getUserPreferences().incrementSentEntityCount(Entity.Type.VIDEO);
                            // append VC job if necessary
                            if (finalVideo.hasVoiceCaption()) {
                                // append job to VC upload queue
                                EMSyncManager.getInstance().appendSyncJob(new EMSyncJob(finalVideo.getId(), 0));
                            }

                            // set the one-time-caption if exists
                            if (!finalVideo.getCaption().isEmpty()) {
                                // The caption is sent through AsignAPIManager keyed by the video's
                                // signature; only a failure shows a toast, and it ignores
                                // staySilent.
                                AsignAPIManager.getInstance().updatePhotoCaption(finalVideo.getSignature(), finalVideo.getCaption(), (bln,message, code) -> {
                                    if(!bln) {
                                        GlobalToaster.makeErrorToast(getString(R.string.video_caption_send_failed), Gravity.TOP);
                                    }
                                });
                            }

                            // show success text message
                            if (localSize == 1) {
                                // A millisecond difference, which sentOneEntityMessage converts to
                                // seconds.
                                float total = secondsNow - millisBeforeSend;
                                sentOneEntityMessage(total, getString(R.string.video));
                            } else {
                                partialSentEntitiesMessage(sentVideos + 1, localSize, qtrPhotos, halfPhotos, threeQuarters);
                            }
                            // Incremented after the milestone check, so sentVideos + 1 above is
                            // this video's position among the successful transfers.
                            sentVideos++;
                        } else {
                            errorSendingEntitiesMessage();
                        }
                    }
                })) {
                    Log.e(TAG, "Failed to send storyboard as send request failed.");
                    errorSendingEntitiesMessage();
                }
            } else {
                Log.e(TAG, "Failed to send storyboard as video entity has no server ID!");
                errorSendingEntitiesMessage();
            }

            // Reads sentVideos as left by whichever callbacks have finished by this point.
            if (localSize > 1 && localSize == sentVideos) {
                String msg = String.format(getString(R.string.sent_all_storyboards_msg_fmt), localSize);
                GlobalToaster.makeSuccessToast(msg, Gravity.TOP);
            }
        }
    }

    final Entity upToDateEntity(Entity entity) {
        // Reloads by ID with FilterCriteria.None; callers cast the result to their own subtype.
        return ObservationDatabase.getInstance().findById(entity.getId(), BaseDatabase.FilterCriteria.None);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Only runs given job parameters notify a service; clearing parentService afterwards means
        // a repeated call logs an error instead of signalling the job twice.
        if (this.job != null) {
            Log.i(TAG, "Finished job completely as JobService");
            if (this.parentService != null) {
                this.parentService.jobFinished(this.job, false);    // false means don't reschedule job
                this.parentService = null;
            } else {
                Log.e(TAG, "You need to supply parentService to signal jobFinished");
            }
        } else {
            Log.i(TAG, "Finished job completely as standalone AsyncTask (not service)");
        }
        // Releasing the Context means getString and getUserPreferences must not be called after
        // this point.
        this.currentContext = null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // Routing cancellation through onPostExecute means a cancelled run still finishes its job
        // and releases the context.
        super.onCancelled(aVoid);
        this.onPostExecute(aVoid);
    }


}
