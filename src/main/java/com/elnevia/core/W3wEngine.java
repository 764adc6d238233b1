package com.elnevia.core;

import com.elnevia.LatLng;
import com.elnevia.att.XYPair;
import com.elnevia.att.attdata.IAttData;
import com.elnevia.words.IWordList;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Deprecated.
 *
 * Converts between positions and three word addresses.
 * 
 */
@Deprecated
public class W3wEngine {
	/**
	 * Multipliers used to permute positions within a band
	 */
	private static final long newBand11Fwd = 2673590513073L;
	private static final long newBand11Rev = 1560207133137L;
	/**
	 * Same forward multipliers and band tables as W3wAlgorithm. revmul equals its revlow table and
	 * is applied here in a single BigInteger step.
	 */
	private static long[] fwdmul = { 9401181441L, 87526181441L, 118776181441L, 525026181441L, 337526181441L, 1400026181441L, 1790651181441L, 2618776181441L, 2275026181441L, 228151181441L, 1228151181441L, newBand11Fwd, 2275026181441L, 7962526181441L, 1587526181441L, 11025026181441L };
	private static long[] revmul = { 12459868161L, 12459868161L, 184334868161L, 418709868161L, 840584868161L, 668709868161L, 59334868161L, 59334868161L, 778084868161L, 1934334868161L, 3934334868161L, newBand11Rev, 1434334868161L, 1949959868161L, 403084868161L, 7778084868161L };
	/**
	 * bandstart[n] is (2500n)^3 and bandsize[n] is the gap to the next start. There is no sentinel
	 * entry, because band() computes the index directly.
	 */
	private static long[] bandstart = { 0, 15625000000L, 125000000000L, 421875000000L, 1000000000000L, 1953125000000L, 3375000000000L, 5359375000000L, 8000000000000L, 11390625000000L, 15625000000000L, 20796875000000L, 27000000000000L, 34328125000000L, 42875000000000L, 52734375000000L };
	private static long[] bandsize = { 15625000000L, 109375000000L, 296875000000L, 578125000000L, 953125000000L, 1421875000000L, 1984375000000L, 2640625000000L, 3390625000000L, 4234375000000L, 5171875000000L, 6203125000000L, 7328125000000L, 8546875000000L, 9859375000000L, 11265625000000L };
	
	private final double PI_PHP = 3.1415926535898;

	private IWordList englishList;
	private IWordList languageList;
	private IAttData attData;
	
	/**
	 * Constructor.
	 * 
	 * @param attData ATT data.
	 * @param englishWordList the English word list.
	 * @param languageWordList the word list of the chosen language.
	 */
	public W3wEngine(IAttData attData, IWordList englishWordList, IWordList languageWordList) {
		this.attData = attData;
		englishList = englishWordList;
		languageList = languageWordList;
	}
	
	
	/**
	 * Rounds input to 6 decimal place using integer arithmetic.
	 * @param x value to round.
	 * @return rounded value.
	 */
	public double roundToSixDP(final double x) {
		long rounded = x >= 0 ? (long) ((x * 1000000) + 0.5d) : (long) ((x * 1000000) - 0.5d);
		return (double) rounded / 1000000;
	}

