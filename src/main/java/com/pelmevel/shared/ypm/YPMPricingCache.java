package com.pelmevel.shared.ypm;

import com.pelmevel.shared.dbclasses.YPM_Price_TypeDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbi.YPM_Price_Type;
import com.pelmevel.shared.dbi.YPM_Pricelist_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfs.core.YFSSystem;
import com.pelmevel.ypm.business.pricingRule.customdb.YPM_Pricing_RuleCustomDBHomeImpl;
import com.pelmevel.ypm.config.YPMPricingHeaderCacheManager;
import com.pelmevel.ypm.config.YPMPromotionRulesCacheManager;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pricing cache returned by YPMFactory.getCache: price types and price list headers read from
 * the database, kept for the transaction. A price list header is one instance per key within the
 * cache, so headers found by key, by name or by criteria, and the headers of the assignments, can be
 * compared by identity. Look-ups that find nothing are not remembered. The price list headers of a
 * search are remembered per query text; the pricing date is part of that text (as the 30-day window
 * the search asks for), and callers check the exact date.
 */
public class YPMPricingCache {

	/**
	 * Only register adds to this map, which keeps one header instance per key for identity
	 * comparison.
	 */
	private final Map<String, YPM_Pricelist_Header> headersByKey = new HashMap<String, YPM_Pricelist_Header>();

	/**
	 * Keyed "organization|seller|name". A null seller becomes the text "null", so a search without
	 * a seller is cached apart from one with a seller.
	 */
	private final Map<String, YPM_Pricelist_Header> headersByName = new HashMap<String, YPM_Pricelist_Header>();

	/**
	 * Keyed by the header query text plus the assignment clause. Its maps and lists are never
	 * handed out; callers get copies.
	 */
	private final Map<String, Map<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>>> headersByCriteria = new HashMap<String, Map<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>>>();

	/**
	 * Keys carry a "K|" or "N|" prefix, so a key look-up and a name look-up never collide.
	 */
	private final Map<String, YPM_Price_Type> priceTypes = new HashMap<String, YPM_Price_Type>();

	/**
	 * The price list header with the key, or when the key is void the one with the name in the
	 * pricing organization (and seller, when given). Null when there is none.
	 */
	public YPM_Pricelist_Header getPricelistHeader(YFSContext ctx, String sPricelistHeaderKey, String sPricelistName,
			String sOrganizationCode, String sSellerOrganizationCode) {
		YPM_Pricelist_HeaderDBHome home = YPM_Pricelist_HeaderDBHome.getInstance();
		if (!YFCObject.isVoid(sPricelistHeaderKey)) {
			YPM_Pricelist_Header header = headersByKey.get(sPricelistHeaderKey);
			if (header == null) {
				// A key that finds no row is not remembered, so every call with it queries again.
				header = register(home.selectWithPK(ctx, sPricelistHeaderKey));
			}
			return header;
		}
		// With neither key nor name there is nothing to search by, so no query runs.
		if (YFCObject.isVoid(sPricelistName)) {
			return null;
		}
		String nameKey = sOrganizationCode + "|" + sSellerOrganizationCode + "|" + sPricelistName;
		YPM_Pricelist_Header header = headersByName.get(nameKey);
		if (header == null) {
			PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
			qry.appendString(home.getColumnName("PricelistName"), "=", sPricelistName);
			qry.appendAND().appendString(home.getColumnName("OrganizationCode"), "=", sOrganizationCode);
			// Without a seller the query does not filter on seller.
			if (!YFCObject.isVoid(sSellerOrganizationCode)) {
				qry.appendAND().appendString(home.getColumnName("SellerOrganizationCode"), "=", sSellerOrganizationCode);
			}
			// register swaps in an instance already cached by key, so the name map and the key map
			// hold the same object.
			header = register(home.selectWithWhere(ctx, qry));
			if (header != null) {
				headersByName.put(nameKey, header);
			}
		}
		return header;
	}

	private YPM_Pricelist_Header register(YPM_Pricelist_Header header) {
		if (header == null) {
			return null;
		}
		// putIfAbsent keeps the first instance read for a key; a later read of the same row is
		// replaced by it.
		YPM_Pricelist_Header cached = headersByKey.putIfAbsent(header.getPricelist_Header_Key(), header);
		return cached == null ? header : cached;
	}

