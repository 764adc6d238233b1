/*
 * Turns the JSON string that comes with a GR4 packet into a typed result object chosen by
 * capability and packet type. deserialise parses the text once, picks one of the nested plain
 * classes, copies each key that is present and returns the object as Object, so callers cast it
 * according to the type codes they passed. Unknown type pairs and malformed JSON both yield null,
 * the former with an error log. The two byte-array helpers read 4-byte little-endian integers and
 * do not touch the JSON path.
 */
package galdeto.asign.gr4coms;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deserialises json objects coming from the GR4 layer
 */

public class GR4ResponseDeserialiser {
    private static final String TAG = "GR4Deserialiser";

    /**
     * Absent keys leave the hash strings null and the ids 0.
     */
    static public class VideoMetaResponseObject {
        public String md5Original;
        public String md5Storyboard;
        public long serverIdOriginal = 0;
        public long serverIdStoryboard = 0;
    }

    static public class VideoClipROIMetaResponseObject {
        public long serverROIID = 0;
    }

    static public class FileSendResponseObject {
        public long byteOffset = 0;
        public long serverId = 0;
    }

    /**
     * Numeric fields are zeroed explicitly, and hash stays null when the reply lacks it.
     */
    static public class PhotoPreviewResponse {
        public int reply;
        public long signID;
        public long id;
        public String hash;

        public PhotoPreviewResponse() {
            this.reply = 0;
            this.signID = 0;
            this.id = 0;
        }
    }

    /**
     * Shared by three photo packet types; fields missing from the JSON keep the Java defaults of 0
     * or 0.0f.
     */
    static public class PhotoTransferRequest {
        public int transferStatus;
        public int transferType;
        public long signID;
        public long id;
        public long position;
        public int x;
        public int y;
        public int w;
        public int h;
        public float scale;
        public int quality;
    }

