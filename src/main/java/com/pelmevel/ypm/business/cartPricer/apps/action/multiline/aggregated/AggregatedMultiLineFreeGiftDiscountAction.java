package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineFreeGiftDiscountAction;

/**
 * The distribute action of an order-total free gift rule: created without a rule action (the tier
 * action hands over its own when it adopts this one), it gets the rule's eligible lines and then
 * gives the free gift discount line by line from the shared remainder struct.
 */
public class AggregatedMultiLineFreeGiftDiscountAction extends MultiLineFreeGiftDiscountAction {

	public AggregatedMultiLineFreeGiftDiscountAction() {
		super(null);
	}
}
