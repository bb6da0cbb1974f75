package com.pelmevel.ypm.business.price.item.priceable;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMLowestPricingItem;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.item.priced.YPMLowestPricedItemImpl;

/**
 * The rule engine's view of a getLowestItemPrice input. Items are priced one at a time (the current
 * item to process), over the period from the start pricing date to the pricing date.
 */
public class YPMLowestPriceableItem extends YPMPriceableItem {

	public YPMLowestPriceableItem(YFSContext oCtx, YPMLowestPricingItem pricingObj) {
		super(oCtx, pricingObj);
	}

	@Override
	protected YPMPricedEntity createPricedEntity() {
		return new YPMLowestPricedItemImpl(oCtx, this);
	}

	@Override
	public boolean isLowestItemPricing() {
		return true;
	}

	@Override
	public boolean processItemSeparately() {
		return true;
	}
}
