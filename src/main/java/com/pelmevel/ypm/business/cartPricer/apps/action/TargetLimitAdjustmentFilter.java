package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Limits the quantity an action may adjust: each price type (null meaning the default price)
 * starts with the initial quantity (the action's Target_Occurrence_Limit, or the count given;
 * Double.MAX_VALUE or null means no limit) and every applied quantity is taken from it. A chained
 * reference filter and a mix-n-match criteria filter are consulted too, and the trigger criteria
 * filters (SAME_LOW_PRICE_ITEM) offer their combined capacity, used in list order. The applicable
 * quantity is the least of them all; it is worked out without consuming anything and then taken
 * from each.
 */
public class TargetLimitAdjustmentFilter implements IQuantityAdjustmentFilter {

	protected double initialQty;
	// price type name (null for the default price) -> quantity still free
	protected Map<String, Double> remaining = new HashMap<String, Double>();
	private IQuantityAdjustmentFilter referenceFilter = null;
	private IQuantityAdjustmentFilter mixNMatchFilter = null;
	private List<IQuantityAdjustmentFilter> criteriaFilters = null;

	public TargetLimitAdjustmentFilter(YPM_Pricing_Rule_Action action) {
		Double limit = action == null ? null : action.getTarget_Occurrence_Limit();
		initialQty = limitOf(limit);
	}

	public TargetLimitAdjustmentFilter(Double times) {
		initialQty = limitOf(times);
	}

	private static double limitOf(Double qty) {
		// Null becomes unlimited; a negative limit becomes 0, so nothing can be applied.
		return qty == null ? Double.MAX_VALUE : Math.max(0d, qty.doubleValue());
	}

	private static String ptKey(String priceType) {
		return priceType == null ? YPMConstants.YPM_DEFAULT_PRICE : priceType;
	}

	protected double getOwnRemaining(String priceType) {
		Double rem = remaining.get(ptKey(priceType));
		// A price type with nothing taken yet still has the whole initial quantity.
		return rem == null ? initialQty : rem.doubleValue();
	}

	public double getApplicableQuantity(double qty, String priceType) {
		return getApplicableQuantity(qty, priceType, true);
	}

	public double getApplicableQuantity(double qty, String priceType, boolean update) {
		// Clamped at zero, so a negative qty asks for nothing. For example, qty 4 with 3 remaining
		// gives 3.
		double ret = Math.max(0d, YFCDoubleUtils.min(qty, getRemaining(priceType)));
		if (update && ret > 0d) {
			// An unlimited filter records nothing for itself, so it keeps reporting
			// Double.MAX_VALUE rather than a reduced huge number.
			if (initialQty != Double.MAX_VALUE)
				remaining.put(ptKey(priceType), Double.valueOf(getOwnRemaining(priceType) - ret));
			// Chained filters consume the same quantity taken here, so every limit shrinks
			// together.
			if (referenceFilter != null)
				referenceFilter.getApplicableQuantity(ret, priceType, true);
			if (mixNMatchFilter != null)
				mixNMatchFilter.getApplicableQuantity(ret, priceType, true);
			if (criteriaFilters != null) {
				double left = ret;
				// Criteria filters supply the quantity in list order, each giving what it can.
				// With 5 to take and filters holding 2 and 4, the first gives 2 and the second 3.
				for (IQuantityAdjustmentFilter flt : criteriaFilters) {
					if (left <= 0d)
						break;
					left -= flt.getApplicableQuantity(left, priceType, true);
				}
			}
		}
		return ret;
	}

	/**
	 * Whether qty more applications fit after alreadyApplied ones, for the default price.
	 */
	public boolean canApply(int alreadyApplied, double qty) {
		// Uses the default price limit only; other price types are not checked.
		return YFCDoubleUtils.lessThanEqualTo(alreadyApplied + qty, getRemainingOccurences());
	}

	public double getRemainingOccurences() {
		return getRemaining(YPMConstants.YPM_DEFAULT_PRICE);
	}

	/**
	 * The configured limit, capped by the reference filter, before anything is consumed.
	 * Mix-n-match and criteria filters are not counted.
	 */
	public double getMaxTimesCanBeApplied() {
		double ret = initialQty;
		if (referenceFilter != null)
			ret = YFCDoubleUtils.min(ret, referenceFilter.getMaxTimesCanBeApplied());
		return ret;
	}

	public double getRemaining(String priceType) {
		double ret = getOwnRemaining(priceType);
		if (referenceFilter != null)
			ret = YFCDoubleUtils.min(ret, referenceFilter.getRemaining(priceType));
		if (mixNMatchFilter != null)
			ret = YFCDoubleUtils.min(ret, mixNMatchFilter.getRemaining(priceType));
		if (criteriaFilters != null) {
			// Any of the criteria filters can supply the quantity, so their capacities are added
			// up before the minimum is taken.
			double total = 0d;
			for (IQuantityAdjustmentFilter flt : criteriaFilters)
				total += flt.getRemaining(priceType);
			ret = YFCDoubleUtils.min(ret, total);
		}
		return ret;
	}

	public IQuantityAdjustmentFilter getReference_filter() {
		return referenceFilter;
	}

	public void setReference_filter(IQuantityAdjustmentFilter referenceFilter) {
		this.referenceFilter = referenceFilter;
	}

	public void reset() {
		// Clears only what was consumed; the initial limit and the chained filters are kept.
		remaining.clear();
	}

	/**
	 * The given map replaces all consumed state; null keys are stored under the default price, so
	 * both spellings share one entry.
	 */
	public void resetApplicableQuantity(Double times, HashMap<String, Double> remainingPerPriceType) {
		initialQty = limitOf(times);
		remaining.clear();
		if (remainingPerPriceType != null)
			for (Map.Entry<String, Double> entry : remainingPerPriceType.entrySet())
				remaining.put(ptKey(entry.getKey()), entry.getValue());
	}

	public void setApplicableQuantity(Double qty) {
		setInitialQuantity(qty);
	}

	public void setInitialQuantity(Double qty) {
		initialQty = limitOf(qty);
		remaining.clear();
	}

	/**
	 * With resetReference the same quantity is also passed down the reference chain, resetting it
	 * recursively.
	 */
	public void setInitialQuantity(Double qty, boolean resetReference) {
		setInitialQuantity(qty);
		if (resetReference && referenceFilter != null)
			referenceFilter.setInitialQuantity(qty, true);
	}

	public void setTriggerCrieriaMixNMatchFilter(IQuantityAdjustmentFilter filter) {
		mixNMatchFilter = filter;
	}

	public void setTriggerCriteriaQuantityFilters(List<IQuantityAdjustmentFilter> filters) {
		criteriaFilters = filters;
	}

	/**
	 * Quantity filters do not narrow item sets.
	 */
	public void filter(Set<ItemUOMStruct> oFilteredItemList) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[initial=" + initialQty + ",remaining=" + remaining + "]";
	}
}
