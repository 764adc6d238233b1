package galdeto.asign.client.entity.variants;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.IOException;
import java.io.InputStream;

public class VideoEntity extends Entity {

    /**
     * Plain holder for the storyboard details saved by setStoryboard. A new instance has filename
     * and hash set to "!" and fileType 0, and getStoryboard overwrites all of them.
     */
    public static class Storyboard {
        public String filename = "!";
        public String hash = "!";
        public long sizeBytes;
        public int widthPx;
        public int heightPx;
        public int rowCount;
        public int columnCount;
        public int paddingPx;
        public int fileType = 0;
    }

    private static final String FIELD_THUMBNAIL = "thumbnail";

    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";
    private static final String FIELD_LENGTH = "length";
    private static final String FIELD_FRAMES_PER_SECOND = "fps";
    private static final String FIELD_FRAME_COUNT = "frameCount";

    private static final String FIELD_STORYBOARD = "storyboard";
    private static final String FIELD_STORYBOARD_HASH = "storyboard_hash";
    private static final String FIELD_STORYBOARD_SIZE_BYTES = "storyboard_sizeBytes";
    private static final String FIELD_STORYBOARD_FILE_TYPE = "storyboard_filetype";
    private static final String FIELD_STORYBOARD_WIDTH = "storyboard_width";
    private static final String FIELD_STORYBOARD_HEIGHT = "storyboard_height";
    private static final String FIELD_STORYBOARD_ROW_COUNT = "storyboard_rowCount";
    private static final String FIELD_STORYBOARD_COLUMN_COUNT = "storyboard_columnCount";
    private static final String FIELD_STORYBOARD_PADDING_PIXELS = "storyboard_padding";

    private static final String FIELD_DIRECTION = "direction";

    /**
     * Unlike the other keys, this stored key is the same text as the constant's name.
     */
    private static final String FIELD_SERVER_UID_STORYBOARD = "FIELD_SERVER_UID_STORYBOARD";
    private static final String FIELD_IS_DECRYPTED = "is_decrypted";

    public VideoEntity() {
        super();
    }

    public VideoEntity(long id, String createdByUser, long time) {
        super(id, createdByUser, time);
    }


    @Override
    public Type getType() {
        return Type.VIDEO;
    }

    /**
     * Check whether or not a decrypted copy of the video is stored on disk.
     * @return True if a decrypted copy is marked as stored on disk.
     */
    public boolean isDecryptedOnDisk() {
        // Only a stored 1 counts as decrypted.
        return getInt(FIELD_IS_DECRYPTED) == 1;
    }

    /**
     * Mark whether or not a decrypted copy of the video is stored on disk.
     * @param isDecrypted Whether or not the exported un-encrypted file exists.
     */
    public void setIsDecryptedOnDisk(boolean isDecrypted) {
        putInt(FIELD_IS_DECRYPTED, isDecrypted ? 1 : 0);
    }

    /**
     * Get the number of clock-wise degrees between this video's "up" and magnetic north.
     * @return the angle measured clockwise from N, such that 90 is East.
     */
    public int getDirection() {
        return getInt(FIELD_DIRECTION);
    }

    /**
     * Degrees clockwise from magnetic north, so 90 is East and 180 is South.
     */
    public void setDirection(int clockwiseDegreesFromNorth) {
        putInt(FIELD_DIRECTION, clockwiseDegreesFromNorth);
    }

