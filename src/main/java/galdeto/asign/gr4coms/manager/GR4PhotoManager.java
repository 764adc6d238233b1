/*
 * Follows the upload of one photo over the photo protocol. sendPhotoMetadata records the photo's
 * database ID, the start time, a fresh semaphore and whether a preview transfer should follow.
 * While alive, receiveResponse checks photo packets against that photo. An accepted preview
 * response stores the server UID, and a preview status records whether the preview reached the
 * server. handlePhotoTransferRequest serves a preview request by finding the photo through its
 * server UID and sending its preview file. A finishing response or a problem event clears alive,
 * and unblock releases one waiting thread.
 */
package galdeto.asign.gr4coms.manager;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.gr4coms.GR4JNIWrapper;
import galdeto.asign.gr4coms.GR4ResponseDeserialiser;

import java.util.concurrent.Semaphore;

/**
 * Manages the photo related communications to the server.
 *
 * !!! ATTENTION !!!
 * You MUST make a new instance of this for every photo you wish to send.
 *
 * It isn't thread safe to use it more than once before it has retired.
 * Use of it to transfer more than one photo will result in this object
 * just aborting and failing from the very start, leaving the photo unsent.
 *
 */
class GR4PhotoManager implements GR4Manager
{
    private static final String TAG = "GR4Photo";

    /**
     * Local database ID of the photo, -1 until sendPhotoMetadata sets it; receiveResponse reloads
     * the photo by this ID for every packet.
     */
    private long mPhotoID = -1;
    private long mROIID = -1;

    private FileManager fileManager;
    private Context mContext;

    /**
     * Gate for receiveResponse and receiveEvent. It is cleared when a response finishes the task
     * or a problem event arrives.
     */
    private boolean alive = false;
    /**
     * Decides whether accepted metadata ends the task or keeps it running for a later preview
     * status packet.
     */
    private boolean waitForPreviewTransfer = false;

    GR4PhotoManager(Context context)
    {
        mContext = context;
    }

    // CRITICAL FUNCTIONS //////////////////////////////////////////////////////

    private Semaphore mSemaphore;
    /**
     * In milliseconds; sendPhotoMetadata raises it to six times the default.
     */
    public int blockingTimeout = kDefaultTimeout;
    /**
     * Wall-clock milliseconds at sendPhotoMetadata, saved as the photo's beginSendToServerTime
     * once the server accepts the metadata.
     */
    private long mTimeStart = -1;

    // Prepares this manager for sending the photo's metadata. The metadata itself
    // is not sent from here, so this always returns false. A singular instance of
    // this class should be used for a singular sending of the data and NOTHING more.
    boolean sendPhotoMetadata(boolean willBlock, PhotoEntity entity, boolean transferAfterMetadata)
    {
        // A manager still in use refuses the call without changing any field.
        if (alive) {
            Log.e(TAG, "This photo task manager seems to already be in use - make a new one or don't use " +
                    "this again until it's finished!");
            return false;
        }

        // Make sure the preview exists before its metadata is used.
        if (entity.getPreviewFileSize() <= 0) {
            Log.w(TAG, "Was about to send photo metadata, you haven't generated the preview yet - " +
                    "generating now.");
            entity.generatePreview(mContext);
        }

        // 6 × 30000 = 180000 ms, three minutes.
        blockingTimeout = kDefaultTimeout * 6;
        mPhotoID = entity.getId();
        // Each use gets a fresh zero-permit semaphore, so no permit from an earlier use carries
        // over.
        mSemaphore = new Semaphore(0, true);
        mTimeStart = System.currentTimeMillis();

        waitForPreviewTransfer = transferAfterMetadata;

        entity.useWebp();
        entity.getLocation();

        alive = false;

        return false;
    }


    // PHOTO TRANSFER ////////////////////////////////////////////////////////////////////////////////////////////////////////

