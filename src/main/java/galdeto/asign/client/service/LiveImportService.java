/*
 * Runs as a foreground service that watches the device gallery for media added after it starts and
 * imports that media. On start it records the IDs of existing images, and of videos when the VIDEO
 * feature is present, then begins a poll loop on the main-thread handler. Each poll runs a
 * GalleryPoller, which finds unseen MediaStore entries on a background thread, creates or reuses
 * an observation set, and queues photo and video save tasks. GalleryPoller listens for those tasks
 * and posts the next poll 2 s after the batches it queued have finished, or straight away when
 * nothing new was found. Start, stop and finished imports are announced with local broadcasts.
 */
package galdeto.asign.client.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.flowtask.PhotoSaveTask;
import galdeto.asign.client.flowtask.VideoSaveTask;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.MediaHelper;
import galdeto.asign.client.notification.NotificationChannelManager;
import galdeto.asign.client.util.PhotoMetaData;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class LiveImportService extends Service {

    /**
     * Local broadcast action sent both when the service starts monitoring and when it is
     * destroyed. Receivers call isActive to learn which of the two happened.
     */
    public final static String kGalleryServiceDidChangeActiveState = "kGalleryServiceDidChangeActiveState";
    /**
     * Local broadcast action sent from finishOnMain each time a photo or video batch finishes.
     */
    public static final String kGalleryServiceDidImportPhotos = "kGalleryServiceDidImportPhotos";
    private static final int POLL_INTERVAL = 2000;      // every 2 seconds we scan for new items
    /**
     * The reminder check runs on every poll, so the reminder toast appears at the first poll after
     * 60 s have passed since the last one.
     */
    private static final int REMINDER_INTERVAL = 60000; // every 60 seconds we check to remind user again

    private static final String TAG = "LiveImportService";
    /**
     * Filled by recordNewGallerySnapshot at start and extended by getNewEntries on the poller
     * thread. IDs are only removed by the clear at the next snapshot, so an item is picked up at
     * most once per run.
     */
    private HashSet<Long> mKnownMedia = new HashSet<>(); // Maintains set of known ID's associated with the media
    /**
     * Created in onCreate, which runs on the main thread, so polls and reminder toasts run on the
     * main looper.
     */
    private Handler mHandler;
    /**
     * Checked by the first posted poll and by reschedule. Clearing it lets a poll that is already
     * running finish, but no further poll is posted.
     */
    private boolean isRepeating;

    /**
     * Observation set that imported media is saved into. It is read from preferences on each
     * batch, where -1 means none exists yet.
     */
    private long collectionID;
    private MediaHelper mediaHelper;

    private long lastReminderTime;
    private boolean videoFeatureEnabled;

    /**
     * Static so that isActive can report the state without binding. It also makes repeated start
     * commands while running do nothing.
     */
    private static boolean mIsActive = false;
    private final static int NOTIFICATION_ID = 60;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaHelper = new MediaHelper(getApplicationContext());
        // The VIDEO feature counts as enabled when the feature manager returns any non-null entry.
        // The value is read once, so a change needs a service restart to take effect.
        videoFeatureEnabled = getUserPreferences().sharedFeatureManager.getFeature("VIDEO") != null;
        mHandler = new Handler();
    }

    /**
     * Starts monitoring the gallery as a foreground service, unless it is already active,
     * and broadcasts the change of active state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(!mIsActive) {
            Log.d(TAG, "Service started");
            // The foreground notification uses NOTIFICATION_ID, which the poller later reuses to
            // replace its text with progress and results.
            startForeground(NOTIFICATION_ID, generateNotification("New photos will be imported"));

            // take a snapshot of the existing media and start polling
            recordNewGallerySnapshot();
            // The snapshot must come before polling starts; otherwise the first poll would treat
            // the whole existing gallery as new and import it.
            activateRepeating();
            mIsActive = true;

            // inform UI thread by broadcast
            Intent stateIntent = new Intent(LiveImportService.kGalleryServiceDidChangeActiveState);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            localBroadcastManager.sendBroadcast(stateIntent);
        }
        // With this flag, the system tries to re-create the service with a null intent when it has sufficient resources available
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        stopRepeating();
        // Stopping only clears the repeat flag. Resetting the stored observation set ID to -1
        // below makes the first import of the next run create a fresh set.
        mIsActive = false;

        // inform UI thread by broadcast
        Intent intent = new Intent(LiveImportService.kGalleryServiceDidChangeActiveState);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);

        // No longer need to keep the observation set ID
        UserPreferences.init(getApplicationContext()).setGalleryMonitorObservationSetId(-1L);
        Log.d(TAG, "Service stopped");
    }

    private boolean isAutoUploadEnabled(){
        return UserPreferences.init(getApplicationContext()).isUploadOnAutoImportEnabled();
    }

    private UserPreferences getUserPreferences() {
        return UserPreferences.init(getApplicationContext());
    }

    /**
     * Builds every notification this service shows, all posted under NOTIFICATION_ID. The small
     * icon is set only when the preference gives a non-zero resource, and tapping opens the
     * configured class with CLEAR_TOP when one is set.
     */
    private Notification generateNotification(String text) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(),
                NotificationChannelManager.CHANNEL_ONE_ID);

        builder.setContentTitle(getString(R.string.title_activity_gallery_monitoring));
        builder.setContentText(text);
        builder.setColorized(true);
        builder.setColor(getResources().getColor(R.color.red));
        int resourceID = getUserPreferences().getAptNotificationBarIcon();
        if(resourceID != 0) {
            builder.setSmallIcon(resourceID);
        }

        Class target = UserPreferences.sharedPrefs().notificationTapToOpenClass;
        if(target != null) {
            Intent intent = new Intent(this, target);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("galdeto.asign.default");
        }

        return builder.build();
    }

    /**
     * The first poll is posted rather than run inline, so it starts only after onStartCommand
     * returns. The reminder clock starts at that first poll.
     */
    private void activateRepeating() {
        if(!isRepeating) {
            isRepeating = true;

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // If stopRepeating ran before this posted runnable executes, no poll starts at
                    // all.
                    if(isRepeating) {
                        lastReminderTime = new Date().getTime();
                        runnablePoller().run();
                    }
                }
            });

        }
    }

    private void stopRepeating() {
        if(isRepeating) {
            isRepeating = false;
        }
    }

    /**
     * Each call makes a new runnable and each run makes a new GalleryPoller, so batch counters
     * never carry over between polls. Example: with lastReminderTime at 0, a poll at 61000 ms
     * shows the toast and moves the clock to 61000.
     */
    private Runnable runnablePoller() {
        return new Runnable() {
            @Override
            public void run() {
                // execute starts a thread and returns at once. The next poll is posted only by
                // that poller's reschedule, so polls follow one another instead of running on a
                // fixed timer.
                new GalleryPoller().execute();

                // display reminder
                Date current = new Date();

                if(current.getTime() >= lastReminderTime + REMINDER_INTERVAL) {

                    GlobalToaster.makeToast(getString(R.string.gallery_monitor_reminder), null, Gravity.CENTER, Toast.LENGTH_LONG);
                    lastReminderTime = current.getTime();
                }
            }
        };
    }

    /**
     * Clearing first makes the snapshot describe only what exists at this start. Image and video
     * IDs go into the same set.
     */
    private void recordNewGallerySnapshot() {

        mKnownMedia.clear();

        // JPEG's
        Uri    uri        = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String projection = MediaStore.Images.Media._ID;
        addKnownMedia(uri, projection);

        if(videoFeatureEnabled) {
            // MP4
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = MediaStore.Video.Media._ID;
            addKnownMedia(uri, projection);
        }

        Log.d(TAG, "" + mKnownMedia.size() + " photos/videos in initial set");
    }

    /**
     * Queries only the ID column and adds each row's value to mKnownMedia. The cursor is closed
     * once every row has been read.
     */
    private void addKnownMedia(Uri uri, String projection) {

        Cursor cursor = getContentResolver().query(uri, new String[]
                {projection}, null, null, null);
        int column_index_id = cursor.getColumnIndex(projection);
        long id;

        while (cursor.moveToNext()) {
            id = cursor.getLong(column_index_id);
            mKnownMedia.add(id);
        }
        cursor.close();
    }

    /**
     * Scans the gallery for new media on a background thread and imports it, reporting
     * progress on the UI thread. It is a non-static inner class so it can reach the
     * members of the containing service.
     */
    private class GalleryPoller implements FlowTask.Listener {

        /**
         * Counter updates from task callbacks and UI work are funnelled to the main looper through
         * this handler, while scanning runs on bgThread.
         */
        private Handler mainHandler;
        private Thread bgThread;

        /**
         * Completed plus failed counts are compared with photosCount or videosCount in
         * onTaskFinishUI to detect the end of each batch.
         */
        private int completePhotosCount;
        private int completeVideosCount;
        private int errorPhotosCount;
        private int errorVideosCount;
        private int photosCount;
        private int videosCount;

        /**
         * Show which batches are still running. Each batch's end reschedules only when the other
         * batch is idle, so a poll that has both photos and videos posts one follow-up.
         */
        private boolean processingPhotos;
        private boolean processingVideos;

        public GalleryPoller() {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        public void execute() {

            bgThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Process new photos
                    List<MediaHelper.MediaEntry> photoEntries = getNewEntries(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Process new video
                    List<MediaHelper.MediaEntry> videoEntries = new ArrayList<>();
                    if(videoFeatureEnabled) {
                        videoEntries = getNewEntries(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    }

                    // Nothing new was found, so the next poll is posted 2 s later without touching
                    // the task managers.
                    if (photoEntries.size() == 0 && videoEntries.size() == 0) {
                        // if no image was found for both, schedule next run
                        reschedule();
                    }

                    else { // A image or video was found, we need to track the progress of image save
                        UserPreferences userPreferences = UserPreferences.sharedPrefs();
                        collectionID = userPreferences.getGalleryMonitorObservationSetId();
                        if (collectionID == -1) {
                            // No current collection, make a new one
                            ObservationSetDatabase db = ObservationSetDatabase.getInstance(getApplicationContext());
                            // The new set is created with the current auto-upload setting and
                            // stored, so later polls keep adding to it until onDestroy resets the
                            // stored ID.
                            collectionID = db.createNewObservationSet("Album import ", isAutoUploadEnabled(), false);
                            // Save this value for future Import task
                            userPreferences.setGalleryMonitorObservationSetId(collectionID);
                        }

                        // Marked before any photo task can finish, so only the last batch reschedules.
                        processingVideos = videoFeatureEnabled && videoEntries.size() > 0;
                        // Photos are queued before videos. processingVideos was already set just
                        // above, so a photo batch that finishes quickly will not reschedule while
                        // videos are still pending.
                        if (photoEntries.size() > 0) {
                            getPhotos(photoEntries);
                        }

                        if(videoFeatureEnabled){
                            if (videoEntries.size() > 0) {
                                getVideos(videoEntries);
                            }
                        }
                    }
                }
            });

            bgThread.start();

        }

        /**
         * The listener is registered before any task is scheduled, so no finish callback for this
         * batch can be missed. The counters are reset so that each batch is counted on its own.
         */
        private void getPhotos(List<MediaHelper.MediaEntry>  photoEntries){

            getUserPreferences().photoProcessingTaskManager().addTaskListener(this);
            photosCount = photoEntries.size();

            // initiate  completed  photo count
            processingPhotos = true;
            completePhotosCount = 0;
            errorPhotosCount = 0;
            progressUpdateOnMain(photosCount, getResources().getString(R.string.gallery_monitor_media_type_photo));

            boolean uploadEnabled = getUserPreferences().isUploadOnAutoImportEnabled();
            boolean geoTagEnabled = getUserPreferences().isGeoTaggingOnAutoImportEnabled();
            boolean shouldMove = getUserPreferences().isMovingMediaOnAutoImportEnabled();
            for (MediaHelper.MediaEntry entry : photoEntries) {
                byte[] jpegData;
                try {
                    // If reading the file fails, jpegData is left null and the task is still
                    // queued, so the number of queued tasks still equals photosCount.
                    jpegData = mediaHelper.streamFileToBytes(new FileInputStream(entry.path));
                } catch (IOException e) {
                    e.printStackTrace();
                    jpegData = null;
                }
                // Metadata is optionally geo-tagged and carries the auto-import caption.
                PhotoMetaData exif = mediaHelper.getPhotoMetaData(entry, geoTagEnabled, getUserPreferences().captionStringForAutoImport());

                final PhotoSaveTask task = new PhotoSaveTask(
                        getApplicationContext(),
                        jpegData,
                        exif,
                        entry.path,
                        collectionID,
                        entry.orientation,
                        uploadEnabled,
                        shouldMove);
                // Tasks are handed to the shared photo task manager from the background thread;
                // their results come back through onTaskFinishUI.
                getUserPreferences().photoProcessingTaskManager().scheduleTask(task);
            }
        }

        /**
         * Unlike getPhotos, this does not set its processing flag, because execute sets
         * processingVideos before either batch is queued.
         */
        private void getVideos(List<MediaHelper.MediaEntry>  videoEntries){

            boolean uploadEnabled = getUserPreferences().isUploadOnAutoImportEnabled();
            boolean geoTagEnabled = getUserPreferences().isGeoTaggingOnAutoImportEnabled();
            boolean shouldMove = getUserPreferences().isMovingMediaOnAutoImportEnabled();

            getUserPreferences().videoProcessingTaskManager().addTaskListener(this);
            videosCount = videoEntries.size();
            completeVideosCount = 0;
            errorVideosCount = 0;
            progressUpdateOnMain(videosCount, getResources().getString(R.string.gallery_monitor_media_type_video));

            // One high-quality camcorder profile is read per batch, and its frame rate is passed
            // to every video task.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

            for (MediaHelper.MediaEntry entry : videoEntries) {

                String caption = getUserPreferences().captionStringForAutoImport();
                Location location = null;
                if (geoTagEnabled) {
                    // With geotagging and hashtags both on, a location hashtag and a geotag note
                    // naming "video" are put in front of the caption, on their own line.
                    if (UserPreferences.sharedPrefs().hashtagsEnabled()) {
                        caption = getApplicationContext().getString(R.string.hash_location) + String.format(getApplicationContext().getString(R.string.gallery_monitor_manual_geotag_caption_info), "video") + "\n" + caption;
                    }
                    location = entry.getLocation();
                }
                final VideoSaveTask task = new VideoSaveTask(
                        getApplicationContext(),
                        entry.path,
                        entry.dateTaken,
                        uploadEnabled,
                        !UserPreferences.sharedPrefs().videosStoredDecrypted(),
                        shouldMove,
                        location,
                        caption,
                        camcorderProfile.videoFrameRate,
                        collectionID
                );

                UserPreferences.sharedPrefs().videoProcessingTaskManager().scheduleTask(task);
                Log.d(TAG, "just queued up a media task!");
            }
        }

        @Override
        public void onTaskBeginUI(FlowTask task) {
            // This sets processingVideos again when a video task begins; execute has normally set
            // it already.
            if(videoFeatureEnabled) {
                if (task instanceof VideoSaveTask) {
                    processingVideos = true;

                }
            }
        }
        @Override
        public void onTaskProgressUI(FlowTask task, float completePercent) {}

        /**
         * The same listener receives callbacks from both task managers, so it dispatches on the
         * task type. Example: three photos with one failure give 2 + 1 = 3, which ends the batch
         * and reports an error.
         */
        @Override
        public void onTaskFinishUI(FlowTask task, boolean isCompleted, FlowTask.Error error) {

            // When the video feature is off, a VideoSaveTask fails this test and also fails the
            // PhotoSaveTask test below, so it is ignored.
            if(videoFeatureEnabled && task instanceof VideoSaveTask) {
                if (isCompleted)
                    completeVideosCount++;
                else {
                    errorVideosCount++;
                }

                if (completeVideosCount + errorVideosCount == videosCount) {
                    processingVideos = false;
                    finishOnMain(videosCount, errorVideosCount, getResources().getString(R.string.gallery_monitor_media_type_video));
                    getUserPreferences().videoProcessingTaskManager().removeTaskListener(this);
                    if (!processingPhotos) {
                        reschedule();
                    }
                }
            }
            else if(task instanceof PhotoSaveTask){
                if (isCompleted)
                    completePhotosCount++;
                else {
                    // Every failed photo shows its own error toast at once. Failed videos are only
                    // counted and reported at the end of their batch.
                    GlobalToaster.makeErrorToast(getResources().getString(R.string.failed_to_save_photo_msg), Gravity.CENTER);
                    errorPhotosCount++;
                }

                if(completePhotosCount + errorPhotosCount == photosCount) {

                    processingPhotos = false;
                    finishOnMain(photosCount, errorPhotosCount, getResources().getString(R.string.gallery_monitor_media_type_photo));

                    // Removing the listener here means a later poller's tasks will not reach this
                    // poller's counters.
                    getUserPreferences().photoProcessingTaskManager().removeTaskListener(this);

                    // Schedule another scan just in case photos taken while we are in process of
                    // importing.
                    if(!processingVideos)
                        reschedule();
                }
            }
        }

        /**
         * Called from the background thread, so it posts to main. It replaces the foreground
         * notification's text and shows a toast with the count and media type.
         */
        private void progressUpdateOnMain(final int count, final String mediaType){
            mainHandler.post(() -> {
                final String resourceText = String.format(getString(R.string.import_notification_fmt), count, mediaType);
                Notification progressUpdate = generateNotification(resourceText);
                AsignNotificationHelper.getInstance().getNotificationManager().notify(NOTIFICATION_ID, progressUpdate);

                // current progress
                GlobalToaster.makeToast(resourceText, Gravity.TOP);
            });
        }

        /**
         * Runs on main once a batch ends. It broadcasts, shows a toast and updates the
         * notification, then starts the entity upload job.
         */
        private void finishOnMain(final int count, final int error, final String mediaType) {

            mainHandler.post(() -> {

                Log.d(TAG, count + " photos have been imported/uploaded");

                // inform UI thread by broadcast
                Intent intent = new Intent(LiveImportService.kGalleryServiceDidImportPhotos);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                localBroadcastManager.sendBroadcast(intent);

                String resultString = String.format(Locale.getDefault(), getString(R.string.gallery_monitor_imported_fmt), count, mediaType);
                // A single failure is enough to replace the success text with the failure message,
                // even if the other items in the batch were saved.
                if (error > 0) {
                    resultString = String.format(getResources().getString(R.string.failed_to_save_photo_msg), mediaType);
                    GlobalToaster.makeErrorToast(resultString, Gravity.TOP);
                    Notification progressUpdate = generateNotification(resultString);
                    AsignNotificationHelper.getInstance().getNotificationManager().notify(NOTIFICATION_ID, progressUpdate);
                }
                else {
                    GlobalToaster.makeSuccessToast(resultString, Gravity.TOP);
                    Notification progressUpdate = generateNotification(resultString);
                    AsignNotificationHelper.getInstance().getNotificationManager().notify(NOTIFICATION_ID, progressUpdate);
                }

                // kick off the Entity upload cycle
                AsignJobDispatcher.getInstance().startEntityUploadJob(getApplicationContext(), false, null);
            });
        }

        /**
         * A new poll is posted only while repeating. Each call adds one delayed poll, which is why
         * the batch flags allow one call per poll.
         */
        private void reschedule() {
            if (isRepeating) {
                mHandler.postDelayed(runnablePoller(), POLL_INTERVAL);
            }
        }
    }

    /**
     * Returns a new list of those media items that are not already in mKnownMedia
     * @param uri      EXTERNAL_CONTENT_URI could represent JPEG's or MP4's
     * @return         new foundItems
     */
    private List<MediaHelper.MediaEntry> getNewEntries(Uri uri) {

        // The URI is compared by identity, so callers must pass the MediaStore constants
        // themselves; any other URI yields an empty list. New IDs join mKnownMedia immediately, so
        // a failed save is not retried on the next poll.
        List<MediaHelper.MediaEntry> foundItems = new ArrayList<>();

        // this might represent JPEG's or MP4's
        List<MediaHelper.MediaEntry> items = new ArrayList<>();

        if(uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
            items = mediaHelper.getPhotoEntriesForUri(uri);
        }
        else if(uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
            items = mediaHelper.getVideoEntriesForUri(uri);
        }

        for (MediaHelper.MediaEntry entry : items) {
            if (!mKnownMedia.contains(entry.id)) {
                // new item! save to the found list, and also add it to the known set:
                mKnownMedia.add(entry.id);
                foundItems.add(entry);
                Log.d(TAG, "Found new entry in Gallery to download: " + entry.id + " = " + entry.path);
            }
        }
        return foundItems;
    }

    /**
     * Reads the static flag, which is set when monitoring starts and cleared in onDestroy.
     */
    public static boolean isActive() {
        return mIsActive;
    }
}
