package com.pelmevel.shared.ypm.pricing;

/**
 * A manual pricing rule applied to the whole order.
 */
public interface YPMManualRuleHeaderAdjustment {

	public String getPricing_Rule_Key();

	public String getPricing_Rule_Name();
}
