package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;

import java.util.Set;

/**
 * The free gift quantity still to hand out for one rule action, shared by the tier action and its
 * distribute action. A remaining quantity below zero (-1) means no limit and is never decremented.
 */
public class FreeGiftRemainderStruct {

	private final YPM_Pricing_Rule_Action ruleAction;
	private Double remainingFreeGiftQty;
	private final Set<ItemUOMStruct> targetItems;
	private final Set<ItemUOMStruct> globallyExcludedTargetItems;
	/**
	 * Set by the distribute action once a line actually received a nonzero adjustment.
	 */
	private boolean ruleHasExecutedAction = false;

	public FreeGiftRemainderStruct(YPM_Pricing_Rule_Action ruleAction, Double remainingFreeGiftQty,
			Set<ItemUOMStruct> targetItems, Set<ItemUOMStruct> globallyExcludedTargetItems) {
		this.ruleAction = ruleAction;
		// A null quantity is stored as -1, the no-limit value, so the getter never returns null.
		this.remainingFreeGiftQty = remainingFreeGiftQty == null ? Double.valueOf(-1d) : remainingFreeGiftQty;
		this.targetItems = targetItems;
		this.globallyExcludedTargetItems = globallyExcludedTargetItems;
	}

	public Double getRemainingFreeGiftQuantity() {
		return remainingFreeGiftQty;
	}

	/**
	 * Lowers a limited quantity, never below zero.
	 */
	public void decrementRemainingFreeGiftQty(double qty) {
		// Only a limited (non-negative) quantity is lowered. It is clamped at zero, so asking for
		// more than is left ends at 0: 3 left minus 5 gives 0, not -2.
		if (remainingFreeGiftQty.doubleValue() >= 0d)
			remainingFreeGiftQty = Double.valueOf(Math.max(0d, remainingFreeGiftQty.doubleValue() - qty));
	}

	public boolean getRuleHasExecutedAction() {
		return ruleHasExecutedAction;
	}

	public void setRuleHasExecutedAction(boolean ruleHasExecutedAction) {
		this.ruleHasExecutedAction = ruleHasExecutedAction;
	}

	@Override
	public String toString() {
		return "FreeGiftRemainderStruct[action=" + (ruleAction == null ? null : ruleAction.getPricing_Rule_Action_Key())
				+ ",remaining=" + remainingFreeGiftQty + ",targets=" + targetItems + ",globallyExcluded="
				+ globallyExcludedTargetItems + ",executed=" + ruleHasExecutedAction + "]";
	}
}
