package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.shared.ypm.price.YPMAddnlLinePrice;

import java.util.List;

/**
 * An additional line price of an input line, with its manual adjustments.
 */
public interface YPMPricingAddnlLinePrice extends YPMAddnlLinePrice {

	/**
	 * Manual adjustments to this price type only, not to the line's unit price.
	 */
	public List<YPMManualLineAdjustment> getManualAdjustmentList();

	public List<YPMManualRuleLineAdjustment> getManualRuleAdjustmentList();
}
