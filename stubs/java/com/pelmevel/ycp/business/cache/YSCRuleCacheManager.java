// Stand-in for the server's YSCRuleCacheManager: configuration rule values, read from the settings file.
package com.pelmevel.ycp.business.cache;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;

public class YSCRuleCacheManager {

	private static final YSCRuleCacheManager instance = new YSCRuleCacheManager();

	public static YSCRuleCacheManager getInstance() {
		return instance;
	}

	/**
	 * The value of the setting "<group>.<ruleName>" (e.g. Pricing.RUN_RULES_IN_CATALOG_PRICING), or
	 * null when the settings do not set it. One value serves every organisation, so the key buffer
	 * (EnterpriseCode) does not change the answer.
	 */
	public String getRuleValue(YFSContext ctx, YFCDataBuf keyBuf, String group, String ruleName) {
		return YFCConfigurator.getInstance().getProperty(group + "." + ruleName, null);
	}
}
