// Stand-in for the server's YFSSystem: server properties, read from the settings file.
package com.pelmevel.yfs.core;

import com.pelmevel.yfc.util.YFCConfigurator;

public class YFSSystem {

	/** The server property of that name, or null when the settings do not set it. */
	public static String getProperty(String name) {
		return YFCConfigurator.getInstance().getProperty(name, null);
	}
}
