// Stand-in for the server's YFCConfigurator: settings from yfs.properties on the classpath, overridden by system properties.
package com.pelmevel.yfc.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class YFCConfigurator {
	private static final YFCConfigurator instance = new YFCConfigurator();

	private final Properties props = new Properties();

	private YFCConfigurator() {
		try (InputStream in = YFCConfigurator.class.getClassLoader().getResourceAsStream("yfs.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new YFCException(e);
		}
	}

	public static YFCConfigurator getInstance() {
		return instance;
	}

	/**
	 * The system property of that name, else the file's value, else dflt.
	 */
	public String getProperty(String name, String dflt) {
		String value = System.getProperty(name, props.getProperty(name));
		return value == null ? dflt : value.trim();
	}

	/**
	 * "true" or "Y" (any case) is true, any other value false; unset gives dflt.
	 */
	public boolean getBooleanProperty(String name, boolean dflt) {
		String value = getProperty(name, null);
		if (value == null || value.length() == 0) {
			return dflt;
		}
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y");
	}
}
