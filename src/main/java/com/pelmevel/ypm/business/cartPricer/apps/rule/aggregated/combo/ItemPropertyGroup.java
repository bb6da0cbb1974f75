package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Properties an item must all have to match (for example a category and the attributes
 * associated with it).
 */
public class ItemPropertyGroup implements Iterable<ItemProperty> {

	private final List<ItemProperty> properties;

	public ItemPropertyGroup(List<ItemProperty> properties) {
		// The list is copied, so later changes to the caller's list do not change the group.
		this.properties = new ArrayList<ItemProperty>(properties);
	}

	public Iterator<ItemProperty> iterator() {
		return properties.iterator();
	}

	boolean isMatchedBy(Collection<ItemProperty> itemProperties) {
		// An empty group matches no item rather than every item.
		return !properties.isEmpty() && itemProperties.containsAll(properties);
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
