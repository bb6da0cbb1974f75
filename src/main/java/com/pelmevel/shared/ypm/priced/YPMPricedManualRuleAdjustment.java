package com.pelmevel.shared.ypm.priced;

/**
 * The outcome of a manual pricing rule in a pricing output.
 */
public interface YPMPricedManualRuleAdjustment {

	public Double getAdjustment();
}
