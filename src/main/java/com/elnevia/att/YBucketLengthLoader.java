/*
 * Loads the y-bucket table: 8640 bytes from a file or stream, decoded as 4320 big-endian shorts
 * indexed by y bucket.
 */
package com.elnevia.att;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class YBucketLengthLoader {

    /**
     * Try-with-resources closes the file; the stream overload does not close its argument.
     */
    public static short[] readFromFile(String attPathname) throws IOException {
        try (FileInputStream attIn = new FileInputStream(attPathname)) {
            return readFromFile(attIn);
        }
    }

    public static short[] readFromFile(InputStream attIn) throws IOException {
        // 8640 bytes hold 4320 two-byte shorts.
        int yBucketByteCount = 8640;
        //each bucket length is a 2 byte short and there are 4320 buckets
        ByteBuffer tmp = ByteBuffer.allocateDirect(1 * yBucketByteCount);

        ReadableByteChannel channel = Channels.newChannel(attIn);

        // A channel may return fewer bytes than requested, so reading loops; end of stream before
        // 8640 bytes throws EOFException, and later bytes are left unread.
        while (tmp.remaining() > 0) {
            if (channel.read(tmp) < 0) {
                throw new EOFException("Stream ended before " + yBucketByteCount + " bytes were read");
            }
        }
        ((Buffer) tmp).rewind();
        ShortBuffer shortBuffer = tmp.asShortBuffer();
        // Half the byte count gives 4320 entries, the same as W3wConstants.NUMBER_OF_Y.
        short[] nodeCountForYBlock = new short[yBucketByteCount / 2];
        shortBuffer.get(nodeCountForYBlock);

        return nodeCountForYBlock;
    }
}
