package galdeto.asign.client.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import galdeto.asign.client.util.Hash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reduced copy of a photo, encoded as JPEG or WebP, with its dimensions and the MD5 hash of the
 * encoded bytes.
 */
public class PreviewImage {

    private static final int QUALITY = 80;

    private final byte[] mData;
    private final int mWidth;
    private final int mHeight;
    private final String mHash;
    private final Bitmap.CompressFormat mFormat;

    private PreviewImage(byte[] data, int width, int height, Bitmap.CompressFormat format) {
        mData = data;
        mWidth = width;
        mHeight = height;
        mFormat = format;
        mHash = Hash.hashArray(data);
    }

    /**
     * Reads the whole stream and encodes the image with its longer side at most maxSize pixels.
     * A smaller image keeps its size. Throws IOException when the stream can't be read or holds no
     * decodable image.
     */
    public static PreviewImage createPreview(InputStream stream, int maxSize, Bitmap.CompressFormat format) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            raw.write(buffer, 0, read);
        }
        byte[] source = raw.toByteArray();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("No image to make a preview from");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Thumb.sampleSizeFor(Math.max(bounds.outWidth, bounds.outHeight), maxSize);
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        } catch (OutOfMemoryError e) {
            throw new IOException("Out of memory decoding the image for its preview");
        }
        if (decoded == null) {
            throw new IOException("Couldn't decode the image for its preview");
        }
        Bitmap scaled = Thumb.scaleToFit(decoded, maxSize);

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        if (!scaled.compress(format, QUALITY, encoded)) {
            throw new IOException("Couldn't encode the preview as " + format);
        }
        return new PreviewImage(encoded.toByteArray(), scaled.getWidth(), scaled.getHeight(), format);
    }

    public byte[] getData() {
        return mData;
    }

    public int getSize() {
        return mData.length;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getHash() {
        return mHash;
    }

    public Bitmap.CompressFormat getFormat() {
        return mFormat;
    }
}