	/**
	 * The price type with the key, or when the key is void the one with the name in the
	 * organization. Null when there is none.
	 */
	public YPM_Price_Type getPriceType(YFSContext ctx, String sPriceTypeKey, String sOrganizationCode, String sPriceTypeName) {
		YPM_Price_TypeDBHome home = YPM_Price_TypeDBHome.getInstance();
		boolean byKey = !YFCObject.isVoid(sPriceTypeKey);
		// For example, key "PT1" gives "K|PT1", and organization "ORG" with name "LIST" gives
		// "N|ORG|LIST".
		String cacheKey = byKey ? "K|" + sPriceTypeKey : "N|" + sOrganizationCode + "|" + sPriceTypeName;
		YPM_Price_Type priceType = priceTypes.get(cacheKey);
		if (priceType == null) {
			if (byKey) {
				priceType = home.selectWithPK(ctx, sPriceTypeKey);
			} else if (!YFCObject.isVoid(sPriceTypeName)) {
				PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
				qry.appendString(home.getColumnName("OrganizationCode"), "=", sOrganizationCode);
				qry.appendAND().appendString(home.getColumnName("PriceTypeName"), "=", sPriceTypeName);
				priceType = home.selectWithWhere(ctx, qry);
			}
			if (priceType != null) {
				priceTypes.put(cacheKey, priceType);
			}
		}
		return priceType;
	}

	/**
	 * Whether price list searches may use the price list header cache: unless it is switched off
	 * (or not loaded). The header cache holds headers of every date, so the pricing date does not
	 * matter.
	 */
	public boolean isPriceListHeaderCachingEnabled(YFSContext ctx, YTimestamp pricingDate) {
		return !YPMUtils.isPriceListHeaderCachingDisabled(ctx);
	}

