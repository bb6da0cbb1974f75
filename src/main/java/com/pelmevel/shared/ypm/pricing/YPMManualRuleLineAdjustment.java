package com.pelmevel.shared.ypm.pricing;

/**
 * A manual pricing rule applied to one line.
 */
public interface YPMManualRuleLineAdjustment {

	public String getPricing_Rule_Key();

	public String getPricing_Rule_Name();
}
