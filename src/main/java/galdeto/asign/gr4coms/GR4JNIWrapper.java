/*
 * Wraps a native library, libgr4coms, behind a Java object. Its native methods handle connection,
 * login and video sends, and its public callback_ methods pass events to a GR4Delegate and
 * certificate bytes to SafeStorage. Constants name the integer codes that travel through these
 * calls. The library is loaded once per process by preloadLibs, which the constructor runs before
 * its first native call, initialiseJNI, using the host and port from UserPreferences. The static
 * loadedLibs flag is shared by all instances, while the delegate and storage belong to each
 * instance and are fixed at construction.
 */
package galdeto.asign.gr4coms;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.crypto.SafeStorage;

import com.getkeepsafe.relinker.ReLinker;

@SuppressWarnings({"UnusedDeclaration", "JniMissingFunction"})
public class GR4JNIWrapper {
    private static final String TAG = "GR4JNIWrapper";

    // Capability codes are single distinct bits starting at bit 1 (Auth = 2, Photo = 4, up to
    // PhotoIR = 128), so bit 0 is never used, codes can be ORed together and Undef is the empty
    // set. GR4ResponseDeserialiser compares capabilityType against single values, so a combined
    // mask matches none of its cases there.
    public static final int CapTypeUndef = 0x00000000;
    public static final int CapTypeAuth = 0x00000001 << 1;
    public static final int CapTypePhoto = 0x00000001 << 2;
    public static final int CapTypeVideoClip = 0x00000001 << 3;
    public static final int CapTypeVideoStream = 0x00000001 << 4;
    public static final int CapTypeGPS = 0x00000001 << 5;
    public static final int CapTypeNB = 0x00000001 << 6;
    public static final int CapTypePhotoIR = 0x00000001 << 7;

    // Connection events:
    public static final int EventConnecting = 0;
    public static final int EventConnected = 1;
    public static final int EventDisconnected = 2;
    public static final int EventTimedOut = 3;
    public static final int EventAuthenticationError = 4;
    public static final int EventCertificateFile = 5;
    public static final int EventCertificateFileAcknowledge = 6;

    // Transfer event codes restart at 0 and overlap the connection codes above, so 1 is both
    // EventConnected and EventTransferReceiveStart. A bare int can only be read together with the
    // callback that delivered it.
    public static final int EventTransferNone = 0;
    public static final int EventTransferReceiveStart = 1;
    public static final int EventTransferReceiveStartError = 2;
    public static final int EventTransferReceiveResume = 3;
    public static final int EventTransferReceiveFinished = 4;
    public static final int EventTransferReceiveFinishedError = 5;
    public static final int EventTransferSendInit = 6;
    public static final int EventTransferSendStart = 7;
    public static final int EventTransferSendStartError = 8;
    public static final int EventTransferSendResume = 9;
    public static final int EventTransferSendError = 10;
    public static final int EventTransferSendFinished = 11;
    public static final int EventTransferSendFinishedError = 12;
    public static final int EventTransferSendRate = 13;
    public static final int EventTransferReceiveRate = 14;
    public static final int EventTransferSendProgress = 15;
    public static final int EventTransferReceiveProgress = 16;
    public static final int EventTransferSendSize = 17;
    public static final int EventTransferReceiveSize = 18;
    public static final int EventTransferSendInterrupt = 19;
    public static final int EventTransferReceiveInterrupt = 20;

    // Set only after a successful load; shared by every instance and reported by hasLoadedLibs.
    private static boolean loadedLibs = false;

    // Photo capability codes: the packet subtypes that GR4ResponseDeserialiser uses to pick a
    // result class, plus image format, reply and transfer type and status values.
    public static class CapPhoto {
        public static final int PPhotoUndef = 0;
        public static final int PPhotoPreview = 1;
        public static final int PPhotoPreviewResponse = 2;
        public static final int PPhotoROIPush = 3;
        public static final int PPhotoStatusPreview = 4;
        public static final int PPhotoStatusOriginal = 5;
        public static final int PPhotoStatusROI = 6;
        public static final int PPhotoReqTransfer = 7;
        public static final int PPhotoInit = 8;
        public static final int PPhotoRequestPending = 9;

        public static final int PPhotoImgTypeUndef = 0;
        public static final int PPhotoImgTypeJPEG = 1;
        public static final int PPhotoImgTypeWebP = 2;

        public static final int ReplyAccepted = 0;
        public static final int ReplyRejected = 1;

        // Transfer types:
        public final static int TransferTypeUnknown = 0;
        public final static int TransferTypePreview = 1;
        public final static int TransferTypeOriginal = 2;
        public final static int TransferTypeROI = 3;

        public final static int TransferStatusComplete = 0;
        public final static int TransferStatusResume = 1;
        public final static int TransferStatusNew = 2;
        public final static int TransferStatusSuccess = 3;
        public final static int TransferStatusError = 4;
    }

    /**
     * Events the GR4 library supports
     */
    public interface GR4Delegate {

