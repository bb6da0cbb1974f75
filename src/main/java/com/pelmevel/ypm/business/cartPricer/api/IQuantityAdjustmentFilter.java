package com.pelmevel.ypm.business.cartPricer.api;

import java.util.HashMap;
import java.util.List;

/**
 * A limit, per price type, on the quantity an action may adjust. The applicable quantity is the
 * least of the own limit, the reference filter and the criteria filters.
 */
public interface IQuantityAdjustmentFilter extends IAdjustmentFilter {

	/**
	 * Clips the quantity to what is left for the price type and consumes it.
	 */
	public double getApplicableQuantity(double qty, String priceType);

	/**
	 * Clips the quantity to what is left for the price type; consumes it only when update is set.
	 */
	public double getApplicableQuantity(double qty, String priceType, boolean update);

	public double getMaxTimesCanBeApplied();

	public double getRemaining(String priceType);

	/**
	 * The reference filter also bounds the applicable quantity.
	 */
	public IQuantityAdjustmentFilter getReference_filter();

	public void setReference_filter(IQuantityAdjustmentFilter referenceFilter);

	public void resetApplicableQuantity(Double times, HashMap<String, Double> remainingPerPriceType);

	public void setApplicableQuantity(Double qty);

	public void setInitialQuantity(Double qty);

	public void setInitialQuantity(Double qty, boolean resetReference);

	public void setTriggerCrieriaMixNMatchFilter(IQuantityAdjustmentFilter filter);

	/**
	 * Each criteria filter also bounds the applicable quantity; the least limit wins.
	 */
	public void setTriggerCriteriaQuantityFilters(List<IQuantityAdjustmentFilter> filters);
}