	/**
	 * The price list headers that meet the header clause, have an assignment that meets the
	 * assignment clause and a seller assignment that meets the seller assignment clause (when given),
	 * each with its assignments that meet the assignment clause. When a header list is given (from the
	 * header cache) only those headers qualify. The mode (best match rules) is applied by the caller,
	 * as is the exact pricing date. The map is the caller's to change.
	 */
	public Map<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>> getPricelistHeaderMapForCriteria(YFSContext ctx,
			PLTQueryBuilder plWhere, PLTQueryBuilder plaQry, PLTQueryBuilder plsaQry, int nMode,
			List<YPM_Pricelist_Header> plhList, YTimestamp pricingDate) {
		YPM_Pricelist_HeaderDBHome plhHome = YPM_Pricelist_HeaderDBHome.getInstance();
		YPM_Pricelist_AssignmentDBHome plaHome = YPM_Pricelist_AssignmentDBHome.getInstance();
		Map<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>> result = new LinkedHashMap<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>>();
		// An empty list from the header cache means no header can qualify, so no query runs. A
		// null list means no restriction.
		if (plhList != null && plhList.isEmpty()) {
			return result;
		}

		PLTQueryBuilder qry = new PLTQueryBuilder(plhHome, true);
		qry.appendQueryBuilder(plWhere);
		// The header needs at least one assignment meeting the clause, or any assignment when
		// there is no clause.
		qry.appendAND().append(" EXISTS ( SELECT '1' FROM YPM_PRICELIST_ASSIGNMENT ").appendWHERE();
		if (plaQry != null && plaQry.hasQueryAdded()) {
			qry.appendQueryBuilder(plaQry).appendAND();
		}
		qry.append(" YPM_PRICELIST_ASSIGNMENT.PRICELIST_HDR_KEY = YPM_PRICELIST_HDR.PRICELIST_HDR_KEY ) ");
		if (plsaQry != null && plsaQry.hasQueryAdded()) {
			String sJoin = " YPM_PRICELIST_HDR.PRICELIST_HDR_KEY = YPM_PRCLST_SLR_ASSNMNT.PRICELIST_HDR_KEY ";
			// The parentheses keep the upgrade OR below inside this single AND condition.
			qry.appendAND().appendOpenParenthesis().append(" EXISTS ( SELECT '1' FROM YPM_PRCLST_SLR_ASSNMNT ")
					.appendWHERE().appendQueryBuilder(plsaQry).appendAND().append(sJoin).append(" ) ");
			// As in the search without cache: until the pricing upgrade is complete, price lists
			// without any seller assignment qualify too.
			String sUpgradeComplete = YFSSystem.getProperty("yfs.pricing.upgrade.complete");
			// An unset property or "N" counts as not complete; any other value drops the fallback.
			if (YFCObject.isVoid(sUpgradeComplete) || YFCUtils.equals(sUpgradeComplete, "N")) {
				qry.appendOR().append(" NOT EXISTS ( SELECT '1' FROM YPM_PRCLST_SLR_ASSNMNT WHERE").append(sJoin).append(" ) ");
			}
			qry.appendCloseParenthesis();
		}
		if (plhList != null) {
			String[] keys = new String[plhList.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = plhList.get(i).getPricelist_Header_Key();
			}
			// The key list becomes part of the query text, and so part of the cache key.
			qry.appendAND().appendStringForIN(plhHome.getColumnName("PricelistHeaderKey"), keys);
		}

		// Two searches share a result only when these texts match exactly. The seller clause
		// counts through the header query text.
		String cacheKey = qry.getReadableWhereClause() + "|" + (plaQry == null ? "" : plaQry.getReadableWhereClause());
		Map<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>> cached = headersByCriteria.get(cacheKey);
		if (cached == null) {
			cached = new LinkedHashMap<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>>();
			Map<String, List<YPM_Pricelist_Assignment>> assignmentsByKey = new HashMap<String, List<YPM_Pricelist_Assignment>>();
			// Integer.MAX_VALUE means no row limit.
			for (YPM_Pricelist_Header header : plhHome.listWithWhere(ctx, qry, Integer.MAX_VALUE)) {
				// Registered, so the result holds the same instances that the key and name
				// look-ups return.
				header = register(header);
				List<YPM_Pricelist_Assignment> assignments = new ArrayList<YPM_Pricelist_Assignment>();
				cached.put(header, assignments);
				assignmentsByKey.put(header.getPricelist_Header_Key(), assignments);
			}
			// Skipped when no header qualified, since the IN list would have no keys.
			if (!assignmentsByKey.isEmpty()) {
				// The assignment clause is applied again, so each header comes back only with the
				// assignments that met it.
				PLTQueryBuilder aqry = new PLTQueryBuilder(plaHome, true);
				if (plaQry != null && plaQry.hasQueryAdded()) {
					aqry.appendQueryBuilder(plaQry).appendAND();
				}
				aqry.appendStringForIN(plaHome.getColumnName("PricelistHeaderKey"),
						assignmentsByKey.keySet().toArray(new String[0]));
				for (YPM_Pricelist_Assignment assignment : plaHome.listWithWhere(ctx, aqry, Integer.MAX_VALUE)) {
					// Every key in the IN list was put into headersByKey by register, so each
					// assignment links to the cached header instance.
					assignment.setPricelist_Header(headersByKey.get(assignment.getPricelist_Header_Key()));
					assignmentsByKey.get(assignment.getPricelist_Header_Key()).add(assignment);
				}
			}
			// An empty result is cached as well, so repeating the same query text runs no query.
			headersByCriteria.put(cacheKey, cached);
		}
		// The map and each list are copied, so the caller can change them without touching the
		// cache. The headers and assignments themselves are shared.
		for (Map.Entry<YPM_Pricelist_Header, List<YPM_Pricelist_Assignment>> entry : cached.entrySet()) {
			result.put(entry.getKey(), new ArrayList<YPM_Pricelist_Assignment>(entry.getValue()));
		}
		return result;
	}

	/**
	 * Applies the RefreshCache setting of a manage API: unless it is "N", what this cache, the
	 * promotion rule cache and the pricelist header cache hold is dropped, so the data being changed
	 * is read again afterwards.
	 */
	public void updateRefreshCache(YFSContext ctx, String sRefreshCache) {
		// Any value other than "N" clears, including null and empty.
		if (!YFCUtils.equals(sRefreshCache, "N")) {
			headersByKey.clear();
			headersByName.clear();
			headersByCriteria.clear();
			priceTypes.clear();
			YPMPromotionRulesCacheManager.getInstance().refresh();
			YPMPricingHeaderCacheManager.getInstance().refresh();
		}
	}

	/**
	 * The pricing rule the input names (by PricingRuleKey, by OrganizationCode and PricingRuleName,
	 * or by its Coupon), as XML shaped by the template; null when there is no such rule. Always read
	 * from the database, since the details API shows the stored rule.
	 */
	public YFCDocument getPricingRuleDetails(YFSContext ctx, YFCDocument inDoc, YFCElement template) {
		YPM_Pricing_Rule rule = YPM_Pricing_RuleCustomDBHomeImpl.getInstance().selectWithKey(ctx, inDoc.getDocumentElement());
		if (rule == null) {
			return null;
		}
		// The output document takes the input's locale.
		YFCDocument outDoc = YFCDocument.createDocument(inDoc.getLocale());
		outDoc.appendChild(rule.getXML(outDoc, template));
		return outDoc;
	}
}
