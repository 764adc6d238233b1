/*
 * Turns an encrypted video entity into a clip in two stages: createClip first decrypts the entity
 * with VideoDecrypterTask and relays each decryption event to the caller's Delegate, then, once
 * decryption succeeds, hands the decrypted path and clip settings to the FFMPEG implementation and
 * starts it with this object as its listener. The FFMPEG callbacks become Delegate progress,
 * success or failure codes, and each ending callback goes through finishRun, which deletes the
 * decrypted copy and wakes a blocked sync caller. createClip sets mDelegate, totalFrames and
 * blockingSemaphore on each call, so a second call on one instance replaces the first call's
 * state.
 */
package galdeto.asign.client.video;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.entity.variants.VideoEntity;

import java.util.concurrent.Semaphore;

/**
 * The video clipper, which wraps the various stages of a clip creation.
 * This class must be supplied with an FFMPEGInterface implementer
 */
public class VideoClipper implements FFMPEGInterface.Listener {

    private static final String TAG = "VideoClipper";

    /**
     * mDelegate is set by createClip and read by the FFMPEG callbacks, which check it for null
     * because they can arrive on an instance whose createClip never ran.
     */
    private VideoEntity mEntityToClip = null;
    private Delegate mDelegate = null;
    private Context mContext;
    /**
     * Null in async mode; in sync mode it is created with zero permits on each createClip call.
     */
    private Semaphore blockingSemaphore;
    /**
     * Expected frame count of the clip, used as the denominator of FFMPEG progress.
     */
    private long totalFrames;
    private FFMPEGInterface ffmpeg;

    /**
     * Reason codes passed to Delegate.clipperFFMPEGFailure; the first three map one to one onto
     * the FFMPEG load callbacks, and FAILURE_UNKNOWN covers process failure and exceptions thrown
     * during setup.
     */
    public static final int FAILURE_ALREADY_RUNNING = 0;
    public static final int FAILURE_NOT_SUPPORTED = 1;
    public static final int FAILURE_ON_LOAD = 2;
    public static final int FAILURE_UNKNOWN = 3;

    public VideoClipper(VideoEntity entityToClip, Context context) {
        mContext = context;
        mEntityToClip = entityToClip;
        // Construction goes ahead without an implementation; it only logs here.
        if (!FFMPEGInterface.hasImplementation()) {
            Log.e(TAG,"\n\nProgrammer - you wanna use VideoClipper but you need to include asignffmpegsupport module. And then supply an FFMPEG implementation (as in ASIGN Pro)\n\n");
        }
        this.ffmpeg = FFMPEGInterface.getImplementation();
    }

    public void createClip(final boolean async, final String finalPath, final long startMillis, final long endMillis, final int pixelWidth, final int pixelHeight, final int fps,
                           final int kbitRate, final Delegate delegate) {
        mDelegate = delegate;
        // Multiplying before dividing keeps whole frames, e.g. 2000 to 12000 ms at 30 fps gives
        // 10000 * 30 / 1000 = 300, and 500 ms at 25 fps gives 12500 / 1000 = 12.
        totalFrames = (endMillis-startMillis) * fps / 1000;
        // In sync mode, a semaphore with zero permits blocks the caller until a success or failure
        // callback releases it.
        if (!async) blockingSemaphore = new Semaphore(0, true);
        else blockingSemaphore = null;

        // These callbacks use the delegate parameter, not mDelegate, and the FFMPEG stage starts
        // only from onPostExecute, so a cancelled or failed decryption never reaches FFMPEG.
        VideoCrypterTask.Delegate decryptorDelegate = new VideoCrypterTask.Delegate() {

            @Override
            public void onPreExecute(VideoCrypterTask videoCrypterTask) {
                delegate.clipperDecryptionBegins();
                Log.i(TAG,"Decryption beginning: "+async+","+finalPath+","+startMillis+","+endMillis+","+pixelWidth+"x"+pixelHeight+","+fps);
            }

            @Override
            public void onProgress(VideoCrypterTask videoCrypterTask, float progressNormalised) {
                delegate.clipperDecryptionProgress(progressNormalised);
            }

            @Override
            public void onCancelled(VideoCrypterTask videoCrypterTask) {
                delegate.clipperDecryptionCancelled();
            }

            @Override
            public void onCryptFailure(VideoCrypterTask videoCrypterTask) {
                delegate.clipperDecryptionFinished(false);
            }

            @Override
            public void onPostExecute(VideoCrypterTask videoCrypterTask) {
                delegate.clipperDecryptionFinished(true);
                // The cast holds because both builders below create a VideoDecrypterTask.
                String decryptedFilePath = ((VideoDecrypterTask)videoCrypterTask).decryptedVideoFilePath();
                try {
                    // The listener is set before startProcessing so that no early load or progress
                    // callback is missed.
                    ffmpeg.setListener(VideoClipper.this);
                    ffmpeg.setVideoCommandCreateClip(decryptedFilePath, finalPath, startMillis, endMillis, fps, kbitRate, null, pixelWidth, pixelHeight);
                    ffmpeg.startProcessing();
                    // Every success and failure callback releases the semaphore, the load-stage
                    // failures included.
                    if (!async) {
                        Log.v(TAG,"Blocking while FFMPEG does it's thang");
                        blockingSemaphore.acquire();
                    }
                } catch (Exception e) {
                    // Setup or start exceptions, e.g. no implementer, are reported to the delegate
                    // as an unknown failure, and the decrypted copy is removed.
                    e.printStackTrace();
                    delegate.clipperFFMPEGFailure(FAILURE_UNKNOWN);
                    removeDecryptedFile();
                }
            }
        };

        if (async) VideoDecrypterTask.buildTaskAndRun(mEntityToClip, mContext, null, decryptorDelegate);
        else VideoDecrypterTask.buildTaskAndRunSync(mEntityToClip, mContext, null, decryptorDelegate);
    }

