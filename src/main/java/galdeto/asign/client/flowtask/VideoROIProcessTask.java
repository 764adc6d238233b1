/*
 * Turns a stored video region-of-interest request into an uploaded clip. execute() loads the ROI
 * and its source video from the databases and rejects already-sent, orphaned or wrongly typed
 * records. It then cuts a clip with VideoClipper, unless a hashed clip file already exists, and
 * records the clip's name, size and MD5 in the ROI row before handing over to uploadClip().
 * uploadClip() tries to get a GR4 connection, sends the ROI metadata once, re-reads the row to see
 * whether the server accepted it, then sends the clip file and stamps sendFinishedDate when the
 * transfer reports OK. ROI rows are re-read inside lockForID/unlockForID before being stored, and
 * progress and outcome go out through the FlowTask announce methods.
 */
package galdeto.asign.client.flowtask;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.rois.VideoROI;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.video.VideoClipper;
import galdeto.asign.gr4coms.manager.GR4Client;
import galdeto.asign.gr4coms.manager.GR4FileSendManager;

import java.io.File;

public class VideoROIProcessTask
        extends FlowTask
{
    private static final String TAG = "VideoROITask";

    private Context mContext = null;

    /**
     * Database key of the ROI row; the ROI object itself is fetched again by this ID at several
     * points rather than reused from memory.
     */
    private long mROIID = -1;
    /**
     * This and mVideo are set to null in execute() when the pair is unusable, which routes the
     * task into the failure branch after announceTaskBegin().
     */
    private VideoROI mROI = null;
    private VideoEntity mVideo = null;

    /**
     * Set by the clipper's success callback and read right after createClip() returns, so
     * finalising happens only if that callback fired before the call returned.
     */
    private boolean isFFMPEGSuccessful = false;


    public VideoROIProcessTask(Context context, long roiID)
    {
        mContext = context;
        mROIID = roiID;
        // This description is what the task reports until clip creation or sending replaces it.
        mDescription = "Preparing Original Video for Video ROI Request";
    }


    void execute()
    {
        // Get the ROI object
        mROI = (VideoROI)ROIDatabase.getInstance().findByID(mROIID);
        // And the video for which it's needed
        mVideo = (VideoEntity)ObservationDatabase.getInstance().findById(mROI.observationID, BaseDatabase.FilterCriteria.None);

        // Checked before announceTaskBegin(), so an already-finished ROI ends as Cancelled without
        // ever reporting a start.
        if (mROI.sendFinishedDate > 0)
        {
            Log.w (TAG, "Got video ROI " + mROI.getID() + " that was already sent to server - not sending again!");
            Error e = new Error();
            e.code = Result.Cancelled;
            announceTaskFinish(false, e);

            return;
        }

        if (mVideo == null)
        {
            Log.e(TAG, "Video for ROI " + mROI.getID() + " doesn't exist any more in the database! Cleaning up corrupt data");
            // An ROI whose observation no longer exists is deleted under the ROI lock, since
            // nothing could ever be clipped from it.
            ROIDatabase.getInstance().lockForID(mROIID);
            ROIDatabase.getInstance().remove(mROI);
            ROIDatabase.getInstance().unlockForID(mROIID);
            mROI = null;
        }
        else if ((mROI.type != Entity.Type.VIDEO) || (mVideo.getType() != Entity.Type.VIDEO))
        {
            Log.e(TAG, "Entity or ROI has wrong type (want video) - Entity.type = " + mVideo.getType() +
                    ", ROI.type = " + mROI.type);
            mVideo = null;
            mROI = null;
        }

        // Begin is announced even for the unusable cases above, so they still get a matching
        // Failed finish in the final else branch.
        announceTaskBegin();

        if ((mROI != null) && (mVideo != null))
        {
            boolean need_to_create_vid = true;

            // Do we already have a hash for the video file? If so, don't try to create the clip file
            if ((mROI.filename != null) && (mROI.hashMD5 != null) && (new File(VideoROI.filePathForROIFile(mROI.filename)).exists()))
            {
                need_to_create_vid = false;
                Log.d(TAG, "Already got clip for ROI - hash = " + mROI.hashMD5);
                // A reused clip goes to uploadClip() without the logged-in check used after a
                // fresh clip; uploadClip() tries a login itself.
                uploadClip();
            }

            if (need_to_create_vid)
            {
                // Start creating the clip!
                String roiFilename = mVideo.getFileName() + ".ROI" + mROI.serverROIID + ".mp4";

                // Name example: a video file named obs.mp4 with serverROIID 12 yields
                // obs.mp4.ROI12.mp4, turned into a full path by filePathForROIFile.
                VideoClipper clipper = new VideoClipper(mVideo, mContext);
                clipper.createClip(false, VideoROI.filePathForROIFile(roiFilename),
                        mROI.getTimeStartMs(), mROI.getTimeEndMs(),
                        mROI.getPixelWidth(), mROI.getPixelHeight(), mROI.getFramerate(), mROI.getBitrate(),
                        new VideoClipper.Delegate()
                {
                    @Override
                    public void clipperDecryptionBegins()
                    {
                    }

                    @Override
                    public void clipperDecryptionFinished(boolean success)
                    {
                        // Decryption finishing, whatever the success value, switches the
                        // description and resets progress to 0 for the encoding phase.
                        mDescription = "Creating Clip for Video ROI Request";
                        announceProgress(0.0f);
                    }

                    @Override
                    public void clipperDecryptionProgress(float percentComplete)
                    {
                        announceProgress(percentComplete);
                    }

                    @Override
                    public void clipperDecryptionCancelled()
                    {
                        // Cancelling decryption ends the task as Cancelled; isFFMPEGSuccessful
                        // stays false, so no finalising follows createClip().
                        Error e = new Error();
                        e.code = Result.Cancelled;
                        announceTaskFinish(false, e);
                    }

                    @Override
                    public void clipperFFMPEGProgress(float percentComplete)
                    {
                        // Full progress is only announced once the clip has been finalised
                        if (percentComplete == 1.0f)
                            percentComplete = 0.99f;

                        // Example: an FFMPEG value of 1.0 is reported as 0.99, and 1.0 is
                        // announced only when finalising starts.
                        announceProgress(percentComplete);
                    }

                    @Override
                    public void clipperFFMPEGSuccess()
                    {
                        // Set a flag that ffmpeg was successful
                        isFFMPEGSuccessful = true;
                    }

                    @Override
                    public void clipperFFMPEGFailure(int code)
                    {
                        // Failure finishes the task as Failed here, and because the flag stays
                        // false the code after createClip() does nothing more.
                        Error e = new Error();
                        e.code = Result.Failed;
                        announceTaskFinish(false, e);

                        GlobalToaster.makeErrorToast(mContext.getString(R.string.video_clip_roi_create_failed), Gravity.TOP);
                    }
                });

                // Only finalise the DB with info about the original file, once we've successfully created the clip.
                if (isFFMPEGSuccessful)
                {
                    File roiFile = new File(VideoROI.filePathForROIFile(roiFilename));
                    mDescription = "Finalising Clip for Video ROI Request";
                    announceProgress(1.0f);

                    // Successfully created the clip - now persist DB data for it!
                    ROIDatabase.getInstance().lockForID(mROIID);

                    // The row is re-read under the lock instead of storing mROI, so fields written
                    // elsewhere since the task started are kept.
                    VideoROI freshROI = (VideoROI) ROIDatabase.getInstance().findByID(mROIID);
                    // When the re-read row is missing or has observationID -1, nothing is stored
                    // and the clip file stays on disk, but upload is still attempted below.
                    if (freshROI != null && freshROI.observationID != -1)
                    {
                        // DB has a non-(-1) value for the obervation ID - we got it afresh from the DB correctly
                        mROI = freshROI;
                        // Everything is relative to the video ROI file now of course, get the new file size etc.
                        mROI.filename = roiFilename;
                        mROI.fileSize = roiFile.length();
                        // The filename and MD5 stored here are what let a later run skip clip
                        // creation through the reuse check above.
                        mROI.hashMD5 = Hash.hashFile(VideoROI.filePathForROIFile(roiFilename));

                        ROIDatabase.getInstance().store(mROI);
                    }
                    else
                    {
                        Log.e(TAG, "Whoops - couldn't pull our VideoROI afresh, what we got back has observationID = -1.");
                    }

                    // Released before uploading; the transfer callback takes the lock again for
                    // its own update.
                    ROIDatabase.getInstance().unlockForID(mROIID);

                    // Start sending finished clip ROI to server
                    if (UserPreferences.sharedPrefs().isLoggedIn())
                    {
                        uploadClip();
                    }
                    else
                    {
                        // Not logged in: the clip and its database data are kept, but the task is
                        // reported Failed without uploading.
                        Error e = new Error();
                        e.code = Result.Failed;
                        announceTaskFinish(false, e);
                    }
                }
            }
        }
        else
        {
            // Reached when the video was missing or either record was not of type VIDEO.
            Log.e(TAG, "Not able to execute");
            Error e = new Error();
            e.code = Result.Failed;
            announceTaskFinish(false, e);
        }
    }


    // This task cannot be cancelled
    public boolean canBeCancelled()
    {
        return false;
    }


    /**
     * Starts at 1 in each uploadClip() call and is overwritten only by the metadata failure
     * callback with the server's response code; it is compared against 4 once the ROI is re-read.
     */
    private int mMetaSendResponse;

    /**
     * Blocks the calling thread: it sleeps, may start a login, sends metadata, then hands the file
     * to GR4, and every path through it ends with announceTaskFinish.
     */
    private void uploadClip()
    {
        // Wait a second before sending
        SystemClock.sleep(1000);

        // Start sending the clip, first the metadata on the ROI
        if (!GR4Client.getInstance().isConnected())
        {
            Log.d (TAG, "Not connected to GR4!");
            // Try to connect
            UserPreferences prefs = UserPreferences.sharedPrefs();
            // The login result is neither awaited nor checked; the callbacks only log or toast,
            // and sending continues below either way.
            GR4Client.getInstance().login(true,
                                          prefs.userName(), prefs.password(),
                                            new GR4Client.ResponseCallbacks()
            {
                @Override
                public void success(GR4Client.ResponseData responseOrNull)
                {
                    Log.d (TAG, "Wasn't connected to GR4 - connected now");
                }

                @Override
                public void failure(GR4Client.ResponseData responseOrNull)
                {
                    Log.e (TAG, "Couldn't connect to GR4 to send video!");
                    GlobalToaster.makeErrorToast(mContext.getString(R.string.video_clip_roi_send_failed), Gravity.TOP);
                }
            });
        }

        // Defaults to Failed; the transfer callback sets the code of this same object to OK, so
        // the finish report carries OK only if that callback has already run.
        final Error error = new Error();
        error.code = Result.Failed;
        mDescription = "Sending Clip for Video ROI Request";
        announceProgress(0.0f);

        // Whether the ROI meta send began
        boolean clipmetaSendBegan = true;
        // Begin sending
        mMetaSendResponse = 1;

        // Metadata is sent only if its send has never begun; when sendBeginDate is already set
        // this is skipped and clipmetaSendBegan stays true.
        if (mROI.sendBeginDate == 0)
        {
            Log.i(TAG, "Sending video clip ROI METADATA, as not sent before!");
            // A false return means the send could not be started, which leads straight to the
            // failure log at the end.
            clipmetaSendBegan = GR4Client.getInstance().sendVideoClipROIMeta(true, mROI, new GR4Client.ResponseCallbacks()
            {
                @Override
                public void success(GR4Client.ResponseData responseOrNull)
                {
                    // This is ignored
                }

                @Override
                public void failure(GR4Client.ResponseData responseOrNull)
                {
                    mMetaSendResponse = (Integer)responseOrNull.get("kVideoMetaTaskResponseCodeKey");
                }
            });
        }

        boolean succeeded = false;

        // If we didn't get a 'false' from the send ROI metadata function - we're good!
        if (clipmetaSendBegan)
        {
            // Re-get the ROI object from the DB so we see the -updated- ROI object after clip ROI metadata upload
            mROI = (VideoROI)ROIDatabase.getInstance().findByID(mROIID);
            if (mROI == null)
            {
                Log.e(TAG, "Got to uploadClip() but failed to find ROI object - maybe the user logged out?");
                // "succeeded" is false, task is failed, and UI will clean up
            }
            else
            {
                boolean wantToSendFile = false;

                // Wanted to send the file but not yet got OK - so don't send the file!
                if (mROI.sendBeginDate <= 0)
                {
                    // For this response code the row is removed and succeeded is set true, while
                    // error keeps its Failed code.
                    if (mMetaSendResponse == 4)
                    {
                        // The server has orphaned this ROI request, so delete it from our side too.
                        wantToSendFile = false;
                        succeeded = true;

                        Log.w(TAG, "Deleting the ROI request from DB as it was orphaned by the server.");
                        ROIDatabase.getInstance().remove(mROI);
                    }
                    else
                    {
                        // Didn't get a failure, but didn't set the flag either? No idea what to do
                        Log.e (TAG, "Trying to send ROI file but didn't yet receive the OK for clip ROI metadata upload.");
                    }
                }
                else
                {
                    // A positive sendBeginDate on the re-read row means the metadata step was
                    // accepted.
                    wantToSendFile = true;
                }


                if (wantToSendFile)
                {
                    // We got a sendBeginDate (server has accepted our metadata) -- start the file upload
                    GR4Client.getInstance()
                            .sendVideoFile(true,
                                    VideoROI.filePathForROIFile(mROI.filename),
                                    mROI.serverROIID,
                                    new GR4FileSendManager.TransferCallbacks()
                    {
                        @Override
                        public void fileTransferStarted()
                        {
                            Log.d (TAG, "Video Clip ROI being sent to server");
                        }

                        @Override
                        public void fileTransferProgress(float percentageProgress)
                        {
                            announceProgress(percentageProgress);
                        }

                        @Override
                        public void fileTransferFinished(boolean success, Result result)
                        {
                            // Both the success flag and an OK result are needed before the row is
                            // marked finished.
                            if (success && (result == Result.OK))
                            {
                                GlobalToaster.makeSuccessToast(mContext.getString(R.string.video_clip_roi_sent), Gravity.TOP);

                                // Final ROI object update!
                                ROIDatabase.getInstance().lockForID(mROIID);

                                // Re-read under the lock so sendFinishedDate is added to the
                                // current row; this date is what makes a later execute() cancel
                                // instead of resending.
                                VideoROI freshROI = (VideoROI) ROIDatabase.getInstance().findByID(mROIID);
                                if (freshROI != null)
                                {
                                    freshROI.sendFinishedDate = System.currentTimeMillis();
                                    ROIDatabase.getInstance().store(freshROI);
                                }

                                ROIDatabase.getInstance().unlockForID(mROIID);

                                error.code = FlowTask.Result.OK;
                                Log.i (TAG, "Got file transfer finished with success response " + result + " for ROI ID " + mROIID);
                            }
                            else
                            {
                                Log.e (TAG, "Got file transfer finished with error response " + result + " for ROI ID " + mROIID);
                                GlobalToaster.makeErrorToast(mContext.getString(R.string.video_clip_roi_send_failed), Gravity.TOP);
                            }
                        }

                        @Override
                        public void fileTransferRateUpdate(int bytesPerSec)
                        {
                        }
                    });

                    // Set as soon as the transfer is handed off, not when it completes; the
                    // transfer outcome reaches the task only through error and the database stamp.
                    succeeded = true;
                }
            }
        }
        else
        {
            Log.e (TAG, "FAILED to send video clip ROI meta???");
        }

        announceTaskFinish(succeeded, error);
    }
}
