package com.pelmevel.ypm.business.price.item.priceable;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMLowestPricingItem;
import com.pelmevel.yfc.date.YTimestamp;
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
		// The lowest price variant of the priced entity.
		return new YPMLowestPricedItemImpl(oCtx, this);
	}

	@Override
	public boolean isLowestItemPricing() {
		return true;
	}

	@Override
	public boolean processItemSeparately() {
		// Items are priced one at a time, the one set by setCurrentItemToProcess.
		return true;
	}

	private YPMLowestPricingItem lowest() {
		// The constructor takes only a YPMLowestPricingItem, so this cast holds.
		return (YPMLowestPricingItem) getPricingObject();
	}

	@Override
	public Integer getNumber_Of_Days_InPast() { return lowest().getNumber_Of_Days_InPast(); }
	@Override
	public void setNumber_Of_Days_InPast(Integer n) { lowest().setNumber_Of_Days_InPast(n); }
	@Override
	public boolean ignorePriceListQuantityTiers() { return lowest().ignorePriceListQuantityTiers(); }
	@Override
	public Boolean ignoreCombinationRules() { return lowest().ignoreCombinationRules(); }
	@Override
	public boolean ignoreRuleQuantity() { return lowest().ignoreRuleQuantity(); }

	/**
	 * The start of the period priced; without one, the pricing date.
	 */
	@Override
	public YTimestamp getStart_Pricing_Date() {
		YTimestamp ts = lowest().getStart_Pricing_Date();
		// Without a start date the period is the single pricing date.
		return ts == null ? getPricing_Date() : ts;
	}

	@Override
	public void setStart_Pricing_Date(YTimestamp ts) {
		lowest().setStart_Pricing_Date(ts);
	}
}
