// Stand-in for the server's generated base class of YPM_PRICING_RULE_ATTR_VALUE: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;

public class YPM_Pricing_Rule_Attribute_ValueBase extends YFCEntity {
	@Override public YPM_Pricing_Rule_Attribute_ValueDBHome getDBHome() { return YPM_Pricing_Rule_Attribute_ValueDBHome.getInstance(); }
	@Override public YPM_Pricing_Rule_Attribute_Value readXML(YFCElement element) { return (YPM_Pricing_Rule_Attribute_Value) super.readXML(element); }

	public String getPricing_Rule_Attribute_Value_Key() { return (String) get("PricingRuleAttributeValueKey"); }
	public String getPricing_Rule_Key() { return (String) get("PricingRuleKey"); }
	public String getTrigger_Attribute_Domain_ID() { return (String) get("TriggerAttributeDomainID"); }
	public String getTrigger_Attribute_Group_ID() { return (String) get("TriggerAttributeGroupID"); }
	public String getTrigger_Attribute_ID() { return (String) get("TriggerAttributeID"); }
	public String getTrigger_Attribute_Value() { return (String) get("TriggerAttributeValue"); }
	public Double getTrigger_Attribute_Double_Value() { return (Double) get("TriggerAttributeDoubleValue"); }
	public void setTrigger_Attribute_Double_Value(Double value) { set("TriggerAttributeDoubleValue", value); }
	public Integer getTrigger_Attribute_Integer_Value() { return (Integer) get("TriggerAttributeIntegerValue"); }
	public void setTrigger_Attribute_Integer_Value(Integer value) { set("TriggerAttributeIntegerValue", value); }
	public Double getQuantity() { return (Double) get("Quantity"); }
	public YPM_Pricing_Rule getPricingRule() { return getRelated("PricingRule"); }
}