	/**
	 * Converts latlng into a w3w address.
	 * 
	 * @param lat Latitude.
	 * @param lng Longitude.
	 * @return w3wAddress in a String[3]
	 */
	public String[] convertLatLngToW3W(final double lat, final double lng) {
		double latitude = roundToSixDP(lat);
		double longitude = roundToSixDP(lng);
		
		double offsetX, floatingPartX, offsetY, gridSpanX;
		int px, py, zeroToOneX, zeroToOneY ;

		offsetX = (longitude + 180) * 24.0;
		px = (int) Math.floor(offsetX);

		offsetY = (latitude + 90) * 24.0;
		py = (int) Math.floor(offsetY);

		gridSpanX = Math.max(1, Math.floor(1546.0 * (Math.cos(((((double) py + 0.5) / 24.0) - 90) / 180 * Math.PI))));

		floatingPartX = frac(offsetX);
		zeroToOneX = (int) Math.floor(floatingPartX * gridSpanX);

		zeroToOneY = (int) Math.floor(frac(offsetY) * 1546.0);

		// The cell's ATT value plus the sub-cell's place, at 1546 numbers per column.
		long thing = attData.getAtt( px, py) + (zeroToOneX * 1546) + zeroToOneY;
		int bd = band(thing);

		// BigInteger is used because offset times multiplier overflows a long.
		thing = (BigInteger.valueOf(thing - bandstart[bd])).multiply(BigInteger.valueOf(fwdmul[bd])).mod(BigInteger.valueOf(bandsize[bd])).longValue();
		
		thing = bandstart[bd] + thing;

		int k, i, j, x;
		/* x = cuberoot(thing), the largest of the three word numbers. */
		x = (int) Math.pow(((double) thing + 0.1), (1.0 / 3.0));
		// Splits [x^3, (x+1)^3) into three runs by which word number is largest, with the earliest
		// position winning ties. convertW3WToLatLng inverts this.
		if (thing < ((long) x * x * x) + ((long) x * x) + (2L * x) + 1) {
			i = x;
			j = (int) (((thing) - ((long) x * x * x)) / ((long) x + 1));
			k = (int) (((thing) - ((long) x * x * x)) % ((long) x + 1));
		} else if (thing < ((long) x * x * x) + (2 * (long) x * x) + (3L * x) + 1) {
			i = (int) (((thing) - ((long) x * x * x) - ((long) x * x) - (2L * x) - 1) / ((long) x + 1));
			j = x;
			k = (int) (((thing) - ((long) x * x * x) - ((long) x * x) - (2L * x) - 1) % ((long) x + 1));
		} else if (thing < ((long) x * x * x) + (3 * (long) x * x) + (3L * x) + 1) {
			i = (int) (((thing) - ((long) x * x * x) - (2 * (long) x * x) - (3L * x) - 1) / x);
			j = (int) (((thing) - ((long) x * x * x) - (2 * (long) x * x) - (3L * x) - 1) % x);
			k = x;
		} else {
			i = j = k = 0;
		}
		// Word numbers above 25000 are taken from the English list
		if(i>25000 || j>25000 || k>25000)
			return getThreeWordsArray(englishList, i, j, k);
		return getThreeWordsArray(languageList, i, j, k);
	}
	
	private String[] getThreeWordsArray(IWordList list, int a, int b, int c) {
		String[] words = new String[3];
		words[0]=list.getWord(a);
		words[1]=list.getWord(b);
		words[2]=list.getWord(c);
		return words;
	}


	@SuppressWarnings("unused")
	private String getThreeWords(IWordList list, int index1, int index2, int index3) {
		return list.getWord(index1)+"."+list.getWord(index2)+"."+list.getWord(index3);
	}

	/**
	 * Floating part of a number.
	 * 
	 * @param x Input.
	 * @return Floating part of input.
	 */
	private double frac(double x) {
		return round(x - (long) x, 10);
	}
	
	/**
	 * @param unrounded
	 *            unrounded double
	 * @param precision
	 *            return number of decimal places
	 */
	private double round(double unrounded, int precision) {
		if (precision < 0) {
			throw new IllegalArgumentException();
		}

		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
		return rounded.doubleValue();
	}

	
	/**
	 * Computes ordinal band, a number representing where in the addressing
	 * space the position lies.
	 * 
	 * @param positionAsn
	 *            a w3w long
	 * @return the band described above
	 */
	private static int band(long positionAsn) {
		// floor(cbrt(positionAsn) / 2500), which agrees with bandstart[n] = (2500n)^3. For
		// example, 20e12 has a cube root of about 27144, giving band 10.
		return (int) (Math.pow(positionAsn + 0.1, (1.0 / 3.0)) / 2500.0);
	}
	
