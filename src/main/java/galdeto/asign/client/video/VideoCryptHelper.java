/*
 * Decrypts or encrypts one VideoEntity in place for an Activity, with this object as the task's
 * delegate. startDecryption and startEncryption check the entity's on-disk state and either report
 * failure at once or launch the matching task. The task's callbacks show a horizontal progress
 * dialog whose cancel button cancels the task, move the task's output file to a fresh unique name,
 * delete the other copy, and rewrite the entity's file name and decrypted flag in
 * ObservationDatabase while its id is locked. Each outcome ends in a cryptHelperFinished call on
 * the listener.
 */
package galdeto.asign.client.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.media.FileManager;

import java.io.File;
import java.util.Date;

/**
 * VideoCryptHelper is a wrapper for common dialog-using video de/encryption needs.
 * It manages a progress dialog and the file system for both moving the decrypted file and updating the database model.
 */
public class VideoCryptHelper implements VideoCrypterTask.Delegate{

    private static final String TAG = "VideoCryptHelper";

    public interface Listener {
        void cryptHelperFinished(VideoCryptHelper helper, boolean success);
    }

    private Activity mActivity;
    /**
     * Replaced by a fresh copy loaded from the database after a successful move.
     */
    private VideoEntity mVideo;
    private Listener mListener;
    /**
     * Created in onPreExecute; onProgress uses it without a null check, so progress is expected
     * only after onPreExecute.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Cleared when the user cancels the dialog, so a second cancel does nothing.
     */
    private VideoCrypterTask mCryptTask;