    ManagerResponse handlePhotoTransferRequest(GR4ResponseDeserialiser.PhotoTransferRequest transferRequest)
    {
        // Stays NotAffected when no photo has the requested server UID or when the transfer type
        // is not handled.
        ManagerResponse response = ManagerResponse.NotAffected;

        switch (transferRequest.transferType) {

            case GR4JNIWrapper.CapPhoto.TransferTypePreview: {
                ObservationDatabase db = ObservationDatabase.getInstance();
                // The lookup goes by the server UID in the request, not by mPhotoID, so the
                // request is served for whichever stored photo carries that UID.
                final Entity entity = db.findByServerOriginalUID(transferRequest.signID, BaseDatabase.FilterCriteria.None, false);

                if (entity == null || !(entity instanceof PhotoEntity))
                    break;

                // The upload's result arrives later in the callbacks below, so the request is
                // reported as still in progress.
                response = ManagerResponse.AffectedAndContinuing;
                PhotoEntity photoEntity = (PhotoEntity)entity;

                // The preview may not have been generated yet, so do so now.
                boolean useWebp = photoEntity.useWebp();
                int ftype = (useWebp) ? GR4JNIWrapper.CapPhoto.PPhotoImgTypeWebP : GR4JNIWrapper.CapPhoto.PPhotoImgTypeJPEG;

                // The returned path is the file sent. It is deleted in fileTransferFinished
                // whether or not the upload worked.
                String path = photoEntity.generatePreview(mContext);

                // The request's id and position are passed on to the sender unchanged.
                GR4Client.getInstance().sendPhotoFile(
                        false,
                        path,
                        transferRequest.id,
                        ftype,
                        transferRequest.position,
                        new GR4FileSendManager.TransferCallbacks() {
                            @Override
                            public void fileTransferStarted() {
                                Log.d(TAG, "Photo PREVIEW upload started.");
                            }

                            @Override
                            public void fileTransferRateUpdate(int br) {
                            }

                            @Override
                            public void fileTransferProgress(float progr) {
                                Log.d(TAG, "Photo PREVIEW upload progress: " + progr);
                            }

                            @Override
                            public void fileTransferFinished(boolean succ, Result res) {
                                Log.d(TAG, "Photo PREVIEW upload finished. Success = " + succ);
                                long timeNow = System.currentTimeMillis();

                                PhotoEntity photoEntity = (PhotoEntity)entity;
                                photoEntity.deletePreviewFile();
                                if (succ) {
                                    // The entity is read again under its ID lock, so the stored
                                    // copy changes only in its upload time and not with stale
                                    // fields from the captured entity.
                                    db.lockForID(entity.getId());
                                    PhotoEntity entity2 = (PhotoEntity)db.findById(entity.getId(), BaseDatabase.FilterCriteria.None);
                                    entity2.setUploadedTime(timeNow);
                                    db.store(entity2);
                                    db.unlockForID(entity.getId());
                                }
                            }
                        }
                ); // sendPhotoFile

                break;
            }

            case GR4JNIWrapper.CapPhoto.TransferTypeOriginal: {
                Log.e(TAG, "TODO: ORIGINAL photo upload");

                break;
            }

            case GR4JNIWrapper.CapPhoto.TransferTypeROI: {
                Log.e(TAG, "TODO: ROI Request upload");

                break;
            }

            default:
                Log.e(TAG, "handlePhotoTransferRequest - Don't know how to handle photo transfer request " +
                        "type "+ transferRequest.transferType);
                break;
        }

        return response;
    }


    /**
     * Releases one permit only if some thread is waiting; getQueueLength is an estimate. With no
     * waiter nothing is stored, so a thread that begins waiting later is not released by this
     * call.
     */
    private void unblock()
    {
        if (mSemaphore.getQueueLength() > 0) {
            Log.d(TAG, "UNBLOCKING: semaphore count " + mSemaphore.getQueueLength());
            mSemaphore.release();
        }
    }

    // VIRTUAL /////////////////////////////////////////////////////////////////

