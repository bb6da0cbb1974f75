// Stand-in for the server's generated base class of YPM_PRICING_RULE_ORDER_ATTR: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Order_Attr;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import java.util.Set;

public class YPM_Pricing_Rule_Order_AttrBase extends YFCEntity {
	public static YPM_Pricing_Rule_Order_Attr newInstance(YFCDBContext ctx) { return YPM_Pricing_Rule_Order_AttrDBHome.getInstance().newEntity(ctx); }
	public static Set<String> getXMLAttributeNames() { return YPM_Pricing_Rule_Order_AttrDBHome.getInstance().getXMLAttributeNames(); }
	@Override public YPM_Pricing_Rule_Order_AttrDBHome getDBHome() { return YPM_Pricing_Rule_Order_AttrDBHome.getInstance(); }

	public void setPricing_Rule_Order_Attr_Key(String value) { set("PricingRuleOrderAttrKey", value); }
	public void setPricing_Rule_Key(String value) { set("PricingRuleKey", value); }
	public String getAttribute_Key() { return (String) get("AttributeKey"); }
	public String getOrder_Attribute_Domain_ID() { return (String) get("OrderAttributeDomainID"); }
	public void setOrder_Attribute_Domain_ID(String value) { set("OrderAttributeDomainID", value); }
	public String getOrder_Attribute_Group_ID() { return (String) get("OrderAttributeGroupID"); }
	public String getOrder_Attribute_ID() { return (String) get("OrderAttributeID"); }
	public String getOrder_Attribute_Text_Value() { return (String) get("OrderAttributeTextValue"); }
	public Double getOrder_Attribute_Number_Value() { return (Double) get("OrderAttributeNumberValue"); }
	public String getOrder_Attribute_Boolean_Value() { return (String) get("OrderAttributeBooleanValue"); }
	public Double getOrder_Attribute_Min_Value() { return (Double) get("OrderAttributeMinValue"); }
	public Double getOrder_Attribute_Max_Value() { return (Double) get("OrderAttributeMaxValue"); }
	public void setLockid(long value) { set("Lockid", value); }
	public void setCreatets(YTimestamp value) { set("Createts", value); }
	public void setModifyts(YTimestamp value) { set("Modifyts", value); }
	public void setCreateuserid(String value) { set("Createuserid", value); }
	public void setModifyuserid(String value) { set("Modifyuserid", value); }
	public void setCreateprogid(String value) { set("Createprogid", value); }
	public void setModifyprogid(String value) { set("Modifyprogid", value); }
	public void setPricing_Rule(YPM_Pricing_Rule value) { setRelated("Pricing_Rule", value); }
}
