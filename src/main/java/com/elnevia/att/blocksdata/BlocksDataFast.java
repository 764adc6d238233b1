package com.elnevia.att.blocksdata;

import com.elnevia.W3wConstants;
import com.elnevia.att.attdata.AttDataFastLoad;
import com.elnevia.att.attdata.IAttData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the list of {@link FastBlock}s and builds att data from them.
 */
public class BlocksDataFast {
	/**
	 * One WY value per Y, from 0 to 4319.
	 */
	private static final int SIZE_Y = 4320;
	private List<FastBlock> blocks = new ArrayList<FastBlock>(W3wConstants.NUMBER_OF_BLOCKS);

	public BlocksDataFast() {
		precalcWYArray();
	}

	public IAttData computeCompressedDataForLanguage(short[] YBucketLength) {
		return computeCompressedDataForLanguage(blocks, YBucketLength);
	}

	public IAttData computeCompressedDataForLanguage(short[] countryOrdering, short[] YBucketLength) {
		// Sort the blocks by country ordering
		List<FastBlock> sorted = sortFastBlocks(blocks, countryOrdering);

		return computeCompressedDataForLanguage(sorted, YBucketLength);
	}

	/**
	 * When there are strips, YBucketLength must be non-null, or addStrip is called on null.
	 */
	private IAttData computeCompressedDataForLanguage(List<FastBlock> sortedBlocks, short[] YBucketLength) {
		AttDataFastLoad attDataRet = null;
		int numberOfStrips = 0;
		for (FastBlock fastBlockStrips : sortedBlocks)
			numberOfStrips += fastBlockStrips.countStrips();
		if (YBucketLength != null)
			attDataRet = new AttDataFastLoad(numberOfStrips, YBucketLength);
		// Each strip's att is the running total of wy times length over all earlier strips, so
		// block order fixes the numbering. A first strip at Y 0 with length 10 gives the next
		// strip att 10.
		long att = 0;

		for (FastBlock fastBlockStrips : sortedBlocks) {
			int size = fastBlockStrips.countStrips();
			for (int s = 0; s < size; s++) {
				attDataRet.addStrip(fastBlockStrips.getX(s), fastBlockStrips.getY(s), att);
				att += WYArray[fastBlockStrips.getY(s)] * (long) fastBlockStrips.getLength(s);
			}
		}

		return attDataRet;
	}

	/** Keep precalculated WY values for coordinate to speed up */
	private long[] WYArray;

	/**
	 * Precalculates the WY value of every Y.
	 */
	private void precalcWYArray() {
		WYArray = new long[SIZE_Y];
		for (int y = 0; y < SIZE_Y; y++) {
			int Y = y;
			// This must match getWY in AttDataFastLoad, or lookups drift from the built atts.
			WYArray[Y] = (long) Math.max(1, Math.floor(Math.cos((((double) Y + 0.5) / 24.0 - 90) / 180 * Math.PI) * 1546.0));
		}
	}

	/**
	 * Return a new list of the blocks in the given order
	 * 
	 * @param unsortedBlocks
	 * @param countryOrdered
	 */
	public static List<FastBlock> sortFastBlocks(List<FastBlock> unsortedBlocks, short[] countryOrdered) {
		// countryOrdered needs at least as many entries as there are blocks, each a valid index. A
		// repeated index repeats a block.
		FastBlock[] ret = new FastBlock[unsortedBlocks.size()];

		for (int i = 0; i < ret.length; i++) {
			// arr[i] = arr[countryOrdered[i]]
			ret[i] = unsortedBlocks.get(countryOrdered[i]);
		}

		// The returned list is fixed-size and backed by the array.
		return Arrays.asList(ret);
	}

	public List<FastBlock> getBlocks() {
		return blocks;
	}

	public void setBlocks(List<FastBlock> masterBlock) {
		this.blocks = masterBlock;
	}
}
