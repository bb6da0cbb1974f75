package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A manual pricing rule the caller asks to apply, on a line or on the order header, with the
 * adjustment to use (Adjustment, optional: the rule action's own adjustment applies when absent).
 */
public class YPMPricingManualRuleAdjustmentImpl extends YPMXMLAwareSupport implements YPMManualRuleLineAdjustment, YPMManualRuleHeaderAdjustment {

	/**
	 * A rule can be named by key, by name or by both; this bean does not decide which one is
	 * looked up.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("PricingRuleKey", "Pricing_Rule_Key");
		_attrMap.put("PricingRuleName", "Pricing_Rule_Name");
		_attrMap.put("Adjustment", "Adjustment");
	}

	private String pricingRuleKey = null;
	private String pricingRuleName = null;
	/**
	 * Null, not zero, when Adjustment is absent, which keeps an absent adjustment apart from a
	 * zero one.
	 */
	private Double adjustment = null;

	public YPMPricingManualRuleAdjustmentImpl() {
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	public String getPricing_Rule_Key() { return pricingRuleKey; }
	public void setPricing_Rule_Key(String s) { pricingRuleKey = s; }
	public String getPricing_Rule_Name() { return pricingRuleName; }
	public void setPricing_Rule_Name(String s) { pricingRuleName = s; }
	public Double getAdjustment() { return adjustment; }
	public void setAdjustment(Double d) { adjustment = d; }
}
