package com.pelmevel.ypm.business.price.order.priceable;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;

/**
 * The rule engine's view of a getApplicablePricingRuleList input: an order whose rules are listed
 * rather than applied, so rules count for its items whether or not the items have a unit price.
 */
public class YPMPriceableRules extends YPMPriceableOrder {

	public YPMPriceableRules(YFSContext oCtx, YPMPricingOrder pricingObj) {
		super(oCtx, pricingObj);
	}

	@Override
	public boolean considerItemWithoutUnitPriceForPricingRules() {
		return true;
	}
}
