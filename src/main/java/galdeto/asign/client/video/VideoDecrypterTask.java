/*
 * Makes a plaintext copy of a video entity's encrypted file in the hidden temp folder and reports
 * progress as a fraction from 0 to 1. If the entity is already decrypted in the media folder, it
 * copies nothing. The two factories fill the inherited fields and mVideoPath. One starts the task
 * in the background; the other runs it on the calling thread through executeSynchronous.
 * performTask writes to mVideoPath, and decryptedVideoFilePath reports where the playable file is.
 * A failure sets mFailed, and cancelling deletes the partial copy.
 */
package galdeto.asign.client.video;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoDecrypterTask extends VideoCrypterTask {
    private static final String TAG = "VideoDecrypterTask";

    private String mVideoPath;

    /**
     * Folder for decrypted copies; both factories and deleteCachedDecryptedVideo build their paths
     * under it.
     */
    public static String getFolder() {
        return FileManager.getHiddenTempPath();
    }

    /**
     * A non-null filename replaces the entity's own name in the output path, so "clip.mp4" gives
     * getFolder() + "/clip.mp4"; null falls back to ve.getFileName().
     */
    public static VideoDecrypterTask buildTaskAndRun(VideoEntity ve, Context context, String filename, Delegate delegate) {
        VideoDecrypterTask task = new VideoDecrypterTask();

        task.mCryptType = CryptType.Decryption;
        task.mEntity = ve;
        task.mDelegate = delegate;
        task.mContext = context;
        if (filename != null) {
            task.mVideoPath = getFolder() + "/" + filename;
        } else {
            task.mVideoPath = getFolder() + "/" + ve.getFileName();
        }

        task.execute();
        return task;
    }

    /**
     * Same setup as buildTaskAndRun, but the work finishes before this returns, so the caller can
     * read decryptedVideoFilePath straight away.
     */
    public static VideoDecrypterTask buildTaskAndRunSync(VideoEntity ve, Context context, String filename, Delegate delegate) {
        VideoDecrypterTask task = new VideoDecrypterTask();

        task.mCryptType = CryptType.Decryption;
        task.mEntity = ve;
        task.mDelegate = delegate;
        task.mContext = context;
        if (filename != null) {
            task.mVideoPath = getFolder() + "/" + filename;
        } else {
            task.mVideoPath = getFolder() + "/" + ve.getFileName();
        }

        task.executeSynchronous();
        return task;
    }

    /**
     * Only looks for a copy named after the entity's file name, so a copy written under a custom
     * filename is not matched. Returns false when delete() fails or no such file exists.
     */
    public static boolean deleteCachedDecryptedVideo(VideoEntity entity) {
        File videoFile = new File(getFolder() + "/" + entity.getFileName());
        if (videoFile.delete()) {
            Log.i(TAG, "Deleted cached decrypted video " + entity.getFileName());
            return true;
        }
        return false;
    }

    /**
     * For an entity already decrypted on disk, performTask writes nothing, so the path points at
     * the media folder copy instead of mVideoPath.
     */
    public String decryptedVideoFilePath() {
        if (mEntity.isDecryptedOnDisk()) {
            return FileManager.getMediaPath() + "/" + mEntity.getFileName();
        } else {
            return mVideoPath;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        performTask(true);
        return null;
    }

    /**
     * Calls the superclass hooks directly so the same before and after steps run as in a
     * background run; onCancelled replaces onPostExecute when the task was cancelled.
     */
    public void executeSynchronous() {
        super.onPreExecute();
        performTask(false);

        if (!isCancelled()) {
            super.onPostExecute(null);
        } else {
            super.onCancelled(null);
        }
    }

    /**
     * The background path passes true and publishes progress; the synchronous path calls
     * onProgressUpdate directly on the current thread.
     */
    private void showProgress(boolean publishes, float progress) {
        if (publishes) {
            publishProgress(progress);
        } else {
            onProgressUpdate(progress);
        }
    }

    private void performTask(boolean publishes) {
        boolean mDecryptedAlreadyOnDisk = false;
        if (mEntity.isDecryptedOnDisk()) {
            // Don't need to decrypt; just use the same file that the models all point at
            mDecryptedAlreadyOnDisk = true;
            Log.d(getTag(), "This video entity already persistently decrypted.");
        }

        if (!mDecryptedAlreadyOnDisk) {
            FileManager.EncryptedFile encryptedVideoFile = FileManager.getInstance(mContext).getEntityFile(mEntity);
            InputStream encryptedStream = null;
            OutputStream decryptedStream = null;
            float totalRead = 0.0f;

            try {
                encryptedStream = encryptedVideoFile.openForReading();
                // FileOutputStream truncates any existing file at mVideoPath, so an earlier copy
                // with the same name is overwritten.
                decryptedStream = new BufferedOutputStream(new FileOutputStream(mVideoPath));
                byte[] buffer = new byte[8192];

                showProgress(publishes, 0.0f);
                int read;
                while ((read = encryptedStream.read(buffer)) > 0) {
                    totalRead += read;

                    decryptedStream.write(buffer, 0, read);
                    // Divides bytes read from the decrypting stream by the encrypted file's size
                    // on disk; for example, 8192 bytes of an 81920-byte file gives 0.1. The
                    // explicit 1.0f after the loop reports completion whatever this ratio ends at.
                    showProgress(publishes, totalRead / (float) encryptedVideoFile.getFile().length());

                    // Checked after each chunk is written, so at most one more buffer reaches the
                    // file after a cancel.
                    if (isCancelled()) {
                        Log.d(getTag(), "Cancelled decryption of video!");
                        break;
                    }
                }

                // Flushes the buffered bytes before the file is deleted or the streams are closed.
                decryptedStream.flush();
                if (isCancelled()) {
                    new File(mVideoPath).delete();  // Delete the half-decrypted video file
                } else {
                    showProgress(publishes, 1.0f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mFailed = true;
            } finally {
                // Runs on success, cancel and failure alike, so both streams are released even
                // when opening the output failed.
                StreamCloser.close(encryptedStream);
                StreamCloser.close(decryptedStream);
            }
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
