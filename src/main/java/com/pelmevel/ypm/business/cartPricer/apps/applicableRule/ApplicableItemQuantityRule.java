package com.pelmevel.ypm.business.cartPricer.apps.applicableRule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;

/**
 * An item quantity (or surcharge) pricing rule applies when the cart has a target item.
 */
public class ApplicableItemQuantityRule extends ApplicableRule {

	public ApplicableItemQuantityRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IAction action, YTimestamp pricingDate) {
		super(oCtx, dbRule, action, pricingDate);
	}

	@Override
	public String getRuleName() {
		return "ItemQuantityRule";
	}

	@Override
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		// Only the target side is checked. Trigger items play no part in applicability.
		return !m_targetItems.isEmpty();
	}
}