    @Override
    public ManagerResponse receiveResponse(int family, int type, int status, String incoming)
    {
        // We've gotta be awake and the packet must be a photo one to proceed
        if (!alive || family != GR4JNIWrapper.CapTypePhoto)
            return ManagerResponse.NotAffected;

        // Stays NotAffected for a status packet about another photo, for PPhotoReqTransfer and for
        // unknown packet types.
        ManagerResponse response = ManagerResponse.NotAffected;

        // Look up the photo this manager is sending; the responses are checked against it.
        ObservationDatabase db = ObservationDatabase.getInstance();
        PhotoEntity entity = (PhotoEntity)db.findById(mPhotoID, BaseDatabase.FilterCriteria.None);

        if (entity == null) {
            Log.e(TAG, "Photo retrieved for response = null.. the database has lost the photo " +
                    "in the meantime? Aborting.");
            return ManagerResponse.AffectedAndFinished;
        }

        switch (type) {
            case GR4JNIWrapper.CapPhoto.PPhotoStatusPreview: { // PPhotoStatusPreview
                // The deserialiser returns null when the payload cannot be read as a transfer
                // request.
                GR4ResponseDeserialiser.PhotoTransferRequest transferRequest = (GR4ResponseDeserialiser.PhotoTransferRequest)GR4ResponseDeserialiser.deserialise(incoming, family, type);

                if (transferRequest == null) {
                    Log.w(TAG, "PPhotoStatusPreview returned unusable null response - bailing.");
                    response = ManagerResponse.AffectedAndFinished;
                    break;
                }

                // A status for another photo is left unclaimed, so this manager stays alive for
                // its own.
                if (transferRequest.signID != entity.serverOriginalUID) {
                    Log.w(TAG, "PPhotoStatusPreview somehow got a signID "+ transferRequest.signID
                        +" which doesn't correlate with our expected one "+ entity.serverOriginalUID);
                    response = ManagerResponse.NotAffected;
                    break;
                }

                Log.d(TAG, "PPhotoStatusPreview responded finally with response " + transferRequest.transferStatus);
                // Any status for this photo ends the task, success or not.
                response = ManagerResponse.AffectedAndFinished;

                if (transferRequest.transferStatus == GR4JNIWrapper.CapPhoto.TransferStatusSuccess) {
                    // If transfer succeeded, mark preview as sent in the database.
                    db.lockForID(entity.getId());
                    // Read again under the lock so only the preview-sent flag changes on the
                    // stored record.
                    PhotoEntity entity2 = (PhotoEntity)db.findById(entity.getId(), BaseDatabase.FilterCriteria.None);
                    entity2.setPreviewWasSent(true);
                    db.store(entity2);
                    db.unlockForID(entity.getId());
                } else {
                    Log.e(TAG, "PPhotoStatusPreview result was no good - value " + transferRequest.transferStatus
                        + ", server issue?");

                    // The toast shows the raw TransferStatus code.
                    GlobalToaster.makeErrorToast("Error sending photo preview. Server may have errors - TransferStatus error " +
                            "code is " + transferRequest.transferStatus,
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                    // Some error while trying to send the data - clear the uploaded time.
                    db.lockForID(entity.getId());
                    entity.setUploadedTime(-1);
                    db.store(entity);
                    db.unlockForID(entity.getId());
                }

                break;
            }
            case GR4JNIWrapper.CapPhoto.PPhotoReqTransfer: {
                // Nothing to do for this packet type.
                break;
            }
            case GR4JNIWrapper.CapPhoto.PPhotoPreviewResponse: { // PPhotoPreviewResponse
                GR4ResponseDeserialiser.PhotoPreviewResponse previewResponse = (GR4ResponseDeserialiser.PhotoPreviewResponse)GR4ResponseDeserialiser.deserialise(incoming, family, type);

                if (previewResponse == null) {
                    Log.w(TAG, "PPhotoPreviewResponse returned unusable null response - bailing.");
                    return ManagerResponse.AffectedAndFinished;
                }

                // The reply belongs to this photo only when its hash equals the entity's signature
                // exactly; a mismatch ends the task.
                if (entity.getSignature().compareTo(previewResponse.hash) != 0) {
                    Log.w(TAG, "PPhotoPreviewResponse returned unusable hash '" + previewResponse.hash + "' - bailing.");
                    response = ManagerResponse.AffectedAndFinished;
                } else if (previewResponse.reply == GR4JNIWrapper.CapPhoto.ReplyAccepted) {
                    // Preview metadata was accepted. Store the server's UID for this photo.
                    db.lockForID(entity.getId());
                    // Read again under the lock so the stored record gains only the server UID and
                    // start time.
                    PhotoEntity entity2 = (PhotoEntity)db.findById(mPhotoID, BaseDatabase.FilterCriteria.None);
                    entity2.serverOriginalUID = previewResponse.signID;
                    entity2.beginSendToServerTime = mTimeStart;
                    db.store(entity2);
                    db.unlockForID(entity2.getId());

                    Log.d(TAG, "Metadata for photo preview sent successfully!");

                    // Metadata is sent! Keep going if the preview transfer is still to come.
                    if (waitForPreviewTransfer) {
                        // Keeping alive lets the PPhotoStatusPreview that follows the preview
                        // transfer still be matched against this photo.
                        response = ManagerResponse.AffectedAndContinuing;

                        Log.e(TAG, "DEBUG: Waiting on transfer after metadata was successfully sent.");
                    } else {
                        response = ManagerResponse.AffectedAndFinished;
                    }

                } else {
                    // Any reply other than ReplyAccepted is a rejection.
                    Log.e(TAG, "Metadata for photo preview failed to send!!");

                    GlobalToaster.makeErrorToast(mContext.getString(R.string.entity_upload_rejected),
                            Gravity.BOTTOM);

                    // Metadata is bunked. Unblock as a non-sending failure.
                    response = ManagerResponse.AffectedAndFinished;
                }

                break;
            }
            default: {
                Log.e(TAG, "Got un-dealt-with packetType "+ type +" in GR4PhotoManager receiveResponse");
                break;
            }
        }

        // Only a finishing response clears alive and releases a waiter; a continuing or unclaimed
        // packet leaves the task running.
        if (response == ManagerResponse.AffectedAndFinished) {
            alive = false;
            unblock();
        }

        return response;
    }

    @Override
    public ManagerResponse receiveEvent(int eventID)
    {
        // Nothing is in progress.
        if (!alive)
            return ManagerResponse.AffectedAndFinished;

        // Event IDs 2, 3 and 4 set a problem code; every other ID leaves it at 1 and the task
        // keeps running.
        int photoEvent = 1; // 1 means no problem

        switch (eventID) {
            case 2: photoEvent = 6; break;
            case 3: photoEvent = 6; break;
            case 4: photoEvent = 600; break;
        }

        // A fatal event happened while sending, so abort and release any waiter.
        if (photoEvent != 1) {
            Log.e(TAG, "Got problematic event - " + photoEvent + " - aborting and unblocking.");

            alive = false;
            unblock();
        }

        // After an abort this is AffectedAndFinished; an unrelated event returns NotAffected.
        return alive ? ManagerResponse.NotAffected : ManagerResponse.AffectedAndFinished;
    }

    boolean sendManualROI()
    {
        return false;
    }
}
