package galdeto.asign.client.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

/**
 * Bitmap decoding that reports failure as null instead of throwing, including running out of
 * memory on a large image.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    public static Bitmap saferDecodeStream(InputStream stream) {
        return saferDecodeStream(stream, null, null);
    }

    /**
     * Decodes the stream with the given options; null for a null stream, undecodable data or an
     * image too large for the memory left.
     */
    public static Bitmap saferDecodeStream(InputStream stream, Rect outPadding, BitmapFactory.Options options) {
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream, outPadding, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding image" + (options != null ? " at sample size " + options.inSampleSize : ""));
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Couldn't decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads only the image bounds. Unreadable data gives an empty size.
     */
    public static Size getSize(InputStream stream) {
        if (stream == null) {
            return new Size();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Size();
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Adds the bitmap to the device's photo gallery. Returns the new item's URI as text, or null
     * when the bitmap is null or the gallery refused it.
     */
    @SuppressWarnings("deprecation")
    public static String insertImage(ContentResolver resolver, Bitmap bitmap, String title, String description) {
        if (bitmap == null) {
            return null;
        }
        return MediaStore.Images.Media.insertImage(resolver, bitmap, title, description);
    }
}
