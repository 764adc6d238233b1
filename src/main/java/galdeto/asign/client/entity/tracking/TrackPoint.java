package galdeto.asign.client.entity.tracking;

/**
 * One recorded position of a track. An id of -1 means the point has not been stored yet.
 */
public class TrackPoint {

    private long mId = -1;

    /** The id of the track the point belongs to. */
    private long mTrackID = -1;

    /** Fix time, in ms since the epoch. */
    private long mTimestamp;

    private double mLatitude;

    private double mLongitude;

    /** Metres above sea level. */
    private double mAltitude;

    /** Metres. */
    private int mAccuracy;

    /** Metres per second. */
    private float mSpeed;

    private String mProvider;

    /** Whether the point has been sent to the server. */
    public boolean isUploaded = false;

    public boolean hasId() {
        return mId != -1;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getTrackID() {
        return mTrackID;
    }

    public void setTrackID(long trackID) {
        mTrackID = trackID;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public void setAltitude(double altitude) {
        mAltitude = altitude;
    }

    public int getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(int accuracy) {
        mAccuracy = accuracy;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }
}
