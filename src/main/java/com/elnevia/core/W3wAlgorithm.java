package com.elnevia.core;

import com.elnevia.W3wConstants;
import com.elnevia.att.XYPair;
import com.elnevia.att.attdata.IAttData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Algorithm converts between three words and lat/lng. Contains all the primary W3W algorithms -
 * for converting to / from latLng to W3W, rounding, conversion to band etc.
 * Words must be already assigned Word Number.
 * 
 */
public final class W3wAlgorithm {
	/**
	 * Multipliers used to permute positions within a band
	 */
	private static final long newBand11Fwd = 2673590513073L;
	private static final long newBand11Rev = 1560207133137L;
	/**
	 * Per-band forward multipliers. Within band n, an offset o becomes (o * fwdmul[n]) mod
	 * bandsize[n].
	 */
	private static long[] fwdmul = { 9401181441L, 87526181441L, 118776181441L,
			525026181441L, 337526181441L, 1400026181441L, 1790651181441L,
			2618776181441L, 2275026181441L, 228151181441L, 1228151181441L,
			newBand11Fwd, 2275026181441L, 7962526181441L, 1587526181441L,
			11025026181441L };
	/**
	 * Reverse multipliers, high 16-bit part
	 */
	private static long[] revhigh = { 13966662656L, 29591662656L, 13966662656L,
			529591662656L, 545216662656L, 1013966662656L, 810841662656L,
			2232716662656L, 3310841662656L, 2263966662656L, 1467091662656L,
			1918707887552L, 4513966662656L, 5951466662656L, 8810841662656L,
			4404591662656L };
	/**
	 * Reverse multipliers, middle 16-bit part
	 */
	private static long[] revmid = { 7419799296L, 85544799296L, 132419799296L,
			444919799296L, 804294799296L, 960544799296L, 1179294799296L,
			1569919799296L, 960544799296L, 4085544799296L, 1913669799296L,
			3625302266432L, 2710544799296L, 8241794799296L, 3304294799296L,
			8835544799296L };
	/**
	 * Reverse multipliers, low 16-bit part
	 */
	private static long[] revlow = { 12459868161L, 12459868161L, 184334868161L,
			418709868161L, 840584868161L, 668709868161L, 59334868161L,
			59334868161L, 778084868161L, 1934334868161L, 3934334868161L,
			newBand11Rev, 1434334868161L, 1949959868161L, 403084868161L,
			7778084868161L };

	/**
	 * bandstart[n] is (2500n)^3, e.g. 2500^3 = 15625000000. The Long.MAX_VALUE entry stops the
	 * scan in band().
	 */
	private static long[] bandstart = { 0, 15625000000L, 125000000000L,
			421875000000L, 1000000000000L, 1953125000000L, 3375000000000L,
			5359375000000L, 8000000000000L, 11390625000000L, 15625000000000L,
			20796875000000L, 27000000000000L, 34328125000000L, 42875000000000L,
			52734375000000L, 64000000000000L, Long.MAX_VALUE };
	/**
	 * bandsize[n] = bandstart[n+1] - bandstart[n], e.g. 125000000000 - 15625000000 = 109375000000.
	 */
	private static long[] bandsize = { 15625000000L, 109375000000L,
			296875000000L, 578125000000L, 953125000000L, 1421875000000L,
			1984375000000L, 2640625000000L, 3390625000000L, 4234375000000L,
			5171875000000L, 6203125000000L, 7328125000000L, 8546875000000L,
			9859375000000L, 11265625000000L };

	private final double PI_PHP = 3.1415926535898;

	/**
	 * One entry per ATT row, since 180 degrees x 24 = 4320.
	 */
	final int W[] = new int[W3wConstants.NUMBER_OF_Y];

	/**
	 * Constructor. Sets up W, pre-calculated widths of ATT rows.
	 */
	public W3wAlgorithm() {
		for (int row = 0; row < W.length; row++) {
			// Cells per row are floor(1546 * cos(latitude at the row's centre)), never below 1.
			// Row 0 centres at about -89.979 degrees, which gives 0.56, raised to 1. This must
			// match gridSpanX in convertPositionToW3W.
			W[row] = (int) Math.max(1, Math
					.floor(1546.0
							* (Math
									.cos(((row + 0.5) / 24.0 - 90)
											/ 180 * Math.PI))));
		}
	}

	/**
	 * Rounds input to 6 decimal place using integer arithmetic.
	 * 
	 * @param x
	 *            Value to round.
	 * @return Rounded value.
	 */
	public static double roundToSixDP(final double x) {
		// Halves round away from zero, so a scaled value of -3.5 becomes -4.
		long rounded = x >= 0 ? (long) ((x * 1000000) + 0.5d)
				: (long) ((x * 1000000) - 0.5d);
		return (double) rounded / 1000000;
	}