        public void onGR4Event(int eventType);
        /**
         * The data string can be given, with the two type codes, to
         * GR4ResponseDeserialiser.deserialise, which parses it as JSON.
         */
        public void onGR4Received(int capabilityType, int packetSubType, int maxVariants, String data);
        public void onGR4TransferEvent(int eventType, long transferId, int percentage);
    }

    public static class CapAuth {
        public static final int PacketTypeUndefined = 0;
        public static final int PacketTypeLogin = 1;

        public static final int ResponseUndefined = 0;
        public static final int ResponseErrorAuthentication = 1;
        public static final int ResponseErrorCapabilityServer = 2;
        public static final int ResponseErrorCapabilityClient = 3;
        public static final int ResponseErrorServerInternal = 4;
        public static final int ResponseErrorUserExpired = 5;
        public static final int ErrorConnectionAlreadyActive = 6;
        public static final int ResponseOk = 7;
    }

    public static class RequestFileTransferResponse {
        public static final int Undefined = 0;
        public static final int Rejected = 1;
        public static final int Accepted = 2;
    }

    public static class CapVid {
        public static final int PacketTypeUndefined = 0;
        public static final int PacketTypeVideoMeta = 1;
        public static final int PacketTypeVideoReqClip = 2;
        public static final int PacketTypeRequestSendFile = 3;
        public static final int PacketTypeVideoClipMeta = 4;
        public static final int PacketTypeVideoReqClipStatus = 5;

        public static final int ResponseUndefined = 0;
        public static final int ResponseOk = 1;
        public static final int ResponseAlreadyExists = 2;
        public static final int ResponseInvalidParameters = 3;
        public static final int ResponseOrphanedResource = 4;
        public static final int ResponseSourceMissing = 5;
        public static final int ResponseInternalErrorClient = 6;
        public static final int ResponseInternalErrorServer = 7;
        public static final int ResponseEncodeFailed = 8;
        /**
         * Sits apart from the sequential 0 to 8 codes, so range checks over the other responses do
         * not cover it.
         */
        public static final int ResponseAuthFailed = 600;

        /**
         * Maps each CapVid response code to its constant name; any other value, including codes
         * from other classes, yields "ResponseUnknown!!".
         */
        public static String responseToString(int responseType) {
            switch (responseType) {
                case CapVid.ResponseUndefined:
                    return "ResponseUndefined";
                case CapVid.ResponseOk:
                    return "ResponseOk";
                case CapVid.ResponseAlreadyExists:
                    return "ResponseAlreadyExists";
                case CapVid.ResponseInvalidParameters:
                    return "ResponseInvalidParameters";
                case CapVid.ResponseOrphanedResource:
                    return "ResponseOrphanedResource";
                case CapVid.ResponseSourceMissing:
                    return "ResponseSourceMissing";
                case CapVid.ResponseInternalErrorClient:
                    return "ResponseInternalErrorClient";
                case CapVid.ResponseInternalErrorServer:
                    return "ResponseInternalErrorServer";
                case CapVid.ResponseEncodeFailed:
                    return "ResponseEncodeFailed";
                case CapVid.ResponseAuthFailed:
                    return "ResponseAuthFailed";
                default:
                    return "ResponseUnknown!!";
            }
        }

        /**
         * ResponseAlreadyExists counts as success alongside ResponseOk, so a resource the server
         * already holds is not treated as a failure. Every other code, including ResponseUndefined
         * (0), gives false.
         */
        public static boolean responseIsSuccess(int response) {
            switch (response) {
                case CapVid.ResponseOk:
                case CapVid.ResponseAlreadyExists:
                    return true;
                default:
                    return false;
            }
        }
    }

    // Names only the transfer event codes. Because the connection codes reuse 0 to 6, passing
    // EventConnected (1) returns "EventTransferReceiveStart", and values outside 0 to 20 give
    // "EventType Unknown!".
    public static String eventTypeToString(int eventType) {
        switch (eventType) {
            case EventTransferNone:
                return "EventTransferNone";
            case EventTransferReceiveStart:
                return "EventTransferReceiveStart";
            case EventTransferReceiveStartError:
                return "EventTransferReceiveStartError";
            case EventTransferReceiveResume:
                return "EventTransferReceiveResume";
            case EventTransferReceiveFinished:
                return "EventTransferReceiveFinished";
            case EventTransferReceiveFinishedError:
                return "EventTransferReceiveFinishedError";
            case EventTransferSendInit:
                return "EventTransferSendInit";
            case EventTransferSendStart:
                return "EventTransferSendStart";
            case EventTransferSendStartError:
                return "EventTransferSendStartError";
            case EventTransferSendResume:
                return "EventTransferSendResume";
            case EventTransferSendError:
                return "EventTransferSendError";
            case EventTransferSendFinished:
                return "EventTransferSendFinished";
            case EventTransferSendFinishedError:
                return "EventTransferSendFinishedError";
            case EventTransferSendRate:
                return "EventTransferSendRate";
            case EventTransferReceiveRate:
                return "EventTransferReceiveRate";
            case EventTransferSendProgress:
                return "EventTransferSendProgress";
            case EventTransferReceiveProgress:
                return "EventTransferReceiveProgress";
            case EventTransferSendSize:
                return "EventTransferSendSize";
            case EventTransferReceiveSize:
                return "EventTransferReceiveSize";
            case EventTransferSendInterrupt:
                return "EventTransferSendInterrupt";
            case EventTransferReceiveInterrupt:
                return "EventTransferReceiveInterrupt";
            default:
                return "EventType Unknown!";
        }
    }

