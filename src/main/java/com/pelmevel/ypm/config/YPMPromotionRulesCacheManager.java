package com.pelmevel.ypm.config;

import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_CategoryDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_ItemDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_CategoryDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_ItemDBHome;
import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The promotion rule cache: every pricing rule, indexed under the keys the queries of
 * YPMCacheExecutionManager use (F is the rule's item flag, Y or N):
 * <ul>
 * <li>YPM_Pricing_Rule = org->C->F, C being Y for a coupon rule and ANY otherwise;
 * RuleType = type->F; PricingRuleKey = key; YPM_CACHE_COUPONS = the coupon id of a coupon rule;</li>
 * <li>YPM_Pricing_Rule_Target_Item and YPM_Pricing_Rule_Item = org->item->uom of its included
 * target and trigger items; YPM_Pricing_Rule_Target_Category and YPM_Pricing_Rule_Category =
 * org->category path of its included target and trigger categories;</li>
 * <li>per customer assignment of enterprise E: CustomerID = E->customer->shareable->F; one without
 * a customer matches every customer term of E and F (it is then checked by
 * YPMCacheExecutionManager's filters) and an empty customer group;</li>
 * <li>per seller assignment: YPM_Pricing_Seller_Assignment = E->F->ANY... when it sets none of
 * the seller attributes, else attribute = E->F->value; a rule with no seller assignment is
 * ANY->F->ANY... .</li>
 * </ul>
 * Rules are kept while there are fewer than the setting yfs.promotionrules.cache.limit (default
 * 10000); switched off by yfs.promotionrules.cache.disabled.
 */
public class YPMPromotionRulesCacheManager extends YPMCacheManagerBase<YPM_Pricing_Rule> {

	private static final YPMPromotionRulesCacheManager _instance = new YPMPromotionRulesCacheManager();

	private YPMPromotionRulesCacheManager() {
	}

	public static YPMPromotionRulesCacheManager getInstance() {
		return _instance;
	}

	/**
	 * @return A new list of the rules matching the query.
	 */
	public List<YPM_Pricing_Rule> getPromotionRules(String query) {
		return query(query);
	}

	public boolean isPricingRulesCountLessThanLimit() {
		// An index is kept only within the limit, so a loaded cache answers without counting.
		if (isLoaded()) {
			return true;
		}
		YPM_Pricing_RuleDBHome home = YPM_Pricing_RuleDBHome.getInstance();
		return isWithinLimit(home.countWithWhere(getContext(), new PLTQueryBuilder(home, false)));
	}

	@Override
	protected boolean isWithinLimit(int rows) {
		// Strictly less: with the default 10000, exactly 10000 rules are not kept. A non-numeric
		// setting fails with NumberFormatException.
		return rows < Integer.parseInt(YFCConfigurator.getInstance().getProperty("yfs.promotionrules.cache.limit", "10000"));
	}

	@Override
	protected boolean isCacheDisabled() {
		return YPMUtils.isPricingRulesCacheDisabled(null);
	}

	@Override
	protected void load(YFCDBContext ctx, YPMCacheIndex<YPM_Pricing_Rule> index) {
		Map<String, YPM_Pricing_Rule> rules = new LinkedHashMap<String, YPM_Pricing_Rule>();
		for (YPM_Pricing_Rule rule : YPMCacheManagerBase.<YPM_Pricing_Rule> listAll(ctx, YPM_Pricing_RuleDBHome.getInstance())) {
			// F is Y only for Is_Item_Rule "Y". It is the last segment of most keys below, so a
			// term for item rules never matches other rules.
			String sItem = flag(rule.getIs_Item_Rule());
			rules.put(rule.getPricing_Rule_Key(), rule);
			// Example: a coupon rule of ORG1 that is no item rule is "ORG1->Y->N"; a plain item
			// rule is "ORG1->ANY->Y".
			index.add("YPM_Pricing_Rule", rule.getOrganization_Code() + "->" + ("Y".equals(rule.getIs_Coupon_Rule()) ? "Y" : "ANY") + "->" + sItem, rule);
			index.add("RuleType", rule.getRule_Type() + "->" + sItem, rule);
			index.add("PricingRuleKey", rule.getPricing_Rule_Key(), rule);
			if ("Y".equals(rule.getIs_Coupon_Rule())) {
				YPM_Coupon coupon = rule.getCoupon();
				// A coupon rule with no coupon, or a coupon without an ID, gets no
				// YPM_CACHE_COUPONS entry.
				if (coupon != null && coupon.getCoupon_ID() != null) {
					index.add("YPM_CACHE_COUPONS", coupon.getCoupon_ID(), rule);
				}
			}
		}
		// Target and trigger rows go under separate keys, so a query can ask for either.
		// Categories have no unit of measure.
		indexItems(ctx, index, rules, YPM_Pricing_Rule_Target_ItemDBHome.getInstance(), "YPM_Pricing_Rule_Target_Item", "TargetItemID", "TargetUOM");
		indexItems(ctx, index, rules, YPM_Pricing_Rule_ItemDBHome.getInstance(), "YPM_Pricing_Rule_Item", "ItemID", "UnitOfMeasure");
		indexItems(ctx, index, rules, YPM_Pricing_Rule_Target_CategoryDBHome.getInstance(), "YPM_Pricing_Rule_Target_Category", "CategoryPath", null);
		indexItems(ctx, index, rules, YPM_Pricing_Rule_CategoryDBHome.getInstance(), "YPM_Pricing_Rule_Category", "CategoryPath", null);

		Set<String> customerAttrs = YPMDynamicAttributeUtils.getDynamicPricingRuleAssgnAttrs();
		for (YFCEntity assignment : YPMCacheManagerBase.<YFCEntity> listAll(ctx, YPM_Pricing_Rule_AssignmentDBHome.getInstance())) {
			YPM_Pricing_Rule rule = rules.get(value(assignment, "PricingRuleKey"));
			if (rule == null) {
				continue;
			}
			String sEnt = value(assignment, "EnterpriseCode") + "->";
			// The item flag stays the last segment, after enterprise, customer and shareable.
			String sItem = "->" + flag(rule.getIs_Item_Rule());
			String sCustomer = value(assignment, "CustomerID");
			if (sCustomer != null) {
				// Example: "ENT1->C1->N->Y" for customer C1, not shareable, on an item rule.
				index.add("CustomerID", sEnt + sCustomer + "->" + flag(value(assignment, "Shareable")) + sItem, rule);
			} else {
				index.addOpen(rule);
				// "ENT1->*->*->Y" matches any customer term of ENT1 for item rules, but not one
				// ending in N.
				index.add("CustomerID", sEnt + "*->*" + sItem, rule);
				for (String sAttr : customerAttrs) {
					// Example: "ENT1->*->N" for a rule that is no item rule.
					index.add(sAttr, sEnt + "*" + sItem, rule);
				}
			}
		}

		Set<String> sellerAttrs = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs();
		String sAnyAttrs = repeat("ANY", sellerAttrs.size());
		Set<String> withSellerAssignment = new HashSet<String>();
		for (YFCEntity assignment : YPMCacheManagerBase.<YFCEntity> listAll(ctx, YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance())) {
			YPM_Pricing_Rule rule = rules.get(value(assignment, "PricingRuleKey"));
			if (rule == null) {
				continue;
			}
			// Recorded before the attributes are checked, so a rule whose seller assignments are
			// all specific gets no ANY entry below.
			withSellerAssignment.add(rule.getPricing_Rule_Key());
			String sPrefix = value(assignment, "EnterpriseCode") + "->" + flag(rule.getIs_Item_Rule());
			boolean bGlobal = true;
			for (String sAttr : sellerAttrs) {
				String sValue = value(assignment, sAttr);
				if (sValue != null) {
					bGlobal = false;
					index.add(sAttr, sPrefix + "->" + sValue, rule);
				}
			}
			if (bGlobal) {
				// With two seller attributes: "ENT1->Y->ANY->ANY".
				index.add("YPM_Pricing_Seller_Assignment", sPrefix + sAnyAttrs, rule);
			}
		}
		for (YPM_Pricing_Rule rule : rules.values()) {
			if (!withSellerAssignment.contains(rule.getPricing_Rule_Key())) {
				// With two seller attributes and no item rule: "ANY->N->ANY->ANY".
				index.add("YPM_Pricing_Seller_Assignment", "ANY->" + flag(rule.getIs_Item_Rule()) + sAnyAttrs, rule);
			}
		}
	}

	/** Indexes the included item (category) rows of a table under org->item->uom (org->path) of their rule. */
	private void indexItems(YFCDBContext ctx, YPMCacheIndex<YPM_Pricing_Rule> index, Map<String, YPM_Pricing_Rule> rules,
			YFCEntityDBHome<?, ?> home, String sKey, String sItemAttr, String sUOMAttr) {
		for (YFCEntity item : YPMCacheManagerBase.<YFCEntity> listAll(ctx, home)) {
			YPM_Pricing_Rule rule = rules.get(value(item, "PricingRuleKey"));
			// Rows marked excluded are never indexed. Anything but "Y", null included, counts as
			// included.
			if (rule != null && !"Y".equals(value(item, "IsExcluded"))) {
				// Example: "ORG1->ITEM1->EACH" for an item, and "ORG1->" plus the path for a
				// category.
				index.add(sKey, rule.getOrganization_Code() + "->" + value(item, sItemAttr) + (sUOMAttr == null ? "" : "->" + value(item, sUOMAttr)), rule);
			}
		}
	}
}
