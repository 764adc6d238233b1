/*
 * Holds a fixed set of media metadata values and flattens them into an Android Parcel. The getters
 * and setters work on plain fields, but setPressure and setTemperature also raise a presence flag
 * that the matching has method reports. writeToParcel and the private Parcel constructor must use
 * the same field order, because a Parcel carries values without names.
 */
package galdeto.asign.client.util;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioClipMetaData implements Parcelable {

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<AudioClipMetaData> CREATOR = new Creator<AudioClipMetaData>() {
        public AudioClipMetaData[] newArray(int size) {
            return new AudioClipMetaData[size];
        }

        public AudioClipMetaData createFromParcel(Parcel in) {
            return new AudioClipMetaData(in);
        }
    };

    /**
     * Until a setter runs, capture time and size hold -1, and the hash and codec hold empty
     * strings.
     */
    private long mCaptureTime = -1;
    private long mSize = -1;
    private String mHash = "";
    private Location mLocation = null;
    /**
     * Each reading has its own flag because 0 is a valid value. Only setPressure and
     * setTemperature set a flag, and no method clears one.
     */
    private boolean mHasPressure = false;
    private float mPressure = 0;
    private boolean mHasTemperature = false;
    private float mTemperature = 0;
    private String mCodec = "";
    private int mChannels = 1;
    private int mSampleRate = 0;
    private byte[] mThumbnail = null;

    public AudioClipMetaData() {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads two longs, then hash, location, pressure flag and value, temperature flag and value,
     * channels, sample rate, codec and thumbnail, in the order writeToParcel writes them. Swapping
     * any two reads would shift every later value.
     */
    private AudioClipMetaData(Parcel in) {
        mCaptureTime = in.readLong();
        mSize = in.readLong();
        mHash = in.readString();
        // The Location class loader is needed to rebuild the nested Parcelable.
        mLocation = in.readParcelable(Location.class.getClassLoader());
        // Booleans are written as int 1 or 0, so any nonzero value reads back as true.
        mHasPressure = in.readInt() != 0;
        mPressure = in.readFloat();
        mHasTemperature = in.readInt() != 0;
        mTemperature = in.readFloat();
        mChannels = in.readInt();
        mSampleRate = in.readInt();
        mCodec = in.readString();

        // createByteArray returns null when null was written, so a missing thumbnail stays null
        // after the round trip.
        mThumbnail = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mCaptureTime);
        out.writeLong(mSize);
        out.writeString(mHash);
        out.writeParcelable(mLocation, 0);
        out.writeInt(mHasPressure ? 1 : 0);
        out.writeFloat(mPressure);
        out.writeInt(mHasTemperature ? 1 : 0);
        out.writeFloat(mTemperature);
        out.writeInt(mChannels);
        out.writeInt(mSampleRate);
        out.writeString(mCodec);
        out.writeByteArray(mThumbnail);
    }

    public long getCaptureTime() {
        return mCaptureTime;
    }

    public void setCaptureTime(long time) {
        mCaptureTime = time;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    /**
     * A null hash, which can be set or read back from a Parcel, counts as having no hash, the same
     * as the default empty string.
     */
    public boolean hasHash() {
        return (mHash != null && !mHash.isEmpty());
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public boolean hasLocation() {
        return (mLocation != null);
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public boolean hasPressure() {
        return mHasPressure;
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float mPressure) {
        this.mPressure = mPressure;
        this.mHasPressure = true;
    }

    public boolean hasTemperature() {
        return mHasTemperature;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float mTemperature) {
        this.mTemperature = mTemperature;
        this.mHasTemperature = true;
    }

    public String getCodec() {
        return mCodec;
    }

    public void setCodec(String mCodec) {
        this.mCodec = mCodec;
    }

    public int getChannels() {
        return mChannels;
    }

    public void setmChannels(int mChannels) {
        this.mChannels = mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int mSampleRate) {
        this.mSampleRate = mSampleRate;
    }

    public byte[] getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(byte[] thumbBmp) {
        this.mThumbnail = thumbBmp;
    }
}
