package galdeto.asign.client.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.importer.ExifReader;
import galdeto.asign.client.util.PhotoMetaData;
import galdeto.asign.client.util.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads photo and video entries from the MediaStore, for a whole collection such as
 * EXTERNAL_CONTENT_URI or for a single picked item.
 */
public class MediaHelper {

    private static final String TAG = "MediaHelper";

    /**
     * One MediaStore item: its row id, file path, rotation in degrees, capture time in ms and,
     * where the store has them, its coordinates.
     */
    public static class MediaEntry {
        public long id;
        public String path;
        public int orientation;
        public long dateTaken;
        Double latitude;
        Double longitude;

        /**
         * The location the MediaStore holds for the item, or null when it has none.
         */
        public Location getLocation() {
            if (latitude == null || longitude == null || (latitude == 0.0 && longitude == 0.0)) {
                return null;
            }
            Location location = new Location("MediaStore");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(dateTaken);
            return location;
        }
    }

    private final Context mContext;

    public MediaHelper(Context context) {
        mContext = context;
    }

    public List<MediaEntry> getPhotoEntriesForUri(Uri uri) {
        return query(uri, true);
    }

    public List<MediaEntry> getVideoEntriesForUri(Uri uri) {
        return query(uri, false);
    }

    /**
     * Reads the whole stream and closes it.
     */
    public byte[] streamFileToBytes(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            StreamCloser.close(stream);
        }
    }

    /**
     * Metadata for importing a gallery photo: capture time, size, camera make and model from its
     * EXIF, and the caption. With geoTag the photo's location is added (MediaStore first, then
     * EXIF) and, when hashtags are on, the caption gets the same location tag that video imports
     * get.
     */
    public PhotoMetaData getPhotoMetaData(MediaEntry entry, boolean geoTag, String caption) {
        PhotoMetaData meta = new PhotoMetaData();
        meta.setCaptureTime(entry.dateTaken);
        meta.setSize(new File(entry.path).length());

        ExifReader exif = new ExifReader(entry.path);
        meta.setCameraMake(exif.getCameraMake());
        meta.setCameraModel(exif.getCameraModel());

        if (geoTag) {
            Location location = entry.getLocation();
            meta.setLocation(location != null ? location : exif.getLocation());
            if (UserPreferences.sharedPrefs().hashtagsEnabled()) {
                caption = mContext.getString(R.string.hash_location)
                        + String.format(mContext.getString(R.string.gallery_monitor_manual_geotag_caption_info), "photo")
                        + "\n" + caption;
            }
        }
        meta.setCaption(caption);
        return meta;
    }

    @SuppressWarnings("deprecation")
    private List<MediaEntry> query(Uri uri, boolean photos) {
        List<MediaEntry> entries = new ArrayList<>();
        String[] projection = photos
                ? new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
                        MediaStore.Images.Media.ORIENTATION}
                : new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE};

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                MediaEntry entry = new MediaEntry();
                entry.id = cursor.getLong(0);
                entry.path = cursor.getString(1);
                // DATE_TAKEN is in ms; DATE_ADDED, the fallback, is in seconds.
                entry.dateTaken = cursor.isNull(2) ? cursor.getLong(3) * 1000L : cursor.getLong(2);
                entry.latitude = cursor.isNull(4) ? null : cursor.getDouble(4);
                entry.longitude = cursor.isNull(5) ? null : cursor.getDouble(5);
                entry.orientation = photos && !cursor.isNull(6) ? cursor.getInt(6) : 0;
                entries.add(entry);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "Couldn't query media for " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }
}
