/*
 * Records a cart-header free-gift adjustment when executed, handing the engine state the rule
 * action, the qualifier line map and the award quantity fixed at construction, which may be null.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

public class FreeGiftHeaderLevelAction extends CartTotalBasePricingAction {
	private static final YFCLogCategory _cat = YFCLogCategory.instance(FreeGiftHeaderLevelAction.class);

	public FreeGiftHeaderLevelAction(YPM_Pricing_Rule_Action action, Double awardQuantity) {
		super(action);
		this.awardQuantity = awardQuantity;
	}
	
	private Double awardQuantity = null;

	@Override
	public void execute(YPMRuleEngineState state) {
			state.addFreeGiftHeaderAdjustmentEntry(ruleAction, getQualifierLineMap(), awardQuantity);
	}
}