    static public @Nullable
    Object deserialise(String serialisedJSON, int capabilityType, int pType) {
        // Stays null unless a known case completes. Each case assigns it only after reading all
        // its keys, so a JSONException partway through (for example "x" holding a non-numeric
        // string) returns null rather than a half-filled object.
        Object returnObj = null;
        try {
            JSONObject jsonObject = new JSONObject(serialisedJSON);

            // capabilityType must equal a single capability code; a combined mask such as
            // Auth|Photo (6) falls to the default branch.
            switch (capabilityType) {
                case GR4JNIWrapper.CapTypePhoto:
                    switch (pType) {
                        case GR4JNIWrapper.CapPhoto.PPhotoPreviewResponse:
                            PhotoPreviewResponse replyObj = new PhotoPreviewResponse();
                            if(jsonObject.has("reply")) {
                                replyObj.reply = jsonObject.getInt("reply");
                            }
                            if(jsonObject.has("signID")) {
                                replyObj.signID = jsonObject.getLong("signID");
                            }
                            if(jsonObject.has("id")) {
                                replyObj.id = jsonObject.getLong("id");
                            }
                            if(jsonObject.has("hash")) {
                                replyObj.hash = jsonObject.getString("hash");
                            }
                            returnObj = replyObj;
                            break;

                        // PPhotoStatusROI is not among these cases, so it reaches the default log
                        // and the method returns null.
                        case GR4JNIWrapper.CapPhoto.PPhotoReqTransfer:
                        case GR4JNIWrapper.CapPhoto.PPhotoStatusPreview:
                        case GR4JNIWrapper.CapPhoto.PPhotoStatusOriginal:
                            PhotoTransferRequest transferObj = new PhotoTransferRequest();
                            if(jsonObject.has("transferStatus")) {
                                transferObj.transferStatus = jsonObject.getInt("transferStatus");
                            }
                            if(jsonObject.has("transferType")) {
                                transferObj.transferType = jsonObject.getInt("transferType");
                            }
                            if(jsonObject.has("signID")) {
                                transferObj.signID = jsonObject.getLong("signID");
                            }
                            if(jsonObject.has("id")) {
                                transferObj.id = jsonObject.getLong("id");
                            }
                            if(jsonObject.has("position")) {
                                transferObj.position = jsonObject.getLong("position");
                            }
                            if(jsonObject.has("x")) {
                                transferObj.x = jsonObject.getInt("x");
                            }
                            if(jsonObject.has("y")) {
                                transferObj.y = jsonObject.getInt("y");
                            }
                            if(jsonObject.has("w")) {
                                transferObj.w = jsonObject.getInt("w");
                            }
                            if(jsonObject.has("h")) {
                                transferObj.h = jsonObject.getInt("h");
                            }
                            if(jsonObject.has("scale")) {
                                // The value is read as a double and narrowed to float.
                                transferObj.scale = (float)jsonObject.getDouble("scale");
                            }
                            if(jsonObject.has("quality")) {
                                transferObj.quality = jsonObject.getInt("quality");
                            }
                            returnObj = transferObj;
                            break;

                        default:
                            Log.e(TAG, "undealt packet type " + pType + " for photo capability deserialisation. x");
                            break;
                    }
                    break;

                case GR4JNIWrapper.CapTypeVideoClip:

                    switch (pType) {
                        // Each video case is a braced block, so all three can declare a local
                        // named metaResponse without clashing.
                        case GR4JNIWrapper.CapVid.PacketTypeVideoMeta: {
                            // The type of object we're recovering is a VideoMetaResponseObject
                            GR4ResponseDeserialiser.VideoMetaResponseObject metaResponse =
                                    new GR4ResponseDeserialiser.VideoMetaResponseObject();

                            if(jsonObject.has("md5Original")) {
                                metaResponse.md5Original = jsonObject.getString("md5Original");
                            }
                            if(jsonObject.has("md5Storyboard")) {
                                metaResponse.md5Storyboard = jsonObject.getString("md5Storyboard");
                            }
                            if(jsonObject.has("serverIdOriginal")) {
                                metaResponse.serverIdOriginal = jsonObject.getLong("serverIdOriginal");
                            }
                            if(jsonObject.has("serverIdStoryboard")) {
                                metaResponse.serverIdStoryboard = jsonObject.getLong("serverIdStoryboard");
                            }
                            returnObj = metaResponse;
                            break;
                        }

                        case GR4JNIWrapper.CapVid.PacketTypeVideoClipMeta: {
                            // The type of object we're recovering is a VideoClipROIMetaResponseObject
                            GR4ResponseDeserialiser.VideoClipROIMetaResponseObject metaResponse =
                                    new GR4ResponseDeserialiser.VideoClipROIMetaResponseObject();

                            // The ROI id is read from the key applicationNotificationId, not from
                            // a key named after the field.
                            if(jsonObject.has("applicationNotificationId")) {
                                metaResponse.serverROIID  = jsonObject.getLong("applicationNotificationId");
                            }
                            returnObj = metaResponse;
                        }
                            break;

                        case GR4JNIWrapper.CapVid.PacketTypeRequestSendFile :  {
                            // The type of object we're recovering is a FileSendResponseObject
                            GR4ResponseDeserialiser.FileSendResponseObject metaResponse =
                                    new GR4ResponseDeserialiser.FileSendResponseObject();

                            // Without these keys both fields stay 0.
                            if(jsonObject.has("byteOffset")) {
                                metaResponse.byteOffset  = jsonObject.getLong("byteOffset");
                            }
                            if(jsonObject.has("serverId")) {
                                metaResponse.serverId  = jsonObject.getLong("serverId");
                            }
                            returnObj = metaResponse;
                        }
                        break;

                        default:
                            Log.e(TAG, "Trying to deserialise unknown Video Clip packet type " + pType);
                            break;
                    }
                    break;

                default:
                    Log.e(TAG, "Trying to deserialise unknown capability type " + capabilityType);
                    break;
            }

        } catch(JSONException exc) {
            exc.printStackTrace();
        }

        return returnObj;
    }

    /**
     * Reads data[offset] to data[offset+3] as a little-endian signed int. The top byte is not
     * masked, but its sign extension is shifted out, so {0x01,0x00,0x00,0x80} gives 0x80000001 =
     * -2147483647. Requires offset+3 < data.length, otherwise ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private static int intFrom4ByteArray(byte[] data, int offset) {
        return (data[offset + 3]) << 24
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 0] & 0xFF);
    }

    /**
     * Same little-endian layout, but every byte is masked after widening to long, so the result is
     * unsigned, in 0 to 4294967295. The same bytes {0x01,0x00,0x00,0x80} give 2147483649.
     */
    private static long longFrom4ByteArray(byte[] data, int offset) {
        return ((long)data[offset + 3] & 0xFF) << 24
                | ((long)data[offset + 2] & 0xFF) << 16
                | ((long)data[offset + 1] & 0xFF) << 8
                | ((long)data[offset + 0] & 0xFF);
    }
}