	/**
	 * Converts lat and long into a W3W address and writes it to dest.
	 * 
	 * @param data
	 *            ATT.
	 * @param lat
	 *            Latitude.
	 * @param lng
	 *            Longitude.
	 * @param dest
	 *            W3WPosition object in which to put result.
	 */
	public static void convertPositionToW3W(final IAttData data,
			final double lat, final double lng, final W3wPosition dest) {
		double latitude = roundToSixDP(lat);
		double longitude = roundToSixDP(lng);
		/* Wrap latitude 90 to -90 and longitude 180 to -180. */
		if (latitude == 90) {
			// Keeping 90 would give py = 4320, and keeping 180 would give px = 8640, one past the
			// last row and column.
			latitude = -90;
		}
		if (longitude == 180) {
			longitude = -180;
		}

		double offsetX, floatingPartX, offsetY, gridSpanX;
		int px, py, zeroToOneX, zeroToOneY;

		// 24 cells per degree, so px falls in 0..8639 and py in 0..4319.
		offsetX = (longitude + 180) * 24.0;
		px = (int) Math.floor(offsetX);

		offsetY = (latitude + 90) * 24.0;
		py = (int) Math.floor(offsetY);

		gridSpanX = Math.max(1, Math
				.floor(1546.0
						* (Math
								.cos(((((double) py + 0.5) / 24.0) - 90)
										/ 180 * Math.PI))));

		floatingPartX = frac(offsetX);
		zeroToOneX = (int) Math.floor(floatingPartX * gridSpanX);

		// Rows are always split into 1546 parts. Columns are split into gridSpanX parts, which
		// shrink towards the poles.
		zeroToOneY = (int) Math
				.floor(frac(offsetY) * 1546.0);

		setW3wCentroidAndBounds(dest, px, py, zeroToOneX, zeroToOneY, (int) gridSpanX, true);		

		// Each cell owns gridSpanX * 1546 consecutive numbers from its ATT value, column by
		// column. For example, zeroToOneX 2 and zeroToOneY 10 give att + 3102.
		long thing = data.getAtt(px, py) + (zeroToOneX * 1546)
				+ zeroToOneY;
		int bd = band(thing);

		// BigInteger is needed because the offset and the multiplier each reach about 1e13, and
		// their product overflows a long.
		thing = (BigInteger.valueOf(thing - bandstart[bd]))
				.multiply(BigInteger.valueOf(fwdmul[bd])).mod(
						BigInteger.valueOf(bandsize[bd])).longValue();
		thing = bandstart[bd] + thing;

		int k, i, j, x;
		/* This section calculates x = cuberoot(thing). */
		x = (int) Math.pow(((double) thing + 0.1), (1.0 / 3.0));
		/* Split thing into the three word numbers, the largest of which is x. */
		if (thing < ((long) x * x * x) + ((long) x * x) + (2L * x) + 1) {
			i = x;
			j = (int) (((thing) - ((long) x * x * x)) / ((long) x + 1));
			k = (int) (((thing) - ((long) x * x * x)) % ((long) x + 1));
		} else if (thing < ((long) x * x * x) + (2 * (long) x * x)
				+ (3L * x) + 1) {
			i = (int) (((thing) - ((long) x * x * x) - ((long) x * x) - (2L * x) - 1) / ((long) x + 1));
			j = x;
			k = (int) (((thing) - ((long) x * x * x) - ((long) x * x) - (2L * x) - 1) % ((long) x + 1));
		} else if (thing < ((long) x * x * x) + (3 * (long) x * x)
				+ (3L * x) + 1) {
			i = (int) (((thing) - ((long) x * x * x) - (2 * (long) x * x) - (3L * x) - 1) / x);
			j = (int) (((thing) - ((long) x * x * x) - (2 * (long) x * x) - (3L * x) - 1) % x);
			k = x;
		} else {
			i = j = k = 0;
		}

		dest.i = i;
		dest.j = j;
		dest.k = k;
	}

	/**
	 * Floating part of a number.
	 * 
	 * @param x
	 *            Input.
	 * @return Floating part of input.
	 */
	private static double frac(double x) {
		// (long) x truncates toward zero, which gives the fractional part for the non-negative
		// offsets passed here. Rounding to 10 places keeps tiny binary error from deciding the
		// sub-cell.
		return round(x - (long) x, 10);
	}

