/*
 * Feeds a 2048-byte clip to AudioClipRecorder and plays it. The test waits up to five seconds for
 * the finished callback and checks that the data listener received the clip in two chunks.
 */
package galdeto.asign.client.audio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioClipRecorderTest {

    @Test
    public void playbackHandsEachPlayedChunkToTheDataListener() throws Exception {
        List<byte[]> chunks = new CopyOnWriteArrayList<>();
        CountDownLatch finished = new CountDownLatch(1);
        // The listener keeps each chunk; a copy-on-write list lets playback add chunks from
        // another thread while the test reads them.
        AudioClipRecorder recorder = new AudioClipRecorder((data, ms) -> chunks.add(data), finished::countDown);
        byte[] clip = new byte[2048];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        recorder.setAudioData(clip);
        recorder.play();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(2, chunks.size());
        // Two chunks from 2048 bytes means 1024 each; the second must hold bytes 1024 to 2047 of
        // the clip.
        assertArrayEquals(Arrays.copyOfRange(clip, 1024, 2048), chunks.get(1));
    }
}
