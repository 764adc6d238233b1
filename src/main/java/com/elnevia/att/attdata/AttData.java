package com.elnevia.att.attdata;

import com.elnevia.att.Strip;
import com.elnevia.att.XYPair;
import com.elnevia.util.BinarySearchUtil;
import com.elnevia.util.StripUtil;

import java.util.Arrays;

/**
 * Implementation of {@link IAttData} using two different arrays to allow
 * lookups by att and by XY. Strips are packed with {@link StripUtil}.
 */
public class AttData implements IAttData {

	/**
	 * Array of strips sorted by att. Used to return a 3wa from an ATT.
	 */
	long[] stripsSortedByAtt;
	/**
	 * Array of strips sorted by YX. Used to return an ATT from a XY 3wa.
	 */
	long[] stripsSortedByYX;

	/**
	 * The highest downscaled ATT. Used in getAtt(...) to find the last strip up
	 * to a given X and Y.
	 */
	public static final long MAX_ATT_DOWNSCALED = 36716924159L;

	/**
	 * Highest cell number. getXYPair adds it to the search key, and its value plus one, 37324800,
	 * is the multiplier per downscaled att.
	 */
	public static final int MAX_CELL_NUMBER = 37324799;

	private int numberOfStrips = 0;

	/**
	 * Both arrays have a fixed capacity, so calling addStrip more than numberOfStrips times throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public AttData(int numberOfStrips) {
		stripsSortedByAtt = new long[numberOfStrips];
		stripsSortedByYX = new long[numberOfStrips];
	}

	/**
	 * Add a strip to both arrays.
	 * 
	 * @param x
	 *            X
	 * @param y
	 *            Y
	 * @param att
	 *            ATT
	 */
	public final void addStrip(int x, int y, long att) {
		stripsSortedByAtt[numberOfStrips] = StripUtil.compressStripSortedByAttDownscaled(x, y, att);
		stripsSortedByYX[numberOfStrips] = StripUtil.compressStripSortedByYXDownscaled(x, y, att);
		numberOfStrips++;
	}

	@Override
	public long getAtt(int x, int y) {
		// Packing MAX_ATT_DOWNSCALED gives the highest key for this X and Y, so the floor search
		// finds the strip at this cell or the nearest one before it.
		long value = StripUtil.compressStripSortedByYXDownscaled(x, y, MAX_ATT_DOWNSCALED);
		// find last strip that is less or equall to input strip using binary
		// search
		int indexFound = BinarySearchUtil.getFloorIndex(stripsSortedByYX, value);
		Strip stripFound = StripUtil.decompressStripSortedByYX(stripsSortedByYX[indexFound]);
		if (stripFound.getX() == x && stripFound.getY() == y) {
			return stripFound.getAtt();
		} else {
			long wy = getWY(y);
			// Each cell past the strip start adds wy * 1546. For example, 3 cells on with wy 1545
			// adds 3 * 1545 * 1546 = 7,165,710.
			return stripFound.getAtt() + (x - stripFound.getX()) * wy * 1546;
		}
	}

	private long getWY(int Y) {
		// Degrees are converted to radians. Y = 0 gives about 0.56, which is floored to 0 and
		// raised to 1; Y = 2160 gives 1545.
		return (long) Math.max(1, Math.floor(Math.cos((((double) Y + 0.5) / 24.0 - 90) / 180 * Math.PI) * 1546.0));
	}

	@Override
	public XYPair getXYPair(long att) {
		// This key is at or above every key that has the same att / 1546 in its first term.
		long value = (att / 1546) * StripUtil.attMultiplier;
		value = value + MAX_CELL_NUMBER;
		// find last strip that is less or equall to input strip
		int indexFound = BinarySearchUtil.getFloorIndex(stripsSortedByAtt, value);
		Strip stripFound = StripUtil.decompressStripSortedByAtt(stripsSortedByAtt[indexFound]);
		if (att == stripFound.getAtt()) {
			return new XYPair(stripFound.getX(), stripFound.getY(), stripFound.getAtt());
		} else {
			long diff = att - stripFound.getAtt();
			long wy = getWY(stripFound.getY());
			// Counts whole cells from the strip start, so the returned att is rounded down to the
			// start of its cell.
			int lengthToCount = (int) (diff / (wy * 1546));
			return new XYPair(stripFound.getX() + lengthToCount, stripFound.getY(),
					stripFound.getAtt() + lengthToCount * wy * 1546);
		}
	}

	/**
	 * Only the YX array is sorted, so strips must be added in ascending att order for the att
	 * search to hold.
	 */
	public void complete() {
		Arrays.sort(stripsSortedByYX);
	}
}