    public boolean hasDirection() {
        return has(FIELD_DIRECTION);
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

    public int getFrameCount() {
        return getInt(FIELD_FRAME_COUNT);
    }

    public void setFrameCount(int fc) {
        putInt(FIELD_FRAME_COUNT, fc);
    }

    public float getFramesPerSecond() {
        return getFloat(FIELD_FRAMES_PER_SECOND);
    }

    public void setFramesPerSecond(float fps) {
        putFloat(FIELD_FRAMES_PER_SECOND, fps);
    }

    public long getLength() {
        return getLong(FIELD_LENGTH);
    }

    public void setLength(long length) {
        putLong(FIELD_LENGTH, length);
    }

    public String getThumbnailFile() {
        return getString(FIELD_THUMBNAIL);
    }

    public void setThumbnailFile(String path) {
        putString(FIELD_THUMBNAIL, path);
    }

    public long getServerUIDForStoryboard() {
        return getLong(FIELD_SERVER_UID_STORYBOARD);
    }

    public void setServerUIDForStoryboard(long uid) {
        putLong(FIELD_SERVER_UID_STORYBOARD, uid);
    }

    public boolean hasServerUIDForStoryboard() {
        // Any value of zero or more counts as an assigned id. Only negative values mean none.
        return getServerUIDForStoryboard() >= 0;
    }

    public String getStoryboardFile() {
        return getString(FIELD_STORYBOARD);
    }

    public void setStoryboardFile(String fpath) {
        putString(FIELD_STORYBOARD, fpath);
    }

    /**
     * Always returns a new Storyboard, never null. It is filled from the stored fields whether or
     * not setStoryboard was ever called.
     */
    public Storyboard getStoryboard() {
        Storyboard story = new Storyboard();
        // Same key as getStoryboardFile, so setStoryboardFile and setStoryboard change the same
        // filename.
        story.filename = getString(FIELD_STORYBOARD);
        story.hash = getString(FIELD_STORYBOARD_HASH);
        story.sizeBytes = getLong(FIELD_STORYBOARD_SIZE_BYTES);
        story.fileType = getInt(FIELD_STORYBOARD_FILE_TYPE);
        story.widthPx = getInt(FIELD_STORYBOARD_WIDTH);
        story.heightPx = getInt(FIELD_STORYBOARD_HEIGHT);
        story.rowCount = getInt(FIELD_STORYBOARD_ROW_COUNT);
        story.columnCount = getInt(FIELD_STORYBOARD_COLUMN_COUNT);
        story.paddingPx = getInt(FIELD_STORYBOARD_PADDING_PIXELS);
        return story;
    }

    public void setStoryboard(Storyboard story) {
        // A null storyboard is ignored, and the stored values stay as they were.
        if (story != null) {
            putString(FIELD_STORYBOARD, story.filename);
            putString(FIELD_STORYBOARD_HASH, story.hash);
            putLong(FIELD_STORYBOARD_SIZE_BYTES, story.sizeBytes);
            putInt(FIELD_STORYBOARD_WIDTH, story.widthPx);
            putInt(FIELD_STORYBOARD_HEIGHT, story.heightPx);
            putInt(FIELD_STORYBOARD_ROW_COUNT, story.rowCount);
            putInt(FIELD_STORYBOARD_COLUMN_COUNT, story.columnCount);
            putInt(FIELD_STORYBOARD_PADDING_PIXELS, story.paddingPx);
            putInt(FIELD_STORYBOARD_FILE_TYPE, story.fileType);
        }
    }

    /**
     * Load this video's storyboard file into a new Android Bitmap. Avoid calling from the UI thread
     * @param fileManager The FileManager to load the image
     * @return A new Bitmap instance with the storyboard data
     */
    public Bitmap getStoryboardBitmap(FileManager fileManager) {
        Bitmap bmp = null;

        InputStream is = null;
        try {
            // The storyboard path stored on this entity is opened through the given FileManager.
            FileManager.EncryptedFile file = fileManager.getEncryptedFile(getStoryboardFile());
            is = file.openForReading();
            BitmapFactory.Options options = new BitmapFactory.Options();
            bmp = ImageUtil.saferDecodeStream(is, null, options);
        }
        catch (IOException i) {
            // The exception is only printed, and the method then returns null, so callers must
            // handle a missing bitmap.
            i.printStackTrace();
        }
        finally {
            StreamCloser.close(is);
        }
        return bmp;
    }

    /**
     * Load this video's thumbnail file into a new Android Bitmap. Avoid calling from the UI thread
     * @param fileManager The FileManager to load the image
     * @param scale The factor by which to reduce the thumbnail before loading
     * @return A new Bitmap instance with the thumbnail data
     */
    public Bitmap getThumbnailBitmap(FileManager fileManager, int scale) {
        Bitmap bmp = null;

        InputStream is = null;
        try {
            FileManager.EncryptedFile file = fileManager.getEncryptedFile(getThumbnailFile());
            is = file.openForReading();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory decodes at 1/scale per side, so a scale of 4 turns a 640x480 thumbnail
            // into 160x120. Values of 1 or less mean full size, and other values are rounded down
            // to a power of two.
            options.inSampleSize = scale;
            bmp = ImageUtil.saferDecodeStream(is, null, options);
        }
        catch (IOException i) {
            // As with the storyboard, a read failure is only printed and null is returned.
            i.printStackTrace();
        }
        finally {
            StreamCloser.close(is);
        }
        return bmp;
    }

    /**
     * Load this video's thumbnail file into a new Android Bitmap. Avoid calling from the UI thread
     * @param fileManager The FileManager to load the image
     * @return A new Bitmap instance with the thumbnail data
     */
    public Bitmap getThumbnailBitmap(FileManager fileManager) {
        // A scale of 1 decodes the thumbnail at full size.
        return getThumbnailBitmap(fileManager, 1);
    }

}
