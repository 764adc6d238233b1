/*
 * Routes traffic between the native layer and the app's manager objects. It is a singleton created
 * by init, and it acts as the JNI wrapper's delegate. Connection events go to the login manager
 * and to every pending per-send manager. Server replies are dispatched by capability and packet
 * type to the login, photo or video manager, or to the first per-send manager that claims them.
 * Send calls create a fresh manager per send and register it before sending, so replies can find
 * it; it is removed when it reports AffectedAndFinished or when its send fails. The two per-send
 * lists share one lock.
 */
package galdeto.asign.gr4coms.manager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.rois.VideoROI;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.gr4coms.GR4JNIWrapper;
import galdeto.asign.gr4coms.GR4ResponseDeserialiser;

import java.util.ArrayList;
import java.util.HashMap;

public class GR4Client implements GR4JNIWrapper.GR4Delegate {
    public static final String kLoginTaskResponseStateKey = "kLoginTaskResponseStateKey";
    /**
     * Mutable at runtime; when true, every event name and every unknown-packet message is also
     * shown as a toast at the top of the screen.
     */
    public static boolean DEBUG_SCREEN_LOG = false;
    public static final String kVideoMetaTaskResponseCodeKey = "kVideoMetaTaskResponseCodeKey";
    public static final String kVideoMetaTaskResponseObject = "kVideoMetaTaskResponseObject";
    private static final String TAG = "GR4Client";
    private static GR4Client instance;
    private final Object arrayListLock = new Object(); // Used for synchronised access to current manager arrays
    private Context mContext;
    private Handler mainHandler;
    /**
     * Long-lived and created with the field; it sees every connection event and the Auth login
     * replies.
     */
    private GR4LoginManager loginMgr = new GR4LoginManager();
    private GR4JNIWrapper jni;
    /**
     * One shared photo manager handles previews, status previews and photo transfer requests; none
     * of these are tracked per send.
     */
    private GR4PhotoManager mPhotoManager;
    /**
     * This single instance only answers incoming clip requests; metadata sends use their own
     * managers in currentVideoMetaManagers.
     */
    private GR4VideoManager mVideoManager; // to handle frame requests
    /**
     * Per-send managers stay here from their send until a reply or transfer event returns
     * AffectedAndFinished, or until their send call fails. Every read and write holds arrayListLock.
     */
    private ArrayList<GR4VideoManager> currentVideoMetaManagers = new ArrayList<GR4VideoManager>();
    /**
     * Holds pending file uploads under the same lock; RequestSendFile replies and transfer events
     * are offered to them in insertion order.
     */
    private ArrayList<GR4FileSendManager> currentFileSendManagers = new ArrayList<GR4FileSendManager>();


    /**
     * Private so that only init can build the singleton; the JNI wrapper is given this object as
     * its delegate, so native callbacks land in the onGR4 methods below.
     */
    private GR4Client(Context appContext) {
        mainHandler = new Handler(Looper.getMainLooper());
        mContext = appContext;
        jni = new GR4JNIWrapper(mContext, this);
        mPhotoManager = new GR4PhotoManager(mContext);
        mVideoManager = new GR4VideoManager();
    }

    public GR4JNIWrapper getJNI() {
        return jni;
    }


    /**
     * Initialise the GR4Client - do this using an app-level context only, and in particular NOT a ui-level context like an Activity.
     */
    static public GR4Client init(Context appContext) {
        // Only the first call builds the instance and sets the preference; later calls ignore
        // their context and return the existing client.
        if (instance == null) {
            instance = new GR4Client(appContext);
            UserPreferences.sharedPrefs().appUsesGR4Video = true;
            Log.v(TAG, "Initialising GR4Client, setting app's prefs.appUsesGR4Video = true.");
        }
        return instance;
    }

    static public GR4Client getInstance() {
        // Before init this logs and returns null, so callers such as the file send manager's
        // getInstance().getJNI() would fail.
        if (instance == null) {
            Log.e(TAG, "Must call init() with an application-level context before you have singleton access!");
        }
        return instance;
    }

