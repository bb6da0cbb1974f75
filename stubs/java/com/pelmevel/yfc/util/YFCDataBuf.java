// Stand-in for the server's YFCDataBuf: an ordered bag of key/value pairs handed to rule look-ups.
package com.pelmevel.yfc.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class YFCDataBuf {
	private final Map<String, String> data = new LinkedHashMap<String, String>();

	/**
	 * Adds or replaces the value of key; returns this buffer.
	 */
	public YFCDataBuf append(String key, String value) {
		data.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
