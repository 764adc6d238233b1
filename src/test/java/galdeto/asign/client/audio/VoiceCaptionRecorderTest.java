/*
 * Checks that VoiceCaptionRecorder handles a MediaRecorder that cannot be set up: with the shadow
 * below in place, start must end in exactly one stop callback.
 */
package galdeto.asign.client.audio;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VoiceCaptionRecorderTest {

    /** Media recorder without the microphone permission, which a device refuses as it does. */
    @Implements(MediaRecorder.class)
    public static class NoMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void setAudioSource(int source) {
            // Fails as soon as an audio source is set, so the recorder never reaches the prepared
            // state.
            throw new RuntimeException("setAudioSource failed.");
        }

        @Implementation
        @Override
        protected void start() {
            // Refuses to start unless prepared, so a recorder that skipped preparation fails here.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException();
            }
            super.start();
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void aRecorderThatCouldNotBePreparedStopsAndTellsTheListener() {
        AtomicInteger stops = new AtomicInteger();
        // Counts each time the recorder reports that it stopped.
        VoiceCaptionRecorder recorder = new VoiceCaptionRecorder(stops::incrementAndGet);
        recorder.start();
        assertEquals(1, stops.get());
    }
}
