// Stand-in for the server's YFCDate: a YDate made from text (yyyy-MM-dd, optionally with a time).
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.date.YDate;

public class YFCDate extends YDate {
	private static final long serialVersionUID = 1L;

	public YFCDate(String value) {
		super(value);
	}

	public YFCDate(long millis) {
		super(millis);
	}
}
