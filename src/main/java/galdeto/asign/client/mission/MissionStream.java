package galdeto.asign.client.mission;

/**
 * The local record of a mission stream photo: when it was downloaded and first seen, and whether
 * it changed on the server since. An id of -1 means the record is not stored yet.
 */
public class MissionStream {

    private long id = -1;

    public long serverID;
    public String userName;
    public long createdDate;
    public long downloadedDate;
    public String thumbnailUrl;
    public String previewUrl;
    /** 0 until the photo has been opened. */
    public long firstSeenDate;
    public boolean wasUpdated;

    public MissionStream() {
    }

    public MissionStream(long serverID, String userName, long createdDate, long downloadedDate,
                         String thumbnailUrl, String previewUrl) {
        this.serverID = serverID;
        this.userName = userName;
        this.createdDate = createdDate;
        this.downloadedDate = downloadedDate;
        this.thumbnailUrl = thumbnailUrl;
        this.previewUrl = previewUrl;
    }

    public boolean hasID() {
        return id != -1;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }
}
