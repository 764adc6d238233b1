package galdeto.asign.client.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The pixels of one RegionSpec cut from a photo. A region that lies outside the photo, or that
 * couldn't be decoded, has no bitmap and encodes to null.
 */
public class RegionImage {

    private static final String TAG = "RegionImage";

    private final Bitmap mBitmap;

    private RegionImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Cuts the region from a bitmap already in memory; the part of the region outside it is left
     * out.
     */
    public static RegionImage createFromFullSizeBitmap(Bitmap bitmap, RegionSpec spec) {
        if (bitmap == null) {
            return new RegionImage(null);
        }
        Rect rect = clip(spec, bitmap.getWidth(), bitmap.getHeight());
        if (rect == null) {
            return new RegionImage(null);
        }
        return new RegionImage(Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()));
    }

    /**
     * Decodes only the requested regions of the encoded photo: one entry per spec, in the same
     * order.
     */
    public static ArrayList<RegionImage> createFromStreamMultiple(InputStream stream, ArrayList<RegionSpec> specs) throws IOException {
        ArrayList<RegionImage> images = new ArrayList<>();
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
        try {
            for (RegionSpec spec : specs) {
                Rect rect = clip(spec, decoder.getWidth(), decoder.getHeight());
                Bitmap bitmap = null;
                if (rect != null) {
                    try {
                        bitmap = decoder.decodeRegion(rect, new BitmapFactory.Options());
                    } catch (OutOfMemoryError | IllegalArgumentException e) {
                        Log.e(TAG, "Couldn't decode region " + rect + ": " + e);
                    }
                }
                images.add(new RegionImage(bitmap));
            }
        } finally {
            decoder.recycle();
        }
        return images;
    }

    /**
     * The region as JPEG at the given quality, or null when there is no image.
     */
    public byte[] toJpeg(int quality) {
        if (mBitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            return null;
        }
        return out.toByteArray();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The part of the region inside an image of the given size, or null when none is.
     */
    private static Rect clip(RegionSpec spec, int imageWidth, int imageHeight) {
        Rect rect = new Rect(spec.getX(), spec.getY(), spec.getX() + spec.getWidth(), spec.getY() + spec.getHeight());
        if (!rect.intersect(0, 0, imageWidth, imageHeight) || rect.isEmpty()) {
            return null;
        }
        return rect;
    }
}
