/*
 * Drives one file upload over the native layer. sendVideoFile resolves the file, decrypting it
 * into a temporary copy if the plain file is missing, and then asks GR4Client's JNI wrapper to
 * send it. In blocking mode it then waits on an UpdatingSemaphore. GR4Client passes replies,
 * connection events and transfer events back through receiveResponse, receiveEvent and
 * receiveTransferEvent. These report results to TransferCallbacks and then call finishAndUnblock,
 * which deletes the temporary copy, clears alive and releases the waiting sender. The alive flag
 * keeps an instance from being reused mid-send.
 */
package galdeto.asign.gr4coms.manager;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;
import galdeto.asign.client.util.UpdatingSemaphore;
import galdeto.asign.gr4coms.GR4JNIWrapper;
import galdeto.asign.gr4coms.GR4ResponseDeserialiser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Responsible for sending a file via JNI.
 */
public class GR4FileSendManager implements GR4Manager {

    private final static String TAGF = "GR4FileSend";


    /**
     * Static, so one value is shared by every instance; a send for server ID 42 sets it to
     * "GR4FileSend(42)", and all instances then log under that tag until the next send changes it.
     */
    private static String TAG = TAGF;

    public interface TransferCallbacks {

        /**
         * Only a SendFinished transfer event produces OK; each other value names the reply code,
         * transfer event or connection event that ended the send.
         */
        public enum Result {OK, FailInterrupted, FailSendFinishedError, FailSendError, FailStartError, FailTimeout, FailDisconnected, FailAuthentication}

        public void fileTransferStarted();

        public void fileTransferFinished(boolean success, Result whyFinished);

        public void fileTransferProgress(float percent);

        public void fileTransferRateUpdate(final int rateInBytesPerSecond);
    }

    private Context mContext;

    /**
     * If true, this has an action that is alive and continuing. Once fulfilled, this should be set to false.
     */
    private boolean alive = false;
    /**
     * Set by the send method; receiveResponse ignores any reply whose capability and packet type
     * differ from these two.
     */
    private int mCapabilityType;
    private int mPacketType;

    /**
     * Both stay -1 until set: the full size comes from decryptAndReturnFilepath and the offset
     * from an accepted reply, and together they scale progress events.
     */
    private long mFullByteCount = -1L;
    private long mByteOffset = -1L;

    private TransferCallbacks mTransferCallbacks;
    /**
     * Replaced on every send and null before the first one, which is why every use checks for
     * null.
     */
    private UpdatingSemaphore mSemaphore;

    /**
     * The identity used to match both replies and transfer events to this manager; it defaults to
     * 0 before any send.
     */
    private long currentServerID;

    /**
     * Passed as the timeout of the blocking wait in sendVideoFile; it can be changed per instance
     * before sending.
     */
    public int blockingTimeout = 30000;
    /**
     * Set only when a decrypted copy is made, and set before the copy is attempted, so
     * finishAndUnblock also tries to remove a partly written file.
     */
    private String tempFileToDelete = null;


    GR4FileSendManager(Context context) {
        mContext = context;
    }

    @Override
    public GR4Manager.ManagerResponse receiveResponse(final int capabilityType, final int packetType, final int responseCode, final String serverData) {
        // Returning NotAffected for anything else lets GR4Client keep offering the reply to the
        // other managers.
        if (alive && packetType == mPacketType && capabilityType == mCapabilityType) {
            GR4Manager.ManagerResponse finalMgrResponse = GR4Manager.ManagerResponse.NotAffected;

            GR4ResponseDeserialiser.FileSendResponseObject fileSendResponse = (GR4ResponseDeserialiser.FileSendResponseObject)

                    GR4ResponseDeserialiser.deserialise(serverData, capabilityType, packetType);

            // A reply that fails to deserialise, names another server ID or carries any code other
            // than 0, 1 or 2 still returns NotAffected.
            if (fileSendResponse != null && fileSendResponse.serverId == currentServerID) {
                // Codes 0 and 1 mean the send could not be started, code 2 means it was accepted


                switch (responseCode) {
                    case 0:
                    case 1:
                        // The callback fires before finishAndUnblock, so it has run by the time a
                        // blocked sendVideoFile returns.
                        mTransferCallbacks.fileTransferFinished(false, TransferCallbacks.Result.FailStartError);
                        finishAndUnblock();
                        finalMgrResponse = GR4Manager.ManagerResponse.AffectedAndFinished;
                        break;
                    case 2:
                        finalMgrResponse = GR4Manager.ManagerResponse.AffectedAndContinuing;
                        // Stored so that progress is measured against only the bytes still to send
                        // after this offset.
                        mByteOffset = fileSendResponse.byteOffset;
                        Log.i(TAG, "File Send accepted with byte offset from server = " + mByteOffset + " (full file size = " + mFullByteCount + " bytes)");
                        break;
                }

            }
            return finalMgrResponse;
        }

        return GR4Manager.ManagerResponse.NotAffected;
    }