    /**
     * Called after each ending FFMPEG callback and after a setup exception.
     */
    private void removeDecryptedFile() {
        VideoDecrypterTask.deleteCachedDecryptedVideo(mEntityToClip);
    }

    /**
     * Ends a run that FFMPEG reported finished or failed. The decrypted copy is deleted before the
     * semaphore is released, so a sync caller returns only after cleanup.
     */
    private void finishRun() {
        removeDecryptedFile();
        if (blockingSemaphore != null) {
            Log.v(TAG,"Unblocking, FFMPEG is finished");
            blockingSemaphore.release();
        }
    }

    /** FFMPEG Listener */

    @Override
    public void onFFMPEGAlreadyRunning() {
        Log.e(TAG,"EVENT: onFFMPEGAlreadyRunning");
        if( mDelegate != null ) mDelegate.clipperFFMPEGFailure(FAILURE_ALREADY_RUNNING);
        finishRun();
    }

    @Override
    public void onFFMPEGLibraryNotSupported() {
        Log.e(TAG,"EVENT: onFFMPEGLibraryNotSupported");
        if( mDelegate != null ) mDelegate.clipperFFMPEGFailure(FAILURE_NOT_SUPPORTED);
        finishRun();
    }

    @Override
    public void onFFMPEGLoadFailed() {
        Log.e(TAG,"EVENT: onFFMPEGLoadFailed");
        if( mDelegate != null ) mDelegate.clipperFFMPEGFailure(FAILURE_ON_LOAD);
        finishRun();
    }

    /**
     * Load success does not end the run, so it neither notifies the delegate nor releases the
     * semaphore.
     */
    @Override
    public void onFFMPEGLoadSuccess() {
        Log.i(TAG,"EVENT: onFFMPEGLoadSuccess");
    }

    @Override
    public void onFFMPEGProcessProgress(String message) {
        Log.v(TAG,"EVENT: onFFMPEGProcessProgress: "+ message);
        // A message such as "frame=  150 fps=..." splits on whitespace into "frame=", "150", ...;
        // with 300 total frames this reports 150 / 300 = 0.5. When the number is joined to
        // "frame=", parts[1] is the next field, the parse throws, and that line gives no progress.
        if (mDelegate != null && message.startsWith("frame=")) {
            String[] parts = message.split("\\s+");
            if (parts.length > 1) {
                String ffframe = parts[1];
                try {
                    long currentFrame = Long.parseLong(ffframe);
                    float progress = (float)currentFrame/totalFrames;
                    mDelegate.clipperFFMPEGProgress(progress);
                } catch (java.lang.NumberFormatException e) { e.printStackTrace(); }
            }
        }
    }

    @Override
    public void onFFMPEGProcessSuccess(String message) {
        Log.i(TAG,"EVENT: onFFMPEGProcessSuccess: "+ message);
        if( mDelegate != null ) mDelegate.clipperFFMPEGSuccess();
        finishRun();
    }

    @Override
    public void onFFMPEGProcessFailed(String message) {
        Log.e(TAG,"EVENT: onFFMPEGProcessFailed: "+ message);
        if( mDelegate != null ) mDelegate.clipperFFMPEGFailure(FAILURE_UNKNOWN);
        finishRun();
    }

    /**
     * Decryption events come first; FFMPEG progress, success or failure follow only after
     * clipperDecryptionFinished(true).
     */
    public interface Delegate {
        void clipperDecryptionBegins();
        void clipperDecryptionProgress(float progressNormalized);
        void clipperDecryptionCancelled();
        void clipperDecryptionFinished(boolean success);
        void clipperFFMPEGProgress(float progressNormalized);
        void clipperFFMPEGFailure(int reason);
        void clipperFFMPEGSuccess();
    }
}
