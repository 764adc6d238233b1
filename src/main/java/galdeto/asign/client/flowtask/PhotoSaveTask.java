/*
 * Saves one captured photo as a FlowTask that runs on the manager's executor thread. execute
 * announces the start, then calls savePhoto. savePhoto rotates the JPEG bytes when needed and
 * rejects bytes whose hash is already stored. It then writes the photo to a new encrypted media
 * file, imports it into the observation database, links it to the current observation set and
 * queues sync jobs. Optionally it also marks the photo for upload and deletes the gallery
 * original. The finish announcement reports success only when the returned Error code is OK.
 */
package galdeto.asign.client.flowtask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.importer.PhotoImporter;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.PhotoMetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class PhotoSaveTask extends FlowTask
{
    public static String TAG="PhotoSaveTask";
    private byte[] photoJPEG;
    private PhotoMetaData photoMetaData;
    private String photoPath;
    private long currentObsSetID;
    private int photoOrientationInDegrees;
    private PhotoImporter photoImporter;
    private ObservationDatabase observationDatabase;
    private FileManager fileManager;
    private Context applicationContext;
    private boolean sendPhoto;
    private boolean removeOriginal;

    public PhotoSaveTask(Context applicationContext, byte[] photoJPEG, PhotoMetaData photoMetaData, String photoPath, long currentObsSetID, int photoOrientationInDegrees, boolean sendPhoto, boolean removeOriginal)
    {
        this.applicationContext = applicationContext;
        this.observationDatabase = ObservationDatabase.getInstance(applicationContext);
        this.fileManager = FileManager.getInstance(applicationContext);
        this.photoImporter = new PhotoImporter(applicationContext, observationDatabase);
        this.photoJPEG = photoJPEG;
        this.photoMetaData = photoMetaData;
        this.photoPath = photoPath;
        this.currentObsSetID = currentObsSetID;
        this.photoOrientationInDegrees = photoOrientationInDegrees;
        this.sendPhoto = sendPhoto;
        this.removeOriginal = removeOriginal;
    }

    @Override
    void execute() {
        announceTaskBegin();
        FlowTask.Error error = savePhoto();
        Log.d(TAG, "Photo save task finished with result " + error.code + "(" + error.localisedDescription + ")" );
        announceTaskFinish(error.code == Result.OK, error);
    }

    /**
     * Starts with an OK Error and overwrites it in at most one of three failure branches. Null
     * bytes give "Failed to save photo!", a hash that is already stored gives "Duplicated file",
     * and a failed write or import gives "Failed creating photo file".
     */
    private Error savePhoto() {
        Error error = new Error();

        // The rotation is applied to the pixels themselves. The bytes are decoded, passed through
        // a rotation matrix and re-encoded as JPEG at quality 100, so a 4000x3000 image with
        // orientation 90 becomes 3000x4000. An orientation of 0 leaves the original bytes as they
        // are.
        if (photoOrientationInDegrees != 0 && photoJPEG != null)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(photoOrientationInDegrees);
            Bitmap source = BitmapFactory.decodeByteArray(photoJPEG, 0, photoJPEG.length);
            Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bmRotated.compress(Bitmap.CompressFormat.JPEG, 100, bout);

            bmRotated.recycle();
            photoJPEG = bout.toByteArray();
        }

        if (photoJPEG != null)
        {
            // The hash is taken after rotation, so duplicates are checked against the bytes that
            // will actually be stored.
            String photoHash = Hash.hashArray(photoJPEG);
            if (observationDatabase.findByHash(photoHash, BaseDatabase.FilterCriteria.None) == null)
            {
                PhotoEntity createdPhotoEntity = createPhotoOnDiskAndDB(photoJPEG);
                if (createdPhotoEntity != null)
                {
                    ObservationSetObservation observationSetObservation = new ObservationSetObservation(currentObsSetID, createdPhotoEntity.getId());
                    ObservationSetObservationDatabase.getInstance(applicationContext).store(observationSetObservation);

                    // The voice-caption job is queued only when sending is requested and the
                    // entity has a caption. sendPhoto runs first, so the entity is already flagged
                    // ready for upload.
                    if (sendPhoto) {
                        sendPhoto(createdPhotoEntity);
                        if (createdPhotoEntity.hasVoiceCaption()) {
                            // create a voice caption sync job
                            EMSyncJob voiceCaptionUploadJob = new EMSyncJob(createdPhotoEntity.getId(), 0);
                            EMSyncManager.getInstance().appendSyncJob(voiceCaptionUploadJob);
                        }
                    }

                    // create a data sync job
                    EMSyncJob dataUploadJob = new EMSyncJob(createdPhotoEntity.getId(), 1);
                    // A job with second argument 1 is queued for every newly imported photo,
                    // whether or not the photo is sent.
                    EMSyncManager.getInstance().appendSyncJob(dataUploadJob);

                    // The source file is deleted only after the photo has been stored and linked,
                    // so a failed save leaves the original in place.
                    if (removeOriginal)
                    {
                        if (photoPath != null)
                        {
                            deletePhotoFromGallery(photoPath);
                        }
                    }
                }
                else {
                    error.code = Result.Failed;
                    error.localisedDescription = "Failed creating photo file";
                }
            }
            else {
                error.code = Result.Failed;
                error.localisedDescription = "Duplicated file";
            }
        }
        else
        {
            error.code = Result.Failed;
            error.localisedDescription = "Failed to save photo!";
        }

        return error;
    }

    /**
     * Deletes the file and, only if the deletion succeeds, broadcasts a media-scanner scan of its
     * URI so the gallery index can drop it. If the file is missing or the delete fails, nothing
     * happens.
     */
    public void deletePhotoFromGallery(String deletePhotoPath)
    {
        File file = new File(deletePhotoPath);
        if (file.exists())
        {
            if (file.delete())
            {
                applicationContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        }
    }

    /**
     * Writes the bytes to a new ".jpg" media file stamped with the current time and imports it.
     * Returns null if the file cannot be created, saved or imported. Size and hash are set on the
     * shared photoMetaData before saving, so the importer sees the values for these exact bytes.
     */
    private PhotoEntity createPhotoOnDiskAndDB(byte[] photo)
    {
        long currentTime = System.currentTimeMillis();
        boolean webPEnabled = UserPreferences.sharedPrefs().isWebPEnabled();
        FileManager.EncryptedFile encryptedFile = fileManager.newMediaFile(".jpg", currentTime);
        if (encryptedFile != null)
        {
            photoMetaData.setSize(photo.length);
            photoMetaData.setHash(Hash.hashArray(photo));

            if (FileManager.save(encryptedFile, photo))
            {
                PhotoEntity createdPhotoEntity = photoImporter.importPhoto(encryptedFile, photo, photoMetaData, false, false, webPEnabled);
                if (createdPhotoEntity != null)
                {
                    return createdPhotoEntity;
                }
            }
        }
        return null;
    }

    /**
     * Locks the entity by id, reloads it, flags it and stores it before unlocking, so the flag is
     * written to the stored record. The upload job is then started using the reloaded entity's
     * hash.
     */
    private void sendPhoto(PhotoEntity createdPhotoEntity) {
        // lock the photo while it is marked ready for upload
        observationDatabase.lockForID(createdPhotoEntity.getId());
        PhotoEntity photoEntity = (PhotoEntity) observationDatabase.findById(createdPhotoEntity.getId(), BaseDatabase.FilterCriteria.None);
        photoEntity.setReadyForUpload(true);
        observationDatabase.store(photoEntity);
        observationDatabase.unlockForID(photoEntity.getId());

        AsignJobDispatcher.getInstance().startEntityUploadJob(applicationContext, false, photoEntity.getHash());
    }
}
