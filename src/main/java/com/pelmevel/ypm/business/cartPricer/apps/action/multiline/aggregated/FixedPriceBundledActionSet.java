/*
 * Rebuilds one DistributeAdjustmentAction per item on every execute run. The constructor unwraps
 * the incoming actions into m_itemsToActions and copies the qualifier lines, reference limit
 * filter and rule action from the first of them. execute then records the consumed line quantities
 * on the new child actions, criteria by criteria, before it gives each child its adjustment and
 * runs it. getActionForItem and getActionList read the map that execute rebuilds, so they stay
 * empty until a run finds a positive combination count, and they reflect only the latest run.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.DeferredAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ComboCountSolution;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemBeanState;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.ItemComboCount;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo.RuleCriteriaState;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Bundles the per-item actions of a fixed price combination rule: each combination is sold at the
 * tier's fixed price (the action adjustment). The units of every combination are taken per
 * criteria from the highest priced items first; the adjustment is the fixed price of all
 * combinations less the extended weight of the units taken, and it is spread over the items in
 * proportion to their weight (the last item takes the remainder), each item's share over its lines.
 * The combinations come from the trigger solution when the triggers are the targets, otherwise
 * from the targets' own solution, capped by the trigger count, the occurrence limit and the
 * coupon references.
 */
public class FixedPriceBundledActionSet extends BundledActionSet {

	private static final YFCLogCategory _cat = YFCLogCategory.instance(FixedPriceBundledActionSet.class);

	private final ComboCountSolution m_triggerComboSolution;
	private final boolean m_useTriggerSolution;
	private final YPM_Pricing_Rule_Action m_dbAction;
	private final boolean m_associateTargetCategories;
	/**
	 * Insertion-ordered, so the children run in the order phase 1 first records a line for each
	 * item, and the last entry is the one that takes the remainder in phase 2.
	 */
	private Map<ItemUOMStruct, DistributeAdjustmentAction> m_distributeActions = new LinkedHashMap<ItemUOMStruct, DistributeAdjustmentAction>();

	public FixedPriceBundledActionSet(Map<ItemUOMStruct, List<IAction>> itemsToActions, ComboCountSolution triggerComboSolution,
			boolean useTriggerSolution) {
		// Each list is expected to hold one action. Only its first element is used, and a longer
		// list is only logged.
		for (ItemUOMStruct item : itemsToActions.keySet()) {
			if (itemsToActions.get(item).size() > 1)
				_cat.error("Number of actions in list is expected to be only 1, actual size is: " + itemsToActions.get(item).size() + " item: " + item);
			MultiLineBasePricingAction mba = (MultiLineBasePricingAction) itemsToActions.get(item).get(0);
			// The deferred wrapper is removed first, so that a mix-n-match wrapper found inside it
			// can then be swapped for the per-item action it holds for this item.
			if (mba instanceof DeferredAction)
				mba = (MultiLineBasePricingAction) ((DeferredAction) mba).getDeferredAction();
			if (mba instanceof MixNMatchFixedPriceMultiLineItemAction)
				mba = ((MixNMatchFixedPriceMultiLineItemAction) mba).getItemsToActions().get(item);
			m_itemsToActions.put(item, mba);
		}
		m_triggerComboSolution = triggerComboSolution;
		m_useTriggerSolution = useTriggerSolution;
		// The shared settings come from whichever action the key set yields first, so
		// itemsToActions must not be empty, or next() throws NoSuchElementException.
		BasePricingAction anAction = m_itemsToActions.get(m_itemsToActions.keySet().iterator().next());
		setQualiferLinesInfo(anAction.getQualiferLinesInfo());
		setReferenceLimitFilter(anAction.getReferenceLimitFilter());
		m_dbAction = anAction.getRuleAction();
		// This value is passed to the combination-count rule built in execute when the targets
		// need their own solution.
		m_associateTargetCategories = YFCCommon.equals(m_dbAction.getPricingRule().getAssociate_Inclusion_Category_Attribute_For_Target(), "Y");
		setRuleAction(m_dbAction);
	}

	public BasePricingAction getActionForItem(ItemUOMStruct item) {
		return m_distributeActions.get(item);
	}

