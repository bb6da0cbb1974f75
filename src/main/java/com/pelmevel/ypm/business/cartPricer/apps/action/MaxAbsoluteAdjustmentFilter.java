package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;

import java.util.Set;

/**
 * Caps the cumulative absolute adjustment of an action (and every copy sharing this filter) at
 * the action's Max_Absolute_Adjustment, or at a coupon's override maximum. Amounts keep their sign
 * (discounts negative, surcharges positive); only their size is clipped. A coupon override
 * adjustment, when set, also caps the size of each single amount asked for.
 */
public class MaxAbsoluteAdjustmentFilter implements IDiscountAdjustmentFilter {

	private double maxAdjustment;
	private double consumed = 0d;
	private Double overrideAdjustment = null;

	public MaxAbsoluteAdjustmentFilter(YPM_Pricing_Rule_Action action, boolean isSurcharge) {
		// A null maximum means no cap. The configured sign is dropped, so -10 and 10 both cap the
		// size at 10.
		this.maxAdjustment = action.getMax_Absolute_Adjustment() == null ? Double.MAX_VALUE
				: Math.abs(action.getMax_Absolute_Adjustment().doubleValue());
	}

	public MaxAbsoluteAdjustmentFilter(boolean isSurcharge, Double overrideAdjustment, Double overrideMaxAdjustment) {
		// A null override maximum means no cap, as with the action's own maximum.
		this.maxAdjustment = overrideMaxAdjustment == null ? Double.MAX_VALUE : Math.abs(overrideMaxAdjustment.doubleValue());
		this.overrideAdjustment = overrideAdjustment;
	}

	public double getApplicableDiscount(double discountToBeValidated) {
		return getApplicableDiscount(discountToBeValidated, true);
	}

	public double getApplicableDiscount(double discountToBeValidated, boolean updateRemaining) {
		// For example, with max 10, consumed 7 and -5 asked, the size 5 is cut to the 3 still free
		// and -3 is returned; consumed becomes 10.
		double size = Math.abs(discountToBeValidated);
		if (overrideAdjustment != null)
			size = YFCDoubleUtils.min(size, Math.abs(overrideAdjustment.doubleValue()));
		size = YFCDoubleUtils.min(size, getRemaining());
		// With updateRemaining false the call only previews the amount, and later calls still see
		// the full remainder.
		if (updateRemaining)
			consumed += size;
		return discountToBeValidated < 0 ? -size : size;
	}

	public boolean canApply(double adj) {
		// Compares the size only, so a discount and a surcharge of equal size give the same
		// answer.
		return YFCDoubleUtils.lessThanEqualTo(Math.abs(adj), getRemaining());
	}

	public double getRemaining() {
		// Never negative, even when consumed passes the maximum.
		return Math.max(0d, maxAdjustment - consumed);
	}

	public void updateOverrideValues(Double overrideAdjustment, Double overrideMaxAdjustment) {
		// A null override maximum keeps the current cap. Amounts already consumed count against
		// the new cap.
		if (overrideMaxAdjustment != null)
			maxAdjustment = Math.abs(overrideMaxAdjustment.doubleValue());
		// Replaced even with null, which removes the cap on each single amount.
		this.overrideAdjustment = overrideAdjustment;
	}

	public void setOverride_Adjustment(Double overrideAdjustment) {
		this.overrideAdjustment = overrideAdjustment;
	}

	public void reset() {
		// Clears what was consumed; the cap and any override stay.
		consumed = 0d;
	}

	/**
	 * Adjustment filters do not narrow item sets.
	 */
	public void filter(Set<ItemUOMStruct> oFilteredItemList) {
	}
}
