/*
 * Holds a preview request's image format and optional pressure and temperature readings, and
 * converts them to and from a comma-separated meta string. toMetaString and fromMetaString
 * round-trip, and PhotoTransfer parses the request meta with fromMetaString to pick the preview
 * format and the extra header values.
 */
package galdeto.asign.client.transfer;

import android.graphics.Bitmap;

/**
 * Used for compactly specifying the parameters of a preview, to be serialised as a String for example:
 *   WEBP,2.5,2.9
 * where:
 *   - WEBP describes the format (JPEG or WEBP)
 *   - Pressure at the time image was created
 *   - Temperature at the time the image was created
 */
public class PreviewDescriptor {

    /**
     * Always JPEG or WEBP, as the constructor enforces.
     */
    private Bitmap.CompressFormat mFormat;

    /**
     * The has-flags tell an absent reading apart from a real reading of zero.
     */
    private boolean mHasPressure;
    private float mPressure;

    private boolean mHasTemperature;
    private float mTemperature;

    public PreviewDescriptor(Bitmap.CompressFormat format) {
        // Any other format throws IllegalArgumentException, and a new descriptor starts with no
        // pressure and no temperature.
        if (format != Bitmap.CompressFormat.JPEG && format != Bitmap.CompressFormat.WEBP) {
            throw new IllegalArgumentException("Image format type not supported");
        }

        mFormat = format;
        mHasPressure = false;
        mPressure = 0;
        mHasTemperature = false;
        mTemperature = 0;
    }

    public Bitmap.CompressFormat getFormat() {
        return mFormat;
    }

    /**
     * Any format other than WEBP maps to "JPEG".
     */
    public String getFormatString() {
        if (Bitmap.CompressFormat.WEBP.equals(mFormat)) {
            return "WEBP";
        }

        return "JPEG";
    }

    public boolean hasPressure() {
        return mHasPressure;
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
        mHasPressure = true;
    }

    public void clearPressure() {
        mPressure = 0;
        mHasPressure = false;
    }

    public boolean hasTemperature() {
        return mHasTemperature;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
        mHasTemperature = true;
    }

    public void clearTemperature() {
        mTemperature = 0;
        mHasTemperature = false;
    }

    /**
     * Always writes two commas, leaving absent readings empty. For example, JPEG with only
     * temperature 2.9 gives "JPEG,,2.9".
     */
    public String toMetaString() {
        StringBuilder sb = new StringBuilder(getFormatString());
        sb.append(',');

        if (hasPressure()) {
            sb.append(getPressure());
        }

        sb.append(',');
        if (hasTemperature()) {
            sb.append(getTemperature());
        }

        return sb.toString();
    }

    public static PreviewDescriptor fromMetaString(String meta) {
        // The -1 limit keeps trailing empty fields, so "WEBP,," splits into three parts and still
        // reaches the readings check below.
        String[] parts = meta.split("\\,", -1);

        PreviewDescriptor descriptor;

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

        if (parts.length < 1) {
            descriptor = new PreviewDescriptor(format);
        } else {
            // Any first field other than exactly "WEBP", including "webp" or an empty field, falls
            // back to JPEG.
            if ("WEBP".equals(parts[0])) {
                format = Bitmap.CompressFormat.WEBP;
            }

            descriptor = new PreviewDescriptor(format);

            // Readings are read only when there are exactly three fields, so "WEBP,2.5" sets no
            // pressure. Non-numeric text makes Float.parseFloat throw NumberFormatException.
            if (parts.length == 3) {
                if (!parts[1].isEmpty()) {
                    descriptor.setPressure(Float.parseFloat(parts[1]));
                }

                if (!parts[2].isEmpty()) {
                    descriptor.setTemperature(Float.parseFloat(parts[2]));
                }
            }
        }

        return descriptor;
    }

}
