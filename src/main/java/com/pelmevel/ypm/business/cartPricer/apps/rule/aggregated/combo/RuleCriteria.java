package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One criteria of a promotion: an item meets it when it matches any of its property groups.
 */
public class RuleCriteria {

	/**
	 * Groups are alternatives, while the properties within one group must all be present. A
	 * criteria with no groups is met by no item.
	 */
	private final List<ItemPropertyGroup> groups = new ArrayList<ItemPropertyGroup>();

	public void addCriteriaGroup(List<ItemProperty> properties) {
		groups.add(new ItemPropertyGroup(properties));
	}

	List<ItemPropertyGroup> getGroups() {
		return groups;
	}

	boolean isMetBy(Collection<ItemProperty> itemProperties) {
		for (ItemPropertyGroup group : groups) {
			if (group.isMatchedBy(itemProperties))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return groups.toString();
	}
}
