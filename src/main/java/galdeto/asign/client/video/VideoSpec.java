/*
 * Holds a video's width, height, frame rate and start and end times in milliseconds. It can be
 * stored two ways: as a Parcel or as a JSON string with the keys width, height, fps, start and
 * end. The private constructor gives CREATOR and fromJSON a zeroed object that they fill field by
 * field.
 */
package galdeto.asign.client.video;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSpec implements Parcelable {
    private int mWidth;
    private int mHeight;
    private int mFPS;
    private int mStartTimeMS;
    private int mEndTimeMS;

    /**
     * Zero defaults are overwritten right away by both readers, so callers never see them.
     */
    private VideoSpec() {
        mWidth = 0;
        mHeight = 0;
        mFPS = 0;
        mStartTimeMS = 0;
        mEndTimeMS = 0;
    }

    public VideoSpec(int width, int height, int fps, int startTimeMS, int endTimeMS) {
        mWidth = width;
        mHeight = height;
        mFPS = fps;
        mStartTimeMS = startTimeMS;
        mEndTimeMS = endTimeMS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mWidth);
        parcel.writeInt(mHeight);
        parcel.writeInt(mFPS);
        parcel.writeInt(mStartTimeMS);
        parcel.writeInt(mEndTimeMS);
    }

    public static final Parcelable.Creator<VideoSpec> CREATOR = new Parcelable.Creator<VideoSpec>() {
        @Override
        public VideoSpec createFromParcel(Parcel parcel) {
            VideoSpec spec = new VideoSpec();
            spec.mWidth = parcel.readInt();
            spec.mHeight = parcel.readInt();
            spec.mFPS = parcel.readInt();
            spec.mStartTimeMS = parcel.readInt();
            spec.mEndTimeMS = parcel.readInt();
            return spec;
        }

        @Override
        public VideoSpec[] newArray(int i) {
            return new VideoSpec[i];
        }
    };

    /**
     * Returns an empty string instead of throwing if a put fails.
     */
    public String toJSON() {
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("width", mWidth);
            rootObject.put("height", mHeight);
            rootObject.put("fps", mFPS);
            rootObject.put("start", mStartTimeMS);
            rootObject.put("end", mEndTimeMS);
            return rootObject.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * A missing key, malformed text or a value getInt cannot turn into an int gives null rather
     * than a partly filled spec, so callers must check for null.
     */
    public static VideoSpec fromJSON(String s) {
        try {
            JSONObject rootObject = new JSONObject(s);
            VideoSpec spec = new VideoSpec();
            spec.mWidth = rootObject.getInt("width");
            spec.mHeight = rootObject.getInt("height");
            spec.mFPS = rootObject.getInt("fps");
            spec.mStartTimeMS = rootObject.getInt("start");
            spec.mEndTimeMS = rootObject.getInt("end");
            return spec;
        } catch (JSONException e) {
            return null;
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFPS() {
        return mFPS;
    }

    /**
     * Milliseconds, as stored under the "start" key.
     */
    public int getStartTime() {
        return mStartTimeMS;
    }

    /**
     * Milliseconds, as stored under the "end" key.
     */
    public int getEndTime() {
        return mEndTimeMS;
    }
}
