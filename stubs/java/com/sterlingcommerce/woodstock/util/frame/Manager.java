// Stand-in for the server's frame Manager: namespaced boolean properties, read from the settings file.
package com.sterlingcommerce.woodstock.util.frame;

import com.pelmevel.yfc.util.YFCConfigurator;

public class Manager {

	/** The setting "<namespace>.<key>" (e.g. dbclassCache.YPM_PRICELIST_LINE.enabled), or dflt when unset. */
	public static boolean getBooleanProperty(String namespace, String key, boolean dflt) {
		return YFCConfigurator.getInstance().getBooleanProperty(namespace + "." + key, dflt);
	}
}
