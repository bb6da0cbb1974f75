package com.pelmevel.ypm.business.cartPricer.apps.rule;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.IDiscountAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.IQuantityAdjustmentFilter;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.QualifierLinesInfoStruct;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.filter.RuleFilters;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Item quantity rule whose tier is chosen per cart line: each line of a target item that the rule
 * may touch gets a copy of the action of the highest tier its own quantity reaches. (The
 * aggregated subclass chooses tiers on an item's quantity over all its lines instead.) Targets
 * and triggers are selected by the standard filters.
 */
public class EnhancedItemQuantityRule extends BasePricingRule {

	protected List<TieredQuantityActions> m_quantityTiers = null;

	public EnhancedItemQuantityRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, List<TieredQuantityActions> actionList,
			YTimestamp pricingDate) {
		super(dbRule, oCtx);
		m_quantityTiers = actionList;
		setPricingDate(pricingDate);
	}

	@Override
	public String getRuleName() {
		return "ItemQuantityRule";
	}

	@Override
	public boolean isRuleTargetPresent() {
		return !m_targetItems.isEmpty();
	}

	@Override
	protected boolean isRuleTriggerAndTargetConditionSatisfied() {
		return !m_targetItems.isEmpty() && getState().getExclusivityProcessor().meetsCumulativeQualifyingAmount(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<IAction> getRuleActions() {
		Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) getString("cart",
				"itemLineIndexMap").getProperty().getValue();
		// The first tier's action drives both the qualifier amount and the item selection. With no
		// tiers it is null and no tier can be chosen.
		BasePricingAction firstAction = m_quantityTiers.isEmpty() ? null : (BasePricingAction) m_quantityTiers.get(0).getAction();
		Double extendedQualifierAmount = firstAction == null ? null : getTotalExtendedQualifierAmount(itemLineIndexMap, firstAction);
		IDiscountAdjustmentFilter discountFilter = null;
		IQuantityAdjustmentFilter referenceLimitFilter = getReferenceLimitFilter();
		for (ItemUOMStruct item : getItemsToCreateActionsFor(firstAction, m_targetItems)) {
			// Target items without cart lines in the map are skipped.
			List<String> lineIndexList = itemLineIndexMap.get(item);
			if (lineIndexList == null)
				continue;
			for (String lineIndex : lineIndexList) {
				if (skipProcessingLine(lineIndex))
					continue;
				String path = "line[" + lineIndex + "]";
				Double lineQty = Double.valueOf(getState().getRuleEngineDoubleProperty(path, "quantity").doubleValue());
				// Walks the tiers from the last, so the last valid tier in list order wins. The
				// break below gives each line at most one action.
				for (int i = m_quantityTiers.size() - 1; i >= 0; i--) {
					TieredQuantityActions tqa = m_quantityTiers.get(i);
					// A tier without a quantity counts as 0.
					Double tierQty = tqa.getQuantity() == null ? Double.valueOf(0d) : tqa.getQuantity();
					if (!isValidActionTier(tqa, item, lineQty, tierQty, extendedQualifierAmount))
						continue;
					// Cloned so each line gets its own action with its own line index and
					// quantity. The tier's template action is not changed.
					MultiLineBasePricingAction bpa = (MultiLineBasePricingAction) ((MultiLineBasePricingAction) tqa.getAction()).clone();
					YPMPriceTypeUtils.PriceTypeLineStruct ptls = createPriceTypeLineStruct(getState(), path, lineIndex, item);
					bpa.addLineIndex(getState(), lineIndex, ptls.getPriceTypeToUnitWeight(), ptls.getTotalLineWeight());
					bpa.setTotalQuantity(lineQty.doubleValue());
					bpa.setShouldSortByQuanity(getState());
					// Applies only with an action quantity and the flag exactly "Y". Example: line
					// quantity 10 and action quantity 3 give a remainder of 7.
					if (bpa.getRuleAction() != null && bpa.getRuleAction().getQuantity() != null
							&& YFCCommon.equals("Y", bpa.getRuleAction().getApply_Adjustment_To_Remainder()))
						bpa.setActionRemainderAdjustmentQty(lineQty.doubleValue() - bpa.getRuleAction().getQuantity().doubleValue());
					// The filter returned for one action is carried to the next one created in
					// this call.
					discountFilter = applyMaxAbsoluteAdjustmentFilter(discountFilter, bpa);
					bpa.setReferenceLimitFilter(referenceLimitFilter);
					bpa.setQualiferLinesInfo(new QualifierLinesInfoStruct(getState(), this, bpa));
					addAction(bpa, item, false);
					break;
				}
			}
		}
		// Runs once, after every line's action has been added.
		flagLastAction();
		return getActions();
	}

	/**
	 * A line is left alone when it is price locked (for rules that yield to locks), when it has a
	 * manual adjustment of this rule's exclusivity id and the rule yields to those, or when a manual
	 * rule processed sequentially by id finds an ignore-manual-adjustment on it.
	 */
	protected boolean skipProcessingLine(String lineIdx) {
		YPMRuleEngineState state = getState();
		// The price lock check comes first. A locked line is skipped before any manual adjustment
		// is looked at.
		if (ignoreRuleOnPriceLock("line[" + lineIdx + "]"))
			return true;
		if (m_dbRule.ignoreRuleOnManualAdjustment() && state.hasAnyManualAdjustment(lineIdx, getExclusivityId()))
			return true;
		// Only manual rules processed sequentially by ID check for ignore-manual-adjustments.
		return m_dbRule.isManualRule() && state.processRulesSequentiallyById()
				&& state.hasAnyIgnoreManualAdjustment(lineIdx, getExclusivityId());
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