    @Override
    public void onGR4Event(final int event_type) {
        // The login manager is notified outside the lock, because it is not part of either
        // per-send list.
        loginMgr.receiveEvent(event_type);
        // Each pending manager sees the event, and their return values are ignored, so no manager
        // is removed from the lists by an event.
        synchronized (arrayListLock) {
            for (GR4Manager mgr : currentVideoMetaManagers) {
                mgr.receiveEvent(event_type);
            }

            for (GR4FileSendManager fsMgr : currentFileSendManagers) {
                fsMgr.receiveEvent(event_type);
            }

        }

        String eventStr = jni.eventToString(event_type);

        if (DEBUG_SCREEN_LOG) {
            GlobalToaster.makeToast("EVENT: " + eventStr,
                    null, Gravity.TOP, 3000, Color.CYAN);

        }

    }

    @Override
    public void onGR4Received(int capability, int packetType, int responseCode, String jsonData) {
        // A null payload is normalised to "", so the deserialisers, the managers and the log line
        // below always receive a string.
        if (jsonData == null) jsonData = "";
        String serverMessage = "";
        // Stays NotAffected for unknown packet types, which triggers the error log after the
        // switch.
        GR4Manager.ManagerResponse mgrResponse = GR4Manager.ManagerResponse.NotAffected;

        switch (capability) {
            case GR4JNIWrapper.CapTypeAuth:
                switch (packetType) {
                    case GR4JNIWrapper.CapAuth.PacketTypeLogin:
                        mgrResponse = loginMgr.receiveResponse(capability, packetType, responseCode, jsonData);
                        break;
                    default:
                        serverMessage = "Unknown Auth packet type: " + packetType;
                        break;
                }
                break;
            case GR4JNIWrapper.CapTypePhoto: //Photo
                switch (packetType) {
                    case GR4JNIWrapper.CapPhoto.PPhotoPreviewResponse:
                        Log.d(TAG, "<PPhotoPreviewResponse>");
                        mgrResponse = mPhotoManager.receiveResponse(capability, packetType, responseCode, jsonData);
                        break;
                    case GR4JNIWrapper.CapPhoto.PPhotoStatusPreview:
                        Log.d(TAG, "<PPhotoStatusPreview>");
                        mgrResponse = mPhotoManager.receiveResponse(capability, packetType, responseCode, jsonData);
                        break;
                    case GR4JNIWrapper.CapPhoto.PPhotoReqTransfer:
                        Log.d(TAG, "<PPhotoReqTransfer>");
                        // The reply is deserialised here and passed straight to the photo manager,
                        // and counted as fully handled regardless of what that manager does.
                        GR4ResponseDeserialiser.PhotoTransferRequest transferRequest = (GR4ResponseDeserialiser.PhotoTransferRequest) GR4ResponseDeserialiser.deserialise(jsonData, capability, packetType);
                        mPhotoManager.handlePhotoTransferRequest(transferRequest);
                        mgrResponse = GR4Manager.ManagerResponse.AffectedAndFinished; //the request has been fully handled here
                        break;
                    default:
                        serverMessage = "Unknown Photo Clip packet type: " + packetType;
                        break;
                }
                break;
            case GR4JNIWrapper.CapTypeVideoClip: //Video Frames here:
                switch (packetType) {
                    case GR4JNIWrapper.CapVid.PacketTypeVideoMeta:
                    case GR4JNIWrapper.CapVid.PacketTypeVideoClipMeta:
                        // Both metadata reply kinds go to whichever pending video manager claims
                        // them first; that manager is removed once it reports AffectedAndFinished.
                        mgrResponse = checkManagersForResponse(currentVideoMetaManagers, capability, packetType, responseCode, jsonData);
                        break;
                    case GR4JNIWrapper.CapVid.PacketTypeVideoReqClip:
                        // INCOMING VIDEO FRAME REQUEST FROM SERVER:
                        mVideoManager.handleVideoClipRequest(jsonData);
                        // Clip requests are server-initiated, so they go to the shared video
                        // manager and are always counted as handled.
                        mgrResponse = GR4Manager.ManagerResponse.AffectedAndFinished;
                        break;
                    case GR4JNIWrapper.CapVid.PacketTypeRequestSendFile:
                        //Client Sent File Response
                        mgrResponse = checkManagersForResponse(currentFileSendManagers, capability, packetType, responseCode, jsonData);
                        break;
                    default:
                        serverMessage = "Unknown Video Clip packet type: " + packetType;
                        break;
                }
                break;
            default:
                // serverMessage is only filled for unrecognised types, so the toast below appears
                // only for packets nobody could route.
                serverMessage = "Unknown capability type " + capability + ", packet type " + packetType;
                break;
        }

            /*
                // VIDEO
                1 = send video metadata
                2 = receieve video clip request
                3 = send video clip file
                4 = send video clip roi metadata

                // PHOTO
                2 = receive photo preview response
                4 = receieve video/photo status preview
                7 = receieve photo transfer request

             */


        Log.v(TAG, "Server Message '" + serverMessage + "', type " + packetType + ", response code: " + responseCode + ", json data: " + jsonData);
        if (mgrResponse == GR4Manager.ManagerResponse.NotAffected) {
            Log.e(TAG, "Server Message was NOT utilised!");
        }

        // Both the debug flag and a non-empty message are needed, so recognised packets never
        // toast here.
        if (DEBUG_SCREEN_LOG && serverMessage.length() != 0) {
            GlobalToaster.makeSuccessToast("RESPONSE: " + serverMessage, Gravity.TOP);
        }
    }


