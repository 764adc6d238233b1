/*
 * Loads the block order: 2 × 627 = 1254 bytes from a file or stream, decoded as big-endian shorts,
 * one block number per index.
 */
package com.elnevia.att;

import com.elnevia.W3wConstants;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class BlockOrderLoader {

    /**
     * Try-with-resources closes the file; the stream overload leaves closing to its caller.
     */
    public static short[] readFromFile(String attPathname) throws IOException {
        try (InputStream in = new FileInputStream(attPathname)) {
            return readFromFile(in);
        }
    }

    public static short[] readFromFile(InputStream attIn) throws IOException {
        //each block number is a 2 byte short and there are 627 such blocks
        ByteBuffer tmp = ByteBuffer.allocateDirect(2*W3wConstants.NUMBER_OF_BLOCKS);

        ReadableByteChannel channel = Channels.newChannel(attIn);

        // A read may fill only part of the buffer, so it repeats until all 1254 bytes arrive; an
        // early end throws EOFException, and later bytes stay unread.
        while (tmp.remaining() > 0) {
            if (channel.read(tmp) < 0) {
                throw new EOFException("Unexpected end of stream while reading block order");
            }
        }
        ((Buffer) tmp).rewind();
        // Default big-endian order turns bytes 0x01 0x02 into 258.
        ShortBuffer shortBuffer = tmp.asShortBuffer();
        short[] blockNumberForIx = new short[W3wConstants.NUMBER_OF_BLOCKS];
        shortBuffer.get(blockNumberForIx);

        return blockNumberForIx;
    }
}
