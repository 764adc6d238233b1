package com.elnevia.att.uncompressed;

import com.elnevia.W3wConstants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class loads the comma separated full version of ATT and stores its contents in the format of the provided {@link AttDataUncompressed}. 
 *
 */
public class AttDataCSVLoader {
	/**
	 * Load ATT data from a file into a new instance of {@link AttDataUncompressed}.
	 * Each line holds the ATT value followed by its x and y coordinates.
	 * @throws IOException if there is an {@link IOException} reading the file
	 */
	public static AttDataUncompressed loadData(String fileName) throws IOException {
		// 8640 x 4320 is 360 and 180 degrees at 24 cells per degree. Cells that never appear in
		// the file keep the value 0.
		AttDataUncompressed data = new AttDataUncompressed(8640, W3wConstants.NUMBER_OF_Y);
		
		FileInputStream fis = new FileInputStream(fileName);
		InputStreamReader isr = new InputStreamReader(fis);
		BufferedReader in = new BufferedReader(isr);
		try {
		
		String line;
		while ((line = in.readLine()) != null) {
			
			// Only the first three comma-separated fields are used. A shorter line throws
			// ArrayIndexOutOfBoundsException and a non-numeric field throws NumberFormatException,
			// which ends the load.
			String[] tokens = line.split(",");
			
			long att = Long.parseLong(tokens[0]);
			int x = Integer.parseInt(tokens[1]);
			int y = Integer.parseInt(tokens[2]);
			
			data.addEntry(x, y, att);
		}
		
		} finally {
			in.close();
		}
		return data;
	}
}
