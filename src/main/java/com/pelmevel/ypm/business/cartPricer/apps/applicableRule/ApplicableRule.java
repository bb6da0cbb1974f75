package com.pelmevel.ypm.business.cartPricer.apps.applicableRule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.filter.RuleFilters;

import java.util.ArrayList;

/**
 * Base of the rules of the getApplicablePricingRuleList API: a valid rule whose trigger and target
 * filters find what its kind needs in the cart (isRuleTriggerAndTargetConditionSatisfied) is added
 * to the state's applicable rule list; quantities and amounts are not checked and nothing is
 * adjusted.
 */
abstract class ApplicableRule extends BasePricingRule {

	ApplicableRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IAction action, YTimestamp pricingDate) {
		super(dbRule, action, oCtx);
		// Set after the base constructor, so that constructor runs without this date.
		setPricingDate(pricingDate);
	}

	@Override
	public ArrayList<IAction> getRuleActions() {
		// The rule is recorded on every call, before its actions are returned. Quantities are
		// never checked.
		getState().addToApplicablePricingRuleList(m_dbRule);
		return getActions();
	}

	@Override
	protected FilterInitializer getTriggerInitializer() {
		return RuleFilters.triggerInitializer(true);
	}

	@Override
	protected FilterInitializer getTargetInitializer() {
		return RuleFilters.targetInitializer(true);
	}
}