    /**
     * Preload the native libs
     */
    static public void preloadLibs(Context context) {
        // Repeat calls after a successful load do nothing. On UnsatisfiedLinkError the flag stays
        // false, the error is logged rather than thrown, and the next call tries again.
        if(!loadedLibs) {
            try {
                // ReLinker loads libgr4coms for this context and sends its own messages to verbose
                // logcat under the RELINKER tag.
                ReLinker.log(message -> Log.v("RELINKER", message)).loadLibrary(context,"gr4coms");
                loadedLibs = true;

            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();
                Log.e(TAG, "ReLinker Can't load libgr4coms :-(");
            }
        }
    }

    public static boolean hasLoadedLibs() {
        return loadedLibs;
    }

    private SafeStorage safeStorage;
    private GR4Delegate delegate;

    // The library must be loaded before setHostAndPort, because that calls the native
    // initialiseJNI. If loading failed, that call throws UnsatisfiedLinkError out of the
    // constructor.
    public GR4JNIWrapper(Context context, GR4Delegate delegate) {

        preloadLibs(context); // safe against doubles...

        // Host and port are read from the shared preferences only here; a later change needs an
        // explicit setHostAndPort.
        UserPreferences prefs = UserPreferences.sharedPrefs();
        setHostAndPort(prefs.hostName(), prefs.gr4Port());

        safeStorage = SafeStorage.getInstance(context);
        this.delegate = delegate;
    }

    // Hands the pair to the native initialiseJNI and discards its int result.
    public void setHostAndPort(String host, int port) {
        this.initialiseJNI(host, port);
    }

    // Being static, this uses the no-argument SafeStorage.getInstance(). It returns false when
    // that gives no instance; otherwise it returns the result of removing the value stored under
    // hostKey, the same store that callback_StoreCertificate writes to.
    public static boolean deleteTLSCertificateForHostKey(String hostKey) {
        SafeStorage store = SafeStorage.getInstance();
        if(store != null) {
            return store.removeValue(hostKey);
        }
        return false;
    }

    // MARK: - Callbacks

    public void callback_EventSlot(int eventType) {
        // With a null delegate the event is dropped silently; the other two forwarding callbacks
        // behave the same way.
        if(this.delegate != null) {
            delegate.onGR4Event(eventType);
        }
    }

    public void callback_ReceivedSlot(int capabilityType, int packetSubType, int noOfValues, String data) {
        if(this.delegate != null) {
            delegate.onGR4Received(capabilityType,packetSubType,noOfValues,data);
        }
    }

    public void callback_TransferSlot(int eventType, long value, int transferId) {
        if(this.delegate != null) {
            // Arguments are forwarded by position, so the long goes to the delegate's second
            // parameter and the int to its third.
            delegate.onGR4TransferEvent(eventType, value, transferId);
        }
    }

    public void callback_StoreCertificate(String identifier, byte [] data) {
        // Writes the bytes to SafeStorage under identifier, where callback_RetrieveCertificate
        // reads them back and deleteTLSCertificateForHostKey can remove them.
        this.safeStorage.storeByteArray(identifier, data);
    }

    public byte [] callback_RetrieveCertificate(String identifier) {
        byte [] col = this.safeStorage.retrieveByteArray(identifier);
        // A missing entry becomes an empty array, so the caller always gets a non-null array. A
        // stored empty array and an absent entry therefore look the same.
        if(col == null) {
            col = new byte[0];
        }

        return col;
    }

    // MARK: - Native JNI

    private native int initialiseJNI(String host, int port);

    public native String getHost();

    public native int getPort();

    public native void login(String username, String hash, String deviceid, int capability);

    public native boolean isConnected();

    public native void disconnect();

    public native String gr4LocalAddressToString();

    public native static boolean usesTLS();

    public native String eventToString(int eventType);

    // VideoClip calls:
    public native boolean sendVideoFile(String filePath, long serverId);
    public native boolean respondToVideoROIRequest(long serverId, int response);
    public native boolean sendVideoClipMeta(long duration, String coverImageHash, long serverId);
    public native boolean sendVideoMeta(String description, char signLanguage, long deviceIdentifier, int clipLength, float aspectRatio, int width, int height, long timestamp, int coverImageOffset, int minVersionToDecode, String createVersion, int resolutionIndex, long bitrate, int fps, int stageLeft, int stageTop, int stageRight, int stageBottom, boolean granted, float latitude, float longitude, int rating, float speed, float heading, float accuracy, long captureTimeEpoch, String md5Hash);
}
