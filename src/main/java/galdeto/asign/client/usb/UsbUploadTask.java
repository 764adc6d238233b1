package galdeto.asign.client.usb;

import android.content.Context;
import android.location.Location;
import android.mtp.MtpObjectInfo;
import android.os.AsyncTask;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.importer.ExifReader;
import galdeto.asign.client.importer.PhotoImporter;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.transfer.TransferMessageObserver;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.PhotoMetaData;

import java.util.List;

/*
 * Imports photos from a USB MTP device in the background and schedules their upload.
 */

public class UsbUploadTask extends AsyncTask<Void, Integer, Integer> implements
        TransferMessageObserver {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_USB_ERROR = 1;
    public static final int RESULT_NET_ERROR = 2;
    public static final int RESULT_CREDENTIALS_ERROR = 3;

    /**
     * These go in the third publishProgress slot. onProgressUpdate acts only on STARTING
     * and UPLOADING; completion is reported once, with the result, by onPostExecute.
     */
    public final static int STATE_STARTING = 1;
    public final static int STATE_COPYING = 2;
    public final static int STATE_PREPARING = 3;
    public final static int STATE_CONNECTING = 4;
    public final static int STATE_UPLOADING = 5;
    public final static int STATE_COMPLETED = 6;

    private enum UploadError {
        NoError,
        UsbError,
        NetworkError,
        CredentialsError,
        UnspecifiedError
    }

    private static final String TAG = UsbUploadTask.class.getSimpleName();

    private int mCurrentIndex;
    private List<MtpObjectInfo> mQueue;
    private final Location mLocation;
    private ObservationDatabase mRepository;
    private PhotoImporter mImporter;
    private UsbUploadTaskObserver mObserver;
    private MtpDeviceReader mCameraReader;
    private PhotoImporter mPhotoImporter;
    private Context mContext;
    private boolean mSkipThumbs = false;
    private byte[] mCurrentThumb;

    // A caption that will be added to each imported photo
    private String mCaptionString = "";

    public UsbUploadTask(Context context, MtpDeviceReader cameraReader,
                         UsbUploadTaskObserver observer, Location overrideGeotag) {
        mContext = context;
        mCameraReader = cameraReader;
        mObserver = observer;
        mRepository = ObservationDatabase.getInstance(context);
        mImporter = new PhotoImporter(context, mRepository);
        // Stays -1 until the first object is processed, so callbacks before then report index -1.
        mCurrentIndex = -1;
        mCurrentThumb = null;
        mLocation = overrideGeotag;
        mPhotoImporter = new PhotoImporter(mContext, ObservationDatabase.getInstance(mContext));
    }

    public void setCaption(String caption) {
        mCaptionString = caption;
    }

    /**
     * Sets the list of mtp (media) objects that will be uploaded.
     * Note that if objects have already been queued this function will replace their values with the new queue!
     *
     * @param queue A list of objects to be uploaded.
     */
    public void setObjectsToUpload(List<MtpObjectInfo> queue) {
        mQueue = queue;
    }

    public void setSkipThumbs(boolean skipThumbs) {
        mSkipThumbs = skipThumbs;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // setObjectsToUpload must be called before execute, or mQueue.size() throws
        // NullPointerException.
        Log.d(TAG, "Number of photos to upload: " + mQueue.size());
        int logprog = 0;
        int result = RESULT_SUCCESS;

        // Each photo is handled on its own, and a failed photo does not stop the loop.
        for (int i = 0; i < mQueue.size(); i++) {

            logprog++;
            Log.d(TAG, "Processing photo " + logprog + " of " + mQueue.size());

            // Check if the uploading process was cancelled
            if (isCancelled()) {
                Log.d(TAG, "Process was cancelled/interrupted");
                break;
            }

            mCurrentIndex = i;

            if (processObject(mQueue.get(i)) != UploadError.NoError) {
                // Any error, including an import failure, is reported as RESULT_USB_ERROR. Later
                // successes do not reset it.
                result = RESULT_USB_ERROR;
            }
        }

        publishProgress(mQueue.size(), mQueue.size(), STATE_COMPLETED, 0, 0);

        return result;
    }

    private UploadError processObject(MtpObjectInfo objectInfo) {
        // We may try to retrieve a JPEG thumbnail for the given media object

        if (!mSkipThumbs) {
            Log.d(TAG, "Getting JPEG thumbnail");
            // Kept in a field because onProgressUpdate reads it later on the UI thread.
            mCurrentThumb = mCameraReader.getJpegThumbnail(objectInfo);
        } else {
            mCurrentThumb = null;
        }

        // We always start by emitting an upload starting notification, once this object's
        // thumbnail is at hand

        publishProgress(mCurrentIndex, mQueue.size(), STATE_STARTING, 0, 100);

        // We get the media (photo) file as a byte array, so we can use the same methods as
        // when uploading images taken by the app. Check if the image has already been imported.

        byte[] photoData = mCameraReader.getJpegPhoto(objectInfo);

        if (photoData != null) {
            // A photo whose hash is already stored for the current user counts as done, not as a
            // failure.
            String sha = Hash.hashArray(photoData);

            // Only ignore hashes from own account
            if (mRepository.findByHash(sha, BaseDatabase.FilterCriteria.Username) != null) {
                Log.d(TAG, "Skipping photo, already in library");
                return UploadError.NoError;
            }
        }

        boolean enableWebP = UserPreferences.sharedPrefs().isWebPEnabled();
        FileManager.EncryptedFile tempFile = FileManager.getInstance(mContext).
                newMediaFile(".jpg", objectInfo.getDateCreated());

        publishProgress(mCurrentIndex, mQueue.size(), STATE_COPYING, 0, 100);

        // The photo is saved to a temp file first so ExifReader can read its metadata from it.
        if (photoData != null && FileManager.save(tempFile, photoData)) {

            publishProgress(mCurrentIndex, mQueue.size(), STATE_PREPARING, 0, 100);

            ExifReader exifReader = new ExifReader(tempFile);
            long capTime = exifReader.getDateTime();
            // A negative EXIF time means none was found, so the MTP creation date is used instead.
            capTime = capTime < 0 ? objectInfo.getDateCreated() : capTime;

            // The override geotag applies only when the photo has no EXIF location.
            Location photoLocation = mLocation;

            // Photos without a GPS location get a location hashtag when hashtags are enabled
            String hashTags = "";
            String cameraMake = exifReader.getCameraMake();
            String cameraModel = exifReader.getCameraModel();

            if (exifReader.hasLocation()) {
                photoLocation = exifReader.getLocation();
            } else if (UserPreferences.sharedPrefs().hashtagsEnabled()) {
                hashTags += mContext.getString(R.string.hash_location);
                // The caption then reads: location hashtag, a space, the geotag info text with
                // "photo" filled in, a blank line, then the user caption if any.
                hashTags += " " + String.format(mContext.getString(
                        R.string.gallery_monitor_manual_geotag_caption_info), "photo") + "\n\n";
            }

            String caption = hashTags;
            if (mCaptionString != null && mCaptionString.length() > 0) {
                caption = hashTags + mCaptionString;
            }

            PhotoMetaData photoMetaData = new PhotoMetaData();
            photoMetaData.setCaptureTime(capTime);
            photoMetaData.setSize(photoData.length);
            photoMetaData.setLocation(photoLocation);
            photoMetaData.setCameraMake(cameraMake);
            photoMetaData.setCameraModel(cameraModel);
            photoMetaData.setCaption(caption);

            boolean removeFile = true;
            boolean sanitize = true;

            // Import the photo and start the upload job when the import succeeded.
            if (mPhotoImporter.importPhoto(tempFile, photoData, photoMetaData, removeFile,
                    sanitize, enableWebP) != null) {
                // An upload job is started after every successful import, not once per run.
                AsignJobDispatcher.getInstance().startEntityUploadJob(mContext,
                        false, null);
            } else {
                return UploadError.UnspecifiedError;
            }
        } else {
            return UploadError.UsbError;
        }

        return UploadError.NoError;
    }

    private String getFilePath(MtpObjectInfo objectInfo) {
        return FileManager.getHiddenTempPath() + "/" + getFileName(objectInfo);
    }

    private String getFileName(MtpObjectInfo objectInfo) {
        return FileManager.uniqueMediaFilenameForTime(".jpg", objectInfo.getDateCreated());
    }

    //-------------------------------------------------------------------------------------------------
    // The methods below handle the AsyncTask events that update the user interface.
    // These calls will be run within the UI thread.

    /**
     * Forwards progress updates to the observer.
     *
     * @param values current index, queue size, state, progress and total
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Slot order is index, queue size, state, then two counters. When they come from
        // onProgress, those counters are its progress and total.
        int currentIndex = values[0];
        int totalQueue = values[1];
        int state = values[2];
        int error = values[3];
        int progress = values[4];

        if (state == STATE_STARTING) {
            mObserver.onUploadStarting(currentIndex, totalQueue, mCurrentThumb);
        } else if (state == STATE_UPLOADING) {
            mObserver.onUploadProgress(error, progress);
        }

    }

    /**
     * Reports the final result to the observer.
     *
     * @param result status
     */
    @Override
    protected void onPostExecute(Integer result) {
        mObserver.onUploadsCompleted(result);
    }


    //-------------------------------------------------------------------------------------------------
    // The methods below are methods, callbacks, from the low-level TransferMessageObserver interface.

    @Override
    public void onConnected() {
        // Transfer callbacks report against the photo at mCurrentIndex.
        publishProgress(mCurrentIndex, mQueue.size(), STATE_UPLOADING, 0, 100);
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onProgress(int progress, int total) {
        publishProgress(mCurrentIndex, mQueue.size(), STATE_UPLOADING, progress, total);
    }

    @Override
    public void onError(TransferMessageObserver.Error error) {

    }

}
