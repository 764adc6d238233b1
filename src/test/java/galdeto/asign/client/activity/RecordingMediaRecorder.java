/*
 * Robolectric shadow for MediaRecorder whose stop, after the base shadow's stop, records the
 * output path in a static field and writes 20000 bytes to that path. Tests can then find and read
 * a non-empty file where the app expects its recording.
 */
package galdeto.asign.client.activity;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** Media recorder that leaves a recording in its output file when stopped, as the device does. */
@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {

    /**
     * Shared by every instance; each stop overwrites it with that recorder's output path.
     */
    static String lastOutput;

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        lastOutput = getOutputPath();
        try (FileOutputStream out = new FileOutputStream(lastOutput)) {
            byte[] data = new byte[20000];
            for (int i = 0; i < data.length; i++) {
                // Mixing in System.nanoTime makes the content vary from one stop to the next.
                data[i] = (byte) (i * 31 + System.nanoTime());
            }
            out.write(data);
        } catch (IOException e) {
            // A failed write fails the test at once instead of leaving an empty or missing file
            // behind.
            throw new IllegalStateException(e);
        }
    }
}
