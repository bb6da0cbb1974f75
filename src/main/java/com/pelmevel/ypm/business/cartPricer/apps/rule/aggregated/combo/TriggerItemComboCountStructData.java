package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;

/**
 * How much discount one trigger item of a combination earns.
 * <ul>
 * <li>Apply to remainder: the item's units not used to make the combinations can be discounted;
 * with mix-n-match the criteria's unused units are also shared through one criteria filter, set
 * up by the criteria's first (cheapest) item.</li>
 * <li>Otherwise: each whole occurrence of the criteria the item's used units make (with
 * mix-n-match, together with what the cheaper items of the criteria carried over) earns the
 * target quantity; the units left over are carried over to the next item.</li>
 * </ul>
 * For SAME_LOW_PRICE_ITEM a target priced no higher than the trigger may draw on the trigger's
 * discountable quantity, through one limit filter per trigger shared by all targets.
 */
public class TriggerItemComboCountStructData {

	private final double unitPrice;
	private final double criteriaTotalQty;
	private double discountableQty = 0d;
	private double remainingQtyFromItem = 0d;
	private final TargetLimitAdjustmentFilter criteriaRemainderQtyFilter;
	private TargetLimitAdjustmentFilter triggerQuantityLimitFilter = null;

	/**
	 * Aggregate form with no criteria filter. It sums the item's quantity and allocated quantity
	 * over every criteria where item ID and UOM match, and takes the condition quantity from the
	 * first criteria that allocated units of it.
	 */
	public TriggerItemComboCountStructData(ItemUOMStruct item, Double unitPrice, ComboCountSolution solution, Double targetQty,
			boolean applyToRemainder) {
		this.unitPrice = unitPrice == null ? 0d : unitPrice.doubleValue();
		this.criteriaRemainderQtyFilter = null;
		double qty = 0d, allocated = 0d, conditionQty = 0d;
		for (RuleCriteriaState criteria : solution.getCriteriaList()) {
			for (ItemBeanState bean : criteria) {
				if (bean.getItemId().equals(item.getItemID()) && equalsUom(bean.getUom(), item.getUOM())) {
					qty += bean.getQty();
					allocated += bean.getAllocatedQty();
					if (conditionQty == 0d && bean.getAllocatedQty() > 0d)
						conditionQty = criteria.getConditionQty();
				}
			}
		}
		criteriaTotalQty = qty;
		// Example: qty 7, allocated 5, condition 2, target 1. Apply to remainder gives 2;
		// otherwise floor(5 / 2) = 2 occurrences give 2. If nothing was allocated, conditionQty
		// stays 0 and only apply to remainder can earn anything.
		if (applyToRemainder)
			discountableQty = Math.max(0d, qty - allocated);
		else if (conditionQty > 0d)
			discountableQty = Math.floor(allocated / conditionQty + 1e-9) * (targetQty == null ? 1d : targetQty.doubleValue());
	}

	public TriggerItemComboCountStructData(ItemUOMPriceStruct item, RuleCriteriaState criteria, ItemBeanState bean, double carryOver,
			TargetLimitAdjustmentFilter criteriaRemainderFilter, Double targetQty, boolean applyToRemainder, boolean isFirst) {
		this.unitPrice = item.getUnitPrice() == null ? 0d : item.getUnitPrice().doubleValue();
		this.criteriaTotalQty = criteria.getTotalQty();
		this.criteriaRemainderQtyFilter = criteriaRemainderFilter;
		if (applyToRemainder) {
			discountableQty = Math.max(0d, bean.getQty() - bean.getAllocatedQty());
			// Only the first item sets the shared filter's starting quantity: the unused units of
			// every item of the criteria. Later items draw on what is left of it and must not
			// reset it.
			if (isFirst) {
				double unused = 0d;
				for (ItemBeanState b : criteria)
					unused += Math.max(0d, b.getQty() - b.getAllocatedQty());
				criteriaRemainderFilter.setInitialQuantity(Double.valueOf(unused));
			}
		} else {
			// Example: allocated 3, carry over 1, condition 2, target 1. Pooled 4 gives 2
			// occurrences, 2 discountable and 0 left to carry. With carry over 0 it gives 1
			// occurrence and 1 left over.
			double pooled = bean.getAllocatedQty() + carryOver;
			double conditionQty = criteria.getConditionQty();
			// The 1e-9 keeps a ratio such as 1.9999999999 from flooring to 1 through
			// floating-point error. A condition quantity of 0 earns nothing.
			double occurrences = conditionQty > 0d ? Math.floor(pooled / conditionQty + 1e-9) : 0d;
			discountableQty = occurrences * (targetQty == null ? 1d : targetQty.doubleValue());
			remainingQtyFromItem = pooled - occurrences * conditionQty;
		}
	}

	/**
	 * Two null UOMs count as equal.
	 */
	private static boolean equalsUom(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public double getDiscountableQty() {
		return discountableQty;
	}

	public double getRemainingQtyFromItem() {
		return remainingQtyFromItem;
	}

	public double getCriteriaTotalQty() {
		return criteriaTotalQty;
	}

	public IQuantityAdjustmentFilter getCriteriaRemainderQtyFilter() {
		return criteriaRemainderQtyFilter;
	}

	/**
	 * The trigger's limit for a target of the given price, or null when the target costs more
	 * than the trigger or the trigger earns nothing.
	 */
	public IQuantityAdjustmentFilter getTriggerQuantityLimitFilter(ItemUOMPriceStruct target) {
		double targetPrice = target.getUnitPrice() == null ? 0d : target.getUnitPrice().doubleValue();
		// A target priced the same as the trigger is allowed; only a higher price is refused.
		if (discountableQty <= 0d || YFCDoubleUtils.greaterThan(targetPrice, unitPrice))
			return null;
		// Created once, with the discountable quantity at that moment, and reused. This way every
		// target of this trigger draws on one shared quantity.
		if (triggerQuantityLimitFilter == null)
			triggerQuantityLimitFilter = new TargetLimitAdjustmentFilter(Double.valueOf(discountableQty));
		return triggerQuantityLimitFilter;
	}
}