    public VideoCryptHelper(Activity activity, VideoEntity video, Listener listener) {
        mVideo = video;
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The entity must be encrypted on disk; otherwise the listener hears false at once and no task
     * starts.
     */
    public void startDecryption() {
        if( mVideo.isDecryptedOnDisk() ) {
            Log.i(TAG,"Decryption for video that's already decrypted makes no sense");
            mListener.cryptHelperFinished(this,false);
        }
        else
            mCryptTask = VideoDecrypterTask.buildTaskAndRun(mVideo, mActivity, null, this);
    }

    /**
     * The reverse precondition: the entity must be decrypted on disk.
     */
    public void startEncryption() {
        if( !mVideo.isDecryptedOnDisk() ) {
            Log.i(TAG,"Encryption for video that's already decrypted makes no sense");
            mListener.cryptHelperFinished(this,false);
        }
        else
            mCryptTask = VideoEncrypterTask.buildTaskAndRun(mVideo, mActivity, this);
    }

    /**
     * Moves the task's decrypted cache file into the media path under a new unique mp4 name. When
     * renameTo fails, the encrypted original, the cache file and the database row stay as they
     * were, and the listener hears false.
     */
    private void finishDecryption(VideoDecrypterTask decryptor) {
        // the new/final filename of the video
        String finalFileName = FileManager.uniqueMediaFilenameForTime("mp4", (new Date()).getTime());
        String finalFile = FileManager.getMediaPath()+"/"+finalFileName;

        File destinationFile = new File(finalFile);

        // move the file
        File cacheFile = new File (decryptor.decryptedVideoFilePath());
        // The rename comes before deleting the encrypted original, so a failed move never leaves
        // the entity with no file.
        boolean move_success = cacheFile.renameTo(destinationFile);

        // update the model
        if (move_success) {
            Log.d(TAG,"Successfully moved decrypted file to " + destinationFile + ", updating video entity");

            // delete the encrypted file
            String encryptedVideoName = mVideo.getFileName();
            (FileManager.getInstance(mActivity)).removeFile(encryptedVideoName);

            // The row is locked and reloaded by id so that the store writes the latest stored
            // fields with only the file name and flag changed, not the helper's older in-memory
            // copy.
            ObservationDatabase.getInstance(mActivity).lockForID(mVideo.getId());
            mVideo = (VideoEntity) ObservationDatabase.getInstance(mActivity).findById(mVideo.getId(), BaseDatabase.FilterCriteria.None);
            mVideo.setFileName(destinationFile.getName());
            mVideo.setIsDecryptedOnDisk(true);
            ObservationDatabase.getInstance(mActivity).store(mVideo);
            ObservationDatabase.getInstance(mActivity).unlockForID(mVideo.getId());
        } else {
            Log.e(TAG, "Failed to rename file " + cacheFile + " to file " + destinationFile);
        }

        // end progress
        if (null != mProgressDialog) mProgressDialog.dismiss();

        // notify caller
        mListener.cryptHelperFinished(this, move_success);
    }

    /**
     * Renames the task's encrypted output to a new unique name through FileManager; the decrypted
     * copy is deleted only after that succeeds.
     */
    private void finishEncryption(VideoEncrypterTask encryptor) {
        // the new/final filename of the video
        String finalFileName = FileManager.uniqueMediaFilenameForTime("mp4", (new Date()).getTime());

        boolean move_success = FileManager.getInstance(mActivity).getEncryptedFile(encryptor.encryptedVideoFileName()).renameTo(finalFileName);

        // update the model
        if (move_success) {
            Log.d(TAG,"Successfully moved encrypted file to " + finalFileName + ", updating video entity");

            // delete the decrypted file
            String decryptedVideoName = mVideo.getFileName();
            // Same location that finishDecryption moves decrypted files to.
            File decryptedFile = new File(FileManager.getMediaPath() + "/" + decryptedVideoName);
            decryptedFile.delete();

            ObservationDatabase.getInstance(mActivity).lockForID(mVideo.getId());
            mVideo = (VideoEntity) ObservationDatabase.getInstance(mActivity).findById(mVideo.getId(), BaseDatabase.FilterCriteria.None);
            mVideo.setFileName(finalFileName);
            mVideo.setIsDecryptedOnDisk(false);
            ObservationDatabase.getInstance(mActivity).store(mVideo);
            ObservationDatabase.getInstance(mActivity).unlockForID(mVideo.getId());
        } else {
            Log.e(TAG, "Failed to rename file " + encryptor.encryptedVideoFileName() + " to file " + finalFileName);
        }

        // end progress
        if (null != mProgressDialog) mProgressDialog.dismiss();

        // notify caller
        mListener.cryptHelperFinished(this, move_success);
    }

    /** VideoCrypterTask.Delegate */

    @Override
    public void onPreExecute(VideoCrypterTask videoCrypterTask) {
        // Max is 100, so onProgress turns a normalised value into a percentage, e.g. 0.37 becomes
        // 37.
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMax(100);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (videoCrypterTask.getCryptType() == VideoCrypterTask.CryptType.Decryption) {
            mProgressDialog.setMessage(mActivity.getString(R.string.video_decrypting_message));
        } else {
            mProgressDialog.setMessage(mActivity.getString(R.string.video_encrypting_message));
        }
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mCryptTask) {
                    // cancel(false) does not interrupt the running work; the task then reports
                    // through onCancelled rather than onPostExecute.
                    mCryptTask.cancel(false);
                    mCryptTask = null;
                }
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void onProgress(VideoCrypterTask videoCrypterTask, float progressNormalised) {
        mProgressDialog.setProgress((int)(progressNormalised * mProgressDialog.getMax()));
    }

    @Override
    public void onCancelled(VideoCrypterTask videoCrypterTask) {
        Log.w(TAG,"Decryption cancelled");
        if (null != mProgressDialog) mProgressDialog.cancel();
        mListener.cryptHelperFinished(this, false);
    }

    @Override
    public void onCryptFailure(VideoCrypterTask videoCrypterTask) {
        Log.e(TAG,videoCrypterTask.getCryptType().toString()+" failed");
        if (null != mProgressDialog) mProgressDialog.cancel();
        mListener.cryptHelperFinished(this, false);
    }

    @Override
    public void onPostExecute(VideoCrypterTask videoCrypterTask) {
        // The crypt type picks the finishing step, and each cast matches the task class that
        // startDecryption or startEncryption built.
        if (videoCrypterTask.getCryptType() == VideoCrypterTask.CryptType.Decryption) {
            finishDecryption((VideoDecrypterTask) videoCrypterTask);
        } else {
            finishEncryption((VideoEncrypterTask) videoCrypterTask);
        }
    }
}