    boolean sendVideoFile(final boolean isBlockingWait, String videoFilePath, long videoServerID, TransferCallbacks callbacks) {

        TAG = TAGF + "(" + videoServerID + ")";

        // A manager already in flight refuses a second send instead of overwriting its state.
        if (alive) {
            Log.e(TAG, "This file send task manager seems to already be in use - make a new one or don't use this again until it's finished!");
            return false;
        }
        mTransferCallbacks = callbacks;
        mSemaphore = new UpdatingSemaphore();

        currentServerID = videoServerID;

        mCapabilityType = GR4JNIWrapper.CapTypeVideoClip;
        mPacketType = GR4JNIWrapper.CapVid.PacketTypeRequestSendFile;

        // This can return null when decryption fails; the result is passed to the native send
        // unchanged.
        String decryptedPath = decryptAndReturnFilepath(videoFilePath);

        boolean sent = GR4Client.getInstance().getJNI().sendVideoFile(decryptedPath, videoServerID);

        // alive is true only when the native layer accepted the send; on refusal, finishAndUnblock
        // still removes any temporary copy.
        alive = sent;
        if (!sent) {
            finishAndUnblock();
        }
        // A non-blocking call returns at once and reports the outcome only through callbacks; a
        // blocking call also waits, but still returns only whether the send started.
        if (sent && isBlockingWait) {
            //------------------------
            try {
                Log.v(TAG, "BLOCKING STARTED (video file)");
                // Waits until finishAndUnblock calls stopBlocking, the timeout expires, or the
                // connection check turns true. Events 7 and 15 extend the wait. An interrupt is
                // printed and the thread's interrupt flag restored, and the method still returns sent.
                mSemaphore.startBlockingWithTimeout(blockingTimeout, 2000L,
                        () -> !GR4Client.getInstance().isConnected()); // always catch when our connection ends
                Log.v(TAG, "BLOCKING FINISHED. (video file)");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            //------------------------


        }

        return sent;
    }

    boolean sendPhotoFile(final boolean isBlockingWait, String photoFilePath, long photoServerID, int width, long height, TransferCallbacks callbacks) {

        TAG = TAGF + "(" + photoServerID + ")";

        if (alive) {
            Log.e(TAG, "This file send task manager seems to already be in use - make a new one or don't use this again until it's finished!");
            return false;
        }
        mTransferCallbacks = callbacks;
        mSemaphore = new UpdatingSemaphore();

        currentServerID = photoServerID;

        mCapabilityType = GR4JNIWrapper.CapTypePhoto;
        mPacketType = GR4JNIWrapper.CapPhoto.PPhotoReqTransfer;

        // Photo file sending is not supported yet, so nothing is sent
        boolean sent = false;

        alive = sent;

        return sent;
    }

    /**
     * If the path exists, it is used as given. Otherwise only its file name is used to look up an
     * encrypted copy, which is decrypted into the hidden temp folder under the same name: for a
     * missing "/x/clip.mp4", it reads encrypted "clip.mp4" and writes hiddenTemp + "/clip.mp4".
     * Either way mFullByteCount ends up as the plain file's size.
     */
    private String decryptAndReturnFilepath(String videoFilePath) {

        File videoFile = new File(videoFilePath);
        if (videoFile.exists()) {
            mFullByteCount = videoFile.length();
            return videoFilePath;
        } else {
            FileManager.EncryptedFile encryptedVideoFile = FileManager.getInstance(mContext).getEncryptedFile(videoFile.getName());
            tempFileToDelete = FileManager.getHiddenTempPath() + "/" + videoFile.getName();
            BufferedOutputStream out = null;
            InputStream in = null;

            boolean decrypted = true;
            try {
                in = encryptedVideoFile.openForReading();
                out = new BufferedOutputStream(new FileOutputStream(tempFileToDelete));

                int read = 0;
                byte[] bytes = new byte[8192];
                long fullFileSize = 0;
                // Copies in 8 KB chunks and totals the bytes actually written, so the size
                // reflects decrypted content rather than the stored encrypted file.
                while ((read = in.read(bytes)) > 0) {
                    out.write(bytes, 0, read);
                    fullFileSize += read;
                }

                mFullByteCount = fullFileSize;
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                decrypted = false;
            } finally {

                // Both streams are closed in finally, so an IOException part-way through still
                // releases them.
                StreamCloser.close(in);
                StreamCloser.close(out);

            }

            if (decrypted) {
                return tempFileToDelete;
            } else {
                Log.e(TAG, "ERROR - couldn't find " + videoFilePath + ", nor does it appear encrypted - sorry.");
                return null;
            }
        }
    }

    /**
     * This is the single exit path for a send: remove any decrypted copy, mark the manager idle,
     * then wake a thread blocked in sendVideoFile.
     */
    private void finishAndUnblock() {
        if (tempFileToDelete != null) {
            Timber.i("Deleting temporary cache file %s", tempFileToDelete);

            if (!(new File(tempFileToDelete).delete())){
                Timber.e("Failed to delete cache file %s", tempFileToDelete);
            }
        }
        alive = false;
        if (null != mSemaphore) {
            mSemaphore.stopBlocking();
        }
    }

    @Override
    public GR4Manager.ManagerResponse receiveEvent(int event_type) {

        TransferCallbacks.Result overriddenFileFinishedErrorType = TransferCallbacks.Result.OK;

        // Only timeout, disconnect and authentication error can end a send from here, and only
        // while it is alive; other events leave the result OK.
        if (alive) {
            switch (event_type) {
                case GR4JNIWrapper.EventTimedOut:
                    overriddenFileFinishedErrorType = TransferCallbacks.Result.FailTimeout;
                    break;
                case GR4JNIWrapper.EventDisconnected:
                    overriddenFileFinishedErrorType = TransferCallbacks.Result.FailDisconnected;
                    break;
                case GR4JNIWrapper.EventAuthenticationError:
                    overriddenFileFinishedErrorType = TransferCallbacks.Result.FailAuthentication;
                    break;
            }
        }

        if (overriddenFileFinishedErrorType != TransferCallbacks.Result.OK) {
            // Something that overrides any graceful progress or outcomes from the transfer event handler:
            // Inform callbacks and quit this task
            mTransferCallbacks.fileTransferFinished(false, overriddenFileFinishedErrorType);
            finishAndUnblock();
        }


        // Returns NotAffected while the send is still running, and AffectedAndFinished otherwise,
        // including when it was already idle before this event; GR4Client discards this value.
        boolean noCareAboutThisEvent = alive; // would have been dealt with above if it was a finished/error callback event
        return noCareAboutThisEvent ? GR4Manager.ManagerResponse.NotAffected : GR4Manager.ManagerResponse.AffectedAndFinished;
    }


    /**
     * Matches on server ID rather than alive, so a final transfer event still reaches the
     * callbacks. Any matching event returns at least AffectedAndContinuing, which stops
     * GR4Client's loop at this manager.
     */
    GR4Manager.ManagerResponse receiveTransferEvent(final int transfer_error_code, long transferServerID, int payload) {
        // Here we don't mind if the state isn't alive! We need to handle finished info.
        // Instead, use serverID for identity checks and handle finished state only when returning ManagerResponse.AffectedAndFinished
        GR4Manager.ManagerResponse responseCode = GR4Manager.ManagerResponse.NotAffected;
        if (transferServerID == currentServerID) {
            responseCode = GR4Manager.ManagerResponse.AffectedAndContinuing;

            String transferCode = GR4JNIWrapper.eventTypeToString(transfer_error_code);

            switch (transfer_error_code) {
                // Receive-side and informational events are claimed but cause no callback.
                case GR4JNIWrapper.EventTransferNone:
                case GR4JNIWrapper.EventTransferReceiveStart:
                case GR4JNIWrapper.EventTransferReceiveStartError:
                case GR4JNIWrapper.EventTransferReceiveResume:
                case GR4JNIWrapper.EventTransferReceiveFinished:
                case GR4JNIWrapper.EventTransferReceiveFinishedError:
                case GR4JNIWrapper.EventTransferSendInit:
                case GR4JNIWrapper.EventTransferReceiveRate:
                case GR4JNIWrapper.EventTransferReceiveProgress:
                case GR4JNIWrapper.EventTransferSendSize:
                case GR4JNIWrapper.EventTransferReceiveSize:
                case GR4JNIWrapper.EventTransferReceiveInterrupt:
                    break;
                case GR4JNIWrapper.EventTransferSendStart:
                    mTransferCallbacks.fileTransferStarted();
                    if (null != mSemaphore) {
                        // Each start or progress event extends the blocking wait, so a long but
                        // active upload does not time out.
                        mSemaphore.increaseLifeByGrainCount(4);
                    }
                    break;
                case GR4JNIWrapper.EventTransferSendStartError:
                    // To be handled after switch statement.
                    mTransferCallbacks.fileTransferFinished(false, TransferCallbacks.Result.FailStartError);
                    responseCode = GR4Manager.ManagerResponse.AffectedAndFinished;
                    break;
                case GR4JNIWrapper.EventTransferSendResume:
                    mTransferCallbacks.fileTransferStarted();
                    break;
                case GR4JNIWrapper.EventTransferSendError:
                    // To be handled after switch statement.
                    mTransferCallbacks.fileTransferFinished(false, TransferCallbacks.Result.FailSendError);
                    responseCode = GR4Manager.ManagerResponse.AffectedAndFinished;
                    break;
                case GR4JNIWrapper.EventTransferSendFinished:
                    // SUCCESS
                    // To be handled after switch statement.
                    mTransferCallbacks.fileTransferFinished(true, TransferCallbacks.Result.OK);
                    responseCode = GR4Manager.ManagerResponse.AffectedAndFinished;
                    break;
                case GR4JNIWrapper.EventTransferSendFinishedError:
                    // To be handled after switch statement.
                    mTransferCallbacks.fileTransferFinished(false, TransferCallbacks.Result.FailSendFinishedError);
                    responseCode = GR4Manager.ManagerResponse.AffectedAndFinished;
                    break;
                case GR4JNIWrapper.EventTransferSendRate: // The normal updates to tell you the transfer rate, regular-ish event.
                    mTransferCallbacks.fileTransferRateUpdate(payload);
                    break;
                case GR4JNIWrapper.EventTransferSendProgress: {
                    if (null != mSemaphore) {
                        mSemaphore.increaseLifeByGrainCount(4);
                    }
                    // The payload is divided by the bytes remaining after the server's offset: a
                    // payload of 500 with a full size of 2000 and an offset of 1000 gives 0.5.
                    float percent = (float) payload / (mFullByteCount - mByteOffset);
                    mTransferCallbacks.fileTransferProgress(percent);
                    break;
                }
                case GR4JNIWrapper.EventTransferSendInterrupt:
                    // To be handled after switch statement.
                    mTransferCallbacks.fileTransferFinished(false, TransferCallbacks.Result.FailInterrupted);
                    responseCode = GR4Manager.ManagerResponse.AffectedAndFinished;
                    break;
                default:
                    // An unrecognised event with a matching ID is still returned as
                    // AffectedAndContinuing.
                    Log.e(TAG, "Unknown transfer event occurred! Programmer, deal with this: event type " + transfer_error_code);
                    break;
            }

            Log.i(TAG, "Transfer event " + transferCode + " for server ID " + transferServerID + " with int value " + payload);
        } else {
            Log.d(TAG, "File manager not responding to transfer event for server ID " + transferServerID + " (current ID = " + currentServerID + ") - event code " + transfer_error_code + ", int value " + payload);
        }

        // Cleanup runs after the switch, once the callback has already been told the outcome.
        if (responseCode == GR4Manager.ManagerResponse.AffectedAndFinished) {
            // Transfer has completed, successfully or otherwise
            // Transfer-specific responses have been passed to the transfer callback. We just need to flag to the parent manager that this particular sequence has finished.
            finishAndUnblock();
        }

        return responseCode;

    }


}
