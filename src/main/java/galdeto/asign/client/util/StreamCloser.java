package galdeto.asign.client.util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams, readers and sockets without throwing. A null argument is ignored, so callers can
 * close in a finally block whatever they managed to open.
 */
public class StreamCloser {

    private static final String TAG = "StreamCloser";

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to close " + closeable.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
