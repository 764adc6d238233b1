/*
 * Re-encrypts a video entity stored decrypted in the media folder into an encrypted file named
 * TEMP_FILE_NAME, publishing progress as a fraction. When the entity is not decrypted on disk,
 * nothing is written and encryptedVideoFileName returns the entity's own file name. The single
 * factory fills the inherited fields, sets the output name and starts the background run. Failures
 * set mFailed, and cancelling deletes the partial output.
 */
package galdeto.asign.client.video;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoEncrypterTask extends VideoCrypterTask {
    /**
     * Fixed name of the encrypted output; every task built by the factory writes to this same
     * name.
     */
    private static final String TEMP_FILE_NAME = "infocache_history.002.tempfile";

    private String mEncryptedVideoName;

    public static VideoEncrypterTask buildTaskAndRun(VideoEntity entity, Context context, Delegate delegate) {
        VideoEncrypterTask task = new VideoEncrypterTask();

        task.mCryptType = CryptType.Encryption;
        task.mEntity = entity;
        task.mDelegate = delegate;
        task.mContext = context;
        task.mEncryptedVideoName = TEMP_FILE_NAME;

        task.execute();
        return task;
    }

    /**
     * Returns the entity's own name when it is already stored encrypted; otherwise it returns the
     * temp name doInBackground writes.
     */
    public String encryptedVideoFileName() {
        if (!mEntity.isDecryptedOnDisk()) {
            return mEntity.getFileName();
        }
        return mEncryptedVideoName;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The flag is true when the entity is not decrypted on disk, meaning its stored file is
        // already encrypted and the copy is skipped.
        boolean mEncryptedAlreadyOnDisk = false;
        if (!mEntity.isDecryptedOnDisk()) {
            mEncryptedAlreadyOnDisk = true;
            Log.d(getTag(), "This video entity already persistently encrypted.");
        }

        if (!mEncryptedAlreadyOnDisk) {
            FileManager fm = FileManager.getInstance(mContext);
            FileManager.EncryptedFile encryptVideoFile = fm.getEncryptedFile(TEMP_FILE_NAME);
            File decryptedVideoFile = new File(FileManager.getMediaPath() + "/" + mEntity.getFileName());

            InputStream decryptedStream = null;
            OutputStream encryptedStream = null;
            float totalRead = 0.0f;

            try {
                decryptedStream = new BufferedInputStream(new FileInputStream(decryptedVideoFile));
                encryptedStream = encryptVideoFile.openForWriting();
                byte[] buffer = new byte[8192];

                publishProgress(0.0f);
                int read;
                while ((read = decryptedStream.read(buffer)) > 0) {
                    totalRead += read;

                    encryptedStream.write(buffer, 0, read);
                    // Plaintext bytes read so far over the plaintext file length; 4096 of 16384
                    // bytes gives 0.25.
                    publishProgress(totalRead / (float) decryptedVideoFile.length());

                    // Checked after each written chunk, so cancelling stops within one buffer.
                    if (isCancelled()) {
                        Log.d(getTag(), "Cancelled decryption for Video Encryption!");
                        break;
                    }
                }

                encryptedStream.flush();
                if (isCancelled()) {
                    // mEncryptedVideoName equals TEMP_FILE_NAME, as set by the factory, so this
                    // removes the partly written output.
                    fm.getEncryptedFile(mEncryptedVideoName).getFile().delete();  // Delete the half-encrypted video file
                } else {
                    publishProgress(1.0f);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mFailed = true;
            } finally {
                StreamCloser.close(decryptedStream);
                StreamCloser.close(encryptedStream);
            }
        }
        return null;
    }

    @Override
    protected String getTag() {
        return "VideoEncrypterTask";
    }
}
