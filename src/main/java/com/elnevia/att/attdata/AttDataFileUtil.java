package com.elnevia.att.attdata;

import com.elnevia.W3wConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes and reads {@link AttData} to and from binary files.
 */
public class AttDataFileUtil {

	/**
	 * Write {@link AttData} object to a binary file.
	 * 
	 * @param data
	 *            object in memory to be written to file.
	 * @param fileName
	 *            fileName to write
	 * @throws IOException
	 */
	public static final void writeAttData(AttData data, String fileName) throws IOException {
		// Layout is all att-sorted longs, then all YX-sorted longs, with no count stored.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName));
		try {

		for (int i = 0; i < data.stripsSortedByAtt.length; i++) {
			out.writeLong(data.stripsSortedByAtt[i]);
		}
		for (int i = 0; i < data.stripsSortedByYX.length; i++) {
			out.writeLong(data.stripsSortedByYX[i]);
		}
		} finally {
			out.close();
		}
	}

	/**
	 * Read a binary {@link AttData} from a file.
	 * 
	 * @param fileName
	 *            path
	 * @return {@link AttData}
	 * @throws IOException
	 */
	public static final AttData read(String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(fileName));
		try {
		// The strip count is fixed rather than read. A shorter file makes readLong throw
		// EOFException, and extra longs are ignored.
		AttData data = new AttData(W3wConstants.NUMBER_OF_STRIPS);

		for (int i = 0; i < data.stripsSortedByAtt.length; i++)
			data.stripsSortedByAtt[i] = in.readLong();
		for (int i = 0; i < data.stripsSortedByYX.length; i++)
			data.stripsSortedByYX[i] = in.readLong();

		return data;
		} finally {
			in.close();
		}
	}

}
