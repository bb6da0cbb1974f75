package com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.action.TargetLimitAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Bundles the per-item actions of one mix-n-match criteria. They run one after the other, the
 * highest unit price first (the lowest first when the action targets the lowest priced item),
 * under one shared quantity limit: the action's occurrence limit, counted over all the items of
 * the bundle rather than per item.
 */
public class MixNMatchBundledActionSet extends BundledActionSet {

	private final BasePricingRule m_rule;

	public MixNMatchBundledActionSet(BasePricingRule rule, YPM_Pricing_Rule_Action action) {
		super(action);
		m_rule = rule;
	}

	/**
	 * The per-item action is also a child of the bundle from the start, so the rule can reach it
	 * (for the remainder quantities) before the bundle runs.
	 */
	public void addAction(ItemUOMStruct item, MultiLineBasePricingAction action) {
		// Also added as a child here, so the rule can reach it before execute.
		m_itemsToActions.put(item, action);
		addChildAction(action);
	}

	public BasePricingAction getActionForItem(ItemUOMStruct item) {
		return m_itemsToActions.get(item);
	}

	public List<IAction> getActionList() {
		return new ArrayList<IAction>(m_itemsToActions.values());
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		// Items are ordered by unit price. The iteration below runs highest first, or lowest first
		// when the action targets the lowest price.
		TreeSet<ItemUOMStruct> sortedItems = new TreeSet<ItemUOMStruct>(new ItemUnitPriceComparator(state));
		sortedItems.addAll(m_itemsToActions.keySet());
		// One limit filter shared by every item, so the occurrence limit counts units across the
		// whole bundle. Later items get only what earlier ones left.
		TargetLimitAdjustmentFilter sharedLimit = new TargetLimitAdjustmentFilter(ruleAction);
		double totalAdj = 0d;
		double totalQty = 0d;
		for (Iterator<ItemUOMStruct> it = isTargetLowestPrice() ? sortedItems.descendingIterator() : sortedItems.iterator(); it.hasNext();) {
			ItemUOMStruct item = it.next();
			MultiLineBasePricingAction action = m_itemsToActions.get(item);
			action.setTriggerCrieriaMixNMatchFilter(sharedLimit);
			// The child's own remaining map is replaced only when the bundle has one.
			if (getQuantityRemainingMap() != null)
				action.setQuantityRemainingMap(getQuantityRemainingMap());
			action.perform(state);
			addActionTargetedItem(item);
			// The bundle reports the sums of its children's adjustments and adjusted quantities.
			totalAdj += action.getAdjustmentToApply();
			totalQty += action.getAdjustedQuantity();
		}
		setAdjustedQuantity(totalQty);
		setAdjustmentToApply(totalAdj);
	}

	@Override
	public String toString() {
		return "MixNMatchBundledActionSet[rule=" + m_rule + "," + super.toString() + "]";
	}
}
