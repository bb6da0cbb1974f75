package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes the targets that no price list priced for the rule: when a rule targets only named
 * (additional) price types, an item none of whose cart lines carries one of those price types has
 * nothing the rule could adjust. A rule targeting the default price removes nothing, since every
 * line has a default price. (Design choice: the state holds no other price list information.)
 */
public class PricelistExclusionFilter extends RuleItemFilter {

	/**
	 * Passes false so that filter() removes the matching items from the set instead of adding
	 * them.
	 */
	public PricelistExclusionFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
		super(dbRule, state, false);
	}

	/**
	 * Runs only when no target price type name is null. A null name stands for the default price,
	 * so a rule that targets the default price keeps every item.
	 */
	boolean hasCriteria() {
		return !m_state.getTargetPriceTypeNames(m_dbRule).contains(null);
	}

	@SuppressWarnings("unchecked")
	boolean matches(ItemUOMStruct item) {
		// An item with no entry in the map is kept. An item whose line list is empty is removed,
		// because no line carries a target price type.
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getCartValue("itemLineIndexMap");
		List<String> lines = itemLineIndexMap == null ? null : itemLineIndexMap.get(item);
		if (lines == null)
			return false;
		Set<String> targetPriceTypes = m_state.getTargetPriceTypeNames(m_dbRule);
		for (String lineIndex : lines) {
			for (String priceType : m_state.getPriceTypesToUnitWeight("line[" + lineIndex + "]").keySet()) {
				if (targetPriceTypes.contains(priceType))
					return false;
			}
		}
		// No line of the item carries any of the rule's target price types, so the item is
		// removed.
		return true;
	}
}
