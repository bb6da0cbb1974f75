// Stand-in for the server's YFCCommon: null-safe checks and comparisons (isVoid and equals come from YFCObject).
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

public class YFCCommon extends YFCObject {

	/**
	 * Equal within the tolerance of YFCDoubleUtils.
	 */
	public static boolean equals(double a, double b) {
		return YFCDoubleUtils.equals(a, b);
	}

	/**
	 * Null-safe; two nulls are equal.
	 */
	public static boolean equals(String a, String b, boolean ignoreCase) {
		return ignoreCase ? equalsIgnoreCase(a, b) : equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isStringVoid(String s) {
		return isVoid(s);
	}

	/**
	 * A complete SQL timestamp literal, e.g. TIMESTAMP '2026-01-31 10:00:00.000'; null gives NULL.
	 */
	public static String formatTimestampForSQL(YFCDBContext ctx, YTimestamp ts) {
		return ts == null ? "NULL" : YFCEntityDBHome.formatTimestamp(ts);
	}
}
