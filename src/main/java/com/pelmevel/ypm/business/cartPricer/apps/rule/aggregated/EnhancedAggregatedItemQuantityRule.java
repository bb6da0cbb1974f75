/*
 * Builds the pricing actions of an item-quantity rule whose quantity is aggregated across cart
 * lines, in one of two modes chosen by the rule's mix-and-match flag. In the plain mode, each
 * target item's aggregated SKU count is tested against the quantity tiers, and a cloned tier
 * action receives the item's eligible lines. In mix-and-match mode, a combination-count solution
 * groups items into criteria, and each criterion's total quantity picks a tier. Actions are then
 * built per criterion, either as one bundle action for fixed prices or as a bundled set with one
 * child action per item. Coupon rules can let a failed quantity check pass through coupon
 * overrides, and failures can be recorded as rejected rules; getRuleActions runs the building
 * pass, while applyLinesFilter runs the same walk without building and marks matching priced lines
 * as related through targetItemList.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.ItemQtyShipDistStruct;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.ReferenceLimitFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.MixNMatchBundledActionSet;
import com.pelmevel.ypm.business.cartPricer.apps.rule.EnhancedItemQuantityRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.RejectedPricingRuleImpl;
import com.pelmevel.ypm.business.cartPricer.apps.rule.YPMRejectionReasonImpl;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBeanState;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemProperty;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemPropertyGroup;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderLineImpl;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ypm.util.YPMFreeGiftUtils;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EnhancedAggregatedItemQuantityRule extends EnhancedItemQuantityRule {

	/**
	 * Logger used for verbose item tracing and for the timers around the override check and the
	 * mix-and-match action builders.
	 */
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(EnhancedAggregatedItemQuantityRule.class);

	// In ItemBeanState within YPMRUleEngineState, the
	// non-targeted lines of Auto Combo rules are not segregated, so we explicitly keep
	// track of target items until later for inclusion in Related lines
	private List<ItemUOMStruct> targetItemList = new ArrayList<ItemUOMStruct>();

	public EnhancedAggregatedItemQuantityRule(YFSContext oCtx,
			YPM_Pricing_Rule dbRule, List<TieredQuantityActions> actionList,
			YTimestamp pricingDate) {

		super(oCtx, dbRule, actionList, pricingDate);
	}

	/**
	 * Builds the actions through the mode selected by the rule's Enable_Mix_N_Match_Items flag,
	 * with filterActions set to true, then flags the last action before returning the rule's
	 * action list.
	 */
	public ArrayList<IAction> getRuleActions() {
		if (YFCCommon.equals("Y",
				m_dbRule.getEnable_Mix_N_Match_Items())) {
			filterActionsOrOrderLinesForMixNMatch(true);
		} else {
			filterActionsOrOrderLines(true);
		}
		if (this.getActions().isEmpty()) {
		}

		flagLastAction();

		return getActions();
	}

	/**
	 * Plain-mode pass over the target items. With filterActions true it picks one tier per item
	 * and attaches a cloned action holding that item's lines; with false it only records each item
	 * in targetItemList. Rejection reasons collected along the way are handed to the priceable
	 * once, at the end.
	 */
	private void filterActionsOrOrderLines(boolean filterActions) {

		// Cart-level state entry mapping each item and UOM pair to the indices of the cart lines
		// that carry it.
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString(
				"cart", "itemLineIndexMap")
				.getProperty().getValue();

		// The first tier's action serves only as a template for item ordering and for the
		// qualifier amount; it is null when the rule has no tiers.
		BasePricingAction action = m_quantityTiers.isEmpty() ? null
				: (BasePricingAction) (m_quantityTiers.get(0)
						.getAction());

		// The discount filter is threaded through every applyBPA call, so one max absolute
		// adjustment filter is carried across all items of the rule.
		IDiscountAdjustmentFilter discountFilter = null;
		IQuantityAdjustmentFilter referenceLimitFilter = this
				.getReferenceLimitFilter();

		Double extendedQualifierAmount = getTotalExtendedQualifierAmount(
				itemLineIndexMap, action);

		// These distribution sets are created once per pass and shared by every action built for
		// every item in it.
		Set<String> distributeLineIndices = new HashSet<String>();
		HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> distributeLineOrdering = new HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>>();

		// One ship distribution struct is shared by all absolute-total or flat-fee actions of this
		// pass; other actions get null.
		ItemQtyShipDistStruct itemQtyShipDistStruct = new ItemQtyShipDistStruct();
		// Created lazily, on the first rejection, and reused for every later rejected item.
		RejectedPricingRuleImpl rejectedRule = null;

		for (ItemUOMStruct item : getItemsToCreateActionsFor(action,
				m_targetItems)) {

			if (_cat.isVerboseEnabled()) {
				_cat.verbose(" Item key " + item
						+ " is part of Item quantity rule");
			}

			// Aggregated SKU count of the item across the cart, compared against each tier's
			// quantity.
			Double dQty = YPMUtils.getSKUCount(item, m_dbRule, getState());

			if (filterActions) {

				MultiLineBasePricingAction bpa = null;
				// Tiers are scanned from the highest index down; the first valid tier produces the
				// action and the break stops the scan, so at most one action is added per item.
				for (int i = m_quantityTiers.size() - 1; i >= 0; i--) {
					TieredQuantityActions tqa = m_quantityTiers.get(i);
					if (isValidActionTier(tqa, item, dQty, tqa.getQuantity(),
							extendedQualifierAmount)) {
						bpa = (MultiLineBasePricingAction) tqa.getAction();
						// Cloned so that per-item lines and quantities never land on the tier's
						// shared template action.
						bpa = (MultiLineBasePricingAction) bpa.clone();

						// If apply adjustment to remainder is set to Y and the
						// qty bought is equal to qty specified in this action
						// then don't add the action to the list.
						if (YFCCommon.equals(
								bpa.getRuleAction()
										.getApply_Adjustment_To_Remainder(),
								"Y")
								&& YFCDoubleUtils.equal(dQty, tqa.getQuantity())) {
							// This moves on to the next lower tier. Example: the tier needs 6,
							// apply-to-remainder is Y and exactly 6 were bought, so there is no
							// remainder and the tier at index i-1 is tried instead.
							continue;
						}
						bpa.setLineIndicesForDistribution(
								distributeLineOrdering, distributeLineIndices,
								getState());
						bpa.setItemQtyShipDistStruct(bpa
								.isAbsoluteTotalOrFlatFeeTotal() ? itemQtyShipDistStruct
								: null);

						// Only the item's lines that match the rule's free-gift rule type are
						// offered to the action.
						discountFilter = applyBPA(item,
								YPMFreeGiftUtils.getLinesMatchingFreeGiftRuleType((YPMRuleEngineState)m_state, m_dbRule, item),
								bpa, filterActions, discountFilter,
								referenceLimitFilter);
						break;
					} else {
						// Reached only when the last tier checked (index 0) also failed, and only
						// while the rule has no action yet for any item.
						if (i == 0 && m_dbRule.isCouponRule()
								&& this.getActions().isEmpty()) {
							/*
							 * If no tqas are valid, and the rule is a coupon
							 * rule, then check if coupon overrides can check
							 * qty. However, this is considered only if no other
							 * rejection conditions are applicable
							 */
							YPMRuleEngineState pricingState = getState();
							YFSContext oCtx = super.getDBContext();
							YPMCouponOverrides overridesEntity = pricingState
									.getPriceable().getOverridesEntity();
							// Override reference format: YItemID, item ID, actual quantity and
							// required quantity, joined by double pipes.
							StringBuilder reference = new StringBuilder(
									"YItemID||").append(item.getItemID())
									.append("||").append(dQty.doubleValue())
									.append("||")
									.append(tqa.getQuantity().doubleValue());
							List<String> references = new ArrayList<String>();
							references.add(reference.toString());
							// If the overrides accept the shortfall, the index-0 tier's action is
							// applied as if the quantity had qualified.
							if (overridesEntity.checkOverridesCouponItemQty(
									pricingState.getPriceable(), oCtx, m_dbRule,
									references)) {
								if (this.getActions().isEmpty()) {
									bpa = (MultiLineBasePricingAction) tqa
											.getAction();
									bpa = (MultiLineBasePricingAction) bpa
											.clone();

									bpa.setLineIndicesForDistribution(
											distributeLineOrdering,
											distributeLineIndices, getState());
									bpa.setItemQtyShipDistStruct(bpa
											.isAbsoluteTotalOrFlatFeeTotal() ? itemQtyShipDistStruct
											: null);

									discountFilter = applyBPA(
											item,
											YPMFreeGiftUtils.getLinesMatchingFreeGiftRuleType((YPMRuleEngineState)m_state, m_dbRule, item),
											bpa, filterActions, discountFilter,
											referenceLimitFilter);
								}
							}
						}
						// Rejection reasons are recorded only while the rule still has no action.
						// Once any item has produced one, shortfalls on later items are not
						// recorded.
						if (i == 0 && this.getActions().isEmpty() &&
								getState().getPriceable().doRejectedRuleProcessing() ) {
							if (rejectedRule == null)
								rejectedRule = new RejectedPricingRuleImpl(
										this.getPricingCartRule());

							YPMRejectionReasonImpl rejectionReason = new YPMRejectionReasonImpl();
							rejectionReason.setName("ItemID"); //$NON-NLS-1$
							rejectionReason.setValue(item.getItemID());
							rejectionReason
									.addRejectionReasonAttribute(
											"RequiredQuantity", Double.toString(tqa.getQuantity()) ); //$NON-NLS-1$
							rejectionReason
									.addRejectionReasonAttribute(
											"ActualQuantity", Double.toString(dQty) ); //$NON-NLS-1$

							rejectedRule.addRejectionReason(rejectionReason);
							// Both quantities are per-item state entries; the non-locked figure
							// excludes price-locked lines.
							Double nonLockedQty = (Double) ((YPMRuleEngineState) m_state)
									.getStateEntry(item.getKey(),
											"aggregatedNonLockedQty")
									.getProperty().getValue();
							Double allQty = (Double) ((YPMRuleEngineState) m_state)
									.getStateEntry(item.getKey(),
											"aggregatedQty").getProperty()
									.getValue();
							// More total than non-locked quantity means some price-locked lines
							// were left out of the count. Once this price-locked code is set,
							// later items cannot downgrade it to the plain insufficient-quantity
							// code.
							if (allQty > nonLockedQty) {
								rejectedRule
										.setStatusMsgCode("YPM_INSUFFICIENT_QTY_SOME_LINES_PRICELOCKED");
							} else if (!YFCCommon
									.equals(rejectedRule.getStatusMsgCode(),
											"YPM_INSUFFICIENT_QTY_SOME_LINES_PRICELOCKED")){
								rejectedRule
										.setStatusMsgCode("YPM_INSUFFICIENT_QUANTITY");
							}

						}
					}
				}
			}
			else {
				// Non-building mode: the item is only remembered, so that applyLinesFilter can
				// mark its lines as related.
				targetItemList.add(item);
			}

		}

		// The rejected rule is added once, after all items, and only if rejected-rule processing
		// is still on.
		if (rejectedRule != null  &&
				getState().getPriceable().doRejectedRuleProcessing())
			getState().getPriceable().addRejectedPricingRule(
					rejectedRule);
	}

	/**
	 * Attaches an item's eligible lines to a cloned action, sets its total and remainder
	 * quantities and filters, and adds it to the rule. It returns the possibly new discount filter
	 * so the caller can pass it on to the next item.
	 */
	private IDiscountAdjustmentFilter applyBPA(ItemUOMStruct oItemStruct,
			List<String> lineIndexList, MultiLineBasePricingAction bpa,
			boolean filterActions, IDiscountAdjustmentFilter discountFilter,
			IQuantityAdjustmentFilter referenceLimitFilter) {
		if (filterActions) {
			Iterator<String> iter = lineIndexList.iterator();
			while (iter.hasNext()) {
				String lineIndex = iter.next();
				String path = "line[" + lineIndex + "]";
				// Lines that are price-locked for this rule, manually adjusted when the rule
				// ignores manual adjustments, or carrying an ignore-manual adjustment for a
				// sequential manual rule are left out of the action.
				if (ignoreRuleOnPriceLock(path)) {
					continue;
				}
				if (isRuleOnManualAdjustment(lineIndex)) {
					continue;
				}
				if (isRuleOnIngoreManualAdjustment(lineIndex)) {
					continue;
				}
				// Price-type weights of the line decide how the action spreads across the line's
				// price types.
				YPMPriceTypeUtils.PriceTypeLineStruct ptls = createPriceTypeLineStruct(
						getState(), path, lineIndex, oItemStruct);
				bpa.addLineIndex(getState(), lineIndex,
						ptls.getPriceTypeToUnitWeight(),
						ptls.getTotalLineWeight());
			}
			// The total is recomputed from the pricing cart rule and does not reuse the caller's
			// dQty.
			if (bpa.getRuleAction() != null) {
				bpa.setTotalQuantity(YPMUtils.getSKUCount(oItemStruct,
						getPricingCartRule(), getState()));
				bpa.setShouldSortByQuanity(getState());
				// See if remainder adjustment needs to be applied
				// and if so, set the actionRemainderAdjustmentQty
				if (YFCCommon.equals("Y", bpa
						.getRuleAction().getApply_Adjustment_To_Remainder())) {
					// Example: 5 units bought against an action quantity of 3 gives a remainder
					// adjustment quantity of 2.
					bpa.setActionRemainderAdjustmentQty(bpa.getTotalQuantity()
							- bpa.getRuleAction().getQuantity());
				}
			}
			// Returns the discount filter that is threaded on to the next action.
			discountFilter = applyMaxAbsoluteAdjustmentFilter(discountFilter,
					bpa);
			bpa.setReferenceLimitFilter(referenceLimitFilter);
			bpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(getState(),
					this, bpa));
			// Added per item, so each qualifying item carries its own action.
			addAction(bpa, oItemStruct, false);
		} else {
			// Mirrors the caller's non-building mode by recording the item as a target.
			targetItemList.add(oItemStruct);
		}
		return discountFilter;
	}

	/**
	 * True only when the rule is set to be ignored on manual adjustment and the line has a manual
	 * adjustment under this rule's exclusivity ID.
	 */
	private boolean isRuleOnManualAdjustment(String lineIndex) {
		boolean ignoreRuleOnManualAdjustment = false;
		if (m_dbRule.ignoreRuleOnManualAdjustment()) {
			if (getState().hasAnyManualAdjustment(
					lineIndex, getExclusivityId())) {
				ignoreRuleOnManualAdjustment = true;
			}
		}
		return ignoreRuleOnManualAdjustment;
	}

	/**
	 * True only for a manual rule, when rules are processed sequentially by ID and the line has an
	 * ignore-manual adjustment under this rule's exclusivity ID.
	 */
	private boolean isRuleOnIngoreManualAdjustment(String lineIndex) {
		return this.m_dbRule.isManualRule()
				&& getState()
						.processRulesSequentiallyById()
				&& getState()
						.hasAnyIgnoreManualAdjustment(lineIndex,
								getExclusivityId());
	}

	/**
	 * Mix-and-match pass. The combination solution supplies the criteria; each criterion's total
	 * quantity chooses a tier, and the chosen action is built for fixed price, for every
	 * criterion, or only for the high/low criterion.
	 */
	private void filterActionsOrOrderLinesForMixNMatch(boolean filterActions) {
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString(
				"cart", "itemLineIndexMap")
				.getProperty().getValue();

		CombinationCountUtil comboCountUtil = new CombinationCountUtil(this,
				getState());
		// The solution is computed fresh on each call, so the building and non-building passes
		// each work on their own solution.
		ComboCountSolution countSolution = getCombinationCountSolution(comboCountUtil);

		IDiscountAdjustmentFilter discountFilter = null;
		ReferenceLimitFilter referenceLimitFilter = this
				.getReferenceLimitFilter();

		// A coupon rule whose solution has no combinations gets one more chance through the coupon
		// overrides.
		if (m_dbRule.isCouponRule()
				&& !YFCCommon.isVoid(countSolution)
				&& (countSolution.getCombinationCount() <= 0.0)) {
			if (considerOverridesForMixNMatch(countSolution)) {
				// Forcing the count to 1.0 lets the criteria loop below run as if one combination
				// qualified.
				countSolution.setCombinationCount(1.0);
			}
		}

		// Stays null when there are no tiers and is passed to isValidActionTier as is.
		Double extendedQualifierAmount = null;
		if (!m_quantityTiers.isEmpty()) {
			BasePricingAction action = (BasePricingAction) (m_quantityTiers
					.get(0).getAction());
			extendedQualifierAmount = getTotalExtendedQualifierAmount(
					itemLineIndexMap, action);
		}

		if (!YFCCommon.isVoid(countSolution)
				&& (countSolution.getCombinationCount() > 0.0)) {
			// One-based criterion number, used in timer names and in the qualifier line info.
			int criteriaCount = 0;
			BasePricingAction action = m_quantityTiers.isEmpty() ? null
					: (BasePricingAction) (m_quantityTiers.get(0)
							.getAction());
			// Chosen only for non-fixed-price actions: the single criterion that a highest-price
			// or lowest-price action targets.
			RuleCriteriaState iPropStateForHighLowRule = null;
			if (!YFCCommon.isVoid(action) && !action.isFixedPrice()) {
				iPropStateForHighLowRule = getCriteriaWithHighOrLowPricedItem(
						countSolution.getCriteriaList(), action,
						itemLineIndexMap);
			}
			for (RuleCriteriaState iPropState : countSolution.getCriteriaList()) {
				criteriaCount++;
				double totalQty = iPropState.getTotalQty();
				TieredQuantityActions selectedTqa = null;
				// Same highest-index-first tier scan as the plain mode, but against the
				// criterion's total quantity and without an item.
				for (int i = m_quantityTiers.size() - 1; i >= 0; i--) {
					TieredQuantityActions tqa = m_quantityTiers.get(i);
					if (isValidActionTier(tqa, null, totalQty,
							tqa.getQuantity(), extendedQualifierAmount)) {
						// An exact match under apply-to-remainder leaves nothing to adjust, so the
						// next lower tier is tried.
						if (YFCDoubleUtils.equal(totalQty, tqa.getQuantity())
								&& YFCCommon
										.equals("Y",
												((MultiLineBasePricingAction) tqa
														.getAction())
														.getRuleAction()
														.getApply_Adjustment_To_Remainder())) {
							continue;
						}
						selectedTqa = tqa;
						break;
					} else {
						// The override path needs a positive quantity, so empty criteria never go
						// to the overrides.
						if (YFCDoubleUtils.greaterThan(totalQty, 0.0)) {
							if (i == 0 && m_dbRule.isCouponRule()
									&& YFCCommon.isVoid(selectedTqa)) {
								/*
								 * If no tqas are valid, and the rule is a
								 * coupon rule, then check if coupon overrides
								 * can check qty. However, this is considered
								 * only if no other rejection conditions are
								 * applicable
								 */
								YPMRuleEngineState pricingState = getState();
								YFSContext oCtx = super
										.getDBContext();
								YPMCouponOverrides overridesEntity = pricingState
										.getPriceable().getOverridesEntity();
								// One reference per item property, as reference, criterion
								// quantity and tier quantity joined by double pipes.
								List<String> violationReferences = new ArrayList<String>();
								Iterator<ItemPropertyGroup> propGroupIter = iPropState
										.getCriteria().iterator();
								while (propGroupIter.hasNext()) {
									ItemPropertyGroup propGroup = propGroupIter
											.next();
									Iterator<ItemProperty> propIter = propGroup
											.iterator();
									while (propIter.hasNext()) {
										ItemProperty property = propIter.next();
										violationReferences
												.add(property.getReference()
														+ "||" + totalQty
														+ "||"
														+ tqa.getQuantity()
																.doubleValue());
									}
									// Each property group is removed from the criterion once its
									// references are collected, which empties the criterion's
									// criteria collection.
									propGroupIter.remove();
								}
								if (overridesEntity.checkOverridesCouponItemQty(
										pricingState.getPriceable(), oCtx,
										m_dbRule, violationReferences)) {
									selectedTqa = tqa;
								}
							}
						}
					}
				}

				if (!YFCCommon.isVoid(selectedTqa)) {
					MultiLineBasePricingAction bpa = (MultiLineBasePricingAction) selectedTqa
							.getAction();
					// The filters are set on the tier's own action; the builders below clone it
					// before adding lines.
					discountFilter = applyMaxAbsoluteAdjustmentFilter(
							discountFilter, bpa);
					bpa.setReferenceLimitFilter(referenceLimitFilter);
					// Fixed-price actions are built for every criterion that selects a tier.
					if (bpa.isFixedPrice()) {
						createMixNMatchActions(filterActions, itemLineIndexMap,
								bpa, iPropState, criteriaCount, totalQty);
						continue;
					}
					boolean isActionAdded = createMixNMatchActionsForHighOrLow(
							filterActions, itemLineIndexMap, bpa, iPropState,
							criteriaCount, iPropStateForHighLowRule,
							countSolution);
					// Regular absolute or per-item rules go on to the next criterion; for the
					// others the first built criterion ends the loop.
					if (isActionAdded) {
						if (isRegularMixNMatchAbsOrPerItemRule()) {
							continue;
						} else {
							// In all other cases, only the lowest or highest
							// criteria is considered
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the criterion whose representative item has the highest or lowest priced line,
	 * depending on whether the action targets the lowest price. Starts from the first criterion
	 * and keeps the current choice on ties.
	 */
	private RuleCriteriaState getCriteriaWithHighOrLowPricedItem(
			List<RuleCriteriaState> lCriteriaList, BasePricingAction action,
			Map<ItemUOMStruct, List<String>> itemLineIndexMap) {
		RuleCriteriaState iSelectedPropState = null;
		if (lCriteriaList.size() > 0) {
			ItemUOMPriceStruct oLowHighPriceItemUOMStruct = null;
			// Declared outside the criteria loop, so each criterion's sort also sees the items
			// gathered for the criteria before it.
			Map<ItemUOMStruct, List<String>> itemsToTarget = new HashMap<ItemUOMStruct, List<String>>();
			iSelectedPropState = lCriteriaList.get(0);
			for (RuleCriteriaState iPropState : lCriteriaList) {
				Iterator<ItemBeanState> itemStateIter = iPropState.iterator();
				while (itemStateIter.hasNext()) {
					ItemBeanState itemState = itemStateIter.next();
					// Items with no quantity in the criterion are left out.
					if (itemState.getQty() > 0.0) {

						List<String> itemQualifierLines = new ArrayList<String>();
						// For each item, create an itemUOMStruct and add the
						// lineIndices in
						// itemToTarget to this list when they are validated
						// against pricelocks
						ItemUOMStruct item = new ItemUOMStruct(
								itemState.getItemId(), itemState.getUom());

						if (!YFCCommon.isVoid(itemLineIndexMap.get(item))) {
							for (String index : itemLineIndexMap.get(item)) {
								String path = "line[" + index + "]";
								if (ignoreRuleOnPriceLock(path)) {
									continue;
								}
								if (isRuleOnManualAdjustment(index)) {
									continue;
								}
								itemQualifierLines.add(index);
							}
							itemsToTarget.put(item, itemQualifierLines);
						}
					}
				}
				// The first item in the action's ordering and that item's first eligible line
				// stand for the whole criterion.
				List<ItemUOMStruct> sortedItemsList = this
						.getItemsToCreateActionsFor(action,
								itemsToTarget.keySet());
				ItemUOMStruct item = sortedItemsList.get(0);
				String index = itemsToTarget.get(item).get(0);
				String path = "line[" + index + "]";
				// Unit price and quantity come from the line's state entries; the price-lock flag
				// and the item's eligible lines go into the comparison struct as well.
				ItemUOMPriceStruct thisItemPriceStruct = new ItemUOMPriceStruct(
						item, Double.valueOf(getNumeric(path,
								"unitPrice").getProperty()
								.doubleValue()),
						ignoreRuleOnPriceLock(path),
						getNumeric(path, "quantity")
								.getProperty().doubleValue(),
						itemsToTarget.get(item));
				if (oLowHighPriceItemUOMStruct == null)
					oLowHighPriceItemUOMStruct = thisItemPriceStruct;
				else {
					// For lowest-price targeting a criterion replaces the current one when its
					// struct compares greater; otherwise it replaces it when it compares less.
					if (action.isTargetLowestPrice()) {
						if (thisItemPriceStruct
								.compareTo(oLowHighPriceItemUOMStruct) > 0) {
							oLowHighPriceItemUOMStruct = thisItemPriceStruct;
							iSelectedPropState = iPropState;
						}
					} else {
						if (thisItemPriceStruct
								.compareTo(oLowHighPriceItemUOMStruct) < 0) {
							oLowHighPriceItemUOMStruct = thisItemPriceStruct;
							iSelectedPropState = iPropState;
						}
					}
				}
			}
		}
		return iSelectedPropState;
	}

	/**
	 * Collects override references from every criterion in the solution and asks the coupon
	 * overrides whether the quantity shortfall may be ignored. The check is timed in the log.
	 */
	private boolean considerOverridesForMixNMatch(
			ComboCountSolution countSolution) {
		_cat.beginTimer("considerOverridesForMixNMatch");
		try {
			YPMRuleEngineState pricingState = getState();
			YFSContext oCtx = (YFSContext) m_dbRule.getDBContext();
			YPMCouponOverrides overridesEntity = pricingState.getPriceable()
					.getOverridesEntity();
			List<String> violationReferences = new ArrayList<String>();
			for (RuleCriteriaState criteriaState : countSolution
					.getCriteriaList()) {
				Iterator<ItemPropertyGroup> propGroupIter = criteriaState
						.getCriteria().iterator();
				while (propGroupIter.hasNext()) {
					ItemPropertyGroup propGroup = propGroupIter.next();
					Iterator<ItemProperty> propIter = propGroup.iterator();
					while (propIter.hasNext()) {
						ItemProperty property = propIter.next();
						// Reference, criterion total quantity and criterion condition quantity,
						// joined by double pipes.
						violationReferences.add(property.getReference() + "||"
								+ criteriaState.getTotalQty() + "||"
								+ criteriaState.getConditionQty());
					}
					// Removing each group empties the criterion's criteria collection as a side
					// effect.
					propGroupIter.remove();
				}
			}
			return overridesEntity.checkOverridesCouponItemQty(
					pricingState.getPriceable(), oCtx, m_dbRule,
					violationReferences);
		} finally {
			_cat.endTimer("considerOverridesForMixNMatch");
		}
	}

	/**
	 * Builds a single fixed-price action for one criterion that spans all eligible lines of every
	 * item in the criterion, with the criterion's total quantity.
	 */
	private void createMixNMatchActions(boolean filterActions,
			Map<ItemUOMStruct, List<String>> itemLineIndexMap,
			MultiLineBasePricingAction bpa, RuleCriteriaState iPropState,
			int criteriaId, double totalQty) {
		String timerString = "createMixNMatchActions for criteria: "
				+ criteriaId;
		_cat.beginTimer(timerString);
		try {
			// Cloned so that each criterion gets its own action and the tier's template stays
			// untouched.
			bpa = (MultiLineBasePricingAction) bpa.clone();
			// Distribution sets are fresh for each criterion here, unlike the plain mode, which
			// shares them across all items.
			Set<String> distributeLineIndices = new HashSet<String>();
			HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> distributeLineOrdering = new HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>>();
			bpa.setLineIndicesForDistribution(distributeLineOrdering,
					distributeLineIndices, getState());
			bpa.setTotalQuantity(totalQty);
			this.setIsBundleActionSet(true);
			// The action is added before its lines are attached; the same object receives the
			// lines afterwards.
			this.addAction(bpa, null);
			Iterator<ItemBeanState> itemStateIter = iPropState.iterator();
			while (itemStateIter.hasNext()) {
				ItemBeanState ItemState = itemStateIter.next();
				ItemUOMStruct oItemStruct = new ItemUOMStruct(
						ItemState.getItemId(), ItemState.getUom());
				List<String> lineIndexList = itemLineIndexMap.get(oItemStruct);
				if (!YFCCommon.isVoid(lineIndexList)) {
					if (filterActions) {
						Iterator<String> iter = lineIndexList.iterator();
						while (iter.hasNext()) {
							String lineIndex = iter.next();
							// Lines rejected by skipProcessingLine are not attached.
							if (skipProcessingLine(lineIndex)) {
								continue;
							}
							String sPath = "line[" + lineIndex + "]";
							YPMPriceTypeUtils.PriceTypeLineStruct ptls = createPriceTypeLineStruct(
									getState(), sPath, lineIndex, oItemStruct);
							bpa.addLineIndex(getState(), lineIndex,
									ptls.getPriceTypeToUnitWeight(),
									ptls.getTotalLineWeight());
						}
					}
					else {
						targetItemList.add(oItemStruct);
					}
				}
			}
			// The qualifier info is built from all line indices attached above.
			bpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(getState(),
					this, bpa, iPropState, criteriaId, bpa.getAllLineIndices()));
			if (bpa.getRuleAction() != null
					&& YFCCommon.equals("Y", bpa
							.getRuleAction().getApply_Adjustment_To_Remainder())) {
				// Example: a criterion total of 7 against an action quantity of 4 leaves a
				// remainder adjustment quantity of 3.
				bpa.setActionRemainderAdjustmentQty(bpa.getTotalQuantity()
						- bpa.getRuleAction().getQuantity());
			}
		} finally {
			_cat.endTimer(timerString);
		}
	}

	/**
	 * Builds a bundled action set with one cloned child action per targeted item, then sets the
	 * remainder quantities from the summed child totals. Returns false, without adding anything,
	 * when the set is not regular and this criterion is not the chosen high/low criterion.
	 */
	private boolean createMixNMatchActionsForHighOrLow(boolean filterActions,
			Map<ItemUOMStruct, List<String>> itemLineIndexMap,
			MultiLineBasePricingAction bpa, RuleCriteriaState iPropState,
			int criteriaId, RuleCriteriaState iPropStateForHighLowRule,
			ComboCountSolution countSolution) {
		String timerString = "createMixNMatchActionsForHighOrLow for criteria: "
				+ criteriaId;
		_cat.beginTimer(timerString);
		try {
			Set<String> distributeLineIndices = new HashSet<String>();
			HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>> distributeLineOrdering = new HashMap<String, TreeSet<ItemUOMPriceTypePriceStruct>>();
			MixNMatchBundledActionSet mixBundle = new MixNMatchBundledActionSet(
					this, bpa.getRuleAction());
			// The high/low criterion is compared by identity with the current criterion object.
			if (!(mixBundle.isRegularMixNMatchAbsOrPerItemRule() || (iPropStateForHighLowRule != null
							&& iPropStateForHighLowRule == iPropState))) {
				// If specialAction is not regular rule, and also the current
				// criteria is not the target of high or low action
				// then nothing needs to be done
				return false;
			}
			// The bundle is added to the rule before its children are built.
			this.addAction(mixBundle, null);
			Set<String> qualifierLines = new HashSet<String>();
			Map<ItemUOMStruct, List<String>> itemsToTarget = new HashMap<ItemUOMStruct, List<String>>();
			// Regular rules target only this criterion's items; other rules gather items from
			// every criterion in the solution into one target map.
			if (isRegularMixNMatchAbsOrPerItemRule()) {
				addActionsToTarget(iPropState.getItemBeanStatesList()
						.iterator(), itemLineIndexMap, itemsToTarget,
						qualifierLines);
			} else {
				for (RuleCriteriaState iPropStateObj : countSolution
						.getCriteriaList()) {
					Iterator<ItemBeanState> itemStateIter = iPropStateObj
							.getItemBeanStatesList().iterator();
					addActionsToTarget(itemStateIter, itemLineIndexMap,
							itemsToTarget, qualifierLines);
				}
			}
			double totalQty = 0.0;
			for (ItemUOMStruct item : getItemsToCreateActionsFor(bpa,
					itemsToTarget.keySet())) {
				MultiLineBasePricingAction newbpa = (MultiLineBasePricingAction) bpa
						.clone();
				// Distribution lines are not set when a regular rule applies to ALL with no valid
				// references, or when cumulative pricing is on and the action is not SINGLE_ITEM.
				if (mixBundle.isRegularMixNMatchAbsOrPerItemRule()
						&& ("ALL".equals(newbpa
								.getRuleAction().getWhen_To_Apply()) && getNumValidReferences() <= 0)) {
					// No valid references, so skip it
				}
				else if (( (YPMRuleEngineState) m_state ).isCumulativePricingEnabled() &&  !( "SINGLE_ITEM".equals(newbpa
						.getRuleAction().getWhen_To_Apply()))){
				}
				else {
					newbpa.setLineIndicesForDistribution(
							distributeLineOrdering, distributeLineIndices,
							getState());
				}
				// Every child shares the union of qualifier lines gathered from the targeted
				// items.
				newbpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(
						getState(), this, newbpa, iPropState, criteriaId,
						qualifierLines));
				// Each child's total is the item's aggregated SKU count, not the criterion total.
				newbpa.setTotalQuantity(YPMUtils.getSKUCount(item,
						m_dbRule, getState()));
				newbpa.setShouldSortByQuanity(getState());
				mixBundle.addAction(item, newbpa);
				if (filterActions) {
					for (String index : itemsToTarget.get(item)) {
						String sPath = "line[" + index + "]";
						YPMPriceTypeUtils.PriceTypeLineStruct ptls = createPriceTypeLineStruct(
								getState(), sPath, index, item);
						newbpa.addLineIndex(getState(), index,
								ptls.getPriceTypeToUnitWeight(),
								ptls.getTotalLineWeight());
					}
				} else {
					targetItemList.add(item);
				}
				// Running sum of the child totals, used for the remainder below.
				totalQty += newbpa.getTotalQuantity();
			}
			// Walks the children of every action already on the rule, including bundles built for
			// earlier criteria.
			for (IAction action : getActions()) {
				for (BasePricingAction childAction : ((BasePricingAction) action)
						.getChildActions()) {
					// If apply adjustment to remainder is set, then set the
					// remainder qty on the qualifier line info struct
					if (childAction.getRuleAction() != null
							&& YFCCommon.equals("Y",
									childAction.getRuleAction()
											.getApply_Adjustment_To_Remainder())) {

						// Example: children totalling 4 and 3 give 7; against an action quantity
						// of 5 the remainder is 2.
						double remainderQty = totalQty
								- childAction.getRuleAction().getQuantity();

						childAction.getQualiferLinesInfo().setRemainderQty(
								remainderQty);

						// With a quantity adjustment filter the remainder is capped by its maximum
						// times applied; for example, a remainder of 2 with a maximum of 1 becomes
						// 1.
						childAction
								.setActionRemainderAdjustmentQty(null == childAction
										.getQuantityAdjustmentFilter() ? remainderQty
										: YFCDoubleUtils.min(
												childAction
														.getQuantityAdjustmentFilter()
														.getMaxTimesCanBeApplied(),
												remainderQty));
					}
				}
			}
			return true;
		} finally {
			_cat.endTimer(timerString);
		}
	}

	/**
	 * Adds each item with positive quantity and at least one mapped line to itemsToTarget, with
	 * its non-skipped lines, and merges those lines into the shared qualifierLines set.
	 */
	protected void addActionsToTarget(Iterator<ItemBeanState> itemStateIter,
			Map<ItemUOMStruct, List<String>> itemLineIndexMap,
			Map<ItemUOMStruct, List<String>> itemsToTarget,
			Set<String> qualifierLines) {
		while (itemStateIter.hasNext()) {
			ItemBeanState itemState = itemStateIter.next();
			if (itemState.getQty() > 0.0) {
				List<String> itemQualifierLines = new ArrayList<String>();
				// For each item, create an itemUOMStruct and add the
				// lineIndices in
				// itemToTarget to this list when they are validated
				// against pricelocks
				ItemUOMStruct item = new ItemUOMStruct(itemState.getItemId(),
						itemState.getUom());

				if (!YFCCommon.isVoid(itemLineIndexMap.get(item))) {
					for (String index : itemLineIndexMap.get(item)) {
						if (skipProcessingLine(index)) {
							continue;
						}
						itemQualifierLines.add(index);
					}
					// Putting the same item again replaces the line list from an earlier
					// criterion.
					itemsToTarget.put(item, itemQualifierLines);
					qualifierLines.addAll(itemQualifierLines);
				}
			}
		}
	}

	/**
	 * Returns the cart's item-to-attribute map, or a new empty map when the state entry is void.
	 */
	protected Map<ItemUOMStruct, List<ItemAttributeStruct>> getProductTargetAttributeMap() {
		IStateEntry ret = m_state.getStateEntry("cart",
				"prodFtrMap");
		Map<ItemUOMStruct, List<ItemAttributeStruct>> prodFtrMap = new HashMap();
		if (!YFCCommon.isVoid(ret)) {
			prodFtrMap = (Map) ret.getProperty()
					.getValue();
		}
		return prodFtrMap;
	}

	/**
	 * Returns the cart's item-to-category map, or a new empty map when the state entry is void.
	 */
	protected Map<ItemUOMStruct, List<ItemCategoryStruct>> getProductCategoryMap() {
		IStateEntry ret = m_state.getStateEntry("cart",
				"prodCatMap");
		Map<ItemUOMStruct, List<ItemCategoryStruct>> prodFtrMap = new HashMap();
		if (!YFCCommon.isVoid(ret)) {
			prodFtrMap = (Map) ret.getProperty()
					.getValue();
		}
		return prodFtrMap;
	}
	
	/**
	 * Runs the selected mode without building actions, so only targetItemList is filled, then
	 * flags each priced line whose item and UOM were collected as a related line.
	 */
	protected void applyLinesFilter(){	
		YPMRuleEngineState state = getState();
		IYPMPriceableEntity priceable = state.getPriceable();
		if (YFCCommon.equals("Y", m_dbRule.getEnable_Mix_N_Match_Items())) {
			filterActionsOrOrderLinesForMixNMatch(false);
		}
		else {
			filterActionsOrOrderLines(false);
		}
		List<YPMPricedOrderLineImpl> pricedLineList = priceable.getPricedEntity().getPricedLineList();
		Iterator<YPMPricedOrderLineImpl> jiter = pricedLineList.iterator();
		while(jiter.hasNext()) {
			YPMPricedOrderLineImpl pricedLine = jiter.next();
			ItemUOMStruct pricedLineItemUOM = new ItemUOMStruct(pricedLine.getItem_Id(), pricedLine.getUom());
			// Matching depends on equality of the item and UOM struct built from the priced line.
			if (targetItemList.contains(pricedLineItemUOM)) {
				pricedLine.setIsRelatedLine(true);
			}
		}
	}

	/**
	 * Chooses how the combination count is computed, using the first tier's rule action and the
	 * rule's associate-inclusion flag for target categories and attributes.
	 */
	private ComboCountSolution getCombinationCountSolution(
			CombinationCountUtil comboCountUtil) {
		BasePricingAction action = m_quantityTiers.isEmpty() ? null
				: (BasePricingAction) (m_quantityTiers.get(0)
						.getAction());
		boolean associateTargetCategoryAttribute = YFCCommon
				.equals("Y",
						m_dbRule.getAssociate_Inclusion_Category_Attribute_For_Target());
		// Rules that qualify on the target minimum unit price are solved over all quantity tiers.
		if (YFCCommon
				.equals(YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_UNIT_PRICE,
						action.getRuleAction().getQualifier_Amount_Type())) {
			return this.getComboSolutionForMinQualifyAmount(m_quantityTiers,
					comboCountUtil, false, associateTargetCategoryAttribute,
					false, m_targetItems);
		}
		// Otherwise the count comes directly from the utility over the target items.
		return comboCountUtil.getCombinationCount(false,
				associateTargetCategoryAttribute, false, m_targetItems);
	}
}
