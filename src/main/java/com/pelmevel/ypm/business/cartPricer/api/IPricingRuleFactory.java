package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;

import java.util.List;

/**
 * Builds the ordered list of rules a pricer runs for a priceable entity.
 */
public interface IPricingRuleFactory {

	/**
	 * Order matters: the pricer runs the rules in the order of this list.
	 */
	public List<IRule> getRules(YFSContext oCtx, IYPMPriceableEntity priceable);
}
