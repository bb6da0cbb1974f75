package com.pelmevel.ypm.business.cartPricer.apps.applicableRule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;

/**
 * An order total shipping rule applies when the cart has a trigger item (every item when the rule
 * includes none).
 */
public class ApplicableCartTotalShippingRule extends ApplicableRule {

	public ApplicableCartTotalShippingRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IAction action, YTimestamp pricingDate) {
		super(oCtx, dbRule, action, pricingDate);
	}

	@Override
	public String getRuleName() {
		return "CartTotalShippingRule";
	}

	@Override
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		// Only the trigger side is checked. A cart with triggers but no target items still
		// qualifies.
		return !m_triggerItems.isEmpty();
	}
}
