package galdeto.asign.client.media;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Keeps one plain JPEG thumbnail file per photo, in the hidden temp folder beside the previews,
 * named after the photo's file name with ".thumb" appended. Videos keep their own encrypted
 * thumbnail (VideoEntity.getThumbnailBitmap), so other entities have none here.
 */
public class ThumbnailManager {

    private static final String TAG = "ThumbnailManager";
    private static final String THUMBNAIL_EXTENSION = ".thumb";

    /**
     * Thumbnails live in a fixed folder, so the context is not needed to find them.
     */
    public ThumbnailManager(Context context) {
    }

    /**
     * The thumbnail file of a photo, whether or not it has been written yet.
     */
    public File getThumbnailFile(PhotoEntity photo) {
        return thumbnailFileFor(photo);
    }

    /**
     * Creates the folder if needed and opens the photo's thumbnail file for writing, replacing
     * any earlier one. Returns null when the file cannot be opened.
     */
    public FileOutputStream openFileForWriting(PhotoEntity photo) {
        File file = thumbnailFileFor(photo);
        if (file == null) {
            return null;
        }
        File folder = file.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't open thumbnail file " + file + " for writing");
            return null;
        }
    }

    /**
     * Opens the entity's thumbnail for reading; null for a non-photo entity or when no thumbnail
     * has been written. The caller closes the stream.
     */
    public InputStream getThumbnailForEntity(Entity entity) {
        if (!(entity instanceof PhotoEntity)) {
            return null;
        }
        File file = thumbnailFileFor(entity);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't open thumbnail file " + file);
            return null;
        }
    }

    /**
     * Deletes the entity's thumbnail file if there is one.
     */
    public void removeThumbnailForEntity(Entity entity) {
        File file = thumbnailFileFor(entity);
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "Couldn't delete thumbnail file " + file);
        }
    }

    private File thumbnailFileFor(Entity entity) {
        if (entity == null || entity.getFileName() == null) {
            return null;
        }
        return new File(FileManager.getHiddenTempPath(), entity.getFileName() + THUMBNAIL_EXTENSION);
    }
}
