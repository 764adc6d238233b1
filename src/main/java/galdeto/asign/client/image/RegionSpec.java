package galdeto.asign.client.image;

import android.graphics.RectF;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rectangle of a photo, in whole pixels, and the JPEG quality to send it at. Its JSON form has
 * the keys x, y, width, height and quality; fractional values are truncated when read.
 */
public class RegionSpec {

    private static final String TAG = "RegionSpec";

    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;
    private final int mQuality;

    public RegionSpec(int x, int y, int width, int height, int quality) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mQuality = quality;
    }

    /**
     * Truncates the rectangle's edges to whole pixels.
     */
    public RegionSpec(RectF rect, int quality) {
        this((int) rect.left, (int) rect.top, (int) (rect.right - rect.left), (int) (rect.bottom - rect.top), quality);
    }

    /**
     * Unparseable JSON gives an empty region, from which no image can be cut.
     */
    public static RegionSpec fromJSON(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new RegionSpec(
                    (int) object.getDouble("x"),
                    (int) object.getDouble("y"),
                    (int) object.getDouble("width"),
                    (int) object.getDouble("height"),
                    (int) object.getDouble("quality"));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't read region from " + json);
            return new RegionSpec(0, 0, 0, 0, 0);
        }
    }

    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("x", mX);
            object.put("y", mY);
            object.put("width", mWidth);
            object.put("height", mHeight);
            object.put("quality", mQuality);
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't write region as JSON");
        }
        return object.toString();
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getQuality() {
        return mQuality;
    }
}
