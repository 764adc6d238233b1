/*
 * Reads only block headers into a BlocksDataFast. One channel read fills a 10,000,000-byte buffer,
 * which starts directly with a short block count. Each block then gives an int strip count and a
 * short block number.
 */
package com.elnevia.att.blocksdata;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class BlocksDataFileReaderFastNIO {
	public static final String COPYRIGHT = "Copyright Example Mapping Ltd";

	/**
	 * Read a {@link FastBlock} header from the buffer.
	 * 
	 * @param in
	 *            buffer to read from
	 * @return {@link FastBlock}
	 * @throws IOException
	 */
	public static FastBlock readFastBlock(ReadableByteChannel readChannel, ByteBuffer in) throws IOException {
		int numberOfStrips = in.getInt();
		short blockNumber = in.getShort();

		// The X, Y and length arrays are sized to the strip count and left at zero.
		return new FastBlock(blockNumber, numberOfStrips);
	}

	public static BlocksDataFast readMasterData(String fileName) throws IOException {
		try (FileInputStream fileStream = new FileInputStream(fileName)) {
			return readMasterData(fileStream);
		}
	}

	public static BlocksDataFast readMasterData(InputStream inStream) throws IOException {
		ReadableByteChannel readChannel = Channels.newChannel(inStream);
		ByteBuffer in = ByteBuffer.allocate(10000000);

		// Only the bytes returned by this single read are used, and reading past them throws
		// BufferUnderflowException.
		readChannel.read(in);
		in.flip();
		in.rewind();

		short size = in.getShort();
		BlocksDataFast masterBlock = new BlocksDataFast();
		List<FastBlock> list = new ArrayList<FastBlock>(size);

		int count = 0;
		FastBlock squares;
		while (count < size) {
			squares = readFastBlock(readChannel, in);
			list.add(squares);
			count++;
		}
		masterBlock.setBlocks(list);
		return masterBlock;
	}

}
