package com.pelmevel.shared.ypm.priced;

/**
 * The part of an order-level adjustment that falls on one order line.
 */
public interface YPMAdjustmentOrderLineInfo {

	public Double getAdjustment_Applied();

	/**
	 * Same states as YPMAdjustment, for this line's share only.
	 */
	public String getExclusivityEvaluationState();
}
