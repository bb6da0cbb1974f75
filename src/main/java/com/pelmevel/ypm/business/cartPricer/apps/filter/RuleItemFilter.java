package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the rule filters: an inclusion filter adds to the set every cart item that matches the
 * rule's criteria, an exclusion filter removes the matching items from it. A filter whose rule
 * has no criteria of its kind changes nothing (hasCriteria), which the aggregated filters rely on.
 */
abstract class RuleItemFilter implements IFilter {

	protected final YPM_Pricing_Rule m_dbRule;
	protected final YPMRuleEngineState m_state;
	private final boolean m_inclusion;

	/**
	 * The inclusion flag is fixed per subclass. It decides whether matching items are added to the
	 * set or removed from it.
	 */
	RuleItemFilter(YPM_Pricing_Rule dbRule, YPMRuleEngineState state, boolean inclusion) {
		m_dbRule = dbRule;
		m_state = state;
		m_inclusion = inclusion;
	}

	abstract boolean hasCriteria();

	abstract boolean matches(ItemUOMStruct item);

	/**
	 * filter() calls hasCriteria() before any matches() call, so a subclass may compute state in
	 * hasCriteria() that matches() relies on.
	 */
	public void filter(Set<ItemUOMStruct> oFilteredItemList) {
		if (!hasCriteria())
			return;
		if (m_inclusion) {
			// Inclusion scans all cart line items, not the incoming set, so it can add items that
			// earlier filters left out.
			for (ItemUOMStruct item : m_state.getAllLineItems()) {
				if (matches(item))
					oFilteredItemList.add(item);
			}
		} else {
			// Removes through the iterator, because removing from the set while iterating over it
			// would throw ConcurrentModificationException.
			for (Iterator<ItemUOMStruct> it = oFilteredItemList.iterator(); it.hasNext();) {
				if (matches(it.next()))
					it.remove();
			}
		}
	}

	/**
	 * The value of a cart-level state entry, or null when there is none.
	 */
	protected Object getCartValue(String name) {
		IStateEntry entry = m_state.getStateEntry("cart", name);
		return entry == null || entry.getProperty() == null ? null : entry.getProperty().getValue();
	}

	/**
	 * Never returns null. A missing map, or an item with no entry in it, gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	protected <T> List<T> getCartMapList(String mapName, ItemUOMStruct item) {
		Map<ItemUOMStruct, List<T>> map = (Map<ItemUOMStruct, List<T>>) getCartValue(mapName);
		List<T> ret = map == null ? null : map.get(item);
		return ret == null ? Collections.<T>emptyList() : ret;
	}

	/**
	 * The rows of a child list that are not in its included subset, i.e. the excluded rows.
	 */
	protected static List<Object> excluded(Collection<?> all, Collection<?> included) {
		// Works on a copy, so neither argument is changed. A null full list gives an empty result,
		// and a null included list excludes nothing.
		List<Object> ret = new ArrayList<Object>(all == null ? Collections.emptyList() : all);
		if (included != null)
			ret.removeAll(included);
		return ret;
	}
}
