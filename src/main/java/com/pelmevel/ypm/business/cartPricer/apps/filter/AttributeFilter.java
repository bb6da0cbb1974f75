package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matches cart items by attribute groups: an item matches a group when every attribute value of
 * the group is among the item's attributes (the cart's product-to-attribute map; an item attribute
 * struct decides equality with a rule attribute value), and it matches the filter when it matches
 * any group.
 */
abstract class AttributeFilter extends RuleItemFilter {

	private final List<List<?>> m_groups = new ArrayList<List<?>>();
	private final String m_prodAttrMapName;

	AttributeFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state, boolean inclusion, String prodAttrMapName) {
		super(dbRule, state, inclusion);
		m_prodAttrMapName = prodAttrMapName;
	}

	protected void addGroup(List<?> group) {
		// An empty group would match every item with any attribute, so empty and null groups are
		// dropped.
		if (group != null && !group.isEmpty())
			m_groups.add(group);
	}

	/**
	 * Each value on its own is a group, for excluded values whose grouping is not kept.
	 */
	protected void addEachAsGroup(List<?> values) {
		for (Object value : values)
			addGroup(Collections.singletonList(value));
	}

	boolean hasCriteria() {
		return !m_groups.isEmpty();
	}

	boolean matches(ItemUOMStruct item) {
		List<Object> itemAttributes = getCartMapList(m_prodAttrMapName, item);
		// An item without attributes never matches.
		if (itemAttributes.isEmpty())
			return false;
		// Example: with groups [red, large] and [blue], an item that has blue matches, and an item
		// that has only red does not.
		for (List<?> group : m_groups) {
			boolean all = true;
			for (Object ruleValue : group) {
				if (!hasAttribute(itemAttributes, ruleValue)) {
					all = false;
					break;
				}
			}
			if (all)
				return true;
		}
		return false;
	}

	private static boolean hasAttribute(List<Object> itemAttributes, Object ruleValue) {
		for (Object attribute : itemAttributes) {
			// The item attribute's equals is called with the rule value, so the item side decides
			// equality.
			if (attribute.equals(ruleValue))
				return true;
		}
		return false;
	}
}
