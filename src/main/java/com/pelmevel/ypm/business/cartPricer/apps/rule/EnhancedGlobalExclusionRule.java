package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.filter.RuleFilters;

import java.util.ArrayList;
import java.util.Set;

/**
 * A global exclusion rule: the cart items its trigger lists select are added to the cart set
 * "GloballyExcludedTrig" and those its target lists select to "GloballyExcludedTar", which the
 * global exclusion filters of the rules evaluated after it remove. It adjusts nothing itself.
 */
public class EnhancedGlobalExclusionRule extends BasePricingRule {

	public EnhancedGlobalExclusionRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IAction action) {
		super(dbRule, action, oCtx);
	}

	@Override
	public String getRuleName() {
		return "GlobalExclusionRule";
	}

	@Override
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		return !m_triggerItems.isEmpty() || !m_targetItems.isEmpty();
	}

	@Override
	public ArrayList<IAction> getRuleActions() {
		addToCartSet("GloballyExcludedTrig", m_triggerItems);
		addToCartSet("GloballyExcludedTar", m_targetItems);
		return getActions();
	}

	@SuppressWarnings("unchecked")
	private void addToCartSet(String name, Set<ItemUOMStruct> items) {
		IStateEntry entry = getState().getStateEntry("cart", name);
		// Items are added only to an existing cart set. The set is never created here, so when the
		// entry is missing the items are not recorded.
		if (entry != null && entry.getProperty().getValue() != null)
			((Set<Object>) entry.getProperty().getValue()).addAll(items);
	}

	@Override
	protected FilterInitializer getTriggerInitializer() {
		return RuleFilters.triggerInitializer(false);
	}

	@Override
	protected FilterInitializer getTargetInitializer() {
		return RuleFilters.targetInitializer(false);
	}
}
