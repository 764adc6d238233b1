package com.elnevia.att.attdata;

import com.elnevia.W3wConstants;
import com.elnevia.att.Strip;
import com.elnevia.att.XYPair;
import com.elnevia.util.BinarySearchUtil;
import com.elnevia.util.StripUtilBitshift;

import java.util.Arrays;

/**
 * Att data built in a single pass: the number of strips for each Y is known
 * in advance, so every strip is put straight into its Y bucket.
 */
public class AttDataFastLoad implements IAttData {

	/**
	 * Packed as att << 27 plus x << 13 plus y, so numeric order is by att, then X, then Y.
	 */
	private long[] stripsSortedByAtt;
	/**
	 * Array of strips grouped by Y. Each entry holds the X in the high bits and
	 * the downscaled att in the low 36 bits.
	 */
	private long[] stripsSortedByY;
	/** Next index to insert into for each Y bucket */
	private int[] YBucketNextIndexToInsertInto;

	/**
	 * @param numberOfStrips
	 * @param YBucketLength
	 *            number of strips for each Y
	 */
	public AttDataFastLoad(int numberOfStrips, short[] YBucketLength) {
		this.stripsSortedByAtt = new long[numberOfStrips];
		this.stripsSortedByY = new long[numberOfStrips];
		this.YBucketLength = YBucketLength;
		this.YBucketNextIndexToInsertInto = new int[W3wConstants.NUMBER_OF_Y];
		// Start index of every Y bucket
		int previous = 0;
		// Bucket starts are prefix sums, e.g. lengths 3 and 5 give starts 0, 3 and 8. Once every
		// strip is added, each entry holds the end of its bucket.
		for (int i = 1; i < YBucketNextIndexToInsertInto.length; i++) {
			YBucketNextIndexToInsertInto[i] = YBucketNextIndexToInsertInto[previous] + YBucketLength[previous];
			previous = i;
		}
	}

	private short[] YBucketLength;

	public short[] getYBucketLengths() {
		return YBucketLength;
	}

	int numberOfStrips = 0;

	public static final int MAX_X = 8639;
	public static final int MAX_Y = 4319;
	/**
	 * The highest downscaled ATT. Used in getAtt(...) to find the last strip up
	 * to a given X.
	 */
	public static final long MAX_ATT_DOWNSCALED = 36716924159L;

	public final void addStrip(int x, int y, long att) {
		// Y fits in 13 bits (4319 < 8192) and X in 14 bits (8639 < 16384), which leaves att above
		// bit 27.
		long value = (((long) x << 13) + y);
		value = (att << 27) + value;
		stripsSortedByAtt[numberOfStrips++] = value;

		// att must stay below 2^36, and MAX_ATT_DOWNSCALED does.
		long value2 = ((long) x << 36);
		value2 = value2 + att;
		// Strips go into their Y bucket in call order. Nothing sorts stripsSortedByAtt, so calls
		// must come in ascending att.
		stripsSortedByY[YBucketNextIndexToInsertInto[y]++] = value2;
	}

	@Override
	public long getAtt(int x, int y) {
		// Bucket bounds are valid only after all strips are added; before that, the entries are
		// still insertion cursors.
		int start = y == 0 ? 0 : YBucketNextIndexToInsertInto[y - 1];
		int end = YBucketNextIndexToInsertInto[y];
		// Bucket entries are not sorted by X, so each call sorts a copy and leaves the stored
		// array unchanged.
		long[] sublistToFindXEntry = Arrays.copyOfRange(stripsSortedByY, start, end);
		Arrays.sort(sublistToFindXEntry);

		// This key lies above every entry for x and below any entry for x + 1.
		long value = ((long) x << 36);
		value += MAX_ATT_DOWNSCALED;
		// find last strip that is less or equal to input strip using binary
		// search
		int indexFound = BinarySearchUtil.getFloorIndex(sublistToFindXEntry, value);
		long strip = sublistToFindXEntry[indexFound];
		int xFound = (int) (strip >> 36);
		long attFound = strip & 0xfffffffffL;

		if (x == xFound) {
			return attFound * 1546L;
		} else {
			long wy = getWY(y);
			// Stored atts are downscaled, so each cell adds wy. For example, xFound 10, att 1000,
			// x 12 and wy 1545 give (1000 + 3090) * 1546.
			long att = attFound + (x - xFound) * wy;
			return att * 1546L;
		}
	}

	/**
	 * This must match the WYArray formula in BlocksDataFast, which built the stored atts.
	 */
	private long getWY(int y) {
		return (long) Math.max(1, Math.floor(Math.cos((((double) y + 0.5) / 24.0 - 90) / 180 * Math.PI) * 1546.0));
	}

	@Override
	public XYPair getXYPair(long att) {
		// Division binds before the shift, so this is (att / 1546) << 27.
		long value = (att / 1546L << 27);
		// largest X and Y packed below the att
		value = value + ((long) MAX_X << 13) + MAX_Y;
		// find last strip that is less or equall to input strip
		int indexFound = BinarySearchUtil.getFloorIndex(stripsSortedByAtt, value);
		Strip stripFound = StripUtilBitshift.decompressStripSortedByAtt(stripsSortedByAtt[indexFound]);
		if (att == stripFound.getAtt()) {
			return new XYPair(stripFound.getX(), stripFound.getY(), stripFound.getAtt());
		} else {
			long diff = att - stripFound.getAtt();
			long wy = getWY(stripFound.getY());
			int lengthToCount = (int) (diff / (wy * 1546L));
			return new XYPair(stripFound.getX() + lengthToCount, stripFound.getY(),
					stripFound.getAtt() + lengthToCount * wy * 1546L);
		}
	}

	/**
	 * Nothing to do here: the att array is filled in order and each Y bucket is sorted per lookup.
	 */
	public void complete() {
	}
}