	/**
	 * @param unrounded
	 *            unrounded double
	 * @param precision
	 *            return number of decimal places
	 */
	private static double round(double unrounded, int precision) {
		if (precision < 0) {
			throw new IllegalArgumentException();
		}

		// new BigDecimal(double) holds the exact binary value, so HALF_UP acts on that value and
		// not on its decimal print.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, RoundingMode.HALF_UP);
		return rounded.doubleValue();
	}

	/**
	 * Computes ordinal band, a number representing where in the ATT addressing
	 * space the position lies.
	 * 
	 * @param positionAsn
	 *            a w3w long
	 * @return the band described above
	 */
	private static int band(long positionAsn) {
		int out = 0;
		// Stops at the band n with bandstart[n] <= positionAsn < bandstart[n+1].
		// The sentinel caps the result at 16.
		while (bandstart[out + 1] <= positionAsn)
			out++;
		return out;
	}

	/**
	 * Converts a W3W to position.
	 * 
	 * @param data
	 *            ATT.
	 * @param a
	 *            First word number.
	 * @param b
	 *            Second word number.
	 * @param c
	 *            Third word number.
	 * @param dest
	 *            Position in which to put result.
	 * @param includeBounds
	 *            Whether to also set the bounds of the square.
	 */
	public void convertW3WToPosition(final IAttData data, final int a, final int b,
			final int c, final W3wPosition dest, final boolean includeBounds) {
		long mp, mq;
		int band, px, py, zeroToOneX, zeroToOneY, gsx;
		long answer = 0;

		/* Reverse lookup */
		mq = Math.max(a, b);
		// The largest word number picks the segment. On a tie the earlier word counts as largest,
		// mirroring the forward split.
		mp = Math.max(mq, c);

		if (mp == a) {
			answer = (mp * mp * mp) + (mp + 1) * b + c;
		} else if (mp == b) {
			answer = (mp * mp * mp) + (mp * mp) + (2 * mp) + 1 + (mp + 1) * a + c;
		} else {
			answer = (mp * mp * mp) + (2 * mp * mp) + (3 * mp) + 1 + (mp * a) + b;
		}
		band = band(answer);
		if (band >= 0 && band <= 15) {
			/* Multiply by the reverse multiplier in 16-bit pieces. */
			long offset = answer - bandstart[band];
			// The offset is split at bits 32 and 16, so each product stays below about 6e17 and
			// their sum fits a long without BigInteger.
			answer = ((offset >> 32) * revhigh[band]
					+ (offset >> 16 & 0xffffL) * revmid[band]
					+ (offset & 0xffffL) * revlow[band]) % bandsize[band]
					+ bandstart[band];
		} else {
			// Band 16 has no multipliers, so it maps to position 0.
			answer = 0;
		}
		// The returned pair is the cell containing answer. Subtracting its ATT value leaves the
		// offset inside that cell.
		XYPair xy = data.getXYPair(answer);
		answer = answer - xy.getAtt();
		px = xy.getX();
		py = xy.getY();
		zeroToOneX = (int) (answer / 1546L);
		zeroToOneY = (int) (answer % 1546L);

		// Uses the same width formula as gridSpanX in the forward conversion, so column indices
		// agree.
		gsx = W[py];
		setW3wCentroidAndBounds(dest, px, py, zeroToOneX, zeroToOneY, gsx, includeBounds);
	}
	
	// Sets the centroid and, optionally, the bounds of the square.
	private static void setW3wCentroidAndBounds(W3wPosition dest, int px, int py, int zeroToOneX, int zeroToOneY, int gsx, boolean includeBounds) {
		double y_;
		double x_;

		// The +0.5 puts the centroid in the middle of the sub-cell. The bounds use its edges, at
		// zeroToOne and zeroToOne + 1.
		y_ = (py + (0.5 + zeroToOneY) / 1546.0)
				/ 24.0 - 90;
		x_ = (px + (0.5 + zeroToOneX) / gsx) / 24.0 - 180;

		dest.setLat(roundToSixDP(y_));
		dest.setLng(roundToSixDP(x_));

		if (includeBounds) {
			dest.setBounds(
					roundToSixDP(
					(py + (double) (zeroToOneY) / 1546.0)
							/ 24.0 - 90D),
					roundToSixDP((px + (double) (zeroToOneX) / gsx)
							/ 24.0 - 180D),
					roundToSixDP((py + (double) (zeroToOneY + 1)
							/ 1546.0)
							/ 24.0 - 90D),
					roundToSixDP((px + (double) (zeroToOneX + 1) / gsx)
							/ 24.0 - 180D));
		}
	}
}
