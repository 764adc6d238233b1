/*
 * The YX order is packed exactly as in StripUtil. The Att order uses bit fields instead: y fills
 * the low 13 bits, x the next 14 bits, and the position divided by 1546 sits from bit 27 up.
 */
package com.elnevia.util;

import com.elnevia.att.CellNumberUtil;
import com.elnevia.att.Strip;

public class StripUtilBitshift {
	public static final long cellMultiplier = 36716924160L;
	public static final long attMultiplier  = 37324800L;
	
	public static long compressStripSortedByYX (int x, int y, long position){
		return compressStripSortedByYXDownscaled (x, y, position / 1546L);
	}
	
	public static long compressStripSortedByYXDownscaled (int x, int y, long downscaledStrip){
		return (((long)CellNumberUtil.getCellNumber (x, y)) * cellMultiplier) + downscaledStrip;
	}
	
	public final static long compressStripSortedByAttDownscaled (int x, int y, long downscaledStrip){
		// Example: x=3, y=5 and downscaled 2 give (2<<27)+(3<<13)+5 = 268435456+24576+5 =
		// 268460037, which decompressStripSortedByAtt splits back into 3, 5 and 2; a y above 8191
		// would spill into x.
		return (downscaledStrip << 27) + (x <<13) + y;
	}
	
	public final static Strip decompressStripSortedByAtt (long strip){
		int x = (int) ((strip & 0x7ffe000) >> 13);
		int y = (int) (strip & 0x1fff);
		long downscaledStrip = (strip >> 27);
		long position = downscaledStrip * 1546L;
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
