/*
 * Runs VideoDecrypterTask and VideoEncrypterTask on a video whose file does not exist and checks
 * the delegate's failure callback. The delegate records, for each failure, whether it ran on the
 * main looper. The check waits for the task to finish and expects exactly one entry, true. Each
 * fake video's on-disk flag matches the direction: false before decrypting, true before
 * encrypting.
 */
package galdeto.asign.client.video;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import galdeto.asign.client.entity.variants.VideoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A crypt of a video whose file is missing reports its failure once, on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class VideoCrypterTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A concurrent list, so an add from whichever thread calls the delegate is seen by the test
     * thread that reads it.
     */
    private final List<Boolean> failures = new CopyOnWriteArrayList<>();

    @Test
    public void decryptionOfAMissingFileFailsOnTheMainThread() throws Exception {
        // buildTaskAndRun starts the task and returns it, so the check can watch its status.
        assertFailedOnceOnTheMainThread(VideoDecrypterTask.buildTaskAndRun(missingVideo(false), context, null, delegate()));
    }

    @Test
    public void encryptionOfAMissingFileFailsOnTheMainThread() throws Exception {
        assertFailedOnceOnTheMainThread(VideoEncrypterTask.buildTaskAndRun(missingVideo(true), context, delegate()));
    }

    private static VideoEntity missingVideo(boolean decryptedOnDisk) {
        VideoEntity video = new VideoEntity();
        // No file of this name is created, so the crypt in either direction fails.
        video.setFileName("missing.mp4");
        video.setIsDecryptedOnDisk(decryptedOnDisk);
        return video;
    }

    /** Notes, for each failure, whether it came on the main looper's thread. */
    private VideoCrypterTask.Delegate delegate() {
        return new VideoCrypterTask.Delegate() {
            @Override
            public void onPreExecute(VideoCrypterTask task) {
            }

            @Override
            public void onProgress(VideoCrypterTask task, float progress) {
            }

            @Override
            public void onCancelled(VideoCrypterTask task) {
            }

            @Override
            public void onCryptFailure(VideoCrypterTask task) {
                // Adds true only when called on the main looper's thread; a call from elsewhere
                // adds false and fails the final check.
                failures.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onPostExecute(VideoCrypterTask task) {
            }
        };
    }

    private void assertFailedOnceOnTheMainThread(VideoCrypterTask task) throws Exception {
        // TestVideos.await idles the main looper each round, so a failure posted there is
        // delivered; it gives up after 10 s.
        assertTrue(TestVideos.await(10, () -> task.getStatus() == AsyncTask.Status.FINISHED));
        // A list holding a single true means one failure, delivered on the main thread.
        assertEquals(Collections.singletonList(true), failures);
    }
}
