package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the category and attribute exclusion filters. Unassociated, every child removes its
 * items. Associated (the rule's Associate_Exclusion flag), an item is removed only when every
 * child that has criteria would remove it; a child without criteria takes no part.
 */
public class AggregatedDeletionFilter implements IFilter {

	private final boolean m_associate;
	private final List<IFilter> m_filters = new ArrayList<IFilter>();

	public AggregatedDeletionFilter(boolean associate) {
		m_associate = associate;
	}

	public void addFilter(IFilter filter) {
		m_filters.add(filter);
	}

	public void filter(Set<ItemUOMStruct> oFilteredItemList) {
		if (!m_associate) {
			for (IFilter filter : m_filters)
				filter.filter(oFilteredItemList);
			return;
		}
		Set<ItemUOMStruct> toRemove = null;
		for (IFilter filter : m_filters) {
			if (filter instanceof RuleItemFilter && !((RuleItemFilter) filter).hasCriteria())
				continue;
			// Each child works on a copy, so the real set is unchanged until every child has
			// voted.
			Set<ItemUOMStruct> kept = new HashSet<ItemUOMStruct>(oFilteredItemList);
			filter.filter(kept);
			Set<ItemUOMStruct> removed = new HashSet<ItemUOMStruct>(oFilteredItemList);
			removed.removeAll(kept);
			// Only items every counted child would remove are removed. Example: category removes
			// {A,B}, attribute removes {B,C}, so only B goes.
			if (toRemove == null)
				toRemove = removed;
			else
				toRemove.retainAll(removed);
		}
		// When no child has criteria, nothing is removed.
		if (toRemove != null)
			oFilteredItemList.removeAll(toRemove);
	}
}
