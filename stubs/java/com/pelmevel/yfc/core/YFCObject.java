// Stand-in for the server's YFCObject: the common base with null-safe void and equality checks.
package com.pelmevel.yfc.core;

import java.util.Collection;
import java.util.Map;

public class YFCObject {

	/**
	 * Null is void, and so are a blank String (whitespace only), an empty Collection and an empty Map.
	 * Any other object, a boxed 0.0 included, is not void.
	 */
	public static boolean isVoid(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).trim().length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return false;
	}

	/**
	 * A primitive number has no null, so zero counts as void.
	 */
	public static boolean isVoid(double d) {
		return d == 0;
	}

	/**
	 * Null-safe and case-sensitive; two nulls are equal.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
