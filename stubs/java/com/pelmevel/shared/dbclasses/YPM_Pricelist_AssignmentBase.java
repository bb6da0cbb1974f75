// Stand-in for the server's generated base class of YPM_PRICELIST_ASSIGNMENT: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Set;

public class YPM_Pricelist_AssignmentBase extends YFCEntity {
	public static Set<String> getXMLAttributeNames() { return YPM_Pricelist_AssignmentDBHome.getInstance().getXMLAttributeNames(); }
	@Override public YPM_Pricelist_AssignmentDBHome getDBHome() { return YPM_Pricelist_AssignmentDBHome.getInstance(); }

	public String getPricelist_Header_Key() { return (String) get("PricelistHeaderKey"); }
	public String getEnterprise_Code() { return (String) get("EnterpriseCode"); }
	public String getCustomer_ID() { return (String) get("CustomerID"); }
	public String getCustomer_Type() { return (String) get("CustomerType"); }
	public String getRegion_Key() { return (String) get("RegionKey"); }
	public YPM_Pricelist_Header getPricelist_Header() { return getRelated("Pricelist_Header"); }
	public void setPricelist_Header(YPM_Pricelist_Header value) { setRelated("Pricelist_Header", value); }
	public boolean isPricelist_HeaderLoaded() { return isRelatedLoaded("Pricelist_Header"); }
}
