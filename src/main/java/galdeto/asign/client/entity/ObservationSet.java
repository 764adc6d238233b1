/*
 * Holds one observation set: id, description, creation time, upload readiness and username. An id
 * of -1 means none has been assigned yet, which hasId checks.
 */
package galdeto.asign.client.entity;

public class ObservationSet {
    private long mId;
    private String mDescription;

    private long mCreated;

    private boolean mReadyToUpload;


    public String username;

    public ObservationSet() {
        mId = -1;
        mCreated = -1;
        mReadyToUpload = false;
        username = "";

        // Replaces the -1 set above, so every new set is stamped with the time it was constructed.
        mCreated = System.currentTimeMillis();
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long time) {
        mCreated = time;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean hasId()
    {
        // True once setId has stored any value other than -1.
        return mId != -1;
    }

    public boolean isReadyToUpload() {
        return mReadyToUpload;
    }

    public void setReadyToUpload(boolean readyToUpload) {
        mReadyToUpload = readyToUpload;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
