/*
 * Packs a grid cell (x, y) and a position into one long in two orders, and unpacks it again. The
 * YX form puts the cell number above the position divided by 1546, so sorted values group by cell.
 * The Att form puts the divided position above the cell number, so sorted values group by
 * position.
 */
package com.elnevia.util;

import com.elnevia.att.CellNumberUtil;
import com.elnevia.att.Strip;

public class StripUtil {
	public static final long cellMultiplier = 36716924160L;
	public static final long attMultiplier  = 37324800L;
	
	/**
	 * Example: position 3100 gives 3100 / 1546 = 2, which decompressStripSortedByYX turns back
	 * into 3092, so the remainder is lost.
	 */
	public static long compressStripSortedByYX (int x, int y, long position){
		return compressStripSortedByYXDownscaled (x, y, position / 1546L);
	}
	
	public static long compressStripSortedByYXDownscaled (int x, int y, long downscaledStrip){
		return (((long)CellNumberUtil.getCellNumber (x, y)) * cellMultiplier) + downscaledStrip;
	}
	
	public static long compressStripSortedByAttDownscaled (int x, int y, long downscaledStrip){
		return (downscaledStrip * attMultiplier) + 0L + CellNumberUtil.getCellNumber (x, y);
	}
	
	public static Strip decompressStripSortedByAtt (long strip){
		long downscaledStrip = (strip / attMultiplier);
		long position = downscaledStrip * 1546L;
		// The round trip holds only while the cell number stays below attMultiplier.
		int cellNumber = (int)(strip % attMultiplier);
		int x = CellNumberUtil.getX (cellNumber);
		int y = CellNumberUtil.getY (cellNumber);
		
		return new Strip (x,y,position);
	}
	
	public static Strip decompressStripSortedByYX (long strip){
		int cellNumber = (int)(strip / cellMultiplier);
		int x = CellNumberUtil.getX (cellNumber);
		int y = CellNumberUtil.getY (cellNumber);
		long position = (strip % cellMultiplier) * 1546L;
		
		return new Strip (x,y,position);
	}
}
