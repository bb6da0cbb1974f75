/*
 * Builds the standard trigger and target filter lists for a rule and wraps them in initializers
 * that rules hand to their base class. Each list starts with inclusion filters, which add matching
 * cart items to the set, and continues with exclusion filters, which remove them, so an exclusion
 * wins over any inclusion. The optional global exclusions come last and read cart sets that other
 * rules fill.
 */
package com.pelmevel.ypm.business.cartPricer.apps.filter;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.IFilter;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule.FilterInitializer;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard trigger and target filter lists, in the order the rules apply them: category and
 * attribute inclusions (associated as the rule says), item inclusions, category and attribute
 * exclusions, item exclusions, then, when asked, the global exclusions (and for targets the price
 * list exclusion).
 */
public final class RuleFilters {

	/**
	 * Holds only static factories, so it is never instantiated.
	 */
	private RuleFilters() {
	}

	/**
	 * The initializer of a rule whose trigger filters are the standard ones.
	 */
	public static FilterInitializer triggerInitializer(final boolean withGlobalExclusions) {
		// Captures the flag and builds a fresh filter list on every getFilters call, for whatever
		// rule and state are passed then.
		return new FilterInitializer() {
			@Override
			public List<IFilter> getFilters(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
				return getTriggerFilters(dbRule, state, withGlobalExclusions);
			}
		};
	}

	/**
	 * The initializer of a rule whose target filters are the standard ones.
	 */
	public static FilterInitializer targetInitializer(final boolean withGlobalExclusions) {
		return new FilterInitializer() {
			@Override
			public List<IFilter> getFilters(YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
				return getTargetFilters(dbRule, state, withGlobalExclusions);
			}
		};
	}

	public static List<IFilter> getTriggerFilters(YPM_Pricing_Rule dbRule, YPMRuleEngineState state, boolean withGlobalExclusions) {
		List<IFilter> filters = new ArrayList<IFilter>();
		// The aggregate gets true only when the rule's associate flag for trigger inclusions
		// equals Y; it holds both the category and the attribute inclusion filters.
		AggregatedAdditionFilter inclusion = new AggregatedAdditionFilter(
				YFCCommon.equals(dbRule.getAssociate_Inclusion_Category_Attribute_For_Trigger(), "Y"));
		inclusion.addFilter(new TriggerItemCategoryInclusionFilter(dbRule, state));
		inclusion.addFilter(new TriggerItemAttributeInclusionFilter(dbRule, state));
		filters.add(inclusion);
		filters.add(new TriggerItemInclusionFilter(dbRule, state));
		AggregatedDeletionFilter exclusion = new AggregatedDeletionFilter(
				YFCCommon.equals(dbRule.getAssociate_Exclusion_Category_Attribute_For_Trigger(), "Y"));
		exclusion.addFilter(new TriggerItemCategoryExclusionFilter(dbRule, state));
		exclusion.addFilter(new TriggerItemAttributeExclusionFilter(dbRule, state));
		filters.add(exclusion);
		filters.add(new TriggerItemExclusionFilter(dbRule, state));
		// Global trigger exclusions remove the items placed in the cart set GloballyExcludedTrig;
		// global exclusion rules ask for lists without them.
		if (withGlobalExclusions)
			filters.add(new TriggerGlobalExclusionFilter(dbRule, state));
		return filters;
	}

	public static List<IFilter> getTargetFilters(YPM_Pricing_Rule dbRule, YPMRuleEngineState state, boolean withGlobalExclusions) {
		List<IFilter> filters = new ArrayList<IFilter>();
		AggregatedAdditionFilter inclusion = new AggregatedAdditionFilter(
				YFCCommon.equals(dbRule.getAssociate_Inclusion_Category_Attribute_For_Target(), "Y"));
		inclusion.addFilter(new TargetItemCategoryInclusionFilter(dbRule, state));
		inclusion.addFilter(new TargetItemAttributeInclusionFilter(dbRule, state));
		filters.add(inclusion);
		filters.add(new TargetItemInclusionFilter(dbRule, state));
		AggregatedDeletionFilter exclusion = new AggregatedDeletionFilter(
				YFCCommon.equals(dbRule.getAssociate_Exclusion_Category_Attribute_For_Target(), "Y"));
		exclusion.addFilter(new TargetItemCategoryExclusionFilter(dbRule, state));
		exclusion.addFilter(new TargetItemAttributeExclusionFilter(dbRule, state));
		filters.add(exclusion);
		filters.add(new TargetItemExclusionFilter(dbRule, state));
		// Only the target list gets the price list exclusion, and only together with the global
		// exclusions, so a list built with false keeps targets that lack the rule's price types.
		if (withGlobalExclusions) {
			filters.add(new TargetGlobalExclusionFilter(dbRule, state));
			filters.add(new PricelistExclusionFilter(dbRule, state));
		}
		return filters;
	}
}
