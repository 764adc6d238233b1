package galdeto.asign.client.entity.variants;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.Property;
import galdeto.asign.client.image.PreviewImage;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link Entity} which can store images.
 */
public class PhotoEntity extends Entity {
    public static final String TAG = "PhotoEntity";

    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";

    /** Field which may contain the camera manufacturer. */
    private static final String FIELD_CAMERA_MAKE = "make";

    /** Field which may contain the camera model. */
    private static final String FIELD_CAMERA_MODEL = "model";

    /** Field which may contain the camera's orientation relative to Magnetic North. */
    private static final String FIELD_DIRECTION = "direction";

    private static final String FIELD_PREVIEW_HASH = "preview_hash";
    private static final String FIELD_PREVIEW_WIDTH = "preview_width";
    private static final String FIELD_PREVIEW_HEIGHT = "preview_height";
    private static final String FIELD_PREVIEW_FILE_PATH = "preview_file_path";
    private static final String FIELD_PREVIEW_FILE_SIZE = "preview_file_size";
    /**
     * The stored key is preview_sent, not the constant's name. Values already stored under it
     * would no longer be read if the string changed.
     */
    private static final String FIELD_PREVIEW_UPLOADED = "preview_sent";
    private static final String FIELD_USE_WEBP = "use_webp";

    public PhotoEntity() {
        super();
    }

    public PhotoEntity(long id, String createdByUser, long timeAddedMillisFromUnixEpoch) {
        super(id, createdByUser, timeAddedMillisFromUnixEpoch);
    }

    @Override
    public Type getType() {
        return Type.PHOTO;
    }

    // MARK: - Constants and simple properties

    public int getWidth() {
        return getInt(FIELD_WIDTH);
    }

    public void setWidth(int width) {
        putInt(FIELD_WIDTH, width);
    }

    public int getHeight() {
        return getInt(FIELD_HEIGHT);
    }

    public void setHeight(int height) {
        putInt(FIELD_HEIGHT, height);
    }

    public String getCameraMake() {
        return getString(FIELD_CAMERA_MAKE);
    }

    public void setCameraMake(String make) {
        putString(FIELD_CAMERA_MAKE, make);
    }

    public boolean hasCameraMake() {
        return has(FIELD_CAMERA_MAKE);
    }

    public String getCameraModel() {
        return getString(FIELD_CAMERA_MODEL);
    }

    public void setCameraModel(String model) {
        putString(FIELD_CAMERA_MODEL, model);
    }

    public boolean hasCameraModel() {
        return has(FIELD_CAMERA_MODEL);
    }

    public int getDirection() {
        return getInt(FIELD_DIRECTION);
    }

    public void setDirection(int direction) {
        putInt(FIELD_DIRECTION, direction);
    }

    public boolean hasDirection() {
        return has(FIELD_DIRECTION);
    }

    // MARK: - Preview methods

    /**
     * Retrieve the size in bytes of this entity's preview.
     */
    public long getPreviewFileSize() {
        return getLong(FIELD_PREVIEW_FILE_SIZE);
    }

    /**
     * Get the file path of this entity's preview.
     */
    private String getPreviewFilePath() {
        return getString(FIELD_PREVIEW_FILE_PATH);
    }

    /**
     * The width of the preview image, in pixels.
     */
    public int getPreviewWidth() {
        return getInt(FIELD_PREVIEW_WIDTH);
    }

    /**
     * The height of the preview image, in pixels.
     */
    public int getPreviewHeight() {
        return getInt(FIELD_PREVIEW_HEIGHT);
    }

    public String getPreviewHash() {
        return getString(FIELD_PREVIEW_HASH);
    }

    /**
     * Set whether or not the preview image has successfully been uploaded to the server.
     */
    public void setPreviewWasSent(boolean previewWasSent) {
        // Booleans are kept as 1 or 0. previewWasSent and useWebp treat only 1 as true.
        putInt(FIELD_PREVIEW_UPLOADED, previewWasSent ? 1 : 0);
    }

    /**
     * Check if this image's preview has been uploaded to the server yet.
     */
    public boolean previewWasSent() {
        return getInt(FIELD_PREVIEW_UPLOADED) == 1;
    }

    /**
     * Set whether or not the preview image should be saved in WebP format.
     */
    public void setUseWebp(boolean useWebp) {
        putInt(FIELD_USE_WEBP, useWebp ? 1 : 0);
    }

