// Stand-in for the server's YFCDateUtils: null-safe timestamp comparisons.
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.date.YTimestamp;

/**
 * With compareTime false only the days are compared. A null timestamp is never greater or less.
 */
public class YFCDateUtils {

	private static int compare(YTimestamp a, YTimestamp b, boolean compareTime) {
		if (compareTime) {
			return a.compareTo(b);
		}
		return a.getYDate().compareTo(b.getYDate());
	}

	public static boolean GT(YTimestamp a, YTimestamp b, boolean compareTime) {
		return a != null && b != null && compare(a, b, compareTime) > 0;
	}

	public static boolean LT(YTimestamp a, YTimestamp b, boolean compareTime) {
		return a != null && b != null && compare(a, b, compareTime) < 0;
	}
}
