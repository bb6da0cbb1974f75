/*
 * Builds filter expressions for the promotion-rule and price-list-header caches, passes each one
 * to YPMPromotionRulesCacheManager or YPMPricingHeaderCacheManager, then prunes the returned list
 * in place against the priceable entity. An expression is a chain of quoted 'key'='value' terms
 * joined with & and |, grouped by parentheses, where a value is several segments separated by "->"
 * (enterprise or org code, flags, attribute values, or ANY). Each public getter builds one
 * expression from private append helpers, runs the lookup, and passes any non-empty result to a
 * filter method. That filter removes entries by flags, currency, payment type, seller code and
 * assignment attributes. The static pricingUpgradeCompleted flag is shared by every seller clause
 * builder and by the rule seller check. Two presence checks by key and a 30-day date interval
 * helper stand apart from that flow.
 */
package com.pelmevel.ypm.business.cartPricer.apps;

import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Seller_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.shared.ypm.pricing.YPMPaymentType;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.config.YPMPricingHeaderCacheManager;
import com.pelmevel.ypm.config.YPMPromotionRulesCacheManager;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Instances hold no fields; every method works on local builders and lists, so the only shared
 * state is the static logger and the static upgrade flag.
 */
@SuppressWarnings({ "serial", "rawtypes" })

/**
 * YPMCacheExecutionManager Builds query and gets data from cache.
 * 
 */


public class YPMCacheExecutionManager {
		
	
	// Single characters the query builders use to spell the cache expression syntax; code reads
	// only the symbol field.
	private enum Token{
		LPAREN('('),
		EQ('='),
		NE('!'),
		AND('&'),
		OR('|'),
		RPAREN(')'),
		SQUOTE('\''),
		QUOTATIION('"');
		
		/**
		 * The character appended to a query whenever the constant is used.
		 */
		char symbol;
		
		Token(char symbol) {
			this.symbol = symbol;
		}
		
 	}
	
	
	/** The logger. */
	private static final YFCLogCategory cat = YFCLogCategory
	.instance(YPMCacheExecutionManager.class);

	// Read once when the class loads, defaulting to false, so a property change takes effect only
	// when the class is loaded again. While false, every seller clause ORs in an extra
	// 'YPM_Pricing_Seller_Assignment' term whose enterprise segment is ANY, and
	// isValidRuleBasedOnSellerAttributes starts from true instead of false for item rules.
	private static boolean pricingUpgradeCompleted = YFCConfigurator.getInstance().getBooleanProperty("yfs.pricing.upgrade.complete", false);
	
