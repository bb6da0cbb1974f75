/*
 * Extends an item pricing output line with what order pricing adds: order and shipping
 * adjustments, manual rule outcomes, line taxes, award adjustments and a split flag.
 */
package com.pelmevel.shared.ypm.priced;

import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;

import java.util.Collection;
import java.util.List;

/**
 * One priced line of an order pricing output.
 */
public interface YPMPricedOrderLine extends YPMPricedItemLine {

	/**
	 * A no-argument overload beside the inherited price-type form; it returns a raw Collection, so
	 * callers must cast its elements.
	 */
	public Collection getLineAdjustmentList();

	public List<YPMAdjustment> getOrderAdjustmentList();

	public List<YPMAdjustment> getShippingAdjustmentList();

	public List<YPMPricedManualRuleAdjustment> getPricedManualRuleAdjustmentList();

	public List<? extends OMPCommonPricedTax> getPricedLineTaxesList();

	public boolean getIsLineSplit();

	public List<YPMExternalCouponAdjustment> getAwardAdjustmentList();
}
