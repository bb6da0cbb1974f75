// Stand-in for the server's generated base class of YPM_PRICELIST_HDR: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.List;

public class YPM_Pricelist_HeaderBase extends YFCEntity {
	public static YPM_Pricelist_Header newInstance() { return YPM_Pricelist_HeaderDBHome.getInstance().newEntity(null); }
	public static YPM_Pricelist_Header newInstance(YFCDBContext ctx) { return YPM_Pricelist_HeaderDBHome.getInstance().newEntity(ctx); }
	@Override public YPM_Pricelist_HeaderDBHome getDBHome() { return YPM_Pricelist_HeaderDBHome.getInstance(); }

	public String getPricelist_Header_Key() { return (String) get("PricelistHeaderKey"); }
	public void setPricelist_Header_Key(String value) { set("PricelistHeaderKey", value); }
	public String getOrganization_Code() { return (String) get("OrganizationCode"); }
	public void setOrganization_Code(String value) { set("OrganizationCode", value); }
	public String getPricelist_Name() { return (String) get("PricelistName"); }
	public String getSeller_Organization_Code() { return (String) get("SellerOrganizationCode"); }
	public void setSeller_Organization_Code(String value) { set("SellerOrganizationCode", value); }
	public YTimestamp getStart_Date_Active() { return (YTimestamp) get("StartDateActive"); }
	public YTimestamp getEnd_Date_Active() { return (YTimestamp) get("EndDateActive"); }
	public Double getAbsolute_Adjustment_Override() { return (Double) get("AbsoluteAdjustmentOverride"); }
	public Double getPercent_Adjustment_Override() { return (Double) get("PercentAdjustmentOverride"); }
	public YPM_Pricelist_Header getInherit_From_Pricelist_Header() { return getRelated("Inherit_From_Pricelist_Header"); }
	public List<YPM_Pricelist_Line> getPricelistLineList() { return getRelatedList("PricelistLineList"); }
	public List<YPM_Pricelist_Header> getChildPricelistHeaderList() { return getRelatedList("ChildPricelistHeaderList"); }
}