    @Override
    public void onGR4TransferEvent(final int transfer_error_code, final long nativeClass, final int payload) {

        // Transfer events only concern uploads, so only the file send managers are consulted; the
        // same lock guards against concurrent sends adding to the list.
        synchronized (arrayListLock) {
            GR4FileSendManager completedFileSendMgr = null;
            for (GR4FileSendManager mgr : currentFileSendManagers) {
                // each manager gets to handle the transfer event; they'll respond if it's for its particular video/picture upload/etc
                GR4Manager.ManagerResponse response = mgr.receiveTransferEvent(transfer_error_code, nativeClass, payload);

                // NotAffected moves on to the next manager; either affected result stops the loop,
                // so at most one manager handles an event.
                if (response == GR4Manager.ManagerResponse.NotAffected) continue;
                else if (response == GR4Manager.ManagerResponse.AffectedAndContinuing) {
                    break;
                } else if (response == GR4Manager.ManagerResponse.AffectedAndFinished) {
                    completedFileSendMgr = mgr;
                    break;
                }
            }
            // Removal happens after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            if (null != completedFileSendMgr) {
                currentFileSendManagers.remove(completedFileSendMgr);
            }
        }
    }

    /**
     * Offers a reply to each manager in order until one claims it. The result is the last
     * manager's answer: NotAffected for an empty list or when no manager claims it. A manager that
     * finished is removed after the loop.
     */
    private GR4Manager.ManagerResponse checkManagersForResponse(ArrayList<? extends GR4Manager> managerArray, int capabilityType, int packetType, int responseCode, String serverData) {
        GR4Manager.ManagerResponse finalMgrResponse = GR4Manager.ManagerResponse.NotAffected;
        synchronized (arrayListLock) {
            // Still only expecting one manager to consume any given response.

            GR4Manager completedMgr = null;
            for (GR4Manager mgr : managerArray) {
                GR4Manager.ManagerResponse mgrResponse = mgr.receiveResponse(capabilityType, packetType, responseCode, serverData);
                // Overwritten on each pass, so after a full NotAffected pass the method still
                // reports NotAffected.
                finalMgrResponse = mgrResponse;
                if (finalMgrResponse == GR4Manager.ManagerResponse.NotAffected) {
                    // Keep going
                } else if (finalMgrResponse == GR4Manager.ManagerResponse.AffectedAndContinuing) {
                    // We've heard the response, but there's still more data (or more responses) to collect
                    break;
                } else if (finalMgrResponse == GR4Manager.ManagerResponse.AffectedAndFinished) {
                    // The response state has been affected and all is done.
                    completedMgr = mgr;
                    break;
                }
            }
            if (null != completedMgr) {
                managerArray.remove(completedMgr);
            }
        }
        return finalMgrResponse;
    }

    /**
     * Hex-encodes each byte as two lowercase digits; "%02x" treats a byte as unsigned, so {10, -1}
     * becomes "0aff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    public void disconnect() {
        jni.disconnect();
    }


    public boolean isConnected() {
        return jni.isConnected();
    }


    public void setHostAndPort(String hostname, int port) {
        jni.setHostAndPort(hostname, port);
    }


    public LoginState getLastLoginState() {
        return loginMgr.getLastLoginState();
    }


    /**
     * Delegates entirely to the login manager, which keeps the state later returned by
     * getLastLoginState.
     */
    public void login(final boolean blocking, String username, String password, ResponseCallbacks callbacks) {
        loginMgr.login(blocking, username, password, callbacks);
    }


    /**
     * Creates a fresh manager per send and adds it before sending, so a reply that arrives while a
     * blocking send waits can be routed to it. If the send fails, the manager is taken back out.
     */
    public boolean sendVideoMeta(final boolean blocking, VideoEntity originalNoROIVideoEntity) {


        // each manager can respond to only one at a time, so create a new one for each send.
        final GR4VideoManager newVideoMetaDataManager = new GR4VideoManager();

        synchronized (arrayListLock) {
            currentVideoMetaManagers.add(newVideoMetaDataManager);
        }

        ResponseCallbacks callbacks = null;

        boolean ok = newVideoMetaDataManager.sendVideoMetadata(blocking, originalNoROIVideoEntity, callbacks);
        if (!ok) {
            synchronized (arrayListLock) {
                currentVideoMetaManagers.remove(newVideoMetaDataManager);
            }
        }

        return ok;
    }


    /**
     * Same register, send, and unregister-on-failure pattern as sendVideoMeta, but it forwards the
     * caller's optional callbacks.
     */
    public boolean sendVideoClipROIMeta(final boolean blocking, VideoROI videoROIEntity, @Nullable ResponseCallbacks callbacks) {
        // each manager can respond to only one at a time, so create a new one for each send.
        final GR4VideoManager newVideoMetaDataManager = new GR4VideoManager();

        synchronized (arrayListLock) {
            currentVideoMetaManagers.add(newVideoMetaDataManager);
        }

        boolean ok = newVideoMetaDataManager.sendVideoClipROIMetadata(blocking, videoROIEntity, callbacks);
        if (!ok) {
            synchronized (arrayListLock) {
                currentVideoMetaManagers.remove(newVideoMetaDataManager);
            }
        }

        return ok;
    }


    public boolean XXXsendPhotoMetadataBlocking(PhotoEntity photoEntity) {
        return mPhotoManager.sendPhotoMetadata(true, photoEntity, true);
    }


    /**
     * The manager is registered before the send because, in blocking mode, its wait only ends when
     * a reply or transfer event reaches it through this client's lists. A failed start removes it
     * again.
     */
    public boolean sendVideoFile(final boolean blocking, String filepath, long videoServerID, GR4FileSendManager.TransferCallbacks callbacks) {

        // this file manager can send only one at a time, so create a new one for each send.
        final GR4FileSendManager newFileSendManager = new GR4FileSendManager(mContext);

        synchronized (arrayListLock) {
            currentFileSendManagers.add(newFileSendManager);
        }

        boolean ok = newFileSendManager.sendVideoFile(blocking, filepath, videoServerID, callbacks);
        if (!ok) {
            synchronized (arrayListLock) {
                currentFileSendManagers.remove(newFileSendManager);
            }
        }

        return ok;
    }


    /**
     * Follows the same pattern as sendVideoFile; width and height are forwarded to the manager
     * alongside the photo's server ID.
     */
    public boolean sendPhotoFile(final boolean blocking,
                                 String filepath,
                                 long photoServerID,
                                 int width,
                                 long height,
                                 GR4FileSendManager.TransferCallbacks callbacks) {
        final GR4FileSendManager newFileSendManager = new GR4FileSendManager(mContext);
        synchronized (arrayListLock) {
            currentFileSendManagers.add(newFileSendManager);
        }
        boolean ok = newFileSendManager.sendPhotoFile(blocking, filepath, photoServerID, width, height, callbacks);
        if (!ok) {
            synchronized (arrayListLock) {
                currentFileSendManagers.remove(newFileSendManager);
            }
        }
        return ok;
    }


    public void XXXtriggerPhotoRequests() {
    }


    /**
     * A string-keyed map of results handed to ResponseCallbacks on success or failure.
     */
    public static class ResponseData extends HashMap<String, Object> {
    }


    /**
     * Callers get exactly one of these per completed request, depending on the manager's outcome.
     */
    public interface ResponseCallbacks {
        public void success(ResponseData data);

        public void failure(ResponseData data);
    }

    public enum LoginState {Authenticated, FailedCredentials, FailedNetwork, FailedTimeout, Cancelled, UsernameAlreadyActive, Unknown}

}
