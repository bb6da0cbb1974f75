package com.pelmevel.ypm.business.cartPricer.api;

import com.pelmevel.shared.ypm.struct.ItemUOMStruct;

import java.util.Set;

/**
 * A rule filter. It changes the given set of cart items in place: inclusion filters add the
 * matching items, exclusion filters remove them.
 */
public interface IFilter {

	/**
	 * The set is changed in place; nothing is returned.
	 */
	public void filter(Set<ItemUOMStruct> oFilteredItemList);
}
