package com.pelmevel.ypm.business.cartPricer.api;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

/**
 * Creates and releases the rules engine state of a pricing run.
 */
public interface IPricingStateFactory {

	public YPMRuleEngineState getState(YFSContext oCtx, IYPMPriceableEntity priceable, IYPMPricer pricer);

	/**
	 * Releases a state that getState made, given the same pricer and priceable.
	 */
	public void releaseState(IPricingState state, IYPMPricer pricer, IYPMPriceableEntity priceable);
}
