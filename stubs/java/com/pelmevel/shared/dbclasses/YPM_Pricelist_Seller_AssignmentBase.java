// Stand-in for the server's generated base class of YPM_PRCLST_SLR_ASSNMNT: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Set;

public class YPM_Pricelist_Seller_AssignmentBase extends YFCEntity {
	public static Set<String> getXMLExtendedAttributeNames() { return YPM_Pricelist_Seller_AssignmentDBHome.getInstance().getXMLExtendedAttributeNames(); }
	@Override public YPM_Pricelist_Seller_AssignmentDBHome getDBHome() { return YPM_Pricelist_Seller_AssignmentDBHome.getInstance(); }

	public String getRegion_Key() { return (String) get("RegionKey"); }
}
