/*
 * Finds the manual pricing rules that a priceable refers to through its manual adjustments. Rule
 * keys and names are collected from the header adjustments, from each line's adjustments and from
 * each additional line price's adjustments. One query then fetches the manual rules of the
 * priceable's pricing organization that match any key or name. A fetched rule is kept only when
 * the pricing date falls within its active dates.
 */
package com.pelmevel.ypm.business.cartPricer.apps.manualadjrule;

import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the manual rules the priceable passes adjustments for (on the header, the lines and the
 * additional line prices): the manual rules of the pricing organization named by key or by name
 * whose dates include the pricing date (a void date leaves that side open).
 */
public class YPMManualAdjustmentRuleLoader {

	public static List<YPM_Pricing_Rule> getAllManualRules(YFSContext oCtx, IYPMPriceableEntity priceable) {
		Set<String> keys = new LinkedHashSet<String>();
		Set<String> names = new LinkedHashSet<String>();
		// The sets drop repeated keys and names while keeping the order in which they were first
		// seen, so each appears once in the query.
		List<YPMManualRuleHeaderAdjustment> hdrAdjs = priceable.getManualRuleAdjustmentList();
		if (hdrAdjs != null) {
			for (YPMManualRuleHeaderAdjustment adj : hdrAdjs) {
				add(keys, adj.getPricing_Rule_Key());
				add(names, adj.getPricing_Rule_Name());
			}
		}
		if (priceable.getPricingLineList() != null) {
			for (IYPMPriceableEntityLine line : priceable.getPricingLineList()) {
				addLineAdjustments(line.getManualRuleAdjustmentList(), keys, names);
				if (line.getAdditionalLinePriceList() != null) {
					for (YPMPricingAddnlLinePrice alp : line.getAdditionalLinePriceList()) {
						addLineAdjustments(alp.getManualRuleAdjustmentList(), keys, names);
					}
				}
			}
		}
		List<YPM_Pricing_Rule> ret = new ArrayList<YPM_Pricing_Rule>();
		// With nothing collected no query runs; otherwise the OR group below would open and close
		// empty.
		if (keys.isEmpty() && names.isEmpty()) {
			return ret;
		}
		YPM_Pricing_RuleDBHome home = YPM_Pricing_RuleDBHome.getInstance();
		PLTQueryBuilder query = new PLTQueryBuilder(home, true);
		query.appendString("ORGANIZATION_CODE", "=", priceable.getPricingOrgCode());
		query.appendAND().appendString("IS_MANUAL_RULE", "=", "Y");
		query.appendAND().appendOpenParenthesis();
		// Shared by both loops, so OR goes before every condition except the very first, whether
		// that first one is a key or a name.
		boolean first = true;
		for (String key : keys) {
			if (!first) {
				query.appendOR();
			}
			query.appendString("PRICING_RULE_KEY", "=", key);
			first = false;
		}
		for (String name : names) {
			if (!first) {
				query.appendOR();
			}
			query.appendString("PRICING_RULE_NAME", "=", name);
			first = false;
		}
		query.appendCloseParenthesis();
		YTimestamp pricingDate = priceable.getPricing_Date();
		for (Object o : home.listWithWhere(oCtx, query, Integer.MAX_VALUE)) {
			YPM_Pricing_Rule rule = (YPM_Pricing_Rule) o;
			// Both ends are inclusive and a null date leaves its side open: a rule whose start
			// equals the pricing date is kept, and a null pricing date keeps every fetched rule.
			if (pricingDate == null
					|| ((rule.getStart_Date_Active() == null || !rule.getStart_Date_Active().after(pricingDate))
							&& (rule.getEnd_Date_Active() == null || !pricingDate.after(rule.getEnd_Date_Active())))) {
				ret.add(rule);
			}
		}
		return ret;
	}

	private static void addLineAdjustments(List<YPMManualRuleLineAdjustment> adjs, Set<String> keys, Set<String> names) {
		if (adjs != null) {
			for (YPMManualRuleLineAdjustment adj : adjs) {
				add(keys, adj.getPricing_Rule_Key());
				add(names, adj.getPricing_Rule_Name());
			}
		}
	}

	/**
	 * Void values are skipped so they never become query conditions.
	 */
	private static void add(Set<String> set, String value) {
		if (!YFCObject.isVoid(value)) {
			set.add(value);
		}
	}
}
