// Stand-in for the server's generated base class of YPM_PRICING_RULE_ACTION: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.dblayer.YFCEntity;

public class YPM_Pricing_Rule_ActionBase extends YFCEntity {
	public static YPM_Pricing_Rule_Action newInstance() { return YPM_Pricing_Rule_ActionDBHome.getInstance().newEntity(null); }
	@Override public YPM_Pricing_Rule_ActionDBHome getDBHome() { return YPM_Pricing_Rule_ActionDBHome.getInstance(); }

	public String getPricing_Rule_Action_Key() { return (String) get("PricingRuleActionKey"); }
	public void setPricing_Rule_Action_Key(String value) { set("PricingRuleActionKey", value); }
	public String getPricing_Rule_Key() { return (String) get("PricingRuleKey"); }
	public Double getAdjustment() { return (Double) get("Adjustment"); }
	public String getAdjustment_Type() { return (String) get("AdjustmentType"); }
	public Double getQuantity() { return (Double) get("Quantity"); }
	public String getWhen_To_Apply() { return (String) get("WhenToApply"); }
	public Double getQualifier_Amount() { return (Double) get("QualifierAmount"); }
	public String getQualifier_Amount_Type() { return (String) get("QualifierAmountType"); }
	public String getTarget_Item_Determination_Rule() { return (String) get("TargetItemDeterminationRule"); }
	public Double getTarget_Occurrence_Limit() { return (Double) get("TargetOccurrenceLimit"); }
	public Double getMaximum_Manual_Adjustment() { return (Double) get("MaximumManualAdjustment"); }
	public Double getMax_Absolute_Adjustment() { return (Double) get("MaxAbsoluteAdjustment"); }
	public String getApply_Adjustment_To_Remainder() { return (String) get("ApplyAdjustmentToRemainder"); }
	public YPM_Pricing_Rule getPricingRule() { return getRelated("PricingRule"); }
	public void setPricingRule(YPM_Pricing_Rule value) { setRelated("PricingRule", value); }
}
