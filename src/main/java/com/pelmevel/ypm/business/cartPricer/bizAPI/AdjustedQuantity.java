package com.pelmevel.ypm.business.cartPricer.bizAPI;

import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;

/**
 * The amount an action adjusted and the quantity it adjusted it over. The amount is taken as the
 * double value of the rule engine property it is given (already rounded by that property).
 */
public class AdjustedQuantity {

	private double adjustment = 0d;

	private double adjustedQuantity = 0d;

	/**
	 * Zero adjustment over zero quantity until set.
	 */
	public AdjustedQuantity() {
	}

	public AdjustedQuantity(RuleEngineDoubleProperty adjustment, double adjustedQuantity) {
		setAdjustment(adjustment);
		this.adjustedQuantity = adjustedQuantity;
	}

	public double getAdjustment() {
		return adjustment;
	}

	/**
	 * A null property stores 0, so getAdjustment never returns a missing value.
	 */
	public void setAdjustment(RuleEngineDoubleProperty adjustment) {
		this.adjustment = adjustment == null ? 0d : adjustment.doubleValue();
	}

	public double getAdjustedQuantity() {
		return adjustedQuantity;
	}

	public void setAdjustedQuantity(double adjustedQuantity) {
		this.adjustedQuantity = adjustedQuantity;
	}

	public String toString() {
		return adjustment + " over " + adjustedQuantity;
	}
}
