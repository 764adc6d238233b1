/*
 * Tests AudioEncoder with a pass-through AAC codec registered on the codec shadow and a muxer
 * shadow that logs each written sample's time and size. The checks cover timestamps that come from
 * the number of samples and a final chunk that reaches the muxer before the encoder stops.
 */
package galdeto.asign.client.audio;

import android.media.MediaMuxer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioEncoderTest.TimedMuxer.class)
public class AudioEncoderTest {

    /** Muxer that notes each sample's time and size. */
    @Implements(MediaMuxer.class)
    public static class TimedMuxer extends ShadowMediaMuxer {
        /**
         * Static and shared by all muxers; setUp clears it so each test starts with an empty log.
         */
        static final List<long[]> samples = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size,
                                                    long timeUs, int flags) {
            samples.add(new long[] {timeUs, size});
            // Delegates to the base shadow so the muxer still behaves as before.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    private AudioEncoder encoder;

    @Before
    public void setUp() {
        TimedMuxer.samples.clear();
        // The AAC encoder: passes the bytes through.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(32768, 32768,
                (in, out) -> out.put(in)));
        encoder = new AudioEncoder(1024, new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.m4a").getPath());
        assertTrue(encoder.startEncoding());
    }

    @Test
    public void chunksAreTimedByTheirSamplesNotByTheClock() {
        // 4410 bytes are 2205 samples of 16-bit mono at 44100 Hz: 50 ms each.
        encoder.encode(new byte[4410], false);
        encoder.encode(new byte[4410], false);
        // The true flag marks the last chunk of the stream.
        encoder.encode(new byte[4410], true);
        encoder.stopEncoding();
        // Each 4410-byte chunk lasts 2205 / 44100 s = 50 000 µs, so the chunks start at 0, 50 000
        // and 100 000 µs.
        assertEquals(Arrays.asList(0L, 50000L, 100000L), Arrays.asList(TimedMuxer.samples.get(0)[0],
                TimedMuxer.samples.get(1)[0], TimedMuxer.samples.get(2)[0]));
    }

    @Test
    public void theLastChunkIsWrittenBeforeTheEncoderStops() {
        encoder.encode(new byte[800], true);
        encoder.stopEncoding();
        assertEquals(1, TimedMuxer.samples.size());
        // The 800-byte last chunk is written in full as the single sample.
        assertEquals(800, TimedMuxer.samples.get(0)[1]);
    }
}
