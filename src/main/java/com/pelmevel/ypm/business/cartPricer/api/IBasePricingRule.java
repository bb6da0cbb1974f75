package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.IRule;

/**
 * A pricing rule run by the rules engine.
 */
public interface IBasePricingRule extends IRule {
}
