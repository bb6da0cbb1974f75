package com.pelmevel.ypm.business.cartPricer.apps;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Order_AttrDBHome;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Order_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.IPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.api.TieredAmountActions;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.action.CompleteExclusivityIdAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.CompleteItemExclusionsAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.DoNothingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.LinePriceSummationAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.LineTotalAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ManuallyAdjustedOrderTotalSummationAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.ManuallyAdjustedQtySummationAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.MultipleAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.SelectExclusivityIdPhaseAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartExternalCouponAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartFlatManualRuleDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartFreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartPercentageDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartPercentageManualRuleDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartSubTotalAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.CartTotalAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.ApplyMaxShippingChargeAdjustmentAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.CalculateShippingChargeAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.CartShipExternalCouponAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.CartShipFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.CartShipFlatFeeAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.CartShipPercentageDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping.DistributeShippingChargeAdjustmentIfAny;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineFreeGiftDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineItemFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.MultiLineItemManualRuleDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemFlatFeeShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemFlatFeeTotalShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemPercentageDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemPercentageShippingAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.AggregatedMultiLineItemSingleUnitFlatDiscountAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.multiline.aggregated.MixNMatchFixedPriceMultiLineItemAction;
import com.pelmevel.ypm.business.cartPricer.apps.manualadjrule.YPMManualAdjustmentRuleLoader;
import com.pelmevel.ypm.business.cartPricer.apps.rule.AlwaysFiresRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.EnhancedCartTotalRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.EnhancedGlobalExclusionRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.FreeGiftCartTotalRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.EnhancedAggregatedItemQuantityRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.EnhancedCartContentsRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.FreeGiftCartContentsRule;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the rules a pricer runs: the pricing rules that apply to the priceable, each turned into
 * its rule object with one tier per rule action, and the pricer's own steps around them.
 * <p>
 * Loading: the rules come from the promotion rule cache through YPMCacheExecutionManager (item,
 * order and shipping rules, free gift rules, global exclusions; coupon rules when the priceable
 * passes coupons; the manual rules it passes adjustments for, addPassedManualRules), then
 * canIncludeRule, then, for the non-coupon rules, a query on
 * YPM_PRICING_RULE keeps those whose dates (getQueryForDatesComparison) and days
 * (addQueryForPricingRuleDayAndTime) take in the pricing date. Order attribute filters
 * (applyOrderAttributeFilters) are applied by the callers that ask for them.
 * <p>
 * Rule objects, by rule type (free gift rules: Is_Free_Gift_Rule = Y):
 * <ul>
 * <li>ITEM_QUANTITY, SURCHARGE: EnhancedAggregatedItemQuantityRule, or FreeGiftCartContentsRule for
 * a free gift rule; quantity tiers (TieredQuantityActions).</li>
 * <li>COMBINATION: EnhancedCartContentsRule, or FreeGiftCartContentsRule; quantity tiers.</li>
 * <li>ORDER_TOTAL: EnhancedCartTotalRule (pricing and shipping), or FreeGiftCartTotalRule; amount
 * tiers (TieredAmountActions).</li>
 * <li>GLOBAL_EXCLUSION: EnhancedGlobalExclusionRule with a DoNothingAction.</li>
 * </ul>
 * A tier is the action's quantity (the amount for order totals; void = 0); tiers are sorted by it.
 * <p>
 * Tier actions, by adjustment type (PERCENTAGE; ABSOLUTE = an amount off; FLAT_FEE = the price or
 * charge becomes the amount; FIXED_LINE_PRICE = a fixed price for the tier quantity; FLAT_FEE_TOTAL
 * and ABSOLUTE_TOTAL = one fee or amount for the lines' total shipping):
 * <ul>
 * <li>item rules (ITEM_QUANTITY, SURCHARGE, COMBINATION), PRICING: manual rules
 * MultiLineItemManualRuleDiscountAction (per line Item*ManualRuleDiscountAction); PERCENTAGE
 * AggregatedMultiLineItemPercentageDiscountAction (per line ItemPercentageDiscountAction);
 * FIXED_LINE_PRICE and FLAT_FEE MixNMatchFixedPriceMultiLineItemAction (per item
 * AggregatedMultiLineItemFixedPriceDiscountAction); ABSOLUTE MultiLineItemFlatDiscountAction (an amount
 * off each unit, per line ItemFlatDiscountAction); otherwise
 * AggregatedMultiLineItemSingleUnitFlatDiscountAction (per line ItemSingleUnitFlatDiscountAction).</li>
 * <li>item rules, SHIPPING: PERCENTAGE AggregatedMultiLineItemPercentageShippingAction (per line
 * ItemPercentageShippingAction); FLAT_FEE_TOTAL and ABSOLUTE_TOTAL
 * AggregatedMultiLineItemFlatFeeTotalShippingAction; otherwise
 * AggregatedMultiLineItemFlatFeeShippingAction (both per line ItemSingleUnitAbsShippingAction).</li>
 * <li>item free gift rules: MultiLineFreeGiftDiscountAction (per line FreeGiftDiscountAction; the
 * rule adds FreeGiftRemainderAction and FreeGiftHeaderLevelAction).</li>
 * <li>ORDER_TOTAL, PRICING: external coupon rules CartExternalCouponAction; manual rules
 * CartPercentageManualRuleDiscountAction (PERCENTAGE) or CartFlatManualRuleDiscountAction; others
 * CartPercentageDiscountAction (PERCENTAGE) or CartFlatDiscountAction; free gift rules
 * CartFreeGiftDiscountAction.</li>
 * <li>ORDER_TOTAL, SHIPPING: external coupon rules CartShipExternalCouponAction; PERCENTAGE
 * CartShipPercentageDiscountAction; FLAT_FEE CartShipFlatFeeAction; otherwise
 * CartShipFlatDiscountAction.</li>
 * </ul>
 * The per line actions ItemSingleUnitPercentageDiscountAction,
 * ItemProratedDiscountAction, ItemAbsShippingAction and
 * ItemShipFlatDiscountAction take a line index and are made by multi line actions, not here.
 * <p>
 * The order of the rules of getRules: global exclusions; the manual quantity summation; the item
 * rules; line price summation and item exclusions (LinePriceSummationAction,
 * CompleteItemExclusionsAction); the manual order total summation; the order rules; the sub-total;
 * unless shipping rules are suppressed, the shipping rules then the shipping steps
 * (DistributeShippingChargeAdjustmentIfAny, ApplyMaxShippingChargeAdjustmentAction,
 * CalculateShippingChargeAction); last the line and cart totals (one MultipleAction of
 * LineTotalAction and CartTotalAction). Each group is sorted with RuleComparator. When rules run
 * sequentially by exclusivity id, each id's item rules are followed by
 * SelectExclusivityIdPhaseAction(id, ITEM), its order rules by (id, ORDER), and its shipping rules
 * by CompleteExclusivityIdAction(id).
 */
public class PricingRuleFactory implements IPricingRuleFactory {

	public List<IRule> getRules(YFSContext oCtx, IYPMPriceableEntity priceable) {
		// By default both lists are new lists built by filter and filterByDate, so adding to them
		// leaves the rule cache untouched.
		List<YPM_Pricing_Rule> itemRules = getItemRules(oCtx, priceable);
		List<YPM_Pricing_Rule> headerRules = getRules(oCtx, false, priceable);
		// Free gift rules join the same lists, so they are sorted and filtered together with the
		// other rules.
		if (isFreeGiftRuleEnabled(oCtx, priceable)) {
			itemRules.addAll(getFreeGiftRules(oCtx, true, priceable));
			headerRules.addAll(getFreeGiftRules(oCtx, false, priceable));
		}
		// Coupon and manual rules are added before the order attribute filters, so those filters
		// apply to them too.
		addCouponRules(oCtx, priceable, itemRules, headerRules);
		addPassedManualRules(oCtx, priceable, itemRules, headerRules);
		// This runs only when the priceable asks for it; each rule costs one query.
		if (priceable.useOrderAttributeFilters()) {
			itemRules = applyOrderAttributeFilters(oCtx, priceable, itemRules);
			headerRules = applyOrderAttributeFilters(oCtx, priceable, headerRules);
		}
		return getRules(oCtx, priceable, itemRules, headerRules);
	}

	/**
	 * Adds the rules of the coupons the priceable passes (the order pricer's CouponsRuleFactory);
	 * none here.
	 */
	protected void addCouponRules(YFSContext oCtx, IYPMPriceableEntity priceable, List<YPM_Pricing_Rule> itemRules,
			List<YPM_Pricing_Rule> headerRules) {
	}

	/**
	 * Adds the manual rules the priceable passes adjustments for (the rule cache gives manual rules
	 * only when they are to be suggested), unless they are loaded already.
	 */
	protected void addPassedManualRules(YFSContext oCtx, IYPMPriceableEntity priceable, List<YPM_Pricing_Rule> itemRules,
			List<YPM_Pricing_Rule> headerRules) {
		for (YPM_Pricing_Rule rule : YPMManualAdjustmentRuleLoader.getAllManualRules(oCtx, priceable)) {
			List<YPM_Pricing_Rule> rules = rule.isItemRule() ? itemRules : headerRules;
			// This relies on the rule entity's equals, so a manual rule already loaded from the
			// cache is not added a second time.
			if (canIncludeRule(rule) && !rules.contains(rule)) {
				rules.add(rule);
			}
		}
	}

	/**
	 * Builds the run from the DB rules: their rule objects in the order the class comment gives,
	 * with the pricer's steps between them.
	 */
	protected List<IRule> getRules(YFSContext oCtx, IYPMPriceableEntity priceable, List<YPM_Pricing_Rule> itemRules,
			List<YPM_Pricing_Rule> headerRules) {
		// In sequential mode, each phase's rules are grouped by exclusivity id, and each id is
		// followed by its completing step.
		boolean sequential = YPMUtils.processRulesSequentiallyById(oCtx, priceable.getEnterprise_Code());
		List<IRule> ret = new ArrayList<IRule>();
		List<IRule> globalRules = new ArrayList<IRule>();
		List<IRule> itemRuleObjects = new ArrayList<IRule>();
		// Shipping item rules are left out when shipping is suppressed. A GLOBAL_EXCLUSION rule
		// found among the item rules goes to the global rules.
		for (IRule rule : getPricingOrShippingItemRulesList(oCtx, itemRules, priceable,
				!priceable.isShippingRuleExecutionSuppressed())) {
			(rule instanceof EnhancedGlobalExclusionRule ? globalRules : itemRuleObjects).add(rule);
		}
		// Cached global exclusions that are also item rules already have a rule object from the
		// loop above; this check keeps them from being added twice.
		for (YPM_Pricing_Rule dbRule : getGlobalExclusionRules(priceable)) {
			if (!itemRules.contains(dbRule)) {
				globalRules.add(new EnhancedGlobalExclusionRule(oCtx, dbRule, new DoNothingAction()));
			}
		}
		List<IRule> orderRules = new ArrayList<IRule>();
		List<IRule> shippingRules = new ArrayList<IRule>();
		for (YPM_Pricing_Rule dbRule : headerRules) {
			boolean shipping = "SHIPPING".equals(dbRule.getRule_Category());
			// With shipping suppressed, no rule object is made for a shipping rule at all.
			if (shipping && priceable.isShippingRuleExecutionSuppressed()) {
				continue;
			}
			// createHeaderRule returns null for a GLOBAL_EXCLUSION rule and for an unknown rule
			// type; such rules are dropped.
			IRule rule = createHeaderRule(oCtx, dbRule, priceable);
			if (rule != null) {
				(shipping ? shippingRules : orderRules).add(rule);
			}
		}
		// The order of the rules added from here on is the run order. Each step sees what the
		// steps before it have done.
		addSorted(ret, globalRules, null, null);
		ret.add(new AlwaysFiresRule(new ManuallyAdjustedQtySummationAction(), oCtx));
		addSorted(ret, itemRuleObjects, sequential ? YPMExclusivityProcessor.Phase.ITEM : null, oCtx);
		// Line prices are summed after every item rule and before any order rule.
		ret.add(new AlwaysFiresRule(new LinePriceSummationAction(), oCtx));
		ret.add(new AlwaysFiresRule(new CompleteItemExclusionsAction(), oCtx));
		ret.add(new AlwaysFiresRule(new ManuallyAdjustedOrderTotalSummationAction(), oCtx));
		addSorted(ret, orderRules, sequential ? YPMExclusivityProcessor.Phase.ORDER : null, oCtx);
		ret.add(new AlwaysFiresRule(new CartSubTotalAction(), oCtx));
		// With shipping suppressed, the shipping steps are left out as well as the shipping rules.
		if (!priceable.isShippingRuleExecutionSuppressed()) {
			addSorted(ret, shippingRules, sequential ? YPMExclusivityProcessor.Phase.SHIPPING : null, oCtx);
			ret.add(new AlwaysFiresRule(new DistributeShippingChargeAdjustmentIfAny(), oCtx));
			ret.add(new AlwaysFiresRule(new ApplyMaxShippingChargeAdjustmentAction(), oCtx));
			ret.add(new AlwaysFiresRule(new CalculateShippingChargeAction(oCtx), oCtx));
		}
		// The line and cart totals are one rule with two actions, line totals first. It is always
		// the last rule, whether shipping is suppressed or not.
		ArrayList<IAction> totals = new ArrayList<IAction>();
		totals.add(new LineTotalAction());
		totals.add(new CartTotalAction());
		ret.add(new AlwaysFiresRule(new MultipleAction(totals), oCtx));
		return ret;
	}

	/**
	 * Adds the rules sorted; with a phase (rules run sequentially by exclusivity id), each id's rules
	 * are followed by the step that completes that id's phase.
	 */
	private void addSorted(List<IRule> ret, List<IRule> rules, YPMExclusivityProcessor.Phase phase, YFSContext oCtx) {
		// The caller's list is sorted in place.
		Collections.sort(rules, new RuleComparator());
		if (phase == null) {
			ret.addAll(rules);
			return;
		}
		// A LinkedHashMap keeps the ids in the order of their first rule after sorting, so an id
		// runs by its lowest priority number.
		Map<String, List<IRule>> byId = new LinkedHashMap<String, List<IRule>>();
		for (IRule rule : rules) {
			// Every rule here must be a BasePricingRule, or the cast fails. Rules with a null
			// exclusivity id form one group of their own.
			byId.computeIfAbsent(((BasePricingRule) rule).getExclusivityId(), id -> new ArrayList<IRule>()).add(rule);
		}
		// Example: id A with priorities 1 and 5 and id B with priority 3 give A1, A5, the step for
		// A, B3, then the step for B.
		for (Map.Entry<String, List<IRule>> entry : byId.entrySet()) {
			ret.addAll(entry.getValue());
			IAction complete = phase == YPMExclusivityProcessor.Phase.SHIPPING ? new CompleteExclusivityIdAction(entry.getKey())
					: new SelectExclusivityIdPhaseAction(entry.getKey(), phase);
			ret.add(new AlwaysFiresRule(complete, oCtx));
		}
	}

	// ------------------------------------------------------------------------
	// Loading
	// ------------------------------------------------------------------------

	protected List<YPM_Pricing_Rule> getItemRules(YFSContext oCtx, IYPMPriceableEntity priceable) {
		return getRules(oCtx, true, priceable);
	}

	/**
	 * The item rules (isItemRule) or the order and shipping rules of the priceable, with its coupon
	 * rules when it passes coupons.
	 */
	protected List<YPM_Pricing_Rule> getRules(YFSContext oCtx, boolean isItemRule, IYPMPriceableEntity priceable) {
		YPMCacheExecutionManager cache = new YPMCacheExecutionManager();
		// Only the non-coupon rules are filtered by date; coupon rules pass through canIncludeRule
		// alone.
		List<YPM_Pricing_Rule> rules = filterByDate(oCtx, priceable, cache.getRules(oCtx, isItemRule, priceable, false));
		if (priceable.getCoupons()) {
			rules.addAll(filter(cache.getRules(oCtx, isItemRule, priceable, true)));
		}
		return rules;
	}

	protected List<YPM_Pricing_Rule> getFreeGiftRules(YFSContext oCtx, boolean isItemRule, IYPMPriceableEntity priceable) {
		YPMCacheExecutionManager cache = new YPMCacheExecutionManager();
		List<YPM_Pricing_Rule> rules = filterByDate(oCtx, priceable, cache.getFreeGiftRules(oCtx, isItemRule, priceable, false));
		if (priceable.getCoupons()) {
			rules.addAll(filter(cache.getFreeGiftRules(oCtx, isItemRule, priceable, true)));
		}
		return rules;
	}

	protected List<YPM_Pricing_Rule> getGlobalExclusionRules(IYPMPriceableEntity priceable) {
		// Global exclusion rules are not filtered by date here.
		return filter(new YPMCacheExecutionManager().getGlobalExclusionRules(priceable));
	}

	private List<YPM_Pricing_Rule> filter(List<YPM_Pricing_Rule> rules) {
		List<YPM_Pricing_Rule> ret = new ArrayList<YPM_Pricing_Rule>();
		for (YPM_Pricing_Rule rule : rules) {
			if (canIncludeRule(rule)) {
				ret.add(rule);
			}
		}
		return ret;
	}

	/**
	 * Keeps the included rules whose dates and days take in the pricing date, by one query on their
	 * keys with the date and day conditions.
	 */
	private List<YPM_Pricing_Rule> filterByDate(YFSContext oCtx, IYPMPriceableEntity priceable, List<YPM_Pricing_Rule> rules) {
		List<YPM_Pricing_Rule> ret = filter(rules);
		// No rules means no query is run. A null pricing date keeps every included rule without
		// checking its dates.
		if (ret.isEmpty() || priceable.getPricing_Date() == null) {
			return ret;
		}
		YPM_Pricing_RuleDBHome home = YPM_Pricing_RuleDBHome.getInstance();
		String[] keys = new String[ret.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = ret.get(i).getPricing_Rule_Key();
		}
		PLTQueryBuilder query = new PLTQueryBuilder(home, true);
		// One IN query covers all the keys, instead of one query per rule.
		query.appendStringForIN(home.getColumnName("PricingRuleKey"), keys);
		query.appendAND();
		getQueryForDatesComparison(priceable, query);
		addQueryForPricingRuleDayAndTime(priceable, home, query);
		List<String> activeKeys = new ArrayList<String>();
		// Integer.MAX_VALUE lifts the row limit, so no active rule is cut off.
		for (Object o : home.listWithWhere(oCtx, query, Integer.MAX_VALUE)) {
			activeKeys.add(((YPM_Pricing_Rule) o).getPricing_Rule_Key());
		}
		// The cache order is kept; the order of the query rows does not matter.
		ret.removeIf(rule -> !activeKeys.contains(rule.getPricing_Rule_Key()));
		return ret;
	}

	/**
	 * Appends the condition that the rule is active on the pricing date (a void date leaves that
	 * side open).
	 */
	protected void getQueryForDatesComparison(IYPMPriceableEntity priceable, PLTQueryBuilder query) {
		String startDateColumn = YPM_Pricing_RuleDBHome.getInstance().getColumnName("StartDateActive");
		String endDateColumn = YPM_Pricing_RuleDBHome.getInstance().getColumnName("EndDateActive");
		// The outer parentheses keep both date conditions together after the AND the caller
		// appended. Both ends are inclusive, so a rule that ends at the exact pricing instant
		// still applies.
		query.appendOpenParenthesis();
		query.appendOpenParenthesis().append(startDateColumn + " IS NULL").appendOR();
		query.appendYTimestamp(startDateColumn, "<=", priceable.getPricing_Date()).appendCloseParenthesis();
		query.appendAND();
		query.appendOpenParenthesis().append(endDateColumn + " IS NULL").appendOR();
		query.appendYTimestamp(endDateColumn, ">=", priceable.getPricing_Date()).appendCloseParenthesis();
		query.appendCloseParenthesis();
	}

	/**
	 * Appends the condition that the rule is active on the day of the pricing date: it names no day,
	 * or names that one. The time of day is checked by the rule itself.
	 */
	protected void addQueryForPricingRuleDayAndTime(IYPMPriceableEntity priceable, YPM_Pricing_RuleDBHome ruleDBHome,
			PLTQueryBuilder query) {
		// This method appends its own AND, unlike getQueryForDatesComparison, which relies on the
		// AND its caller appended.
		query.appendAND().appendOpenParenthesis().appendOpenParenthesis();
		// Seven void checks joined by AND: a rule with no day set applies on every day.
		for (int day = 1; day <= 7; day++) {
			if (day > 1) {
				query.appendAND();
			}
			query.appendVoid(ruleDBHome.getColumnName(BasePricingRule.dayInputMap.get(day)));
		}
		query.appendCloseParenthesis().appendOR();
		// filterByDate calls this only when a pricing date is set. It uses the same dayInputMap
		// keys as the loop above.
		query.appendString(ruleDBHome.getColumnName(BasePricingRule.dayInputMap.get(priceable.getPricing_Date().getDayOfWeek())),
				"=", "Y");
		query.appendCloseParenthesis();
	}

	/**
	 * Whether a loaded rule takes part; every rule does here.
	 */
	protected boolean canIncludeRule(YPM_Pricing_Rule dbRule) {
		return true;
	}

	protected boolean isFreeGiftRuleEnabled(YFSContext oCtx, IYPMPriceableEntity priceable) {
		return YPMUtils.isFreeGiftRuleEnabled(oCtx, priceable.getPricingOrgCode());
	}

	/**
	 * The date a rule is evaluated at: the priceable's pricing date.
	 */
	protected YTimestamp getPricingDate(IYPMPriceableEntity priceable, YPM_Pricing_Rule dbRule) {
		return priceable.getPricing_Date();
	}

	/**
	 * Keeps the rules whose order attribute conditions the priceable's order attributes meet. The
	 * conditions of a rule are grouped by Order_Attribute_Group_ID: a rule is kept when it has none,
	 * or when every condition of one group matches (text and boolean ignoring case, a number exactly,
	 * a range as min <= value < max).
	 */
	public static List<YPM_Pricing_Rule> applyOrderAttributeFilters(YFSContext oCtx, IYPMPriceableEntity priceable,
			List<YPM_Pricing_Rule> rules) {
		List<YPM_Pricing_Rule> ret = new ArrayList<YPM_Pricing_Rule>();
		YPM_Pricing_Rule_Order_AttrDBHome home = YPM_Pricing_Rule_Order_AttrDBHome.getInstance();
		for (YPM_Pricing_Rule rule : rules) {
			// One query is run for each rule.
			PLTQueryBuilder query = new PLTQueryBuilder(home, true);
			query.appendString(home.getColumnName("PricingRuleKey"), "=", rule.getPricing_Rule_Key());
			Map<String, List<YPM_Pricing_Rule_Order_Attr>> groups = new HashMap<String, List<YPM_Pricing_Rule_Order_Attr>>();
			for (Object o : home.listWithWhere(oCtx, query, Integer.MAX_VALUE)) {
				YPM_Pricing_Rule_Order_Attr attr = (YPM_Pricing_Rule_Order_Attr) o;
				// String.valueOf turns a null group id into "null", so all conditions without a
				// group form one group together.
				groups.computeIfAbsent(String.valueOf(attr.getOrder_Attribute_Group_ID()),
						g -> new ArrayList<YPM_Pricing_Rule_Order_Attr>()).add(attr);
			}
			// A rule with no conditions passes. Otherwise one group whose conditions all hold is
			// enough. Example: groups {Channel=WEB, Total in [100,500)} and {Member=true} take a
			// WEB order with a total of 250.
			boolean valid = groups.isEmpty();
			for (List<YPM_Pricing_Rule_Order_Attr> group : groups.values()) {
				boolean groupValid = true;
				for (YPM_Pricing_Rule_Order_Attr attr : group) {
					String value = priceable.getOrderAttribute(attr.getOrder_Attribute_ID());
					// A void order attribute fails the condition, whatever the condition asks.
					groupValid &= !YFCCommon.isVoid(value) && matches(attr, value);
				}
				valid |= groupValid;
			}
			if (valid) {
				ret.add(rule);
			}
		}
		return ret;
	}

	private static boolean matches(YPM_Pricing_Rule_Order_Attr attr, String value) {
		try {
			// Only the first kind of value that is set counts: text, then number, then boolean,
			// then range.
			if (!YFCCommon.isVoid(attr.getOrder_Attribute_Text_Value())) {
				return attr.getOrder_Attribute_Text_Value().equalsIgnoreCase(value);
			} else if (attr.getOrder_Attribute_Number_Value() != null) {
				// Numbers are compared exactly as doubles, so "10" and "10.0" both match 10.
				return attr.getOrder_Attribute_Number_Value().doubleValue() == Double.parseDouble(value);
			} else if (!YFCCommon.isVoid(attr.getOrder_Attribute_Boolean_Value())) {
				return attr.getOrder_Attribute_Boolean_Value().equalsIgnoreCase(value);
			} else if (attr.getOrder_Attribute_Max_Value() != null || attr.getOrder_Attribute_Min_Value() != null) {
				double d = Double.parseDouble(value);
				// The minimum is inclusive and the maximum exclusive: min 100 and max 500 take 100
				// and 499.99 but not 500. A missing bound leaves that side open.
				return (attr.getOrder_Attribute_Min_Value() == null || attr.getOrder_Attribute_Min_Value() <= d)
						&& (attr.getOrder_Attribute_Max_Value() == null || d < attr.getOrder_Attribute_Max_Value());
			}
		} catch (NumberFormatException e) {
			// A value that is not a number fails the numeric checks instead of throwing.
			return false;
		}
		// A condition with no value set never matches.
		return false;
	}

	// ------------------------------------------------------------------------
	// Rule objects
	// ------------------------------------------------------------------------

	/**
	 * The rule objects of item rules; shipping item rules only when includeShipping is set.
	 */
	protected List<IRule> getPricingOrShippingItemRulesList(YFSContext oCtx, List<YPM_Pricing_Rule> dbRules,
			IYPMPriceableEntity priceable, boolean includeShipping) {
		List<IRule> ret = new ArrayList<IRule>();
		for (YPM_Pricing_Rule dbRule : dbRules) {
			if (!includeShipping && "SHIPPING".equals(dbRule.getRule_Category())) {
				continue;
			}
			IRule rule = createAnItemRule(oCtx, dbRule, priceable);
			if (rule != null) {
				ret.add(rule);
			}
		}
		return ret;
	}

	protected IRule createAnItemRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IYPMPriceableEntity priceable) {
		String ruleType = dbRule.getRule_Type();
		// An unknown rule type gives null, and the callers drop it. An ORDER_TOTAL rule found
		// among the item rules is built as a header rule.
		if ("COMBINATION".equals(ruleType)) {
			return createCombinationalRule(oCtx, dbRule, priceable);
		} else if ("ITEM_QUANTITY".equals(ruleType) || "SURCHARGE".equals(ruleType)) {
			return createItemQuantityRule(oCtx, dbRule, priceable);
		} else if ("GLOBAL_EXCLUSION".equals(ruleType)) {
			return new EnhancedGlobalExclusionRule(oCtx, dbRule, new DoNothingAction());
		} else if ("ORDER_TOTAL".equals(ruleType)) {
			return createHeaderRule(oCtx, dbRule, priceable);
		}
		return null;
	}

	protected IRule createItemQuantityRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IYPMPriceableEntity priceable) {
		List<TieredQuantityActions> tiers = getQuantityTieredActionsForCombinationRule(dbRule, priceable);
		if (dbRule.isFreeGiftRule()) {
			return new FreeGiftCartContentsRule(oCtx, dbRule, tiers, getPricingDate(priceable, dbRule));
		}
		return new EnhancedAggregatedItemQuantityRule(oCtx, dbRule, tiers, getPricingDate(priceable, dbRule));
	}

	protected IRule createCombinationalRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IYPMPriceableEntity priceable) {
		List<TieredQuantityActions> tiers = getQuantityTieredActionsForCombinationRule(dbRule, priceable);
		if (dbRule.isFreeGiftRule()) {
			return new FreeGiftCartContentsRule(oCtx, dbRule, tiers, getPricingDate(priceable, dbRule));
		}
		return new EnhancedCartContentsRule(oCtx, dbRule, tiers, getPricingDate(priceable, dbRule));
	}

	/**
	 * Order and shipping rules: ORDER_TOTAL rules with amount tiers, and the combination and item
	 * rules that are not item rules.
	 */
	protected IRule createHeaderRule(YFSContext oCtx, YPM_Pricing_Rule dbRule, IYPMPriceableEntity priceable) {
		if (!"ORDER_TOTAL".equals(dbRule.getRule_Type())) {
			// A header rule that is not ORDER_TOTAL is built as an item rule. GLOBAL_EXCLUSION
			// gives null here, because global rules are collected separately.
			return "GLOBAL_EXCLUSION".equals(dbRule.getRule_Type()) ? null : createAnItemRule(oCtx, dbRule, priceable);
		}
		List<TieredAmountActions> tiers = new ArrayList<TieredAmountActions>();
		for (YPM_Pricing_Rule_Action action : getSortedActions(dbRule)) {
			tiers.add(new TieredAmountActions(getTierValue(action), getRuleDiscountAction(dbRule, priceable, action)));
		}
		if (dbRule.isFreeGiftRule()) {
			return new FreeGiftCartTotalRule(oCtx, dbRule, tiers, getPricingDate(priceable, dbRule));
		}
		return new EnhancedCartTotalRule(oCtx, dbRule, tiers, getPricingDate(priceable, dbRule));
	}

	/**
	 * One quantity tier per rule action, by ascending quantity.
	 */
	protected List<TieredQuantityActions> getQuantityTieredActionsForCombinationRule(YPM_Pricing_Rule dbRule,
			IYPMPriceableEntity priceable) {
		List<TieredQuantityActions> tiers = new ArrayList<TieredQuantityActions>();
		for (YPM_Pricing_Rule_Action action : getSortedActions(dbRule)) {
			tiers.add(new TieredQuantityActions(getTierValue(action), getRuleDiscountAction(dbRule, priceable, action)));
		}
		return tiers;
	}

	private List<YPM_Pricing_Rule_Action> getSortedActions(YPM_Pricing_Rule dbRule) {
		// The action list is copied, so sorting leaves the rule's own list untouched. List.sort is
		// stable, so actions with the same quantity keep their stored order.
		List<YPM_Pricing_Rule_Action> actions = new ArrayList<YPM_Pricing_Rule_Action>(dbRule.getPricing_Rule_ActionList());
		actions.sort(Comparator.comparingDouble(PricingRuleFactory::getTierValue));
		return actions;
	}

	private static double getTierValue(YPM_Pricing_Rule_Action action) {
		// A void quantity counts as tier 0, the lowest tier.
		return action.getQuantity() == null ? 0d : action.getQuantity().doubleValue();
	}

	/**
	 * The tier action of a rule action, by the mapping in the class comment.
	 */
	protected IAction getRuleDiscountAction(YPM_Pricing_Rule dbRule, IYPMPriceableEntity priceable,
			YPM_Pricing_Rule_Action action) {
		String type = action.getAdjustment_Type();
		boolean percentage = "PERCENTAGE".equals(type);
		boolean shipping = "SHIPPING".equals(dbRule.getRule_Category());
		if (!"ORDER_TOTAL".equals(dbRule.getRule_Type())) {
			// Free gift is checked first, so a free gift rule gets the free gift action whatever
			// its category or adjustment type.
			if (dbRule.isFreeGiftRule()) {
				return new MultiLineFreeGiftDiscountAction(action);
			}
			// Shipping is checked before manual, so a manual shipping item rule gets a shipping
			// action.
			if (shipping) {
				if (percentage) {
					return new AggregatedMultiLineItemPercentageShippingAction(action);
				}
				if ("FLAT_FEE_TOTAL".equals(type) || "ABSOLUTE_TOTAL".equals(type)) {
					return new AggregatedMultiLineItemFlatFeeTotalShippingAction(action);
				}
				return new AggregatedMultiLineItemFlatFeeShippingAction(action);
			}
			if (dbRule.isManualRule()) {
				return new MultiLineItemManualRuleDiscountAction(action);
			}
			if (percentage) {
				return new AggregatedMultiLineItemPercentageDiscountAction(action);
			}
			if ("FIXED_LINE_PRICE".equals(type) || "FLAT_FEE".equals(type)) {
				return new MixNMatchFixedPriceMultiLineItemAction(action);
			}
			if ("ABSOLUTE".equals(type)) {
				return new MultiLineItemFlatDiscountAction(action);
			}
			// Any other adjustment type on an item pricing rule falls back to the single unit flat
			// discount.
			return new AggregatedMultiLineItemSingleUnitFlatDiscountAction(action);
		}
		if (dbRule.isFreeGiftRule()) {
			return new CartFreeGiftDiscountAction(action);
		}
		if (shipping) {
			// For order rules, external coupon is checked before the adjustment type, in both the
			// shipping and the pricing category.
			if (dbRule.getIs_External_Coupon()) {
				return new CartShipExternalCouponAction(action);
			}
			if (percentage) {
				return new CartShipPercentageDiscountAction(action);
			}
			// Any type other than PERCENTAGE and FLAT_FEE, ABSOLUTE included, becomes a flat
			// shipping discount.
			return "FLAT_FEE".equals(type) ? new CartShipFlatFeeAction(action) : new CartShipFlatDiscountAction(action);
		}
		if (dbRule.getIs_External_Coupon()) {
			return new CartExternalCouponAction(action);
		}
		if (dbRule.isManualRule()) {
			return percentage ? new CartPercentageManualRuleDiscountAction(action) : new CartFlatManualRuleDiscountAction(action);
		}
		return percentage ? new CartPercentageDiscountAction(action) : new CartFlatDiscountAction(action);
	}

	/**
	 * Orders rules: global exclusions first, then the DB rules by ascending priority (void last),
	 * then the rules with no DB rule (the pricer's steps). The sort is stable, so equal rules keep
	 * their order.
	 */
	public static class RuleComparator implements Comparator<IRule> {

		public int compare(IRule r1, IRule r2) {
			int c = Integer.compare(rank(r1), rank(r2));
			// Priority matters only within rank 1. Global exclusions compare equal among
			// themselves, and so do the pricer steps, so the stable sort keeps their order.
			if (c != 0 || rank(r1) != 1) {
				return c;
			}
			// Example: priorities 5, void and 2 sort as 2, 5, void.
			return Long.compare(priority(r1), priority(r2));
		}

		private static int rank(IRule rule) {
			// The pricer's steps have no DB rule, so they get rank 2 and sort after every DB rule.
			YPM_Pricing_Rule dbRule = rule instanceof BasePricingRule ? ((BasePricingRule) rule).getPricingCartRule() : null;
			if (dbRule == null) {
				return 2;
			}
			return rule instanceof EnhancedGlobalExclusionRule || "GLOBAL_EXCLUSION".equals(dbRule.getRule_Type()) ? 0 : 1;
		}

		private static long priority(IRule rule) {
			// This is called only for rank 1, so the cast holds and the DB rule is present.
			Long priority = ((BasePricingRule) rule).getPricingCartRule().getPriority();
			return YFCObject.isVoid(priority) ? Long.MAX_VALUE : priority.longValue();
		}
	}
}