	/**
	 * Converts w3w address into lat lng.
	 * 
	 * @param w3wAddress
	 *            String of word1.word2.word3
	 * @return latlng representation of w3w, null if invalid characters are in
	 *         string
	 */
	public LatLng convertW3WToLatLng(final String w3wAddress) {
		// Splits on literal dots after trimming. split drops trailing empty fields, so "a.b.c."
		// still yields three words, while any other count returns null.
		String[] w3w = w3wAddress.trim().split("\\.");
		if (w3w.length != 3) {
			return null;
		} else
			return convertW3WToLatLng(w3w);
	}
	

	/**
	 * @param threeWords a String array containing 3 words
	 * @return latlng representation, null if any word does not exist in the wordlist used by the SDK.
	 */
	public LatLng convertW3WToLatLng(String[] threeWords) {
		int wordIndex1 = -1;
		int wordIndex2 = -1;
		int wordIndex3 = -1;
		// All three words must be in the English list. Otherwise all three are looked up in
		// languageList, so one address never mixes words from both lists.
		boolean found = false;
		
		// Check for English
		wordIndex1 = englishList.getWordNumber(threeWords[0]);
		if (wordIndex1 != -1) {
			wordIndex2 = englishList.getWordNumber(threeWords[1]);
			if (wordIndex2 != -1) {
				wordIndex3 = englishList.getWordNumber(threeWords[2]);
				found = wordIndex3 != -1;
			}
		}

		if (!found) {
			wordIndex1 = languageList.getWordNumber(threeWords[0]);
			wordIndex2 = languageList.getWordNumber(threeWords[1]);
			wordIndex3 = languageList.getWordNumber(threeWords[2]);
			if(wordIndex1 == -1 || wordIndex2 == -1 || wordIndex3 == -1)
				return null;
		}
		
		long mp, mq, thing;
		int band, px, py, zeroToOneX, zeroToOneY , gsx ;

		/* Reverse lookup */

		mq = Math.max(wordIndex1, wordIndex2);
		mp = Math.max(mq, wordIndex3);

		// Ties go to the earlier word, matching the forward split.
		if (mp == wordIndex1) {
			thing = (mp * mp * mp) + (mp + 1) * wordIndex2 + wordIndex3;
		} else if (mp == wordIndex2) {
			thing = (mp * mp * mp) + (mp * mp) + (2 * mp) + 1 + (mp + 1) * wordIndex1 + wordIndex3;
		} else {
			thing = (mp * mp * mp) + (2 * mp * mp) + (3 * mp) + 1 + (mp * wordIndex1) + wordIndex2;
		}
		band = band(thing);
		if (band >= 0 && band <= 15) {
			thing = (BigInteger.valueOf(thing - bandstart[band])).multiply(BigInteger.valueOf(revmul[band])).mod(BigInteger.valueOf(bandsize[band])).longValue();
			thing = bandstart[band] + thing;
		} else {
			// Bands outside 0..15 map to position 0.
			thing = 0;
		}
		// The cell containing the position. The remainder after its ATT value gives the column
		// (/1546) and the row (%1546).
		XYPair xy = attData.getXYPair(thing);
		thing = thing - xy.getAtt();
		px = xy.getX();
		py = xy.getY();
		zeroToOneX = (int) (thing / 1546L);
		zeroToOneY = (int) (thing % 1546L);

		// Same width formula as the forward conversion, so column indices agree.
		gsx = (int) Math.max(1, Math.floor(1546.0 * (Math.cos(((((double) py + 0.5) / 24.0) - 90) / 180 * Math.PI))));

		// Centre of the sub-cell, not rounded to six places here.
		double lat = (py + ((zeroToOneY + 0.5) / 1546.0)) / 24.0 - 90;
		double lng = (px + ((zeroToOneX + 0.5) / gsx)) / 24.0 - 180;
		return new LatLng(lat, lng);
	}
}
