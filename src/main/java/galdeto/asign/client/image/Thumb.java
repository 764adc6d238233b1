package galdeto.asign.client.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import galdeto.asign.client.util.StreamCloser;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A thumbnail of a photo, at most MAX_SIDE pixels on its longer side, saved as JPEG.
 */
public class Thumb {

    private static final String TAG = "Thumb";
    private static final int MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 80;

    private final Bitmap mBitmap;

    private Thumb(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Builds the thumbnail from encoded image data; null when the data can't be decoded.
     */
    public static Thumb createFromRaw(byte[] data) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(Math.max(bounds.outWidth, bounds.outHeight), MAX_SIDE);
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory creating thumbnail");
            return null;
        }
        if (decoded == null) {
            return null;
        }
        return new Thumb(scaleToFit(decoded, MAX_SIDE));
    }

    /**
     * Writes the thumbnail as JPEG. Returns false for a null stream or a failed write; the stream
     * is closed afterwards only when closeStream is set.
     */
    public boolean saveToStream(OutputStream stream, boolean closeStream) {
        if (stream == null) {
            return false;
        }
        try {
            boolean written = mBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            stream.flush();
            return written;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write thumbnail: " + e.getMessage());
            return false;
        } finally {
            if (closeStream) {
                StreamCloser.close(stream);
            }
        }
    }

    /**
     * The largest power of two that keeps the decoded side at or above maxSide, so the final
     * scaling only ever shrinks.
     */
    static int sampleSizeFor(int side, int maxSide) {
        int sampleSize = 1;
        while (side / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Scales the bitmap down so its longer side is at most maxSide, keeping its aspect ratio.
     */
    static Bitmap scaleToFit(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) {
            return bitmap;
        }
        float scale = maxSide / (float) longer;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
