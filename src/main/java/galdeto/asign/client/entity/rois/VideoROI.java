/*
 * Describes a video ROI parsed from a server request. The string constructor stores the JSON and
 * immediately calls inflateData. inflateData reads the server IDs, looks up the local observation
 * in ObservationDatabase and fills in the optional video parameters. The no-argument constructor
 * does no parsing, so its caller must set originalRequest and then call inflateData.
 */
package galdeto.asign.client.entity.rois;

import android.util.Log;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.media.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoROI extends GenericROI {
    private static final String TAG = "VideoROI";

    private long    timeStartMs = 0L,
                    timeEndMs = 0L;

    private int     pixelWidth = 0,
                    pixelHeight = 0,
                    bitrate = 0,
                    framerate = 0;

    /**
     * Joins FileManager's media path and the given name with a slash; the name itself is not
     * checked.
     */
    public static String filePathForROIFile(String filename) {
        return FileManager.getMediaPath() + "/" + filename;
    }

    @Override
    public void inflateData() {
        // Fields are assigned in order, and a JSONException stops the rest. For example, a request
        // without originalServerID keeps serverROIID set but leaves observationID at -1 and every
        // video field at 0.
        try {
            JSONObject original = new JSONObject(originalRequest);
            serverROIID = original.getLong("applicationNotificationId");
            observationID = findObservationID(original.getLong("originalServerID"));
            // optional values default to -2 when absent
            timeStartMs = original.has("timeStartMs") ? original.getLong("timeStartMs") : -2;
            timeEndMs = original.has("timeEndMs") ? original.getLong("timeEndMs") : -2;
            pixelWidth = original.has("pxWidth") ? original.getInt("pxWidth") : -2;
            pixelHeight = original.has("pxHeight") ? original.getInt("pxHeight") : -2;
            bitrate = original.has("bitrate") ? original.getInt("bitrate") : -2;
            framerate = original.has("framerate") ? original.getInt("framerate") : -2;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public VideoROI() {
        type = Entity.Type.VIDEO;
    }

    public VideoROI(String originalRequest) {
        type = Entity.Type.VIDEO;
        this.originalRequest = originalRequest;
        inflateData();
    }

    public long getTimeStartMs() { return timeStartMs; }

    public long getTimeEndMs() { return timeEndMs; }

    public int getPixelWidth() { return pixelWidth; }

    public int getPixelHeight() { return pixelHeight; }

    public int getBitrate() { return bitrate; }

    public int getFramerate() { return framerate; }

    private long findObservationID(long serverOriginalID) {
        long originalObservationID = ObservationDatabase.getInstance().findIDByServerOriginalUID(
                serverOriginalID, BaseDatabase.FilterCriteria.None, false);

        // A negative result means no matching observation was found; it is logged and still
        // returned, so observationID ends up negative.
        if (originalObservationID < 0) {
            Log.e(TAG, "Couldn't find original observation for the given video ROI server ID! (" +
                    serverOriginalID + ")");
        }

        return originalObservationID;
    }
}
