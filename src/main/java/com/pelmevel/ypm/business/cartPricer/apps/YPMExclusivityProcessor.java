package com.pelmevel.ypm.business.cartPricer.apps;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.action.CompleteExclusivityIdAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.CompleteItemExclusionsAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.DeferredAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.LineTotalAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.SelectExclusivityIdPhaseAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.CalculateShippingChargeAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineBasePricingAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.EnhancedCartTotalRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.FreeGiftCartTotalRule;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMAdjustmentMatrix;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeUtils;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decides which of the adjustments the rules recorded are kept. Actions record their adjustments
 * in the EVAULATING state; the completion steps (called by the infrastructure actions the rule
 * factory appends) select the winners, drop the losers, mark the winners FINAL and then set the
 * line and cart totals from the FINAL adjustments.
 * <p>
 * Chosen here:
 * <ul>
 * <li>Exclusivity types (the rule's Exclusivity_Type, void = ALL): ALL combines with every other
 * rule; GLOBAL excludes every other rule of the same phase (the best GLOBAL rule wins and only
 * manual adjustments stay beside it); RULE_TYPE lets only the best rule of its exclusivity id win;
 * RULE_TYPE_ITEM_INST rules share the units of a line within their exclusivity id (their actions
 * are deferred and run at completion, in rule order, each on the quantity the earlier ones left);
 * FLAT_FEE (a rule that sets a flat fee) is exclusive like GLOBAL.</li>
 * <li>Phases: ITEM (item rules), ORDER (other pricing rules), SHIPPING (shipping rules). Item
 * adjustments are selected per line, order and shipping adjustments over the whole order.</li>
 * <li>The best rule is the one with the lowest total applied amount (the largest discount); on a
 * tie the rule that came first in the rule list.</li>
 * <li>Totals: lineAdjustment is the sum of the line's FINAL item pricing adjustments,
 * linePrice = extendedPrice + lineAdjustment, the line and cart orderAdjustment the sum of the
 * FINAL order pricing adjustments at that path; additional price types go to
 * addnlLinePriceAdjustment and addnlLinePriceOrderAdjustment.</li>
 * <li>The state is EVAULATING until completeAllExclusions, then FINAL.</li>
 * </ul>
 */
public class YPMExclusivityProcessor {

	public enum ExclusivityType {
		ALL, GLOBAL, RULE_TYPE, RULE_TYPE_ITEM_INST, FLAT_FEE
	}

	public enum Phase {
		ITEM, ORDER, SHIPPING
	}

	protected final YPMRuleEngineState state;

	protected final YFSContext oCtx;

	/**
	 * EVAULATING until completeAllExclusions sets FINAL; initialize resets it for the next run.
	 */
	private String exclusivityState = "EVAULATING";

	/** the rule objects by their DB rule, in rule order */
	private final Map<YPM_Pricing_Rule, BasePricingRule> rules = new LinkedHashMap<YPM_Pricing_Rule, BasePricingRule>();

	private final Map<YPM_Pricing_Rule, Integer> ruleOrder = new HashMap<YPM_Pricing_Rule, Integer>();

	/**
	 * Identity set: each deferred action object runs once per run, even when completion is asked
	 * for many times. initialize clears it.
	 */
	private final Set<IAction> resolvedDeferredActions = Collections.newSetFromMap(new IdentityHashMap<IAction, Boolean>());

	private boolean hasLowestPriceRule = false;

	private boolean hasHighestPriceRule = false;

	public YPMExclusivityProcessor(YPMRuleEngineState state, YFSContext oCtx) {
		this.state = state;
		this.oCtx = oCtx;
	}

	/**
	 * Keeps the rule objects of the run and starts a new evaluation.
	 */
	public void initialize(List<IRule> ruleList) {
		rules.clear();
		ruleOrder.clear();
		resolvedDeferredActions.clear();
		exclusivityState = "EVAULATING";
		for (IRule rule : ruleList) {
			if (rule instanceof BasePricingRule && ((BasePricingRule) rule).getPricingCartRule() != null) {
				YPM_Pricing_Rule dbRule = ((BasePricingRule) rule).getPricingCartRule();
				rules.put(dbRule, (BasePricingRule) rule);
				// The rule's index among the pricing rules kept, 0 first. best uses it to break
				// ties, so the rule list order decides between equal amounts.
				ruleOrder.put(dbRule, ruleOrder.size());
			}
		}
	}

	public String getExclusivityState() {
		return exclusivityState;
	}

	public boolean isZeroAdjustmentAllowed() {
		return YPMUtils.getAllowZeroAdjPricingRules(oCtx, state.getPriceable().getEnterprise_Code());
	}

	public boolean isCumulativePricingEnabled() {
		return YPMUtils.getApplyRulesCumulativelyForDiscount(oCtx, state.getPriceable().getEnterprise_Code());
	}

	public BasePricingRule getBasePricingRule(YPM_Pricing_Rule dbRule) {
		return dbRule == null ? null : rules.get(dbRule);
	}

	public String getExclusivityId(YPM_Pricing_Rule dbRule) {
		BasePricingRule rule = getBasePricingRule(dbRule);
		if (rule != null) {
			return rule.getExclusivityId();
		}
		// Rules not in this run fall back to the DB fields: a void id is "DEFAULT".
		return dbRule == null || YFCObject.isVoid(dbRule.getExclusivity_Id()) ? "DEFAULT" : dbRule.getExclusivity_Id();
	}

	public ExclusivityType getExclusivityType(YPM_Pricing_Rule dbRule) {
		BasePricingRule rule = getBasePricingRule(dbRule);
		if (rule != null) {
			return rule.getExclusivityType();
		}
		// A type name that is not an ExclusivityType constant makes valueOf throw
		// IllegalArgumentException.
		return dbRule == null || YFCObject.isVoid(dbRule.getExclusivity_Type()) ? ExclusivityType.ALL
				: ExclusivityType.valueOf(dbRule.getExclusivity_Type());
	}

	public ExclusivityType getExclusivityType(BasePricingAction action) {
		return getExclusivityType(action.getRule());
	}

	public void setHasLowestPriceRule(boolean value) {
		hasLowestPriceRule = value;
	}

	public void setHasHighestPriceRule(boolean value) {
		hasHighestPriceRule = value;
	}

	/**
	 * A rule that sets a flat fee cannot be combined with other adjustments of its phase.
	 */
	public void changeToFlatFeeExclusivityType(BasePricingRule rule) {
		// GLOBAL stays GLOBAL. Both types are exclusive in the selection, but only GLOBAL
		// adjustments are left out of the non-global totals, so a FLAT_FEE rule's adjustments are
		// still counted there.
		if (rule.getExclusivityType() != ExclusivityType.GLOBAL) {
			rule.setExclusivityType(ExclusivityType.FLAT_FEE);
		}
	}

	// ------------------------------------------------------------------------
	// Quantities
	// ------------------------------------------------------------------------

	/**
	 * For a RULE_TYPE_ITEM_INST rule: line index to price type to the units other rules of its
	 * exclusivity id and phase have not yet adjusted. Null (no limit) for the other types.
	 */
	public Map<String, HashMap<String, Double>> getRemainingQuantity(BasePricingAction action) {
		YPM_Pricing_Rule dbRule = action.getRule();
		if (dbRule == null || getExclusivityType(dbRule) != ExclusivityType.RULE_TYPE_ITEM_INST) {
			return null;
		}
		return getRemainingQuantity(dbRule, true);
	}

	/**
	 * The units of each line not adjusted by the other rules that share units with the rule:
	 * RULE_TYPE_ITEM_INST rules of the same exclusivity id when sameIdOnly, otherwise rules of any
	 * other exclusivity id.
	 */
	protected Map<String, HashMap<String, Double>> getRemainingQuantity(YPM_Pricing_Rule dbRule, boolean sameIdOnly) {
		Map<String, HashMap<String, Double>> ret = new HashMap<String, HashMap<String, Double>>();
		String id = getExclusivityId(dbRule);
		Phase phase = getPhase(dbRule);
		for (String line : getLineIndexList()) {
			HashMap<String, Double> byPriceType = new HashMap<String, Double>();
			double qty = state.getRuleEngineDoubleProperty("line[" + line + "]", "quantity").doubleValue();
			for (String pt : state.getTargetPriceTypeNames(dbRule)) {
				double used = 0d;
				for (YPMAdjustmentMatrix.CellValue cell : getCells(line, EnumSet.of(phase))) {
					YPM_Pricing_Rule other = cell.getPricing_Rule();
					// With sameIdOnly, cells of the same id count in any state, so deferred
					// actions run earlier in the same completion reduce what later ones get.
					// Otherwise only FINAL, non-manual cells of other ids count.
					boolean shares = sameIdOnly
							? getExclusivityType(other) == ExclusivityType.RULE_TYPE_ITEM_INST && id.equals(getExclusivityId(other))
							: "FINAL".equals(cell.getExclusivityEvaluationState()) && !id.equals(getExclusivityId(other))
									&& !cell.isManualAdjustment();
					// The rule's own adjustments, and cells without a quantity, take nothing away.
					if (!dbRule.equals(other) && shares && pt(pt).equals(cell.getPriceTypeName()) && cell.getAdjustment_Quantity() != null) {
						used += cell.getAdjustment_Quantity();
					}
				}
				// Example: a line of 5 units with 3 adjusted by another rule of the id leaves 2.
				// More units adjusted than held leaves 0, never less.
				double left = Math.max(0d, qty - used);
				byPriceType.put(pt, left);
				// A null price type is also stored under the default price name, so it is found
				// under either key.
				if (pt == null) {
					byPriceType.put(YPMConstants.YPM_DEFAULT_PRICE, left);
				}
			}
			ret.put(line, byPriceType);
		}
		return ret;
	}

	/**
	 * The units of the item's lines that carry a manual adjustment counted for the exclusivity id.
	 */
	public double getManualSKUCount(ItemUOMStruct item, String exclusivityId) {
		double count = 0d;
		for (String line : getItemLines(item)) {
			if (state.hasAnyManualAdjustment(line, exclusivityId)) {
				count += state.getRuleEngineDoubleProperty("line[" + line + "]", "quantity").doubleValue();
			}
		}
		return count;
	}

	/**
	 * The units of the item's lines where a manual rule may not apply: lines adjusted by a rule
	 * that yields to no manual adjustment (or by a manual adjustment) for the exclusivity id.
	 */
	public double getManualNotAllowedSKUCount(ItemUOMStruct item, String exclusivityId) {
		double count = 0d;
		for (String line : getItemLines(item)) {
			if (state.hasAnyIgnoreManualAdjustment(line, exclusivityId)) {
				count += state.getRuleEngineDoubleProperty("line[" + line + "]", "quantity").doubleValue();
			}
		}
		return count;
	}

	// ------------------------------------------------------------------------
	// Items and totals for order total rules
	// ------------------------------------------------------------------------

	/**
	 * The cart items from the highest unit price to the lowest, or the reverse.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<ItemUOMPriceStruct> getItemIterator(boolean lowestFirst) {
		IStateEntry entry = state.getStateEntry("cart", "itemHighLowIndexMap");
		if (entry == null) {
			return Collections.<ItemUOMPriceStruct>emptyIterator();
		}
		TreeSet<ItemUOMPriceStruct> items = (TreeSet<ItemUOMPriceStruct>) entry.getProperty().getValue();
		// lowestFirst walks the stored set in reverse of its own order.
		return lowestFirst ? items.descendingIterator() : items.iterator();
	}

	/**
	 * Whether an order total rule may count the item: always when the enterprise lets total rules
	 * include discounted items, otherwise only when no lines of the item carry an item rule
	 * adjustment.
	 */
	public boolean canApplyOrderTotalRule(YPM_Pricing_Rule dbRule, ItemUOMStruct item) {
		if (YPMUtils.isPricingTotalRuleApplicableForItemsWithAdjustments(oCtx, state.getPriceable().getEnterprise_Code())) {
			return true;
		}
		// Completing the item phase first leaves only winning item adjustments to keep the item
		// out. This call also makes the item selection FINAL for all exclusivity ids.
		completeItemPhase();
		for (String line : getItemLines(item)) {
			for (YPMAdjustmentMatrix.CellValue cell : getCells(line, EnumSet.of(Phase.ITEM))) {
				// Manual adjustments and zero amounts do not keep the item out.
				if (!cell.isManualAdjustment() && cell.getAdjustment_Applied() != null && cell.getAdjustment_Applied() != 0d) {
					return false;
				}
			}
		}
		return true;
	}

	public Double getLineTotalForRule(EnhancedCartTotalRule rule, MultiLineBasePricingAction mlbpa) {
		return getLineTotal(rule, mlbpa, true);
	}

	/**
	 * The gift lines (the action's targets) are added to the action; the total the tiers compare is
	 * that of the rule's trigger items (the order's other lines), null when no gift line counts.
	 */
	public Double getLineTotalForFreeGiftRule(FreeGiftCartTotalRule rule, MultiLineBasePricingAction mlbpa) {
		// Called for its effect of adding the gift lines to the action; its total is not used.
		if (getLineTotal(rule, mlbpa, false) == null || rule.getTriggerItems() == null) {
			return null;
		}
		YPM_Pricing_Rule dbRule = rule.getPricingCartRule();
		return Double.valueOf(addLines(dbRule, rule.getTriggerItems(), null, state.getTargetPriceTypeNames(dbRule), true));
	}

	/**
	 * The total of the lines of the items the action targets, each added to the action; null when
	 * no line counts.
	 */
	private Double getLineTotal(BasePricingRule rule, MultiLineBasePricingAction mlbpa, boolean checkItemAdjustments) {
		YPM_Pricing_Rule dbRule = rule.getPricingCartRule();
		// A set, so an item targeted twice is summed once.
		Set<ItemUOMStruct> items = new HashSet<ItemUOMStruct>();
		for (ItemUOMStruct item : mlbpa.getActionTargetedItems(state)) {
			if (!checkItemAdjustments || canApplyOrderTotalRule(dbRule, item)) {
				items.add(item);
			}
		}
		// Whether any line was added is read from the action's line count before and after the
		// sum.
		int nLines = mlbpa.getAllLineIndices().size();
		double total = addLines(dbRule, items, mlbpa, state.getTargetPriceTypeNames(dbRule), true);
		return mlbpa.getAllLineIndices().size() > nLines ? Double.valueOf(total) : null;
	}

	public Double getTotalForRule(BasePricingRule rule, Collection<ItemUOMStruct> items, MultiLineBasePricingAction mlbpa,
			Set<String> priceTypes) {
		return addLines(rule.getPricingCartRule(), items, mlbpa, priceTypes, true);
	}

	public Double getTotalForRule(YPM_Pricing_Rule dbRule, ItemUOMStruct item, MultiLineBasePricingAction mlbpa,
			Set<String> priceTypes) {
		return addLines(dbRule, Collections.singleton(item), mlbpa, priceTypes, true);
	}

	/**
	 * Sums the current price (after the FINAL item adjustments; the item phase is completed first
	 * when completeItems) of the items' lines for the price types, skipping price locked lines for
	 * rules that ignore them and lines with nothing to price; each line summed is added to the
	 * action when one is given.
	 */
	private double addLines(YPM_Pricing_Rule dbRule, Collection<ItemUOMStruct> items, MultiLineBasePricingAction mlbpa,
			Set<String> priceTypes, boolean completeItems) {
		if (completeItems) {
			completeItemPhase();
		}
		double total = 0d;
		for (ItemUOMStruct item : items) {
			for (String line : getItemLines(item)) {
				String path = "line[" + line + "]";
				IStateEntry lock = state.getStateEntry(path, "isPriceLocked");
				// Price locked lines are skipped only for rules that ignore price locks.
				if (dbRule != null && dbRule.ignoreRuleOnPriceLock() && lock != null && "Y".equals(lock.getProperty().getValue())) {
					continue;
				}
				YPMPriceTypeUtils.PriceTypeLineStruct ptls = YPMPriceTypeUtils.createPriceTypeLineStruct(state, path, line, item,
						priceTypes);
				// each price type's weights are taken after its FINAL item adjustments
				double weight = 0d;
				HashMap<String, ItemUOMPriceTypePriceStruct> weights = new HashMap<String, ItemUOMPriceTypePriceStruct>();
				for (Map.Entry<String, ItemUOMPriceTypePriceStruct> entry : ptls.getPriceTypeToUnitWeight().entrySet()) {
					ItemUOMPriceTypePriceStruct ptp = entry.getValue();
					// Example: an extended weight of 100 with FINAL item adjustments of -20 gives
					// 80, which over 4 units adds 20 a unit. A zero quantity adds 0 instead of
					// dividing.
					double ext = ptp.getExtendedWeight().doubleValue() + sum(getCells(line, EnumSet.of(Phase.ITEM)), entry.getKey(), "FINAL");
					RuleEngineDoubleProperty unit = ptp.getUnitWeight().getBaseCopy();
					unit.add(Double.valueOf(ptp.getQuantity() == 0d ? 0d : ext / ptp.getQuantity()));
					RuleEngineDoubleProperty extended = ptp.getExtendedWeight().getBaseCopy();
					extended.add(Double.valueOf(ext));
					weights.put(entry.getKey(), new ItemUOMPriceTypePriceStruct(ptp.getItemUOMStruct(), unit, extended, ptp.isPriceLocked(),
							ptp.getQuantity(), ptp.getLineIndex(), ptp.getPriceTypeName(), ptp.isForInfoOnly()));
					weight += ext;
				}
				// A line whose weights sum to 0 or less is neither counted nor added to the
				// action.
				if (weight <= 0d) {
					continue;
				}
				if (mlbpa != null) {
					mlbpa.addLineIndex(state, line, weights, weight);
				}
				total += weight;
			}
		}
		return total;
	}

	/**
	 * Whether the rule's targets (or triggers) reach the qualifier amount of every action asking
	 * for a minimum cumulative extended price; their prices after the adjustments already FINAL
	 * count (nothing is completed, as item rules ask this while they run).
	 */
	public boolean meetsCumulativeQualifyingAmount(BasePricingRule rule) {
		YPM_Pricing_Rule dbRule = rule.getPricingCartRule();
		if (dbRule == null) {
			return true;
		}
		for (YPM_Pricing_Rule_Action action : dbRule.getPricing_Rule_ActionList()) {
			boolean target = YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TARGET_MINIMUM_CUMULATIVE_EXTENDED_PRICE
					.equals(action.getQualifier_Amount_Type());
			boolean trigger = YPMConstants.YPM_ACTION_QUALIFY_AMOUNT_TYPE_TRIGGER_MINIMUM_CUMULATIVE_EXTENDED_PRICE
					.equals(action.getQualifier_Amount_Type());
			if ((target || trigger) && action.getQualifier_Amount() != null) {
				Set<ItemUOMStruct> items = target ? rule.getTargetedItems() : rule.getTriggerItems();
				// With no items the total is 0, so any positive qualifier amount fails.
				double total = items == null ? 0d : addLines(dbRule, items, null, state.getTargetPriceTypeNames(dbRule), false);
				// Every qualifying action must be met; one that falls short fails the rule.
				if (total < action.getQualifier_Amount()) {
					return false;
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------------------
	// Selection and completion
	// ------------------------------------------------------------------------

	public double getNonGlobalItemAdjustmentTotal() {
		// Each non-global total first completes its phase for all exclusivity ids, so asking for
		// it fixes the selection of that phase.
		complete(EnumSet.of(Phase.ITEM), null, false);
		return getNonGlobalTotal(Phase.ITEM, null);
	}

	public double getNonGlobalOrderTotal() {
		complete(EnumSet.of(Phase.ORDER), null, false);
		return getNonGlobalTotal(Phase.ORDER, null);
	}

	public double getNonGlobalShippingDiscountTotal() {
		complete(EnumSet.of(Phase.SHIPPING), null, false);
		// FALSE counts only rules whose type is not SURCHARGE.
		return getNonGlobalTotal(Phase.SHIPPING, Boolean.FALSE);
	}

	public double getNonGlobalShippingSurchargeTotal() {
		complete(EnumSet.of(Phase.SHIPPING), null, false);
		return getNonGlobalTotal(Phase.SHIPPING, Boolean.TRUE);
	}

	/**
	 * The FINAL shipping discounts item rules made on the lines.
	 */
	public double getNonGlobalLineShippingDiscountTotal() {
		complete(EnumSet.of(Phase.SHIPPING), null, false);
		double total = 0d;
		for (String line : getLineIndexList()) {
			for (YPMAdjustmentMatrix.CellValue cell : getCells(line, EnumSet.of(Phase.SHIPPING))) {
				// Only cells at lines are summed; shipping adjustments kept at the cart are not.
				if (cell.getPricing_Rule().isItemRule() && isCounted(cell, Boolean.FALSE)) {
					total += cell.getAdjustment_Applied();
				}
			}
		}
		return total;
	}

	public void selectNonGlobalManualItemActions() {
		// Manual only: deferred actions are not run, and every other rule's adjustments stay
		// EVAULATING for a later full selection.
		complete(EnumSet.of(Phase.ITEM), null, true);
	}

	public void selectNonGlobalManualOrderTotalActions() {
		complete(EnumSet.of(Phase.ORDER), null, true);
	}

	public void selectRulesForPhase(String exclusivityId, Phase phase, SelectExclusivityIdPhaseAction action) {
		complete(EnumSet.of(phase), exclusivityId, false);
	}

	public void completeExclusivityId(String exclusivityId, CompleteExclusivityIdAction action) {
		complete(EnumSet.allOf(Phase.class), exclusivityId, false);
	}

	public void completeItemExclusions(CompleteItemExclusionsAction action) {
		completeItemPhase();
	}

	public void completeItemAndOrderExclusions(String exclusivityId, CalculateShippingChargeAction action) {
		complete(EnumSet.of(Phase.ITEM, Phase.ORDER), exclusivityId, false);
	}

	public void completeAllExclusions(LineTotalAction action) {
		complete(EnumSet.allOf(Phase.class), null, false);
		exclusivityState = "FINAL";
	}

	private void completeItemPhase() {
		complete(EnumSet.of(Phase.ITEM), null, false);
	}

	/**
	 * Runs the deferred actions of the rules in scope, selects the winning adjustments of the
	 * phases (of one exclusivity id, or of all when null; of manual non-GLOBAL rules only when
	 * manualOnly), marks them FINAL, drops the others and sets the totals.
	 */
	protected void complete(Set<Phase> phases, String exclusivityId, boolean manualOnly) {
		// Deferred actions run before the selection so that their adjustments are among the cells
		// chosen from.
		if (!manualOnly) {
			resolveDeferredActions(phases, exclusivityId);
		}
		for (Phase phase : phases) {
			if (phase == Phase.ITEM) {
				for (String line : getLineIndexList()) {
					select(getCells(line, EnumSet.of(phase)), exclusivityId, manualOnly);
				}
				// getCells returns no item cells for the cart, so these are made FINAL apart from
				// the per-line selection.
				finalizeCartItemCells(exclusivityId, manualOnly);
			} else {
				// Order and shipping cells of the cart and of all lines form one group, so a
				// rule's cart and line adjustments win or lose together.
				List<YPMAdjustmentMatrix.CellValue> cells = new ArrayList<YPMAdjustmentMatrix.CellValue>(getCells(null, EnumSet.of(phase)));
				for (String line : getLineIndexList()) {
					cells.addAll(getCells(line, EnumSet.of(phase)));
				}
				select(cells, exclusivityId, manualOnly);
			}
		}
		// Totals are set again after every completion, manual-only ones included.
		updateTotals();
	}

	/**
	 * Performs, once, the actions the rules in scope deferred. When a rule targets the highest or
	 * lowest priced item, the actions that do not are run first, so that such a rule picks among the
	 * units left.
	 */
	private void resolveDeferredActions(Set<Phase> phases, String exclusivityId) {
		List<BasePricingAction> first = new ArrayList<BasePricingAction>();
		List<BasePricingAction> last = new ArrayList<BasePricingAction>();
		for (BasePricingRule rule : rules.values()) {
			YPM_Pricing_Rule dbRule = rule.getPricingCartRule();
			if (!phases.contains(getPhase(dbRule)) || (exclusivityId != null && !exclusivityId.equals(getExclusivityId(dbRule)))) {
				continue;
			}
			for (IAction action : new ArrayList<IAction>(rule.getActions())) {
				// add returns false for an action already run, so repeated completions do not run
				// it again.
				if (action instanceof DeferredAction && resolvedDeferredActions.add(action)) {
					BasePricingAction deferred = ((DeferredAction) action).getDeferredAction();
					// Within each list the order is rule order, then action order.
					boolean byPrice = (hasLowestPriceRule || hasHighestPriceRule) && deferred.getRuleAction() != null
							&& deferred.isTargetHighestOrLowestPrice();
					(byPrice ? last : first).add(deferred);
				}
			}
		}
		for (BasePricingAction action : first) {
			action.perform(state);
		}
		for (BasePricingAction action : last) {
			action.perform(state);
		}
	}

	/**
	 * Selects among the EVAULATING adjustments of one group (a line's item adjustments, or an
	 * order's order or shipping adjustments).
	 */
	private void select(List<YPMAdjustmentMatrix.CellValue> cells, String exclusivityId, boolean manualOnly) {
		Map<YPM_Pricing_Rule, List<YPMAdjustmentMatrix.CellValue>> byRule = new LinkedHashMap<YPM_Pricing_Rule, List<YPMAdjustmentMatrix.CellValue>>();
		Set<YPM_Pricing_Rule> finalRules = new HashSet<YPM_Pricing_Rule>();
		for (YPMAdjustmentMatrix.CellValue cell : cells) {
			YPM_Pricing_Rule rule = cell.getPricing_Rule();
			// Manual adjustments are neither selected nor cleared; sum always counts them.
			if (cell.isManualAdjustment()) {
				continue;
			}
			// Adjustments made FINAL by an earlier completion are not chosen again but still bind,
			// through the exclusive and RULE_TYPE checks below.
			if ("FINAL".equals(cell.getExclusivityEvaluationState())) {
				finalRules.add(rule);
				continue;
			}
			// Rules of other exclusivity ids keep their EVAULATING adjustments for their own
			// completion.
			if (exclusivityId != null && !exclusivityId.equals(getExclusivityId(rule))) {
				continue;
			}
			// Manual GLOBAL and FLAT_FEE rules wait for a full selection.
			if (manualOnly && (!rule.isManualRule() || isExclusive(rule))) {
				continue;
			}
			byRule.computeIfAbsent(rule, r -> new ArrayList<YPMAdjustmentMatrix.CellValue>()).add(cell);
		}
		if (byRule.isEmpty()) {
			return;
		}
		Set<YPM_Pricing_Rule> winners = new HashSet<YPM_Pricing_Rule>();
		// an exclusive rule already FINAL in the group excludes every new one
		YPM_Pricing_Rule exclusiveWinner = null;
		for (YPM_Pricing_Rule rule : finalRules) {
			if (isExclusive(rule)) {
				exclusiveWinner = rule;
			}
		}
		if (exclusiveWinner == null) {
			// An exclusive winner takes the whole group: every other rule in it loses, ALL rules
			// included.
			exclusiveWinner = best(byRule, r -> isExclusive(r));
		}
		if (exclusiveWinner != null) {
			winners.add(exclusiveWinner);
		} else {
			Map<String, YPM_Pricing_Rule> bestById = new HashMap<String, YPM_Pricing_Rule>();
			for (YPM_Pricing_Rule rule : finalRules) {
				if (getExclusivityType(rule) == ExclusivityType.RULE_TYPE) {
					bestById.put(getExclusivityId(rule), rule);
				}
			}
			// Without an exclusive winner, ALL and RULE_TYPE_ITEM_INST rules always win, and
			// RULE_TYPE rules win once per exclusivity id.
			for (YPM_Pricing_Rule rule : byRule.keySet()) {
				ExclusivityType type = getExclusivityType(rule);
				if (type != ExclusivityType.RULE_TYPE) {
					winners.add(rule);
				} else if (!bestById.containsKey(getExclusivityId(rule))) {
					String id = getExclusivityId(rule);
					YPM_Pricing_Rule best = best(byRule,
							r -> getExclusivityType(r) == ExclusivityType.RULE_TYPE && id.equals(getExclusivityId(r)));
					bestById.put(id, best);
					winners.add(best);
				}
			}
		}
		for (Map.Entry<YPM_Pricing_Rule, List<YPMAdjustmentMatrix.CellValue>> entry : byRule.entrySet()) {
			boolean keep = winners.contains(entry.getKey());
			for (YPMAdjustmentMatrix.CellValue cell : entry.getValue()) {
				// A path other than "cart" must be a line number; otherwise Integer.valueOf throws
				// NumberFormatException.
				Integer nLine = "cart".equals(cell.getPath()) ? null : Integer.valueOf(cell.getPath());
				if (keep) {
					state.setAdjustmentEntryExclusivityState(nLine, cell.getPricing_Rule_Action(), "FINAL", cell.getPriceTypeName());
				} else {
					state.clearAdjustmentEntry(nLine, cell.getPricing_Rule_Action());
					// Along with clearing its entry, the losing rule's total at the path and price
					// type is set to 0.
					state.setRuleAdjTotalForLine(entry.getKey(), cell.getPath(), cell.getPriceTypeName(), 0d);
				}
			}
			if (keep) {
				state.updateRuleExecutionStatusExclusivityState(entry.getKey(), "FINAL");
			} else if (!hasCells(entry.getKey())) {
				state.addRuleExecutionStatus(entry.getKey(), null, "YPM_RULE_NOT_APPLIED", true, "FINAL");
			}
		}
	}

	private interface RuleTest {
		boolean test(YPM_Pricing_Rule rule);
	}

	/**
	 * The rule passing the test with the lowest total applied amount; the earlier rule on a tie.
	 */
	private YPM_Pricing_Rule best(Map<YPM_Pricing_Rule, List<YPMAdjustmentMatrix.CellValue>> byRule, RuleTest test) {
		YPM_Pricing_Rule best = null;
		// The lower amount wins: discounts are negative, so a rule giving -30 beats one giving
		// -20. A rule not in the run orders last on a tie.
		double bestAmount = 0d;
		for (Map.Entry<YPM_Pricing_Rule, List<YPMAdjustmentMatrix.CellValue>> entry : byRule.entrySet()) {
			if (!test.test(entry.getKey())) {
				continue;
			}
			// a cart adjustment distributed to the lines is counted once, at the cart
			boolean hasCart = false;
			for (YPMAdjustmentMatrix.CellValue cell : entry.getValue()) {
				// Example: a cart cell of -30 spread as -10 and -20 on lines counts -30, not -60.
				hasCart |= "cart".equals(cell.getPath());
			}
			double amount = 0d;
			for (YPMAdjustmentMatrix.CellValue cell : entry.getValue()) {
				if ((!hasCart || "cart".equals(cell.getPath())) && cell.getAdjustment_Applied() != null) {
					amount += cell.getAdjustment_Applied();
				}
			}
			if (best == null || amount < bestAmount
					|| (amount == bestAmount && order(entry.getKey()) < order(best))) {
				best = entry.getKey();
				bestAmount = amount;
			}
		}
		return best;
	}

	private int order(YPM_Pricing_Rule rule) {
		Integer i = ruleOrder.get(rule);
		return i == null ? Integer.MAX_VALUE : i.intValue();
	}

	private boolean isExclusive(YPM_Pricing_Rule rule) {
		ExclusivityType type = getExclusivityType(rule);
		return type == ExclusivityType.GLOBAL || type == ExclusivityType.FLAT_FEE;
	}

	private boolean hasCells(YPM_Pricing_Rule rule) {
		for (String line : getLineIndexList()) {
			for (YPMAdjustmentMatrix.CellValue cell : getCells(line, EnumSet.allOf(Phase.class))) {
				if (rule.equals(cell.getPricing_Rule())) {
					return true;
				}
			}
		}
		for (YPMAdjustmentMatrix.CellValue cell : getCells(null, EnumSet.allOf(Phase.class))) {
			if (rule.equals(cell.getPricing_Rule())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the line and cart totals from the FINAL adjustments.
	 */
	protected void updateTotals() {
		double linePriceTotal = 0d;
		for (String line : getLineIndexList()) {
			String path = "line[" + line + "]";
			List<YPMAdjustmentMatrix.CellValue> itemCells = getCells(line, EnumSet.of(Phase.ITEM));
			List<YPMAdjustmentMatrix.CellValue> orderCells = getCells(line, EnumSet.of(Phase.ORDER));
			// A null price type sums the default price only and "" sums all price types, so their
			// difference is the additional price types' part.
			double lineAdj = sum(itemCells, null, "FINAL");
			double orderAdj = sum(orderCells, null, "FINAL");
			set(path, "lineAdjustment", lineAdj);
			RuleEngineDoubleProperty extendedPrice = state.getRuleEngineDoubleProperty(path, "extendedPrice");
			set(path, "linePrice", extendedPrice.doubleValue() + lineAdj);
			set(path, "orderAdjustment", orderAdj);
			set(path, "addnlLinePriceAdjustment", sum(itemCells, "", "FINAL") - lineAdj);
			set(path, "addnlLinePriceOrderAdjustment", sum(orderCells, "", "FINAL") - orderAdj);
			double addnlLinePrice = 0d;
			for (ItemUOMPriceTypePriceStruct ptp : state.getPriceTypesToUnitWeight(path).values()) {
				// Info-only price types add nothing to the additional line price.
				if (!ptp.isForInfoOnly()) {
					addnlLinePrice += ptp.getExtendedWeight().doubleValue();
				}
			}
			set(path, "addnlLinePrice", addnlLinePrice + sum(itemCells, "", "FINAL") - lineAdj);
			// The cart line price total takes default prices after item adjustments; order
			// adjustments are kept apart in orderAdjustment.
			linePriceTotal += extendedPrice.doubleValue() + lineAdj;
		}
		set("cart", "orderAdjustment", sum(getCells(null, EnumSet.of(Phase.ORDER)), null, "FINAL"));
		set("cart", "linePriceTotal", linePriceTotal);
	}

	private void set(String path, String name, double value) {
		// The property the state holds is zeroed and refilled, not replaced.
		state.getRuleEngineDoubleProperty(path, name).zero().add(Double.valueOf(value));
	}

	/**
	 * The applied amount of the cells in the exclusivity state, and of the manual adjustments, for one
	 * price type (null = default), or for all price types when the price type is "".
	 */
	private double sum(List<YPMAdjustmentMatrix.CellValue> cells, String priceType, String exclState) {
		double total = 0d;
		for (YPMAdjustmentMatrix.CellValue cell : cells) {
			// Example: null keeps default-price cells, "" keeps every cell, and any other name
			// keeps only that price type.
			if ((priceType == null || !priceType.isEmpty()) && !pt(priceType).equals(cell.getPriceTypeName())) {
				continue;
			}
			// manual adjustments take no part in the selection and always count
			if ((exclState.equals(cell.getExclusivityEvaluationState()) || cell.isManualAdjustment()) && cell.getAdjustment_Applied() != null) {
				total += cell.getAdjustment_Applied();
			}
		}
		return total;
	}

	/**
	 * The FINAL adjustments of the phase made by rules that are not GLOBAL; for shipping, only
	 * surcharges (SURCHARGE rules) or only discounts when surcharge is given.
	 */
	private double getNonGlobalTotal(Phase phase, Boolean surcharge) {
		double total = 0d;
		// The cart has no item cells, and lines are added only for the item phase, so order and
		// shipping totals come from the cart cells alone.
		List<YPMAdjustmentMatrix.CellValue> cells = new ArrayList<YPMAdjustmentMatrix.CellValue>(getCells(null, EnumSet.of(phase)));
		if (phase == Phase.ITEM) {
			for (String line : getLineIndexList()) {
				cells.addAll(getCells(line, EnumSet.of(phase)));
			}
		}
		for (YPMAdjustmentMatrix.CellValue cell : cells) {
			if (isCounted(cell, surcharge)) {
				total += cell.getAdjustment_Applied();
			}
		}
		return total;
	}

	private boolean isCounted(YPMAdjustmentMatrix.CellValue cell, Boolean surcharge) {
		YPM_Pricing_Rule rule = cell.getPricing_Rule();
		if (!"FINAL".equals(cell.getExclusivityEvaluationState()) || cell.getAdjustment_Applied() == null
				|| getExclusivityType(rule) == ExclusivityType.GLOBAL) {
			return false;
		}
		// A null surcharge counts every rule type.
		return surcharge == null || surcharge.booleanValue() == "SURCHARGE".equals(rule.getRule_Type());
	}

	// ------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------

	protected Phase getPhase(YPM_Pricing_Rule rule) {
		// The shipping category takes precedence over the item rule flag.
		if ("SHIPPING".equals(rule.getRule_Category())) {
			return Phase.SHIPPING;
		}
		return rule.isItemRule() ? Phase.ITEM : Phase.ORDER;
	}

	private static String pt(String priceType) {
		return priceType == null ? YPMConstants.YPM_DEFAULT_PRICE : priceType;
	}

	@SuppressWarnings("unchecked")
	protected List<String> getLineIndexList() {
		IStateEntry entry = state.getStateEntry("cart", "lineIndexList");
		// Without the line list, every per-line loop does nothing.
		return entry == null || entry.getProperty().getValue() == null ? Collections.<String>emptyList()
				: (List<String>) entry.getProperty().getValue();
	}

	@SuppressWarnings("unchecked")
	protected List<String> getItemLines(ItemUOMStruct item) {
		IStateEntry entry = state.getStateEntry("cart", "itemLineIndexMap");
		List<String> lines = entry == null ? null : ((Map<ItemUOMStruct, List<String>>) entry.getProperty().getValue()).get(item);
		return lines == null ? Collections.<String>emptyList() : lines;
	}

	/**
	 * The adjustments at a line (or at the cart when line is null) of the phases, all price types.
	 */
	protected List<YPMAdjustmentMatrix.CellValue> getCells(String line, Set<Phase> phases) {
		List<YPMAdjustment> adjustments = new ArrayList<YPMAdjustment>();
		Integer nLine = line == null ? null : Integer.valueOf(line);
		// Item adjustments are read only at lines.
		if (phases.contains(Phase.ITEM) && nLine != null) {
			adjustments.addAll(state.getLineAdjustmentList(nLine, (String) null, false, null));
		}
		if (phases.contains(Phase.ORDER)) {
			adjustments.addAll(state.getOrderAdjusmtentList(nLine, (String) null, false, null));
		}
		if (phases.contains(Phase.SHIPPING)) {
			adjustments.addAll(state.getShippingAdjusmtentList(nLine, false, null));
		}
		List<YPMAdjustmentMatrix.CellValue> ret = new ArrayList<YPMAdjustmentMatrix.CellValue>(adjustments.size());
		for (YPMAdjustment adj : adjustments) {
			// Every adjustment the state returns must be a matrix cell, otherwise the cast throws
			// ClassCastException.
			ret.add((YPMAdjustmentMatrix.CellValue) adj);
		}
		return ret;
	}

	/**
	 * Item rule adjustments kept at the cart (free gift awards) take no part in the selection: those
	 * of the rules in scope are made FINAL.
	 */
	private void finalizeCartItemCells(String exclusivityId, boolean manualOnly) {
		for (YPM_Pricing_Rule dbRule : rules.keySet()) {
			if (getPhase(dbRule) != Phase.ITEM || (exclusivityId != null && !exclusivityId.equals(getExclusivityId(dbRule)))
					|| (manualOnly && !dbRule.isManualRule())) {
				continue;
			}
			for (YPM_Pricing_Rule_Action action : dbRule.getPricing_Rule_ActionList()) {
				for (String pt : state.getTargetPriceTypeNames(dbRule)) {
					// Set for every action of the rule and each of its target price types.
					state.setAdjustmentEntryExclusivityState(null, action, "FINAL", pt);
				}
			}
		}
	}
}