    /* 
     * Get Global Exclusion Rules
     */
	public List<YPM_Pricing_Rule> getGlobalExclusionRules(IYPMPriceableEntity priceable) {

		// Unlike getRules, the result goes back without a filterCachedRules pass, so currency,
		// seller and assignment checks are not applied here.
		YPMPromotionRulesCacheManager cacheManager = YPMPromotionRulesCacheManager
		.getInstance();

		
		StringBuilder query = new StringBuilder();
		// For pricing org ORG1 the expression reads
		// (('YPM_Pricing_Rule'='ORG1->ANY->Y')&('RuleType'='GLOBAL_EXCLUSION->Y')). The rule key
		// follows the layout of appendPricingRuleQryClause, with ANY in the coupon segment and Y
		// in the item segment, and it is ANDed with the rule type key.
		query.append(Token.LPAREN.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol)
		.append("YPM_Pricing_Rule").append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol)
		.append(priceable.getPricingOrgCode()).append("->").append("ANY").append("->").append("Y")
		.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol).append(Token.AND.symbol).append(Token.LPAREN.symbol)
		.append(Token.SQUOTE.symbol).append("RuleType").append(Token.SQUOTE.symbol).append(Token.EQ.symbol)
		.append(Token.SQUOTE.symbol).append("GLOBAL_EXCLUSION")
		.append("->").append("Y").append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol).append(Token.RPAREN.symbol);
		
		// size() below is called without a null check, so this code relies on the lookup returning
		// a list, possibly empty.
		List<YPM_Pricing_Rule> getGlobalExclusionRules=cacheManager
		.getPromotionRules(query.toString());

		if (cat.isVerboseEnabled()) {
			cat
			.verbose("Global exclusion pricingRules size: "
					+ getGlobalExclusionRules.size());
		}

		return getGlobalExclusionRules;
		
	}

	
	/*
	 * method to get rules item rules is considered if the boolean is true.
	 * everything else is treated as non-item.
	 */
	public List<YPM_Pricing_Rule> getRules(YFSContext oCtx, boolean isItemRule, IYPMPriceableEntity priceable) {

		// Runs the non-coupon pass first; filterCachedRules in that pass removes every rule whose
		// coupon flag is Y, and the coupon pass keeps only those, so the two passes never return
		// the same rule.
		List<YPM_Pricing_Rule> pricingRules = getRules(oCtx, isItemRule,
				priceable, false);

		// The coupon pass builds its rule key with Y instead of ANY in the coupon segment; its
		// rules are appended to the list from the first pass, which must therefore accept addAll.
		if (priceable.getCoupons()) {
			pricingRules.addAll(getRules(oCtx, isItemRule, priceable, true));
		}

		// Order attribute filters see the merged list from both passes, and the list
		// PricingRuleFactory returns replaces it entirely.
		if((pricingRules != null) && priceable.useOrderAttributeFilters()){	
			pricingRules= PricingRuleFactory.applyOrderAttributeFilters(oCtx, priceable, pricingRules);
		}

		return pricingRules;
	}

	// Builds one expression, either item clauses or a rule key plus customer assignment clauses,
	// always followed by a seller clause, then queries the cache and filters the hits.
	// getAllCouponRules selects the coupon or the non-coupon pass, both in the rule key and in the
	// filter.
	public List<YPM_Pricing_Rule> getRules(YFSContext oCtx, boolean isItemRule, IYPMPriceableEntity priceable,
			boolean getAllCouponRules) {

		YPMPromotionRulesCacheManager cacheManager = YPMPromotionRulesCacheManager
				.getInstance();

		StringBuilder query = new StringBuilder();

		// With no target item clause an item lookup has nothing to match, so it stops here with a
		// new empty list, which still supports the addAll in the three-argument getRules.
		if (isItemRule
				&& priceable.getCachePricingRuleTargetItemQueryClause()
						.length() <= 0) {

			return new ArrayList<YPM_Pricing_Rule>();
		}

		// Item lookups OR together clauses the priceable supplies: target items, trigger items
		// when queryTriggerItems() is true, target and trigger categories, then target and trigger
		// item attribute values. For target item clause A, trigger clause B and no category or
		// attribute clause, the group becomes (A|B). No rule key term is added, so coupon and item
		// flags are checked only later by filterCachedRules.
		if (isItemRule) {
			// item.

			StringBuilder itemQuery = new StringBuilder();

			itemQuery.append(priceable.getCachePricingRuleTargetItemQueryClause());

			if (priceable.queryTriggerItems()) {
				itemQuery.append(Token.OR.symbol).append(priceable.getCachePricingRuleTriggerItemQueryClause());
			}

			// Trigger categories are added only when a target category clause exists; a trigger
			// category clause on its own is never queried here.
			if (priceable.getCachePricingRuleTargetCategoryQueryClause()
					.length() > 0) {
				itemQuery.append(Token.OR.symbol).append(priceable.getCachePricingRuleTargetCategoryQueryClause());

				// query for trigger categories along with the target
				// categories
				if (priceable.queryTriggerItems()) {
					itemQuery.append(Token.OR.symbol).append(priceable
							.getCachePricingRuleTriggerCategoryQueryClause());
				}
			}

			// Same pattern for item attribute values: the trigger clause is added only alongside a
			// non-empty target clause.
			if (priceable.getCachePricingRuleTargetItemAttributeValueQueryClause()
					.length() > 0) {
				itemQuery.append(Token.OR.symbol).append(priceable
						.getCachePricingRuleTargetItemAttributeValueQueryClause());

			// query for trigger attributes along with the target attributes
			if (priceable.queryTriggerItems()) {
					itemQuery.append(Token.OR.symbol).append(priceable
							.getCachePricingRuleTriggerItemAttributeValueQueryClause());
				}
			}

			// The parentheses keep the ORed item terms together before the & of the seller clause
			// is appended.
			query.append(Token.LPAREN.symbol);
			query.append(itemQuery).append(Token.RPAREN.symbol);
		} else {

			// Non-item lookups start with the bare rule key term, then AND in the customer
			// assignment group; this order matters because the assignment helper opens with &.
			appendPricingRuleQryClause(priceable, query, getAllCouponRules, isItemRule);

			appendCachePricingAssignmentPromotionQryClause(priceable, query, isItemRule);

		}


		// Seller level pricing flag 
		if(!YFCCommon.isVoid(priceable.getSeller_Organization_Code())){
			appendPricingSellerAssignmentPromotionQryClause(priceable, query, isItemRule);	
		}else{	
			appendPricingWithGlobalSellerAssignmentPromotionQryClause(priceable, query, isItemRule);
		}


		// Hits can still include rules of the wrong currency, payment type or coupon kind, since
		// those are not part of the key; filterCachedRules removes them from this same list.
		List<YPM_Pricing_Rule> pricingRules = cacheManager
				.getPromotionRules(query.toString());

		if (cat.isVerboseEnabled()) {
			cat.verbose("pricingRules size: " + pricingRules.size());
		}

		// filterCachedRules removes entries through Iterator.remove, so the list returned by the
		// cache manager must support removal; an empty list skips the filter.
		if (!pricingRules.isEmpty()) {
			filterCachedRules(oCtx, pricingRules, priceable, isItemRule, false, getAllCouponRules);

			if (cat.isVerboseEnabled()) {
				cat.verbose("Filtered PricingRules size:" + pricingRules.size());
			}
		}

		return pricingRules;
	}

	/*
	 * method to get rules item rules is considered if the boolean is true.
	 * everything else is treated as non-item.
	 */
	public List<YPM_Pricing_Rule> getFreeGiftRules(YFSContext oCtx, boolean isItemRule, IYPMPriceableEntity priceable) {

		// Same two-pass scheme as getRules, with the coupon pass appended when getCoupons() is
		// true, but no order attribute filtering follows.
		List<YPM_Pricing_Rule> freeGiftRules = getFreeGiftRules(oCtx, isItemRule,
				priceable, false);

		if (priceable.getCoupons()) {
			freeGiftRules.addAll(getFreeGiftRules(oCtx, isItemRule, priceable,
					true));
		}

		return freeGiftRules;
	}

	// Differs from getRules in three ways: the item branch queries trigger clauses only, there is
	// no early exit for an empty item clause, and the seller clause is added only for non-item
	// lookups. Filtering then keeps only rules flagged as free gift rules.
	public List<YPM_Pricing_Rule> getFreeGiftRules(YFSContext oCtx, boolean isItemRule, IYPMPriceableEntity priceable,
			boolean getAllCouponRules) {

		YPMPromotionRulesCacheManager cacheManager = YPMPromotionRulesCacheManager
		.getInstance();

		StringBuilder query = new StringBuilder();

		// For trigger item clause B and trigger category clause C the item group becomes (B|C),
		// and no seller clause follows it.
		if (isItemRule) {
			// item.

			StringBuilder itemQuery = new StringBuilder();

			itemQuery.append(priceable.getCachePricingRuleTriggerItemQueryClause());
			if (priceable.getCachePricingRuleTriggerCategoryQueryClause()
					.length() > 0) {
				itemQuery.append(Token.OR.symbol).append(priceable.getCachePricingRuleTriggerCategoryQueryClause());
			}

			if (priceable.getCachePricingRuleTriggerItemAttributeValueQueryClause()
					.length() > 0) {
				itemQuery.append(Token.OR.symbol)
						.append(priceable.getCachePricingRuleTriggerItemAttributeValueQueryClause());
			}

			query.append(Token.LPAREN.symbol);
			query.append(itemQuery).append(Token.RPAREN.symbol);
		} else {

			// The non-item branch builds the same rule key, customer and seller clauses as
			// getRules.
			appendPricingRuleQryClause(priceable, query, getAllCouponRules, isItemRule);
			appendCachePricingAssignmentPromotionQryClause(priceable, query, isItemRule);
			
			//Seller Pricing Data
			
			if(!YFCCommon.isVoid(priceable.getSeller_Organization_Code())){
				appendPricingSellerAssignmentPromotionQryClause(priceable, query, isItemRule);
				
			}else{				
				
				appendPricingWithGlobalSellerAssignmentPromotionQryClause(priceable, query, isItemRule);
			}
		}

		List<YPM_Pricing_Rule> pricingRules = cacheManager
		.getPromotionRules(query.toString());

		if (cat.isVerboseEnabled()) {
			cat.verbose("pricingRules for free gift size: "
					+ pricingRules.size());
		}
		if (!pricingRules.isEmpty()) {
			// Passing true for isFreeGiftRule makes filterCachedRules drop every rule whose free
			// gift flag is not exactly Y.
			filterCachedRules(oCtx, pricingRules, priceable, isItemRule, true, getAllCouponRules);

			if (cat.isVerboseEnabled()) {
				cat
				.verbose("Filtered FreeGiftRules size:"
						+ pricingRules.size());
			}
		}
		return pricingRules;
	}

	// Writes the rule key term without parentheses, so callers chain it with & groups. For org
	// ORG1 in the non-coupon, non-item pass it yields 'YPM_Pricing_Rule'='ORG1->ANY->N'; the
	// coupon pass yields 'ORG1->Y->N'.
	private void appendPricingRuleQryClause(
			IYPMPriceableEntity priceable, StringBuilder query, boolean getCouponRules, boolean isItemRule) {
		
		query.append(Token.SQUOTE.symbol).append("YPM_Pricing_Rule").append(Token.SQUOTE.symbol).append(Token.EQ.symbol)
		.append(Token.SQUOTE.symbol).append(priceable.getPricingOrgCode()).append("->");
		if (getCouponRules) {
			query.append("Y");
		} else {
			query.append("ANY");
		}
		
		query.append("->").append(isItemRule ? "Y" : "N").append(Token.SQUOTE.symbol);
	}
	
	
	/**
	 * This method appends seller pricing assignment query for Pricing rules
	 * @param priceable
	 * @param query
	 * @param isItemRule
	 */
	private void appendPricingSellerAssignmentPromotionQryClause(
			IYPMPriceableEntity priceable, StringBuilder query, boolean isItemRule) {
				
		// Opens the & group whose matching closing parenthesis is the last one appended by
		// appendDynamicSellerAttributePromotionQuery, so the two must change together.
		query.append(Token.AND.symbol).append(Token.LPAREN.symbol);		
		appendDynamicSellerAttributePromotionQuery(priceable, query, isItemRule);

	}
	
	
	/**
	 * This method appends seller pricing assignment query for Pricing headers
	 * @param priceable
	 * @param query
	 */
	private void appendPricingSellerAssignmentHeaderQryClause(
			IYPMPriceableEntity priceable, StringBuilder query) {

		// Same pairing as the promotion version: the closing parenthesis of this group comes from
		// the end of appendDynamicSellerAttributeHeaderQuery.
		query.append(Token.AND.symbol).append(Token.LPAREN.symbol);		
		appendDynamicSellerAttributeHeaderQuery(priceable, query);
		
	}
	
	/**
	 * This method appends seller pricing assignment query for Pricing Rule records, 
	 * where global seller level pricing assignment is available
	 * 
	 * @param priceable
	 * @param pricingGlobalcacheSellerAsnmtQry
	 * @param isItemRule
	 */
	private void appendPricingWithGlobalSellerAssignmentPromotionQryClause(
			IYPMPriceableEntity priceable, StringBuilder pricingGlobalcacheSellerAsnmtQry, boolean isItemRule) {
		
		// For enterprise E, one dynamic seller attribute and a non-item lookup, this appends
		// &(('YPM_Pricing_Seller_Assignment'='E->N->ANY')|('YPM_Pricing_Seller_Assignment'='ANY->N->ANY'))
		// while the upgrade flag is false. Once the flag is true, only the first inner group is
		// written.
		String sAttrName;
		
		//Dynamic attribute list fetching
		
		Set<String> oAttrSet = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs();
		
		pricingGlobalcacheSellerAsnmtQry.append(Token.AND.symbol).append(Token.LPAREN.symbol).append(Token.LPAREN.symbol)
		.append(Token.SQUOTE.symbol).append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol).append(Token.EQ.symbol)
		.append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code());
		pricingGlobalcacheSellerAsnmtQry.append("->").append(isItemRule ? "Y" : "N");
		// Only the number of dynamic seller attributes matters here: each adds one ANY segment, so
		// with two attributes the value ends in ->ANY->ANY.
		for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			pricingGlobalcacheSellerAsnmtQry.append("->").append("ANY");
		}
		pricingGlobalcacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
				
		
		//Append default seller assignment
		
		if(!pricingUpgradeCompleted) {
			pricingGlobalcacheSellerAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol).append(Token.EQ.symbol)
			.append(Token.SQUOTE.symbol).append("ANY");
			pricingGlobalcacheSellerAsnmtQry.append("->").append(isItemRule ? "Y" : "N");
			for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
				sAttrName = (String) oMapIter.next();
				pricingGlobalcacheSellerAsnmtQry.append("->").append("ANY");
			}
			pricingGlobalcacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
		}	
		
		// Closes the group opened by the leading &( of this method.
		pricingGlobalcacheSellerAsnmtQry.append(Token.RPAREN.symbol);

	}
	
	// Header counterpart of the method above without the item segment; for enterprise E and one
	// attribute the first term is 'YPM_Pricing_Seller_Assignment'='E->ANY'.
	private void appendPricingWithGlobalSellerAssignmentHeaderQryClause(
			IYPMPriceableEntity priceable, StringBuilder pricingGlobalcacheSellerAsnmtQry) {
		
		String sAttrName;
				
		Set<String> oAttrSet = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs();
		
		pricingGlobalcacheSellerAsnmtQry.append(Token.AND.symbol).append(Token.LPAREN.symbol).append(Token.LPAREN.symbol)
		.append(Token.SQUOTE.symbol).append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol).append(Token.EQ.symbol)
		.append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code());
		for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			pricingGlobalcacheSellerAsnmtQry.append("->").append("ANY");
		}
		pricingGlobalcacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
		
				 

		//Append default seller pricing assignment		
		
		if(!pricingUpgradeCompleted) { 
			pricingGlobalcacheSellerAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append("ANY");
			for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
				sAttrName = (String) oMapIter.next();
				pricingGlobalcacheSellerAsnmtQry.append("->").append("ANY");
			}
			pricingGlobalcacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
		}		
		
		pricingGlobalcacheSellerAsnmtQry.append(Token.RPAREN.symbol);

	}
	
	/**
	 * This method is used for appending seller attribute query clause
	 * @param priceable
	 * @param priceRulecacheSellerAsnmtQry
	 * @param isItemRule
	 */
	private void appendDynamicSellerAttributePromotionQuery(IYPMPriceableEntity priceable, 
			StringBuilder priceRulecacheSellerAsnmtQry, boolean isItemRule) {
		
		// For enterprise E, attribute X with values v1 and v2, a non-item lookup and the upgrade
		// flag false, this appends
		// (('YPM_Pricing_Seller_Assignment'='E->N->ANY')|('X'='E->N->v1')|('X'='E->N->v2'))|('YPM_Pricing_Seller_Assignment'='ANY->N->ANY')).
		// The final parenthesis closes the group opened by the caller.
		String sAttrName;
		
		//Dynamic attribute list fetching
		
		Set<String> oAttrSet = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs();
		
		priceRulecacheSellerAsnmtQry.append(Token.LPAREN.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol)
		.append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol)
		.append(priceable.getEnterprise_Code()).append("->").append(isItemRule ? "Y" : "N");
		for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			priceRulecacheSellerAsnmtQry.append("->").append("ANY");
		}
		priceRulecacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
				
	
		// Each attribute with values adds | followed by one parenthesized term per value; an
		// attribute with no values adds nothing, so no empty alternative is written.
		for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			List attrValueList = priceable
			.getSellerAttrValuesForAttrName(sAttrName);
			
			if (!attrValueList.isEmpty()) {
				priceRulecacheSellerAsnmtQry.append(Token.OR.symbol);
			}
			
			for (Iterator oMapIter1 = attrValueList.iterator(); oMapIter1.hasNext();) {

				Object object = oMapIter1.next();
				// Here the item segment comes before the attribute value, the reverse of the
				// customer attribute terms, which put the value first.
				priceRulecacheSellerAsnmtQry.append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append(sAttrName)
				.append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code())
				.append("->").append(isItemRule ? "Y" : "N").append("->").append(object).append(Token.SQUOTE.symbol);
				if (oMapIter1.hasNext()) {
					priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol).append(Token.OR.symbol);
				} else {
					priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol);
				}
	
			}
	
		}
		
		// Closes the inner group opened by the second parenthesis at the start, so the default
		// assignment term below is an alternative to the whole seller group.
		priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol);
		
		
		//OR default seller pricing assignment		
		
		if(!pricingUpgradeCompleted) {
			
			priceRulecacheSellerAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append("ANY");
			priceRulecacheSellerAsnmtQry.append("->").append(isItemRule ? "Y" : "N");
			for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
				sAttrName = (String) oMapIter.next();
				priceRulecacheSellerAsnmtQry.append("->").append("ANY");
			}
			priceRulecacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
		}		
		
		// Closes the group that appendPricingSellerAssignmentPromotionQryClause opened.
		priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol);

	}

	// Same shape as appendDynamicSellerAttributePromotionQuery without the item segment; attribute
	// X with value v1 under enterprise E gives the term ('X'='E->v1').
	private void appendDynamicSellerAttributeHeaderQuery(IYPMPriceableEntity priceable, StringBuilder priceRulecacheSellerAsnmtQry) {
		
		
		String sAttrName;
		
		//Dynamic attribute list fetching
				
		Set<String> oAttrSet = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs();
				
		priceRulecacheSellerAsnmtQry.append(Token.LPAREN.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol)
		.append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol)
		.append(priceable.getEnterprise_Code());
		for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			priceRulecacheSellerAsnmtQry.append("->").append("ANY");
		}
		priceRulecacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
		
		
	
		for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			List attrValueList = priceable
			.getSellerAttrValuesForAttrName(sAttrName);

			if (!attrValueList.isEmpty()) {
				priceRulecacheSellerAsnmtQry.append(Token.OR.symbol);
			}

			for (Iterator oMapIter1 = attrValueList.iterator(); oMapIter1.hasNext();) {

				Object object = oMapIter1.next();
				priceRulecacheSellerAsnmtQry.append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append(sAttrName)
				.append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code())
				.append("->").append(object).append(Token.SQUOTE.symbol);
				if (oMapIter1.hasNext()) {
					priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol).append(Token.OR.symbol);
				} else {
					priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol);
				}

			}

		}
		
		priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol);
		
		
		if(!pricingUpgradeCompleted) {
			priceRulecacheSellerAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("YPM_Pricing_Seller_Assignment").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append("ANY");
			for (Iterator oMapIter = oAttrSet.iterator(); oMapIter.hasNext();) {
				sAttrName = (String) oMapIter.next();
				priceRulecacheSellerAsnmtQry.append("->").append("ANY");
			}
			priceRulecacheSellerAsnmtQry.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
		}		
		
		priceRulecacheSellerAsnmtQry.append(Token.RPAREN.symbol);
	}
	

	/**
	 * @param oCtx 
	 * @param pricingRules
	 * @param priceable
	 * @param isItemRule
	 * @param isFreeGiftRule
	 * @param getAllCouponRules 
	 */
	private void filterCachedRules(YFSContext oCtx, List<YPM_Pricing_Rule> pricingRules,
			IYPMPriceableEntity priceable, boolean isItemRule, boolean isFreeGiftRule, boolean getAllCouponRules) {

		// Each rule goes through the else-if chain once and is removed by the first condition that
		// matches, so the order also decides which checks run. The attribute-based checks at the
		// end run only for rules that passed every flag, currency, payment and seller-code check.
		for (Iterator<YPM_Pricing_Rule> i = pricingRules.iterator(); i.hasNext();) {
			YPM_Pricing_Rule rule = i.next();
			// resolveValue turns a blank flag into ANY, so a rule with no item flag counts as a
			// non-item rule, and a blank manual flag counts as not manual.
			String itemRule = resolveValue(rule.getIs_Item_Rule());
			String manualRule = resolveValue(rule.getIs_Manual_Rule());
			
			// Evaluated for each rule with the same context and enterprise code; it affects only
			// the price type check further down.
			boolean areMultiplePriceTypesEnabled = YPMUtils.areMultiplePriceTypesEnabled(oCtx, priceable
					.getEnterprise_Code());
			
			

			// The free gift pass keeps a rule only when its flag is exactly Y, and the other
			// passes drop those rules, so a rule is returned by getRules or getFreeGiftRules but
			// never both.
			if (isFreeGiftRule
					&& (YFCObject.isVoid(rule.getIs_Free_Gift_Rule()) || !YFCObject.equals(rule.getIs_Free_Gift_Rule(), "Y"))) {
				i.remove();
			} else if (!isFreeGiftRule
					&& YFCObject.equals(rule.getIs_Free_Gift_Rule(), "Y")) {
				i.remove();
			} else if (!YFCObject.isVoid(rule.getCurrency())
					&& !YFCObject.equals(rule.getCurrency(), priceable
							.getCurrency())) {
				// A rule with a blank currency passes for any priceable currency; otherwise the
				// currencies must be equal.
				i.remove();
			} else if (!getAllCouponRules
					&& YFCObject.equals(rule.getIs_Coupon_Rule(), "Y")) {
				// The coupon and non-coupon passes keep disjoint sets: a rule stays only when
				// whether its coupon flag is Y agrees with getAllCouponRules.
				i.remove();
			} else if (getAllCouponRules
					&& !YFCObject.equals(rule.getIs_Coupon_Rule(), "Y")) {
				i.remove();
			} else if (!getAllCouponRules
					&& YFCObject.equals(rule.getIs_Coupon_Rule(), "Y")) {
				i.remove();
			} else if (getAllCouponRules
					&& !YFCObject.equals(rule.getIs_Coupon_Rule(), "Y")) {
				i.remove();
			} else if (isItemRule && !YFCObject.equals(itemRule, "Y")) {
				// The item flag must agree with the kind of lookup; a blank flag, read as ANY, is
				// kept only by non-item lookups.
				i.remove();
			} else if (!isItemRule && YFCObject.equals(itemRule, "Y")) {
				i.remove();
			}
			else if (!(priceable.suggestManualRuleAdjustments() || priceable.considerItemWithoutUnitPriceForPricingRules()) && 
					YFCObject.equals(manualRule, "Y")) {
				// Manual rules are dropped unless the priceable asks for manual adjustment
				// suggestions or considers items without a unit price.
				i.remove();
			}
			
			else if (!areMultiplePriceTypesEnabled && !(rule.getConfigurationTargetPriceTypeNames().contains(null))) {
				// When multiple price types are not enabled for the enterprise, a rule is kept
				// only if its configured target price type names include a null entry.
				i.remove();
			}
			else if(!YFCObject.isVoid(rule.getPayment_Type()) && ((!(priceable.considerItemWithoutUnitPriceForPricingRules())) && ((priceable
					.getPaymentTypeList().size() > 1) || (priceable
					.getPaymentTypeList().isEmpty())))) {
					// A rule tied to a payment type is dropped when the priceable has no payment
					// type or more than one, unless items without a unit price are considered. In
					// that case, with two payment types, neither this branch nor the next removes
					// the rule.
					i.remove();
				} 
			else if(!YFCObject.isVoid(rule.getPayment_Type()) && 
					((priceable.getPaymentTypeList().size() == 1) && !YFCObject.equals(rule.getPayment_Type(),
							priceable.getPaymentTypeList().get(0)
							.getPaymentType()))) {
				// With exactly one payment type the rule's type must equal it; for example, rule
				// type P1 against a single payment type P2 removes the rule.
				i.remove();
			}
			// Added to support seller level pricing
			else if(priceable.isPricingDataMaintainedAtSellerLevel() && 
					!YFCCommon.equals(rule.getSeller_Organization_Code(), priceable.getSeller_Organization_Code())){
				// When pricing data is kept at seller level, the rule's seller code must match the
				// priceable's seller code exactly.
				i.remove();
			}else if(!YFCObject.isVoid(rule.getSeller_Organization_Code()) &&
					(!YFCCommon.equals(rule.getSeller_Organization_Code(), priceable.getSeller_Organization_Code()))&&
					(!YFCCommon.equals(rule.getSeller_Organization_Code(), priceable.getPricingOrgCode()))){
				// Otherwise a rule with a seller code is kept if that code equals either the
				// priceable's seller or its pricing org; for rule seller S1, priceable seller S2
				// and pricing org S1 the rule stays. Rules without a seller code pass this step.
				i.remove();
			}else if(!isValidRuleBasedOnSellerAttributes(priceable,
					rule, !isItemRule)
					|| !isValidRuleBasedOnCustomerAttributes(priceable,
							rule, !isItemRule)) {
				
				// These messages are not guarded by isVerboseEnabled, so both checks run again for
				// every rule removed here.
				cat.verbose("!isValidRuleBasedOnSellerAttributes: " + (!isValidRuleBasedOnSellerAttributes(priceable,
						rule, !isItemRule)));
				cat.verbose("!isValidRuleBasedOnCustomerAttributes: " + (!isValidRuleBasedOnCustomerAttributes(priceable,
						rule, !isItemRule)));

				
				i.remove();
			}

		}
	}

	// didPreliminaryCachingChecks is true for non-item rules: then only non-customer-specific
	// assignments are read and the CustomerID test is skipped. For item rules every assignment is
	// read and its CustomerID is matched against the hierarchy. The rule is valid as soon as one
	// assignment passes; an empty assignment list returns the starting value, true for non-item
	// and false for item rules.
	private boolean isValidRuleBasedOnCustomerAttributes(IYPMPriceableEntity priceable, YPM_Pricing_Rule rule, boolean didPreliminaryCachingChecks) {
		List<YPM_Pricing_Rule_Assignment> customerAssignments;

		boolean validCustomerAssignment= didPreliminaryCachingChecks? true : false;

		customerAssignments = (didPreliminaryCachingChecks) ? rule
				.getNonCustomerSpecificAssignmentList(priceable.getEnterprise_Code())
				: rule.getPricingRuleAssignmentList(priceable.getEnterprise_Code()) ;


		List<String> oCustomerList = priceable.getCustomerHierarchyList();

		// The first hierarchy entry is taken as the direct customer; an empty hierarchy leaves it
		// null.
		String directCustomerAssignment = oCustomerList.isEmpty()? null: oCustomerList.get(0);


		for (YPM_Pricing_Rule_Assignment customerAssignment : customerAssignments) {
			validCustomerAssignment = true;

			String sCustomerID = (String) customerAssignment.getAttrForXMLName("CustomerID");

			// An assignment naming another customer is rejected unless it is marked Shareable Y
			// and that customer is in the hierarchy. With hierarchy [C1, P1], an assignment for P1
			// passes only when Shareable is Y, while one for C1 passes either way.
			if (!didPreliminaryCachingChecks &&  
					!YFCCommon.isVoid(sCustomerID) &&
					!YFCCommon.equals(sCustomerID, directCustomerAssignment) &&
					(!YFCCommon.equals(customerAssignment
							.getAttrForXMLName("Shareable"), "Y") || !oCustomerList.contains(sCustomerID))) {
				validCustomerAssignment = false;
				// Leaves the flag false, so if this was the last assignment the rule is invalid.
				continue;
			}

			String sAttrName;
			for (Iterator oMapIter = YPMDynamicAttributeUtils
			.getDynamicPricingRuleAssgnAttrs().iterator(); oMapIter
			.hasNext();) {
				sAttrName = (String) oMapIter.next();
				// CustomerID was handled above, so the attribute loop skips it.
				if (YFCObject.equals(sAttrName, "CustomerID")) {
					continue;
				}
				List attrValueList = priceable
				.getCustomerAttrValuesForAttrName(sAttrName);


				// A blank attribute on the assignment matches any value; a set value must be among
				// the priceable's values for that attribute.
				if (!YFCObject.isVoid(customerAssignment
						.getAttrForXMLName(sAttrName))
						&& !attrValueList.contains(customerAssignment
								.getAttrForXMLName(sAttrName))) {
					validCustomerAssignment = false;
					break;
				}
			}
			// Stops at the first assignment whose attributes all match.
			if(validCustomerAssignment) {
				break;
			}
		}
		return validCustomerAssignment;
	}


	// Like the customer check, but the starting value also depends on the upgrade flag: it is true
	// for non-item rules, and for item rules it is true only while the upgrade is not complete.
	private boolean isValidRuleBasedOnSellerAttributes(IYPMPriceableEntity priceable,
			YPM_Pricing_Rule rule, boolean didPreliminaryCachingChecks) {
		List<YPM_Pricing_Rule_Seller_Assignment> sellerAssignments;
		boolean validSellerAssignment= didPreliminaryCachingChecks? true : !pricingUpgradeCompleted? true : false;

		sellerAssignments = (didPreliminaryCachingChecks) ? rule
		.getNonSellerSpecificSellerAssignmentList(priceable.getEnterprise_Code()) : rule.getPricingRuleSellerAssignmentList(priceable.getEnterprise_Code()) ;
		
		// Without a seller code no assignment is examined, so after the upgrade an item rule
		// priced for a priceable without a seller returns false and filterCachedRules removes it.
		if(YFCCommon.isVoid(priceable.getSeller_Organization_Code())){
			return validSellerAssignment;
		}

		for (YPM_Pricing_Rule_Seller_Assignment sellerAssignment : sellerAssignments) {
			validSellerAssignment = true;

			String sAttrName;
			List attrValueList;

			for (Iterator oMapIter = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs().iterator(); oMapIter.hasNext();) {
				sAttrName = (String) oMapIter.next();
				attrValueList = priceable.getSellerAttrValuesForAttrName(sAttrName);

				// No attribute name is skipped here, unlike the price list seller check.
				if (!YFCObject.isVoid(sellerAssignment.getAttrForXMLName(sAttrName))
						&& !attrValueList.contains(sellerAssignment.getAttrForXMLName(sAttrName))) {
					validSellerAssignment = false;
					break;
				}               
			}
			if(validSellerAssignment) {
				break;
			}
		}
		return validSellerAssignment;
	}


	// Wraps the customer attribute terms and the customer hierarchy terms in one &( ... ) group;
	// attribute terms come first because the hierarchy helper starts each of its terms with |.
	public void appendCachePricingAssignmentPromotionQryClause(IYPMPriceableEntity priceable, StringBuilder pricingcacheAsnmtQry, boolean isItemRule) {

		pricingcacheAsnmtQry.append(Token.AND.symbol).append(Token.LPAREN.symbol);

		appendDynamicCustomerAttributePromotionQuery(pricingcacheAsnmtQry, priceable, isItemRule);

		appendCustomerHierarchyPromotionQuery(pricingcacheAsnmtQry, priceable, isItemRule);

		pricingcacheAsnmtQry.append(Token.RPAREN.symbol);
	}

	// Header version of the group above; its terms carry no item segment.
	public void appendCachePricingAssignmentHeaderQryClause(IYPMPriceableEntity priceable, StringBuilder pricingcacheAsnmtQry) {

		pricingcacheAsnmtQry.append(Token.AND.symbol).append(Token.LPAREN.symbol);

		appendDynamicCustomerAttributeHeaderQuery(pricingcacheAsnmtQry, priceable);

		appendCustomerHierarchyHeaderQuery(pricingcacheAsnmtQry, priceable);

		pricingcacheAsnmtQry.append(Token.RPAREN.symbol);
	}


	// firstRecord keeps a | from being written before the very first term, so terms from different
	// attributes chain as alternatives. For attribute A with values a1 and a2, enterprise E and an
	// item lookup, the output is ('A'='E->a1->Y')|('A'='E->a2->Y').
	private void appendDynamicCustomerAttributePromotionQuery(StringBuilder priceRuleCacheAsnmtQry, IYPMPriceableEntity priceable, boolean isItemRule) {
		String sAttrName;
		boolean firstRecord = true;
		for (Iterator oMapIter = YPMDynamicAttributeUtils.getDynamicPricingRuleAssgnAttrs().iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			List attrValueList = priceable.getCustomerAttrValuesForAttrName(sAttrName);

			if (!attrValueList.isEmpty() && !firstRecord) {
				priceRuleCacheAsnmtQry.append(Token.OR.symbol);
			}
			for (Iterator oMapIter1 = attrValueList.iterator(); oMapIter1.hasNext();) {
				firstRecord = false;
				Object object = oMapIter1.next();
				priceRuleCacheAsnmtQry.append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append(sAttrName)
				.append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code())
				.append("->").append(object).append("->").append(isItemRule ? "Y" : "N").append(Token.SQUOTE.symbol);
				if (oMapIter1.hasNext()) {
					priceRuleCacheAsnmtQry.append(Token.RPAREN.symbol).append(Token.OR.symbol);
				} else {
					priceRuleCacheAsnmtQry.append(Token.RPAREN.symbol);
				}
			}
		}
	}

	private void appendDynamicCustomerAttributeHeaderQuery(StringBuilder priceRuleCacheAsnmtQry, IYPMPriceableEntity priceable) {
		String sAttrName;
		boolean firstRecord = true;
		for (Iterator oMapIter = YPMDynamicAttributeUtils.getDynamicPricingRuleAssgnAttrs().iterator(); oMapIter.hasNext();) {
			sAttrName = (String) oMapIter.next();
			List attrValueList = priceable.getCustomerAttrValuesForAttrName(sAttrName);

			if (!attrValueList.isEmpty() && !firstRecord) {
				priceRuleCacheAsnmtQry.append(Token.OR.symbol);
			}
			for (Iterator oMapIter1 = attrValueList.iterator(); oMapIter1.hasNext();) {
				firstRecord = false;
				Object object = oMapIter1.next();
				priceRuleCacheAsnmtQry.append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append(sAttrName)
				.append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code())
				.append("->").append(object).append(Token.SQUOTE.symbol);
				if (oMapIter1.hasNext()) {
					priceRuleCacheAsnmtQry.append(Token.RPAREN.symbol).append(Token.OR.symbol);
				} else {
					priceRuleCacheAsnmtQry.append(Token.RPAREN.symbol);
				}
			}
		}
	}

	// Adds alternatives for the customer and its ancestors. The first entry, which
	// isValidRuleBasedOnCustomerAttributes treats as the direct customer, gets two terms with N
	// and Y in the third segment; later entries get only the Y term. For hierarchy [C1, P1],
	// enterprise E and a non-item lookup:
	// |('CustomerID'='E->C1->N->N')|('CustomerID'='E->C1->Y->N')|('CustomerID'='E->P1->Y->N').
	private void appendCustomerHierarchyPromotionQuery(StringBuilder priceRulecacheAsnmtQry, IYPMPriceableEntity priceable, boolean isItemRule) {

		List<String> hierarchyCustomerList = priceable.getCustomerHierarchyList();
		Iterator<String> iter;
		String childCustomer;

		if (!hierarchyCustomerList.isEmpty()) {
			iter = hierarchyCustomerList.iterator();

			// The empty check above guarantees that this first next() has an element.
			childCustomer = iter.next();

			priceRulecacheAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("CustomerID")
			.append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code())
			.append("->").append(childCustomer).append("->").append("N").append("->").append(isItemRule ? "Y" : "N")
			.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol).append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("CustomerID").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code()).append("->").append(childCustomer).append("->").append("Y").append("->").append(isItemRule ? "Y" : "N")
			.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);



			while (iter.hasNext()) {
				childCustomer = iter.next();
				priceRulecacheAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("CustomerID").append(Token.SQUOTE.symbol)
				.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code()).append("->").append(childCustomer).append("->").append("Y").append("->").append(isItemRule ? "Y" : "N")
				.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
			}

		}
	}
	
	// Header counterpart without the item segment; hierarchy [C1, P1] under enterprise E gives
	// |('CustomerID'='E->C1->N')|('CustomerID'='E->C1->Y')|('CustomerID'='E->P1->Y').
	private void appendCustomerHierarchyHeaderQuery(StringBuilder priceRulecacheAsnmtQry, IYPMPriceableEntity priceable) {

		List<String> hierarchyCustomerList = priceable.getCustomerHierarchyList();
		Iterator<String> iter;
		String childCustomer;

		if (!hierarchyCustomerList.isEmpty()) {
			iter = hierarchyCustomerList.iterator();

			childCustomer = iter.next();

			priceRulecacheAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("CustomerID")
			.append(Token.SQUOTE.symbol).append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code())
			.append("->").append(childCustomer).append("->").append("N").append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol)
			.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("CustomerID").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code()).append("->").append(childCustomer).append("->").append("Y")
			.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
			

			while (iter.hasNext()) {
				childCustomer = iter.next();
				priceRulecacheAsnmtQry.append(Token.OR.symbol).append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol).append("CustomerID").append(Token.SQUOTE.symbol)
				.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getEnterprise_Code()).append("->").append(childCustomer).append("->").append("Y")
				.append(Token.SQUOTE.symbol).append(Token.RPAREN.symbol);
			}

		}
	}

	

	// Turns a flag into comparable text: blank becomes ANY, numbers take their string form, dates
	// use the database timestamp format, and anything else uses toString. Callers compare the
	// result with Y, so ANY counts as not Y.
	private String resolveValue(Object value) {

		if (YFCObject.isVoid(value)) {
			return "ANY";
		}

		if (value instanceof Number) {
			return value + "";
		} else if (value instanceof Date) {
			return YFCEntityDBHome.formatTimestamp((Date) value);
		}

		return value.toString();

	}

	// Returns whether the promotion rule cache holds a rule with this rule's key, by querying the
	// single term 'PricingRuleKey'='K'; no other condition is checked.
	public boolean getIfPricingCacheRefreshRequired(
			YPM_Pricing_Rule pricingRule) {
		

		StringBuilder pricingRuleQuery = new StringBuilder();
		YPMPromotionRulesCacheManager cacheManager = YPMPromotionRulesCacheManager
		.getInstance();
		
		pricingRuleQuery.append(Token.SQUOTE.symbol).append("PricingRuleKey").append(Token.SQUOTE.symbol)
		.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(pricingRule.getPricing_Rule_Key()).append(Token.SQUOTE.symbol);
				

		List<YPM_Pricing_Rule> pricingRules = cacheManager
		.getPromotionRules(pricingRuleQuery.toString());
		
		if(!pricingRules.isEmpty()){
			return true;
		}else{
			return false;
		}
	}
	
	// Same presence test for price list headers, keyed on 'PricelistHeaderKey'.
	public boolean getIfPriceListCacheRefreshRequired(YPM_Pricelist_Header listHeader) {
		StringBuilder priceListHeaderQuery = new StringBuilder();
		YPMPricingHeaderCacheManager cacheManager = YPMPricingHeaderCacheManager
		.getInstance();
		
		priceListHeaderQuery.append(Token.SQUOTE.symbol).append("PricelistHeaderKey").append(Token.SQUOTE.symbol)
		.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(listHeader.getPricelist_Header_Key()).append(Token.SQUOTE.symbol);


		List<YPM_Pricelist_Header> pricelist = cacheManager
		.getPricingHeaderList(priceListHeaderQuery.toString());
		
		if(!pricelist.isEmpty()){
			return true;
		}else{
			return false;
		}
	}

	// For pricing org ORG1 and coupons CP1 and CP2 the expression is
	// ('YPM_Pricing_Rule'='ORG1->Y->Y'|'YPM_Pricing_Rule'='ORG1->Y->N')&('YPM_CACHE_COUPONS'='CP1'|'YPM_CACHE_COUPONS'='CP2'),
	// so both item and non-item coupon rules qualify. Afterwards only seller codes are filtered;
	// coupon, item and currency flags are not rechecked.
	public List<YPM_Pricing_Rule> getCouponRules(
			List<YPMPricingCouponLine> couponToLoadList, IYPMPriceableEntity priceable) {

		StringBuilder couponQuery = new StringBuilder();
		YPMPromotionRulesCacheManager cacheManager = YPMPromotionRulesCacheManager
		.getInstance();

		// An empty coupon list skips the cache and returns a new empty list.
		if (!couponToLoadList.isEmpty()) {

			couponQuery
			.append(Token.LPAREN.symbol).append(Token.SQUOTE.symbol)
			.append("YPM_Pricing_Rule").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol)
			.append(priceable.getPricingOrgCode()).append("->").append("Y")
			.append("->").append("Y").append(Token.SQUOTE.symbol).append(Token.OR.symbol)
			.append(Token.SQUOTE.symbol).append(
					"YPM_Pricing_Rule").append(Token.SQUOTE.symbol)
			.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(
					priceable.getPricingOrgCode()).append("->").append(
					"Y").append("->").append("N").append(Token.SQUOTE.symbol)
					.append(Token.RPAREN.symbol);
			couponQuery.append(Token.AND.symbol).append(Token.LPAREN.symbol);

			for (Iterator<YPMPricingCouponLine> iterator = couponToLoadList
					.iterator(); iterator.hasNext();) {

				YPMPricingCouponLine coupon = iterator.next();

				couponQuery.append(Token.SQUOTE.symbol)
						.append("YPM_CACHE_COUPONS")
						.append(Token.SQUOTE.symbol).append(Token.EQ.symbol)
						.append(Token.SQUOTE.symbol)
						.append(coupon.getCoupon_Id()).append(Token.SQUOTE.symbol);

				// The last coupon closes the group opened after the & instead of adding another |.
				if (iterator.hasNext()) {
					couponQuery.append(Token.OR.symbol);
				} else {
					couponQuery.append(Token.RPAREN.symbol);
				}

			}

			List<YPM_Pricing_Rule> pricingRules = cacheManager
					.getPromotionRules(couponQuery.toString());

			if (cat.isVerboseEnabled()) {
				cat.verbose("CouponRules size: " + pricingRules.size());
			}

			if (!pricingRules.isEmpty()) {

				filterCachedCouponRules(pricingRules, priceable);

				if (cat.isVerboseEnabled()) {
					cat.verbose("Filtered CouponRules size: "
							+ pricingRules.size());
				}

			}

			return pricingRules;
		}

		return new ArrayList<YPM_Pricing_Rule>();
	}


	/**
	 * @param pricingRules
	 * @param priceable
	 */
	private void filterCachedCouponRules(List<YPM_Pricing_Rule> pricingRules,
			IYPMPriceableEntity priceable) {

		// Applies the same seller-code checks as filterCachedRules, removing entries through
		// Iterator.remove.
		for (Iterator<YPM_Pricing_Rule> i = pricingRules.iterator(); i.hasNext();) {

			YPM_Pricing_Rule rule = i.next();

			// Without seller-level data, a rule with a seller code survives only if it matches the
			// priceable's seller or pricing org, and a blank seller code always survives. With
			// seller-level data the codes must match exactly.
			if(!priceable.isPricingDataMaintainedAtSellerLevel()){
				if(!YFCObject.isVoid(rule.getSeller_Organization_Code()) 
						&& ((!YFCCommon.equals(rule.getSeller_Organization_Code(), priceable.getSeller_Organization_Code())) && 
								(!YFCCommon.equals(rule.getSeller_Organization_Code(), priceable.getPricingOrgCode())))){
					i.remove();
					
				}
			} else if(!YFCCommon.equals(rule.getSeller_Organization_Code(), priceable.getSeller_Organization_Code())){
				i.remove();
			}
		}
	}


	// Matches headers by pricing org and currency, for example 'YPM_Pricelist_Header'='ORG1->USD',
	// ANDed with the customer assignment group. The seller clause is added only when pricing data
	// is not kept at seller level; at seller level the filter instead demands an exact seller
	// match.
	public List<YPM_Pricelist_Header> getPriceListHeader(YFSContext oCtx, IYPMPriceableEntity priceable) {
		StringBuilder priceListHeaderQuery = new StringBuilder();
		YPMPricingHeaderCacheManager cacheManager = YPMPricingHeaderCacheManager
		.getInstance();

		priceListHeaderQuery.append(Token.SQUOTE.symbol).append("YPM_Pricelist_Header").append(Token.SQUOTE.symbol)
		.append(Token.EQ.symbol).append(Token.SQUOTE.symbol).append(priceable.getPricingOrgCode())
		.append("->").append(priceable.getCurrency()).append(Token.SQUOTE.symbol);

		appendCachePricingAssignmentHeaderQryClause(priceable, priceListHeaderQuery);
		
		//Seller pricing appends
		if(!priceable.isPricingDataMaintainedAtSellerLevel()) {
			if(!YFCCommon.isVoid(priceable.getSeller_Organization_Code())){
				appendPricingSellerAssignmentHeaderQryClause(priceable, priceListHeaderQuery);	
			}else{
				appendPricingWithGlobalSellerAssignmentHeaderQryClause(priceable, priceListHeaderQuery);
			}
		}	

		List<YPM_Pricelist_Header> priceListHeaderList = cacheManager
				.getPricingHeaderList(priceListHeaderQuery.toString());

		if (cat.isVerboseEnabled()) {
			cat.verbose("pricinglistHeader size: " + priceListHeaderList.size());
		}

		// The filter removes entries from the returned list through Iterator.remove, so the list
		// must support removal.
		if (!priceListHeaderList.isEmpty()) {
			filterCachedPriceListHeader(priceListHeaderList, priceable);

			if (cat.isVerboseEnabled()) {
				cat.verbose("Filtered pricinglistHeader size: "
						+ priceListHeaderList.size());
			}
		}
		return priceListHeaderList;
		
	}
	
	/** Return the bounds of the 30-day interval that contains the given date.
     @param pricingDate the date to look up
     @return a List containing, in order: the interval start shifted forward by one day,
      and the interval end **/

	 public static List<YTimestamp> getDateIntervalForADate(YTimestamp pricingDate) {
		 // 2592000000 ms is 30 days of 86400000 ms. Intervals are counted from time zero of
		 // getTime(), not from the given date, and the long division already drops the remainder
		 // before Math.floor sees it.
		 long daysInMillis = 2592000000L;
		
		 // First, figure out the beginning of the day 
		 YTimestamp t = YTimestamp.newTimestamp(pricingDate);
		
		 // Working from the start of the day puts every time within one day into the same
		 // interval.
		 t.setBeginOfDay();
		
		 // Calculate the number of the 30-day interval
		 double dateInterval = Math.floor(t.getTime() / daysInMillis);
		
		 // Then, multiply back to get the start of the interval
		 long startDate = (long) (dateInterval * daysInMillis);
		 // Example: a start of day at 5443200000 ms divides to interval 2, so the interval starts
		 // at 5184000000 and ends at 7776000000; after the shift below, the returned start is
		 // 5270400000.
		 long endDate = startDate + daysInMillis;
		
		 // Move the start forward by one day
		 startDate += 86400000L;
		
		 // The list always has two entries: the shifted start first, the end second.
		 List<YTimestamp> dateList = new ArrayList<YTimestamp>(2);
		 dateList.add(YTimestamp.newTimestamp(startDate));
		 dateList.add(YTimestamp.newTimestamp(endDate));
		
		 return dateList;
	 }


	/**
	 * @param priceListHeaderList
	 * @param priceable
	 */
	private void filterCachedPriceListHeader(
			List<YPM_Pricelist_Header> priceListHeaderList, IYPMPriceableEntity priceable) {

		// Seller-level data needs an exact seller match. Otherwise the header's seller must equal
		// the priceable's seller or pricing org, and only then are its seller and customer
		// attribute assignments checked.
		for (Iterator<YPM_Pricelist_Header> i = priceListHeaderList.iterator(); i.hasNext();) {

			YPM_Pricelist_Header priceListHeader = i.next();
			
			
			if(priceable.isPricingDataMaintainedAtSellerLevel()){
				
				//If Pricing data is maintained at seller level.
				if(!YFCCommon.equals(priceListHeader.getSeller_Organization_Code(), priceable.getSeller_Organization_Code())){
					
					i.remove();
					
				} 				
			}
			else{				
				if((!YFCCommon.equals(priceListHeader.getSeller_Organization_Code(), priceable.getSeller_Organization_Code())) && 
						(!YFCCommon.equals(priceListHeader.getSeller_Organization_Code(), priceable.getPricingOrgCode()))){
					i.remove();
				} else if(!isValidPriceListHeaderBasedOnSellerAttributes(priceable, priceListHeader) ||
						!isValidPriceListRuleBasedOnCustomerAttributes(priceable, priceListHeader)){
					i.remove();
				}
				
			}
		}
		
	}

	// Starts true, so a header without non-customer-specific assignments is valid; otherwise at
	// least one assignment must match every set attribute from the price list attribute set.
	// CustomerID is skipped, as in the rule check.
	private boolean isValidPriceListRuleBasedOnCustomerAttributes(IYPMPriceableEntity priceable,
			YPM_Pricelist_Header priceListHeader) {
		List<YPM_Pricelist_Assignment> customerAssignments;
		boolean validCustomerAssignment= true;
		customerAssignments = priceListHeader
				.getNonCustomerSpecificAssignmentList(priceable.getEnterprise_Code());
		

		for (YPM_Pricelist_Assignment customerAssignment : customerAssignments) {
			validCustomerAssignment = true;

			String sAttrName;
			for (Iterator oMapIter = YPMDynamicAttributeUtils
			.getDynamicPricelistAssgnAttrs().iterator(); oMapIter
			.hasNext();) {
				sAttrName = (String) oMapIter.next();
				if (YFCObject.equals(sAttrName, "CustomerID")) {
					continue;
				}
				List attrValueList = priceable
				.getCustomerAttrValuesForAttrName(sAttrName);
				if (!YFCObject.isVoid(customerAssignment
						.getAttrForXMLName(sAttrName))
						&& !attrValueList.contains(customerAssignment
								.getAttrForXMLName(sAttrName))) {
					validCustomerAssignment = false;
					break;
				}
			}
			if(validCustomerAssignment) {
				break;
			}
		}
		return validCustomerAssignment;
	}

	// Same approach for seller assignments, using the rule seller attribute set and starting from
	// true, so a header with no such assignments passes.
	private boolean isValidPriceListHeaderBasedOnSellerAttributes(IYPMPriceableEntity priceable,
			YPM_Pricelist_Header priceListHeader) {
		List<YPM_Pricelist_Seller_Assignment> sellerAssignments;
		boolean validSellerAssignment= true;
		
		
		sellerAssignments = priceListHeader
		.getNonSellerSpecificSellerAssignmentList(priceable.getEnterprise_Code());

		
		for (YPM_Pricelist_Seller_Assignment sellerAssignment : sellerAssignments) {
			validSellerAssignment = true;
			

			String sAttrName;
			List attrValueList;
			
			for (Iterator oMapIter = YPMDynamicAttributeUtils
			.getDynamicPricingRuleSellerAssgnAttrs().iterator(); oMapIter
			.hasNext();) {
				sAttrName = (String) oMapIter.next();
				// SellerOrganizationCode is skipped because filterCachedPriceListHeader compares
				// the header's seller code before it calls this check.
				if (YFCObject.equals(sAttrName, "SellerOrganizationCode")) {
					continue;
				}
				attrValueList = priceable
				.getSellerAttrValuesForAttrName(sAttrName);
				
				if (!YFCObject.isVoid(sellerAssignment
						.getAttrForXMLName(sAttrName))
						&& !attrValueList.contains(sellerAssignment
								.getAttrForXMLName(sAttrName))) {
					validSellerAssignment = false;
					break;
				}               
			}
			if(validSellerAssignment) {
				break;
			}
		}
		return validSellerAssignment;
	}

	


	
}
