// Stand-in for the server's YFCDoubleUtils: double comparisons with a small tolerance, and rounding.
package com.pelmevel.yfc.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Two doubles closer than EPSILON (1e-7) are equal; greaterThan needs a larger difference.
 */
public class YFCDoubleUtils {
	public static final double EPSILON = 1e-7;

	public static boolean equals(double a, double b) {
		return Math.abs(a - b) < EPSILON;
	}

	public static boolean equal(double a, double b) {
		return equals(a, b);
	}

	public static boolean equalDoubles(double a, double b) {
		return equals(a, b);
	}

	public static boolean greaterThan(double a, double b) {
		return a - b >= EPSILON;
	}

	public static boolean greaterThanEqualTo(double a, double b) {
		return !lessThan(a, b);
	}

	public static boolean lessThan(double a, double b) {
		return b - a >= EPSILON;
	}

	public static boolean lessThanEqualTo(double a, double b) {
		return !greaterThan(a, b);
	}

	public static double min(double a, double b) {
		return Math.min(a, b);
	}

	public static double max(double a, double b) {
		return Math.max(a, b);
	}

	/**
	 * Rounds half up to the given number of decimals (2.345 with precision 2 gives 2.35);
	 * a negative precision leaves the value as it is.
	 */
	public static double roundOff(double value, int precision) {
		return round(value, precision, RoundingMode.HALF_UP);
	}

	public static double round(double value, int precision, RoundingMode mode) {
		if (precision < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(precision, mode).doubleValue();
	}
}
