/*
 * Abstract base that holds the fields shared by ROI kinds: local and server IDs, server host, file
 * name, size and MD5 text, three timestamps and the raw request JSON. Subclasses implement
 * inflateData to fill fields from originalRequest, and toString writes all of them into one line
 * for logging.
 */
package galdeto.asign.client.entity.rois;

import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.util.DateTimeHelper;

import org.json.JSONObject;

public abstract class GenericROI {
    /**
     * -1 means no local ID has been assigned; observationID and serverROIID use the same sentinel.
     */
    private long mID = -1;

    public long observationID = -1,
                serverROIID = -1;

    public String serverHost = null,
                  filename = null,
                  hashMD5 = null,
                  originalRequest = null;

    public JSONObject extraData = null;

    public long fileSize = 0L;

    public long requestReceivedDate = 0L,
                sendBeginDate = 0L,
                sendFinishedDate = 0L;

    public Entity.Type type = Entity.Type.UNKNOWN;

    public boolean hasID() { return mID != -1; }

    public long getID() { return mID; }

    public void setID(long id) { mID = id; }

    public abstract void inflateData();

    @Override
    public String toString() {
        String result = "ROI " + this.getClass().getName() + "-- ";

        result += "obsID: " + observationID + ", ";
        result += "serverROIID: " + serverROIID + ", ";
        result += "serverHost: " + serverHost + ", ";
        result += "filename: " + filename + ", ";
        result += "fileSize: " + fileSize + ", ";
        result += "hashMD5: " + hashMD5 + ", ";
        // Each timestamp goes through DateTimeHelper, including the zero values of records that
        // were never sent.
        result += "received: " + DateTimeHelper.formatDateTimeSince1970(requestReceivedDate) + ", ";
        result += "send began: " + DateTimeHelper.formatDateTimeSince1970(sendBeginDate) + ", ";
        result += "send finished: " + DateTimeHelper.formatDateTimeSince1970(sendFinishedDate) + "/- ";
        result += "JSON: " + originalRequest;

        return  result;
    }
}