	public List<IAction> getActionList() {
		return new ArrayList<IAction>(m_distributeActions.values());
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		if (getQuantityAdjustmentFilter() != null)
			getQuantityAdjustmentFilter().setReference_filter(null);
		// execute may run more than once, so the targeted items and distribute actions of an
		// earlier run are dropped first.
		getActionTargetedItems(state).clear();
		m_distributeActions = new LinkedHashMap<ItemUOMStruct, DistributeAdjustmentAction>();

		// With m_useTriggerSolution set, the trigger solution is reused as is. Otherwise
		// ItemComboCount solves again over this bundle's own items.
		ComboCountSolution solution = m_useTriggerSolution ? m_triggerComboSolution
				: new ItemComboCount().solve(getRuleForCombinationCount(state, this, isMixNMatch(), m_associateTargetCategories, false),
						getItemsForCombinationCount(state, this, m_itemsToActions.keySet()));
		if (solution.getCombinationCount() <= 0)
			return;
		double comboCount = getCombinationCount(ruleAction, new TargetLimitAdjustmentFilter(ruleAction), getReferenceLimitFilter(),
				m_triggerComboSolution.getCombinationCount(), solution.getCombinationCount());
		// Only whole combinations count: 1.5 becomes 1, and 0.6 becomes 0, which ends the run
		// without adjusting anything.
		comboCount = Math.floor(comboCount);
		if (comboCount <= 0)
			return;

		BasePricingRule brule = state.getExclusivityProcessor().getBasePricingRule(getRule());
		Map<String, Set<YPMPricingCouponLineReference>> refsMap = Collections.emptyMap();
		List<YPMPricingCouponLineReference> ruleRefs = null;
		// References are drawn only for a coupon rule that still has valid ones, asking for
		// comboCount of them. refsMap then collects the references used by each line's units;
		// otherwise it stays an empty immutable map.
		boolean hasRefs = brule != null && brule.getPricingCartRule().isCouponRule() && brule.getNumValidReferences() > 0;
		if (hasRefs) {
			ruleRefs = brule.getNextReferences((int) comboCount, YPMConstants.YPM_DEFAULT_PRICE, getQualiferLinesInfo(), true);
			refsMap = new HashMap<String, Set<YPMPricingCouponLineReference>>();
		}

		// PHASE 1: take the units of the combinations, highest unit price first
		double totalWeight = 0d;
		for (RuleCriteriaState criteria : solution.getCriteriaList()) {
			// This is the number of units the criteria needs across all combinations: a condition
			// quantity of 2 with 3 combinations needs 6.
			double quantityNeeded = criteria.getConditionQty() * comboCount;
			Map<ItemUOMStruct, ItemBeanState> sortedItems = new TreeMap<ItemUOMStruct, ItemBeanState>(new ItemUnitPriceComparator(state));
			for (ItemBeanState itemBean : criteria.getItemBeanStatesList()) {
				ItemUOMStruct item = new ItemUOMStruct(itemBean.getItemId(), itemBean.getUom());
				// Items the solution left no quantity for, and items with no per-item action in
				// this bundle, are not candidates.
				if (itemBean.getQty() > 0 && m_itemsToActions.containsKey(item))
					sortedItems.put(item, itemBean);
			}
			QualifierLinesInfoStruct.ReferenceTrackingStruct refStruct = hasRefs
					? new QualifierLinesInfoStruct.ReferenceTrackingStruct(criteria.getConditionQty(), ruleRefs) : null;
			for (Map.Entry<ItemUOMStruct, ItemBeanState> entry : sortedItems.entrySet()) {
				if (YSCDoubleUtils.lessThanEqualTo(quantityNeeded, 0))
					break;
				// An item gives no more than the solution left for it. With 6 needed and 4
				// available, this item supplies 4 and the next item supplies the other 2.
				double quantityFound = YSCDoubleUtils.min(entry.getValue().getQty(), quantityNeeded);
				for (ItemUOMPriceTypePriceStruct line : m_itemsToActions.get(entry.getKey()).getLineIndices(YPMConstants.YPM_DEFAULT_PRICE)) {
					if (YSCDoubleUtils.lessThanEqualTo(quantityFound, 0))
						break;
					String index = line.getLineIndex();
					String path = "line[" + index + "]";
					// A line gives at most what it still has for the default price, so one item's
					// units may span several lines, and a line with nothing left is skipped.
					double quantityToWorkWith = YSCDoubleUtils.min(getRemaingQuantity(state, index, YPMConstants.YPM_DEFAULT_PRICE), quantityFound);
					if (!YSCDoubleUtils.greaterThan(quantityToWorkWith, 0))
						continue;
					// Weight is the line's unit price times the units taken, so the sum is the
					// regular price of all units taken. For example, 2 units at 10 plus 2 units at
					// 5 give 30.
					totalWeight += getNumeric(state, path, "unitPrice").getProperty().doubleValue() * quantityToWorkWith;
					quantityFound -= quantityToWorkWith;
					quantityNeeded -= quantityToWorkWith;
					// refStruct is built exactly when hasRefs is true, so it is not null here.
					if (hasRefs)
						refStruct.getReferences(quantityToWorkWith, index, null, refsMap);

					// There is one action per item, created on the item's first line and reused
					// for its later lines and for other criteria, so its quantities add up on that
					// one action.
					DistributeAdjustmentAction mba = m_distributeActions.get(entry.getKey());
					if (mba == null) {
						mba = new DistributeAdjustmentAction(m_dbAction);
						m_distributeActions.put(entry.getKey(), mba);
					}
					YPMPriceTypeUtils.PriceTypeLineStruct ptls = YPMPriceTypeUtils.createPriceTypeLineStruct(state, path, index,
							entry.getKey(), state.getTargetPriceTypeNames(getRule()), quantityToWorkWith);
					// The line's weights per target price type are added to the item's action, and
					// phase 2 reads its default price total weight to size the item's share.
					mba.addLineIndex(state, index, ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());
					mba.setLinePriceTypeConsumedQuantityForThisAction(state, index, YPMConstants.YPM_DEFAULT_PRICE, quantityToWorkWith);
					mba.setAdjustedQuantity(mba.getAdjustedQuantity() + quantityToWorkWith);
					mba.addActionTargetedItem(entry.getKey());
				}
			}
		}

		// the fixed price of all combinations against what their units cost
		RuleEngineDoubleProperty totalAdjustment = getDoubleProperty(state);
		// Fixed price times combinations, less the regular price: 2 combinations at 25 with units
		// costing 60 give 50 - 60 = -10, which brings the units' total to 50.
		totalAdjustment.add(comboCount * m_dbAction.getAdjustment().doubleValue() - totalWeight);
		setAdjustmentToApply(totalAdjustment.doubleValue());
		double dRemaining = totalAdjustment.doubleValue();

		// PHASE 2: spread it over the items by weight
		for (Iterator<DistributeAdjustmentAction> it = m_distributeActions.values().iterator(); it.hasNext();) {
			DistributeAdjustmentAction distAction = it.next();
			// Every child but the last gets the total times its weight share, and the last gets
			// what is left, so the shares add up to the total exactly. Splitting -10 over weights
			// 40 and 20 gives about -6.67, then the remaining -3.33. With zero total weight, each
			// share is equal.
			if (it.hasNext()) {
				RuleEngineDoubleProperty itemAdj = getDoubleProperty(state);
				itemAdj.add(totalAdjustment.doubleValue()).multiply(totalWeight == 0d ? 1d / m_distributeActions.size()
						: distAction.getTotalWeight(state, YPMConstants.YPM_DEFAULT_PRICE) / totalWeight);
				dRemaining -= itemAdj.doubleValue();
				distAction.setAdjustment(itemAdj.doubleValue());
			} else {
				distAction.setAdjustment(dRemaining);
			}
			addChildAction(distAction);
			addActionTargetedItem(distAction.getActionTargetedItems(state));
			// Each child gets its own qualifier lines info built from the bundle's, and all the
			// children share the one refsMap.
			distAction.setQualiferLinesInfo(new QualifierLinesInfoStruct(distAction, getQualiferLinesInfo()));
			distAction.getQualiferLinesInfo().setAssignedReferenceMap(refsMap);
			// The children run one by one inside this loop, so each one sees the state that the
			// earlier ones left.
			distAction.execute(state);
		}
	}
}
