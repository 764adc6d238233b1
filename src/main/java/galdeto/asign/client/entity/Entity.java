/*
 * Base for captured items of a Type (photo, audio, video, text, track) that keeps upload
 * bookkeeping in typed fields and everything else in a map of Property values keyed by name. The
 * put helpers wrap a value in a Property, replacing any earlier Property of the same name. The get
 * helpers return a fallback when the name is absent: -1, 0, an empty string or null. Caption,
 * voice caption, priority, original location, the region list and the uploading flag all live in
 * that map under the FIELD_ constants. The current location has its own field, and the legacy
 * location is rebuilt from map values. Subclasses supply getType.
 */
package galdeto.asign.client.entity;

import android.location.Location;
import android.support.annotation.NonNull;

import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.Hash;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Entity {

    public static final String FIELD_ORIGINAL_LOCATION  = "original_location";
    public static final String FIELD_ROI_LIST = "rois";

    static final String FIELD_LATITUDE 		    = "latitude";
    static final String FIELD_LONGITUDE 		= "longitude";
    static final String FIELD_ALTITUDE 		    = "altitude";
    static final String FIELD_PRIORITY 		    = "priority";
    static final String FIELD_ACCURACY 		    = "accuracy";
    static final String FIELD_PROVIDER          = "location_provider";
    static final String FIELD_CAPTION           = "caption";
    static final String FIELD_VOICE_CAPTION     = "voicecaption";
    private static final String FIELD_IS_UPLOADING_NOW = "is_uploading_now";

    public String serverURI;
    public String username;

    public long addedToAsignTime;
    public long geoLocationTime;
    public long beginSendToServerTime;
    /**
     * Starts at -1 until a value is assigned.
     */
    public long serverOriginalUID = -1;


    /**
     * -1 is the "no id" sentinel that hasId tests. The other -1 defaults below likewise mean the
     * value has not been set.
     */
    private long mId = -1;
    private String mHash = "";
    private String mSignature = "";
    private long mCreated = -1;
    private String mFileName = "";
    private long mFileSize = -1;
    /**
     * isUploaded treats only values above 0 as uploaded, so both the -1 default and 0 read as not
     * uploaded.
     */
    private long mUploadedTimeStamp = -1;
    /**
     * This is a long rather than a flag, and isDeleted returns the raw value.
     */
    private long mDeleted;
    private boolean mReadyToUpload;

    private Location mLocation;

    /**
     * Keyed by Property name, so a second put under the same name overwrites the first.
     */
    private HashMap<String, Property> mProperties = new HashMap<>();

    /**
     * Leaves the id, hash, creation time and other fields at their unset defaults.
     */
    public Entity() { }

    public Entity(long id, String hash, long created) {
        mId = id;
        mHash = hash;
        mCreated = created;
    }

    public boolean hasId() {
        return mId != -1;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

    public String getSignature() { return mSignature; }

    /**
     * Appends the decimal timestamp to the hash before hashing. For example, "ab" and 1700 give
     * hashString("ab1700").
     */
    public static String generateASIGNSignature(String usernameHash, long created){
        String combineString = usernameHash + Long.toString(created);
        return Hash.hashString(combineString);
    }

    public void setSignature(String signature) { mSignature = signature; }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    public abstract Type getType();

    public enum Type
    {
        PHOTO,
        AUDIO,
        VIDEO,
        TEXT,
        TRACK,
        UNKNOWN;

        /**
         * Maps an ordinal back to its constant: 0 is PHOTO and 2 is VIDEO, while -1 or 6 fall
         * outside the range and give UNKNOWN. Reordering the constants would change what stored
         * ints mean.
         */
        public static Type fromInt(int typeInt) {
            Type[] asignTypes = Type.values();
            if( typeInt<asignTypes.length && typeInt>=0 ) {
                return asignTypes[typeInt];
            }
            return UNKNOWN;
        }
    }

    public boolean isPhoto() {
        // The constant is on the left of equals, so a null from getType gives false instead of an
        // exception.
        return Type.PHOTO.equals(getType());
    }

    public boolean isAudio() {
        return Type.AUDIO.equals(getType());
    }

    public boolean isVideo() {
        return Type.VIDEO.equals(getType());
    }

    public boolean isText() {
        return Type.TEXT.equals(getType());
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public boolean readyForUpload() {
        return mReadyToUpload;
    }

    public void setReadyForUpload(boolean readyToUpload) {
        mReadyToUpload = readyToUpload;
    }

    public boolean isUploaded() {
        return mUploadedTimeStamp > 0;
    }

    public void setUploadedTime(long createdInEpoch) {
        mUploadedTimeStamp = createdInEpoch;
    }

    public long getUploadedTime() {
        return mUploadedTimeStamp;
    }

    @NonNull
    public String serverHost() {
        // Returns the text "null" rather than a null reference, which keeps the @NonNull contract.
        // Only the text before the first colon is kept: "host:8080" gives "host", ":80" gives an
        // empty string, and "" gives "null".
        if (serverURI == null) {
            return "null";
        } else if (serverURI.contains(":")) {
            return serverURI.substring(0, serverURI.indexOf(":"));
        } else if (serverURI.length() > 0) {
            return serverURI;
        }
        return "null";
    }

    public long isDeleted() {
        return mDeleted;
    }

    public void setDeleted(long deleted) {
        mDeleted = deleted;
    }

    // generic fields
    public void put(Property p) {
        mProperties.put(p.getName(), p);
    }

    public void remove(Property p) {
        mProperties.remove(p.getName());
    }

    public void remove(String name) {
        mProperties.remove(name);
    }

    public boolean has(String name) {
        return mProperties.containsKey(name);
    }

    public Collection<Property> properties() {
        return mProperties.values();
    }

    public void putString(String name, String value) {
        put(new Property(name, value));
    }

    public void putInt(String name, int value) {
        put(new Property(name, value));
    }

    public void putLong(String name, long value) {
        put(new Property(name, value));
    }

    public void putFloat(String name, float value) {
        put(new Property(name, value));
    }

    public void putDouble(String name, double value) {
        put(new Property(name, value));
    }

    public void putArray(String name, JSONArray value) {
        put(new Property(name, value));
    }

    public void putObject(String name, JSONObject value) {
        put(new Property(name, value));
    }

    public int getInt(String name) {
        Property p = mProperties.get(name);
        // An absent name reads as -1, which cannot be told apart from a stored -1.
        return p != null ? p.getInt() : -1;
    }

    public long getLong(String name) {
        Property p = mProperties.get(name);
        return p != null ? p.getLong() : -1;
    }

    public float getFloat(String name) {
        Property p = mProperties.get(name);
        // Reads the value through the Property's getDouble and narrows it to float. An absent name
        // gives 0.
        return p != null ? (float) p.getDouble() : 0f;
    }

    public double getDouble(String name) {
        Property p = mProperties.get(name);
        // The 0L fallback widens to 0.0 in the double result.
        return p != null ? p.getDouble() : 0L;
    }

    public String getString(String name) {
        Property p = mProperties.get(name);
        return p != null ? p.getString() : "";
    }

    public JSONArray getArray(String name) {
        Property p = mProperties.get(name);
        return p != null ? p.getArray() : null;
    }

    public JSONObject getObject(String name) {
        Property p = mProperties.get(name);
        return p != null ? p.getObject() : null;
    }

    // voicecaption field
    public String getVoiceCaptionFile() {
        return getString(FIELD_VOICE_CAPTION);
    }

    public boolean hasVoiceCaption() {
        // Depends on getString returning "" for an absent name, so a missing voice caption and an
        // empty file name both count as none.
        return getVoiceCaptionFile().length() > 0;
    }

    public void setVoiceCaptionFile(String file) {
        putString(FIELD_VOICE_CAPTION, file);
    }

    // caption field
    public String getCaption() {
        return getString(FIELD_CAPTION);
    }

    public void setCaption(String caption) {
        putString(FIELD_CAPTION, caption);
    }

    // original_location field
    public JSONObject getOriginalLocation() {
        return getObject(FIELD_ORIGINAL_LOCATION);
    }

    public void setOriginalLocation(JSONObject originalLocation) {
        putObject(FIELD_ORIGINAL_LOCATION, originalLocation);
    }

    public Priority getPriority() {
        // valueOf throws IllegalArgumentException if the stored text is not a Priority constant
        // name. Values written by setPriority round-trip because it stores name().
        if (has(FIELD_PRIORITY)) {
            return Priority.valueOf(getString(FIELD_PRIORITY));
        } else {
            return Priority.NONE;
        }
    }

    public void setPriority(Priority priority) {
        putString(FIELD_PRIORITY, priority.name());
    }

    // location
    public Location getLocation() {
        // A stored Location at exactly 0,0 counts as missing, like null, so the caller gets a new
        // Location with an empty provider. The result is never null.
        if (hasLocation()) return mLocation;
        else return new Location("");
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public Location getLegacyLocation() {
        // Built from the flat map fields. Latitude and longitude default to 0 when absent.
        // Altitude and accuracy are set only when present, so the Location's hasAltitude and
        // hasAccuracy stay false otherwise.
        Location location = new Location(getString(FIELD_PROVIDER));
        location.setLatitude(getDouble(FIELD_LATITUDE));
        location.setLongitude(getDouble(FIELD_LONGITUDE));
        if (has(FIELD_ALTITUDE))
            location.setAltitude(getDouble(FIELD_ALTITUDE));
        if (has(FIELD_ACCURACY))
            location.setAccuracy(getFloat(FIELD_ACCURACY));
        return location;
    }

    public boolean hasLocation() {
        return mLocation != null
                && (mLocation.getLatitude()!=0 || mLocation.getLongitude()!=0);
    }

    /**
     * Appends one region, and targetRegion must be a JSON object string. If parsing fails, the
     * stack trace is printed and the entity is left unchanged.
     */
    public void addROI(String targetRegion){
        JSONArray rois = null;
        JSONObject object = null;

        // parse the region and fetch the existing rois JSONArray of this entity
        try {
            rois = getArray(FIELD_ROI_LIST);
            object = new JSONObject(targetRegion);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // create a JSON array if there is no existing one
        if(rois == null)
            rois =  new JSONArray();

        // add the roi to the array and set it to the entity
        rois.put(object);
        // The array is put back in every case, which also creates the Property when this is the
        // first region.
        putArray(FIELD_ROI_LIST, rois);
    }

    public void setIsUploadingNow(boolean uploadingNow) {
        // Stored as 1 or 0 in the map. isUploadingNow compares with 1, so an absent flag, which
        // reads as -1, counts as false.
        putInt(FIELD_IS_UPLOADING_NOW, uploadingNow ? 1 : 0);
    }

    public boolean isUploadingNow() {
        return getInt(FIELD_IS_UPLOADING_NOW) == 1;
    }

}
