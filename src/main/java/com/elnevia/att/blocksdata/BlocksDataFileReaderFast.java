/*
 * Reads a binary block list into a BlocksDataFast. The stream holds a UTF header (skipped), a
 * short block count, then each block as an int strip count, a short block number and three arrays
 * of shorts for X, Y and length. The file-name overload opens the file and closes it after
 * delegating to the stream overload.
 */
package com.elnevia.att.blocksdata;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BlocksDataFileReaderFast {
	public static final String COPYRIGHT = "Copyright Example Mapping Ltd";

	/**
	 * Read a {@link FastBlock} from the stream.
	 * 
	 * @param in
	 *            DataInputStream
	 * @return {@link FastBlock}
	 * @throws IOException
	 */
	public static FastBlock readFastBlock(DataInputStream in) throws IOException {
		int numberOfStrips = in.readInt();
		short blockNumber = in.readShort();
		short[] X = new short[numberOfStrips];
		short[] Y = new short[numberOfStrips];
		short[] length = new short[numberOfStrips];
		// One buffer of two bytes per strip is reused for all three arrays, e.g. 3 strips give 6
		// bytes per array.
		byte[] bufferShorts = new byte[numberOfStrips * 2];

		in.readFully(bufferShorts, 0, bufferShorts.length);
		// readFully fills the buffer or throws EOFException, and ByteBuffer's default big-endian
		// order matches DataInputStream.
		ByteBuffer.wrap(bufferShorts).asShortBuffer().asReadOnlyBuffer().get(X);

		in.readFully(bufferShorts, 0, bufferShorts.length);
		ByteBuffer.wrap(bufferShorts).asShortBuffer().asReadOnlyBuffer().get(Y);

		in.readFully(bufferShorts, 0, bufferShorts.length);
		ByteBuffer.wrap(bufferShorts).asShortBuffer().asReadOnlyBuffer().get(length);

		return new FastBlock(blockNumber, X, Y, length);
	}

	public static BlocksDataFast readMasterData(String fileName) throws IOException {
		FileInputStream fileIn = new FileInputStream(fileName);
		try {
			return readMasterData(fileIn);
		} finally {
			fileIn.close();
		}
	}

	public static BlocksDataFast readMasterData(InputStream in) throws IOException {
		// The caller's stream is wrapped but not closed here.
		InputStream bufferedIn = new BufferedInputStream(in);
		DataInputStream listIn = new DataInputStream(bufferedIn);

		// skip the header string
		listIn.readUTF();
		// The block count is a signed short, and exactly that many blocks are read back to back.
		short size = listIn.readShort();
		BlocksDataFast masterBlock = new BlocksDataFast();
		List<FastBlock> list = new ArrayList<FastBlock>(size);

		int count = 0;
		FastBlock squares;
		while (count < size) {
			squares = readFastBlock(listIn);
			list.add(squares);
			count++;
		}
		masterBlock.setBlocks(list);
		return masterBlock;
	}

}
