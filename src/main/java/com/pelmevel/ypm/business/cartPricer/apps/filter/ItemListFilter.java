package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches cart items against a list of rule items: same item ID, and same unit of measure unless
 * the rule leaves it blank.
 */
abstract class ItemListFilter extends RuleItemFilter {

	private final List<String[]> m_items = new ArrayList<String[]>();

	ItemListFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state, boolean inclusion) {
		super(dbRule, state, inclusion);
	}

	protected void addRuleItem(String itemId, String uom) {
		// Stored as a pair: item ID first, then unit of measure.
		m_items.add(new String[] { itemId, uom });
	}

	boolean hasCriteria() {
		return !m_items.isEmpty();
	}

	boolean matches(ItemUOMStruct item) {
		for (String[] ruleItem : m_items) {
			// The item ID must always match. A void rule unit of measure accepts any unit, and
			// otherwise the units must be equal.
			if (YFCCommon.equals(ruleItem[0], item.getItemID())
					&& (YFCCommon.isVoid(ruleItem[1]) || YFCCommon.equals(ruleItem[1], item.getUOM())))
				return true;
		}
		return false;
	}
}
