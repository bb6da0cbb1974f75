// Stand-in for the server's YFCLocale: the locale code a document or a context carries (e.g. "en_US").
package com.pelmevel.yfc.util;

public class YFCLocale {
	private final String localeCode;

	public YFCLocale(String localeCode) {
		this.localeCode = localeCode;
	}

	@Override
	public String toString() {
		return localeCode;
	}
}