    /**
     * Check whether or not the preview image will be saved in WebP format.
     */
    public boolean useWebp() {
        return getInt(FIELD_USE_WEBP) == 1;
    }

    /**
     * Generate the preview file if it does not exist yet. Stores the preview details in the
     * database entry of this entity and copies them into this instance.
     *
     * @return the path of the preview file
     */
    public String generatePreview(Context context) {
        // A recorded path whose file is gone counts as missing, so the preview is rebuilt rather
        // than returning a path to nothing.
        boolean previewMissing = getPreviewFilePath() == null ||
                !(new File(getPreviewFilePath()).exists());

        if (!previewMissing) {
            return getPreviewFilePath();
        }

        Bitmap.CompressFormat previewFormat = (useWebp()) ?
                Bitmap.CompressFormat.WEBP :
                Bitmap.CompressFormat.JPEG;

        InputStream thumbStream = null;
        FileOutputStream thumbFos = null;
        try {
            FileManager fileManager = FileManager.getInstance(context);
            FileManager.EncryptedFile ourImage = fileManager.getEntityFile(this);

            thumbStream = ourImage.openForReading();

            PreviewImage preview = PreviewImage.createPreview(
                    thumbStream,
                    UserPreferences.sharedPrefs().getPreviewSize(),
                    previewFormat);

            // The preview is written to the hidden temp directory, named after the source file
            // with .preview appended.
            String previewFilePath = FileManager.getHiddenTempPath() + "/" + ourImage.getName() + ".preview";

            thumbFos = new FileOutputStream(previewFilePath);
            thumbFos.write(preview.getData());

            // The stored entity is reloaded under the lock for this id, and only the preview
            // fields are set on it. This way, other fields changed in the database since this
            // instance was loaded are not overwritten.
            ObservationDatabase obs = ObservationDatabase.getInstance();
            obs.lockForID(getId());
            try {
                PhotoEntity e = (PhotoEntity) obs.findById(getId(), BaseDatabase.FilterCriteria.None);
                e.putLong(PhotoEntity.FIELD_PREVIEW_FILE_SIZE, preview.getSize());
                e.putString(PhotoEntity.FIELD_PREVIEW_FILE_PATH, previewFilePath);
                e.putInt(PhotoEntity.FIELD_PREVIEW_WIDTH, preview.getWidth());
                e.putInt(PhotoEntity.FIELD_PREVIEW_HEIGHT, preview.getHeight());
                e.putString(PhotoEntity.FIELD_PREVIEW_HASH, preview.getHash());
                obs.store(e);
                // Copies every property of the stored entity into this instance, not only the
                // preview fields, so this object matches the database afterwards.
                for (Property p : e.properties()) {
                    this.put(p);
                }
            } finally {
                obs.unlockForID(getId());
            }

            Log.d(TAG, "Generated preview! At " + getPreviewFilePath() + ", filesize " + getPreviewFileSize());
        } catch (IOException e) {
            // If reading or writing the preview file fails, the database is not touched. The
            // method then returns whatever path this instance held before, which may be null or
            // point to a missing file.
            e.printStackTrace();
        } finally {
            // Both streams are closed whether the preview was written or an IOException was
            // caught.
            StreamCloser.close(thumbStream);
            StreamCloser.close(thumbFos);
        }

        return getPreviewFilePath();
    }

    /**
     * Deletes the file stored by getPreviewFilePath.
     * Does not alter whether this entity "has a preview" flag etc. - make sure to update this entity in the database.
     */
    public void deletePreviewFile() {
        String filePath = getPreviewFilePath();
        // No path recorded means there is no file to delete.
        if (filePath == null) {
            return;
        }
        
        final File previewFile = new File(filePath);
        // A file that is already gone is only logged. Either way, the stored path is left as it
        // is.
        if (previewFile.exists()) {
            if (!previewFile.delete()) {
                Log.e(TAG, "Failed to delete preview file for photo entity " + getId() + " " +
                        "although it seems to be here.. The generate / delete preview file methods are faulty.");
            } else {
                Log.i(TAG, "Deleted photo preview for photo entity " + getId());
            }
        } else {
            Log.w(TAG, "Couldn't find file " + filePath + " for deletePreviewFile() - it seems to already be gone?");
        }

    }
}
