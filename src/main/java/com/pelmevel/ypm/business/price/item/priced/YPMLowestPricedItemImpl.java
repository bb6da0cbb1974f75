package com.pelmevel.ypm.business.price.item.priced;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMLowestPricedItem;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;

/**
 * The priced result of getLowestItemPrice: an ItemPrice whose lines carry each item's lowest price
 * over the period asked for.
 */
public class YPMLowestPricedItemImpl extends YPMPricedItemImpl implements YPMLowestPricedItem {

	/**
	 * Builds the same header and priced lines as getItemPrice; this type adds and overrides
	 * nothing.
	 */
	public YPMLowestPricedItemImpl(YFSContext oCtx, IYPMPriceableEntity priceable) {
		super(oCtx, priceable);
	}
}
