package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the category and attribute inclusion filters. Unassociated, the inclusions are applied
 * using an OR: every child adds its items. Associated (the rule's Associate_Inclusion flag), an
 * item is added only when it matches every child that has criteria, so category AND attribute
 * must both match; a child without criteria takes no part.
 */
public class AggregatedAdditionFilter implements IFilter {

	private final boolean m_associate;
	private final List<IFilter> m_filters = new ArrayList<IFilter>();

	public AggregatedAdditionFilter(boolean associate) {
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
		// Common stays null until a child with criteria runs. Only RuleItemFilter children can be
		// skipped; any other child always takes part.
		Set<ItemUOMStruct> common = null;
		for (IFilter filter : m_filters) {
			if (filter instanceof RuleItemFilter && !((RuleItemFilter) filter).hasCriteria())
				continue;
			// Each child fills an empty set, so only what every counted child would add survives
			// the intersection.
			Set<ItemUOMStruct> matched = new HashSet<ItemUOMStruct>();
			filter.filter(matched);
			if (common == null)
				common = matched;
			else
				common.retainAll(matched);
		}
		// When no child has criteria, nothing is added.
		if (common != null)
			oFilteredItemList.addAll(common);
	}
}
