// Stand-in for the server's YFSRuleManager: system rules from the settings file, common codes from YFS_COMMON_CODE.
package com.pelmevel.yfs.common;

import com.pelmevel.shared.dbclasses.YFS_Common_CodeDBHome;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;

public class YFSRuleManager {

	/**
	 * The value of the setting "<group>.<rule>" (e.g. PRICING.USE_ORDER_ATTR_FILTERS), or null when
	 * the settings do not set it. One value serves every organisation, whatever the key buffer holds.
	 */
	public static String getSystemRules(YFSContext ctx, YFCDataBuf keyBuf, String group, String rule) {
		return YFCConfigurator.getInstance().getProperty(group + "." + rule, null);
	}

	/** The common code of that type and value defined by the organisation, or null when there is none. */
	public static YFS_Common_Code getCommonCode(YFSContext ctx, String codeType, String codeValue, Object unused, String orgCode) {
		YFS_Common_CodeDBHome home = YFS_Common_CodeDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder();
		qry.appendString(home.getColumnName("CodeType"), "=", codeType).appendAND()
				.appendString(home.getColumnName("CodeValue"), "=", codeValue).appendAND()
				.appendString(home.getColumnName("OrganizationCode"), "=", orgCode);
		return home.selectWithWhere(ctx, qry);
	}
}
