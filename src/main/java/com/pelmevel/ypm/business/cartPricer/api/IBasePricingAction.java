package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.IAction;

/**
 * A pricing action run by the rules engine.
 */
public interface IBasePricingAction extends IAction {
}
