package com.pelmevel.ypm.business.cartPricer.apps.action;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Item;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IUnitPriceFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.FreeGiftHeaderLevelAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.util.YPMFreeGiftUtils;

import java.util.Set;

/**
 * This action would work upon the remainderStruct and then add the free gift to
 * the cart from the responsible target item id. freeGiftTargetItem
 */
public class FreeGiftRemainderAction extends MultiLineBasePricingAction {

	Double freeGiftUnitPrice = null;

	ItemUOMStruct freeGiftTargetItem = null;

	boolean isHeaderLevelAction = false;

	IUnitPriceFilter oUnitPriceFilter = null;

	public FreeGiftRemainderAction(YPM_Pricing_Rule_Action ruleAction,
			Set<ItemUOMStruct> m_targetItems,
			Set<ItemUOMStruct> targetExcludedItemSet) {

		super(ruleAction);
		// When the rule has a single target item that is not excluded, a free gift line is created
		// for it; otherwise the action runs at header level.
		YPM_Pricing_Rule dbRule = this.ruleAction.getPricingRule();

		if (dbRule.hasOnlySingleTargetItem()) {

			// There is only one free gift item specified in the set up
			YPM_Pricing_Rule_Target_Item targetItem = (YPM_Pricing_Rule_Target_Item) dbRule
					.getIncludedTargetItemList().get(0);

			ItemUOMStruct targetStruct = new ItemUOMStruct(
					targetItem.getTarget_Item_ID(), targetItem.getTarget_UOM());

			if (!targetExcludedItemSet.contains(targetStruct)) {
				// This is not an excluded item.
				this.freeGiftTargetItem = targetStruct;
			}
		}
	}

	public ItemUOMStruct getFreeGiftTargetItem() {
		return this.freeGiftTargetItem;
	}

	@Override
	public void execute(YPMRuleEngineState state) {

		Double totalAdj = 0.0;

		// Use the oRemainderStruct to know if there are further actions to be
		// applied for this rule
		// apply it to the remainder.
		if (YFCDoubleUtils.greaterThan(this.oRemainderStruct
				.getRemainingFreeGiftQuantity(), 0.0)) {

			// Add the new free gift item to the cart
			if (!YFCCommon.isVoid(freeGiftTargetItem)) {

				// A normal action, add free gift to the cart
				Integer lineIndex = YPMFreeGiftUtils.createNewFreeGiftLine(
						state, freeGiftTargetItem, this);

				// If no free gift line could be created, the method returns early and
				// setAdjustmentToApply is never called.
				if (lineIndex == null) {
					return;
				}

				// Created a new line
				FreeGiftDiscountAction discount = new FreeGiftDiscountAction(
						lineIndex, ruleAction,
						this.getQuantityAdjustmentFilter(),
						this.getDiscountAdjustmentFilter(),
						this.getUnitPriceFilter(state,
								YPMConstants.YPM_DEFAULT_PRICE));

				this.addChildAction(discount);
				// The discount shares this action's remainder struct, so the quantities it
				// consumes are seen here too.
				discount.setRemainderStruct(this.getRemainderStruct());
				discount.setIsPartOfMultiLineAction(true);

				// Need to add all lines here
				this.getQualiferLinesInfo().setQualifierLines(
						this.getAllLineIndices());

				discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
				// perform must run before getAdjustmentToApply is read, since perform is what
				// produces the value.
				discount.perform(state);
				totalAdj += discount.getAdjustmentToApply();
			} else {

				// This means that the target item is empty
				// This then is a free gift item set against the header and the
				// rule qualifies for the execution of the actions
				this.isHeaderLevelAction = true;

				// Notify to the lines that the line it is getting applied to
				// and
				// what quantity is the line affected by
				FreeGiftHeaderLevelAction discount = new FreeGiftHeaderLevelAction(
						this.ruleAction, this.getRemainderStruct()
								.getRemainingFreeGiftQuantity());

				this.addChildAction(discount);
				discount.setIsPartOfMultiLineAction(true);
				discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
				discount.perform(state);

				// Only the header-level branches call completePerform here.
				completePerform(state);
			}

		} else if (YFCDoubleUtils.greaterThan(0.0, this.getRemainderStruct()
				.getRemainingFreeGiftQuantity())
				&& !this.getRemainderStruct().getRuleHasExecutedAction()) {

			// The rule's free gift quantity has no limit (-1), but the rule has not
			// executed an action yet, so apply it at header level with zero quantity.

			this.isHeaderLevelAction = true;

			// Notify to the lines that the line it is getting applied to and
			// what quantity is the line affected by
			FreeGiftHeaderLevelAction discount = new FreeGiftHeaderLevelAction(
					this.ruleAction, 0.0);

			this.addChildAction(discount);
			discount.setIsPartOfMultiLineAction(true);
			discount.setQualiferLinesInfo(this.getQualiferLinesInfo());
			discount.perform(state);

			completePerform(state);
		}

		// Stays 0.0 except when a new free gift line was discounted.
		this.setAdjustmentToApply(totalAdj);
	}

	/**
	 * The item id of the target item. The item set against the pricing rule.
	 */
	public ItemUOMStruct getTargetItem() {

		return this.freeGiftTargetItem;
	}

	@Override
	public boolean isFreeGiftHeaderAction() {

		return this.isHeaderLevelAction;
	}
}
