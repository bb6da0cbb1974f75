/*
 * Records a manual rule adjustment as it leaves pricing. It is built from a header or line
 * request, or empty for XML reading, and pricing sets the status code and attributes afterwards.
 * The key and name are always copied from the request. The adjustment amount is copied only from
 * the pricing bean class.
 */
package com.pelmevel.ypm.business.price.order.priced;

import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingManualRuleAdjustmentImpl;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A manual rule adjustment after pricing (a ManualRuleAdjustment element of the output): the rule
 * asked for, the adjustment passed with it, and the status message code pricing gave it.
 */
public class YPMPricedManualRuleAdjustmentImpl extends YPMXMLAwareSupport implements YPMPricedManualRuleAdjustment {

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("PricingRuleKey", "Pricing_Rule_Key");
		_attrMap.put("PricingRuleName", "Pricing_Rule_Name");
		_attrMap.put("Adjustment", "Adjustment");
		_attrMap.put("StatusMsgCode", "Status_Msg_Code");
	}

	private String pricingRuleKey = null;
	private String pricingRuleName = null;
	private Double adjustment = null;
	private String statusMsgCode = null;
	/**
	 * Not in the attribute map; only the setter fills it.
	 */
	private Map<String, Object> statusAttributes = null;

	public YPMPricedManualRuleAdjustmentImpl() {
	}

	/**
	 * A null request throws NullPointerException on the first getter call.
	 */
	public YPMPricedManualRuleAdjustmentImpl(YPMManualRuleHeaderAdjustment adj) {
		pricingRuleKey = adj.getPricing_Rule_Key();
		pricingRuleName = adj.getPricing_Rule_Name();
		// For any other implementation of the request interface, the adjustment stays null.
		if (adj instanceof YPMPricingManualRuleAdjustmentImpl)
			adjustment = ((YPMPricingManualRuleAdjustmentImpl) adj).getAdjustment();
	}

	/**
	 * Same steps as the header constructor, for a line-level request.
	 */
	public YPMPricedManualRuleAdjustmentImpl(YPMManualRuleLineAdjustment adj) {
		pricingRuleKey = adj.getPricing_Rule_Key();
		pricingRuleName = adj.getPricing_Rule_Name();
		if (adj instanceof YPMPricingManualRuleAdjustmentImpl)
			adjustment = ((YPMPricingManualRuleAdjustmentImpl) adj).getAdjustment();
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
	public String getStatus_Msg_Code() { return statusMsgCode; }
	public void setStatus_Msg_Code(String s) { statusMsgCode = s; }
	public Map<String, Object> getStatus_Attributes() { return statusAttributes; }
	public void setStatus_Attributes(Map<String, Object> m) { statusAttributes = m; }
}
