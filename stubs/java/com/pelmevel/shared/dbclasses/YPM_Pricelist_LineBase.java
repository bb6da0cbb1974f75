// Stand-in for the server's generated base class of YPM_PRICELIST_LINE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import java.util.List;
import java.util.Set;

public class YPM_Pricelist_LineBase extends YFCEntity {
	protected String item_ID;
	protected String unit_Of_Measure;
	protected YTimestamp start_Date_Active;
	protected YTimestamp end_Date_Active;
	protected Double from_Quantity;
	protected Double to_Quantity;
	protected Double list_Price;
	protected String price_Type_Name;
	protected String seller_Organization_Code;
	protected String pricing_Status;
	protected String has_Item_Attributes;

	public static YPM_Pricelist_Line newInstance(YFCDBContext ctx) { return YPM_Pricelist_LineDBHome.getInstance().newEntity(ctx); }
	public static Set<String> getXMLAttributeNames() { return YPM_Pricelist_LineDBHome.getInstance().getXMLAttributeNames(); }
	public static Class<?> getAttributeType(String xmlName) { return YPM_Pricelist_LineDBHome.getInstance().getAttributeType(xmlName); }
	@Override public YPM_Pricelist_LineDBHome getDBHome() { return YPM_Pricelist_LineDBHome.getInstance(); }
	@Override public YPM_Pricelist_Line readXML(YFCElement element) { return (YPM_Pricelist_Line) super.readXML(element); }

	public String getPricelist_Line_Key() { return (String) get("PricelistLineKey"); }
	public void setPricelist_Line_Key(String value) { set("PricelistLineKey", value); }
	public String getPricelist_Header_Key() { return (String) get("PricelistHeaderKey"); }
	public void setPricelist_Header_Key(String value) { set("PricelistHeaderKey", value); }
	public String getItem_ID() { return (String) get("ItemID"); }
	public void setItem_ID(String value) { set("ItemID", value); }
	public String getUnit_Of_Measure() { return (String) get("UnitOfMeasure"); }
	public void setUnit_Of_Measure(String value) { set("UnitOfMeasure", value); }
	public YTimestamp getStart_Date_Active() { return (YTimestamp) get("StartDateActive"); }
	public void setStart_Date_Active(YTimestamp value) { set("StartDateActive", value); }
	public YTimestamp getEnd_Date_Active() { return (YTimestamp) get("EndDateActive"); }
	public void setEnd_Date_Active(YTimestamp value) { set("EndDateActive", value); }
	public Double getFrom_Quantity() { return (Double) get("FromQuantity"); }
	public void setFrom_Quantity(Double value) { set("FromQuantity", value); }
	public Double getTo_Quantity() { return (Double) get("ToQuantity"); }
	public void setTo_Quantity(Double value) { set("ToQuantity", value); }
	public Double getList_Price() { return (Double) get("ListPrice"); }
	public void setList_Price(Double value) { set("ListPrice", value); }
	public Double getPercent_Adjustment() { return (Double) get("PercentAdjustment"); }
	public void setPercent_Adjustment(Double value) { set("PercentAdjustment", value); }
	public Double getAbsolute_Adjustment() { return (Double) get("AbsoluteAdjustment"); }
	public void setAbsolute_Adjustment(Double value) { set("AbsoluteAdjustment", value); }
	public String getPrice_Type_Name() { return (String) get("PriceTypeName"); }
	public void setPrice_Type_Name(String value) { set("PriceTypeName", value); }
	public String getSeller_Organization_Code() { return (String) get("SellerOrganizationCode"); }
	public void setSeller_Organization_Code(String value) { set("SellerOrganizationCode", value); }
	public String getPricing_Status() { return (String) get("PricingStatus"); }
	public void setPricing_Status(String value) { set("PricingStatus", value); }
	public String getMass_Audit_ID() { return (String) get("MassAuditID"); }
	public String getHas_Item_Attributes() { return (String) get("HasItemAttributes"); }
	public void setHas_Item_Attributes(String value) { set("HasItemAttributes", value); }
	public long getLockid() { return getLongValue("Lockid"); }
	public void setLockid(long value) { set("Lockid", value); }
	public YTimestamp getCreatets() { return (YTimestamp) get("Createts"); }
	public YTimestamp getModifyts() { return (YTimestamp) get("Modifyts"); }
	public void setModifyts(YTimestamp value) { set("Modifyts", value); }
	public String getCreateuserid() { return (String) get("Createuserid"); }
	public void setCreateuserid(String value) { set("Createuserid", value); }
	public String getModifyuserid() { return (String) get("Modifyuserid"); }
	public void setModifyuserid(String value) { set("Modifyuserid", value); }
	public String getCreateprogid() { return (String) get("Createprogid"); }
	public void setCreateprogid(String value) { set("Createprogid", value); }
	public String getModifyprogid() { return (String) get("Modifyprogid"); }
	public void setModifyprogid(String value) { set("Modifyprogid", value); }
	public YPM_Pricelist_Header getPricelist_Header() { return getRelated("Pricelist_Header"); }
	public void setPricelist_Header(YPM_Pricelist_Header value) { setRelated("Pricelist_Header", value); }
	public boolean isPricelist_HeaderLoaded() { return isRelatedLoaded("Pricelist_Header"); }
	public List<YPM_Pricelist_Line_Attr> getPricelistLineAttrList() { return getRelatedList("PricelistLineAttrList"); }
}
