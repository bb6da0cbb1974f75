// Stand-in for the server's YSCDoubleUtils: tolerant double comparisons and price rounding.
package com.pelmevel.ysc.util;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDoubleUtils;

import java.math.RoundingMode;

/**
 * Rounding methods: void or "NEAREST" rounds half up, "UP" towards plus infinity, "DOWN" towards
 * minus infinity; any other name is an IllegalArgumentException.
 * A negative precision leaves the value as it is.
 * Enterprise and seller rounding rules are not kept in this stand-in: every enterprise rounds
 * with the settings ypm.price.precision (default 2) and ypm.price.rounding (default NEAREST).
 */
public class YSCDoubleUtils {

	public static boolean greaterThan(double a, double b) {
		return YFCDoubleUtils.greaterThan(a, b);
	}

	public static boolean lessThanEqualTo(double a, double b) {
		return YFCDoubleUtils.lessThanEqualTo(a, b);
	}

	public static boolean equals(double a, double b) {
		return YFCDoubleUtils.equals(a, b);
	}

	public static double min(double a, double b) {
		return Math.min(a, b);
	}

	public static double roundOffPrice(double value, int precision, String roundingMethod) {
		RoundingMode mode;
		if (roundingMethod == null || roundingMethod.trim().isEmpty() || roundingMethod.equalsIgnoreCase("NEAREST")) {
			mode = RoundingMode.HALF_UP;
		} else if (roundingMethod.equalsIgnoreCase("UP")) {
			mode = RoundingMode.CEILING;
		} else if (roundingMethod.equalsIgnoreCase("DOWN")) {
			mode = RoundingMode.FLOOR;
		} else {
			throw new IllegalArgumentException("Rounding method must be NEAREST, UP or DOWN: " + roundingMethod);
		}
		return YFCDoubleUtils.round(value, precision, mode);
	}

	public static double roundOffPrice(YFSContext ctx, String enterpriseCode, String sellerOrgCode, double value) {
		return roundOffPrice(value, getPricePrecision(), getPriceRounding());
	}

	/** The setting ypm.price.precision (default 2). */
	public static int getPricePrecision() {
		return Integer.parseInt(YFCConfigurator.getInstance().getProperty("ypm.price.precision", "2").trim());
	}

	/** The setting ypm.price.rounding (default NEAREST). */
	public static String getPriceRounding() {
		return YFCConfigurator.getInstance().getProperty("ypm.price.rounding", "NEAREST");
	}
}
