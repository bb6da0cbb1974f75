// Stand-in for the server's YFCExtensionPointRegistry: extension points of the data layer.
package com.pelmevel.yfc.util;

import com.pelmevel.yfc.dblayer.YFCDBContext;

/**
 * No extension is registered in this stand-in (the server loads them from deployed
 * extensions), so invoking an extension point does nothing.
 */
public class YFCExtensionPointRegistry {
	private static final YFCExtensionPointRegistry instance = new YFCExtensionPointRegistry();

	public static YFCExtensionPointRegistry getInstance() {
		return instance;
	}

	public void invokeExtensions(YFCDBContext ctx, String extensionPoint, Object payload) {
	}
}
