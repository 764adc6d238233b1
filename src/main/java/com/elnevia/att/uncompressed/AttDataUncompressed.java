package com.elnevia.att.uncompressed;

import com.elnevia.att.XYPair;
import com.elnevia.att.attdata.IAttData;

import java.io.Serializable;

/**
 * This is a basic array based on two-dimensional array storage for the ATT long array.
 * This is the uncompressed format of ATT.
 * 
 */
public class AttDataUncompressed implements Serializable, IAttData {
	
	private final int sizeX;
	private final int sizeY;
	/**
	 * Indexed [x][y]: the outer array holds sizeX columns of sizeY values each.
	 */
	private long[][] data;

	/**
	 * 
	 * Constructor for AttDataUncompressed to set the size of arrays accordingly.
	 * @param sizeX the horizontal length of data being passed in
	 * @param sizeY the vertical length of the data being passed in
	 */
	public AttDataUncompressed(int sizeX, int sizeY) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		data = new long[sizeX][];
		for(int i = 0; i < sizeX; i++){
			data[i] = new long[sizeY];
		}
	}
	
	/**
	 * Add an entry to ATT data.
	 * @param x X coordinate of the entry.
	 * @param y Y coordinate of the entry.
	 * @param value Value of the entry.
	 */
	public void addEntry(int x, int y, long value){
		// Only Java's own bounds checks apply here: x outside 0..sizeX-1 or y outside 0..sizeY-1
		// throws ArrayIndexOutOfBoundsException.
		data[x][y] = value;		
	}
	
	/**
	 * Gets the ATT value stored at (x,y).
	 * @param x X coordinate of the value to be retrieved.
	 * @param y Y coordinate of the value to be retrieved.
	 * @return The ATT value.
	 */
	@Override
	public long getAtt(int x, int y) {
		return data[x][y];
	}
	
	/**
	 * Returns the live array, not a copy, so writes through it change this object.
	 */
	public long[][] getRawData(){
		return data;
	}

	public int getSizeX() {
		return sizeX;
	}

	public int getSizeY() {
		return sizeY;
	}

	/**
	 * This always returns null, so callers that dereference the result, such as the reverse
	 * conversions, throw NullPointerException with this class.
	 */
	@Override
	public XYPair getXYPair(long positionAsN) {
		// this is because the Interface requires this method to be defined, 
		// but you should not use it in here anyway
		return null;
	}
}
