package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * For rules whose first action targets SAME_LOW_PRICE_ITEM: removes the targets priced above the
 * highest-priced trigger item, so only items of the same or a lower price than a trigger are
 * discounted. Item prices are the unit price of the item's first cart line; the triggers are
 * those the standard trigger filters select.
 */
public class SameOrLowestPriceThanTriggersFilter extends RuleItemFilter {

	private Double m_highestTriggerPrice = null;

	public SameOrLowestPriceThanTriggersFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
	}

	/**
	 * Besides deciding whether to run, this sets m_highestTriggerPrice, which matches() needs. The
	 * triggers are recomputed with the standard trigger filters and global exclusions on every
	 * call.
	 */
	boolean hasCriteria() {
		List<?> actions = m_dbRule.getPricing_Rule_ActionList();
		if (actions == null || actions.isEmpty() || !YFCCommon.equals("SAME_LOW_PRICE_ITEM",
				((YPM_Pricing_Rule_Action) actions.get(0)).getTarget_Item_Determination_Rule()))
			return false;
		Set<ItemUOMStruct> triggers = new HashSet<ItemUOMStruct>();
		for (IFilter filter : RuleFilters.getTriggerFilters(m_dbRule, m_state, true))
			filter.filter(triggers);
		// Reset before scanning, so a price from an earlier call never survives. Triggers without
		// a price are ignored; if none has a price, nothing is removed.
		m_highestTriggerPrice = null;
		for (ItemUOMStruct trigger : triggers) {
			Double price = getUnitPrice(trigger);
			if (price != null && (m_highestTriggerPrice == null || price.doubleValue() > m_highestTriggerPrice.doubleValue()))
				m_highestTriggerPrice = price;
		}
		return m_highestTriggerPrice != null;
	}

	boolean matches(ItemUOMStruct item) {
		Double price = getUnitPrice(item);
		// Example: with triggers priced 10 and 25, a target at 30 is removed and a target at 25 is
		// kept. Targets without a price are always kept.
		return price != null && YFCDoubleUtils.greaterThan(price.doubleValue(), m_highestTriggerPrice.doubleValue());
	}

	@SuppressWarnings("unchecked")
	private Double getUnitPrice(ItemUOMStruct item) {
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getCartValue("itemLineIndexMap");
		List<String> lines = itemLineIndexMap == null ? null : itemLineIndexMap.get(item);
		if (lines == null || lines.isEmpty())
			return null;
		// Only the first cart line of the item is used, even when the item has several lines.
		return Double.valueOf(m_state.getRuleEngineDoubleProperty("line[" + lines.get(0) + "]", "unitPrice").doubleValue());
	}
}
