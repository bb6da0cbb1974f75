package com.pelmevel.shared.ypm.priced;

import com.pelmevel.shared.ypm.price.YPMAddnlLinePrice;

import java.util.List;

/**
 * A priced additional line price, with the adjustments made to it.
 */
public interface YPMPricedAddnlLinePrice extends YPMAddnlLinePrice {

	/**
	 * @return whether the information-only setting of the price type carries to the line
	 */
	public boolean propogateInfoOnly();

	/**
	 * Adjustments to this price type, kept apart from the order-level ones below.
	 */
	public List<YPMAdjustment> getLineAdjustmentList();

	public List<YPMAdjustment> getOrderAdjustmentList();
}
