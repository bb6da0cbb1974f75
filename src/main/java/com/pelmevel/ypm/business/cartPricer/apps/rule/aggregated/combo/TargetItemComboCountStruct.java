package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.ReferenceLimitFilter;

/**
 * What the target items of one criteria share: the quantity of them one combination covers and
 * the coupon reference limit drawn on by all of them.
 */
public class TargetItemComboCountStruct {

	private final Double targetQuantity;
	private final ReferenceLimitFilter referenceFilter;

	/**
	 * The criteria's condition quantity becomes the target quantity of one combination.
	 */
	public TargetItemComboCountStruct(double conditionQty, ReferenceLimitFilter referenceFilter) {
		this.targetQuantity = Double.valueOf(conditionQty);
		this.referenceFilter = referenceFilter;
	}

	public Double getTargetQuantity() {
		return targetQuantity;
	}

	/**
	 * Every target item of the criteria gets this same filter instance, so quantity one target
	 * draws is gone for the others.
	 */
	public IQuantityAdjustmentFilter getReferenceFilter() {
		return referenceFilter;
	}
}
