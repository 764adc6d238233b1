package com.elnevia.att.blocksdata;

/**
 * A block represented as parallel arrays of strip X, Y and length.
 */
public final class FastBlock {

	private short blockNumber = 0;

	/**
	 * 3 arrays that define the strips of the block: the X, Y and length of
	 * each strip.
	 */
	public short[] X;
	/**
	 * The three arrays are parallel and must have equal length, since countStrips uses X alone.
	 */
	public short[] Y;
	public short[] length;

	/**
	 * The arrays start zero-filled, and addStrip fills them by index.
	 */
	public FastBlock(short blockNumber, int stripCount) {
		this.blockNumber = blockNumber;
		X = new short[stripCount];
		Y = new short[stripCount];
		length = new short[stripCount];
	}

	/**
	 * Keeps the given arrays rather than copies, so later changes to them show here.
	 */
	public FastBlock(short blockNumber, short[] x, short[] y, short[] length) {
		this.blockNumber = blockNumber;
		X = x;
		Y = y;
		this.length = length;
	}

	/**
	 * The short is widened to int, so a block number outside the short range never matches.
	 */
	public boolean isSameBlock(int block) {
		return blockNumber == block;
	}

	public void addStrip(int i, short x, short y, short length) {
		X[i] = x;
		Y[i] = y;
		this.length[i] = length;
	}

	public short getBlockNumber() {
		return blockNumber;
	}

	public int countStrips() {
		return X.length;
	}

	/**
	 * @param stripIdx
	 */
	public final short getX(int stripIdx) {
		return X[stripIdx];
	}

	public final short getY(int stripIdx) {
		return Y[stripIdx];
	}

	public final short getLength(int stripIdx) {
		return length[stripIdx];
	}
}
