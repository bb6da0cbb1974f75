/*
 * Tests a cart item against the rule's category list: it looks up the item's categories in the
 * cart map and compares each one with each rule category by equals. Subclasses fill the list
 * through addCategory.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches cart items that belong (through the cart's "prodCatMap") to any of the rule's categories.
 */
abstract class CategoryFilter extends RuleItemFilter {

	private final List<ItemCategoryStruct> m_categories = new ArrayList<ItemCategoryStruct>();

	CategoryFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state, boolean inclusion) {
		super(dbRule, state, inclusion);
	}

	protected void addCategory(ItemCategoryStruct category) {
		m_categories.add(category);
	}

	/**
	 * A filter with no categories has no criteria, so an associated aggregated filter leaves it
	 * out.
	 */
	boolean hasCriteria() {
		return !m_categories.isEmpty();
	}

	boolean matches(ItemUOMStruct item) {
		// An item whose map list is empty never matches, and the first equal pair ends the search.
		for (Object itemCategory : getCartMapList("prodCatMap", item)) {
			for (ItemCategoryStruct category : m_categories) {
				if (itemCategory.equals(category))
					return true;
			}
		}
		return false;
	}
}
