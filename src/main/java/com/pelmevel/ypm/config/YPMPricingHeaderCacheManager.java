package com.pelmevel.ypm.config;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The price list header cache: every header, indexed under the keys the queries of
 * YPMCacheExecutionManager use: YPM_Pricelist_Header = org->currency, PricelistHeaderKey = key;
 * per customer assignment of enterprise E, CustomerID = E->customer->shareable, one without a
 * customer matching every customer term of E and an empty customer group; per seller assignment,
 * YPM_Pricing_Seller_Assignment = E->ANY... when it sets none of the seller attributes, else
 * attribute = E->value; a header with no seller assignment is ANY->ANY... . The answers only
 * narrow the headers that the price list search then reads with its own conditions. Switched off
 * by yfs.pricelistheader.cache.disabled.
 */
public class YPMPricingHeaderCacheManager extends YPMCacheManagerBase<YPM_Pricelist_Header> {

	private static final YPMPricingHeaderCacheManager _instance = new YPMPricingHeaderCacheManager();

	private YPMPricingHeaderCacheManager() {
	}

	public static YPMPricingHeaderCacheManager getInstance() {
		return _instance;
	}

	/**
	 * @return A new list of the headers matching the query.
	 */
	public List<YPM_Pricelist_Header> getPricingHeaderList(String query) {
		return query(query);
	}

	/**
	 * Loads the headers unless the cache is switched off.
	 *
	 * @return Whether the headers are held in the cache.
	 */
	public boolean isPriceListLoadedInCache() {
		if (isCacheDisabled()) {
			return false;
		}
		// getIndex keeps the index only when the settings allow, so isLoaded reports whether it
		// was kept.
		getIndex();
		return isLoaded();
	}

	@Override
	protected boolean isCacheDisabled() {
		return YPMUtils.isPriceListHeaderCacheDisabled(null);
	}

	@Override
	protected void load(YFCDBContext ctx, YPMCacheIndex<YPM_Pricelist_Header> index) {
		Map<String, YPM_Pricelist_Header> headers = new LinkedHashMap<String, YPM_Pricelist_Header>();
		for (YPM_Pricelist_Header header : YPMCacheManagerBase.<YPM_Pricelist_Header> listAll(ctx, YPM_Pricelist_HeaderDBHome.getInstance())) {
			// Assignments are joined to headers through this map. An assignment whose header key
			// is not in it is skipped.
			headers.put(header.getPricelist_Header_Key(), header);
			index.add("YPM_Pricelist_Header", header.getOrganization_Code() + "->" + value(header, "Currency"), header);
			index.add("PricelistHeaderKey", header.getPricelist_Header_Key(), header);
		}

		Set<String> customerAttrs = YPMDynamicAttributeUtils.getDynamicPricingRuleAssgnAttrs();
		for (YFCEntity assignment : YPMCacheManagerBase.<YFCEntity> listAll(ctx, YPM_Pricelist_AssignmentDBHome.getInstance())) {
			YPM_Pricelist_Header header = headers.get(value(assignment, "PricelistHeaderKey"));
			if (header == null) {
				continue;
			}
			String sEnt = value(assignment, "EnterpriseCode") + "->";
			String sCustomer = value(assignment, "CustomerID");
			if (sCustomer != null) {
				// Example: enterprise ENT1, customer C1, shareable Y gives "ENT1->C1->Y". A
				// missing Shareable counts as N.
				index.add("CustomerID", sEnt + sCustomer + "->" + flag(value(assignment, "Shareable")), header);
			} else {
				// An assignment without a customer also makes its header one of the open rows that
				// an empty group "()" returns.
				index.addOpen(header);
				// "ENT1->*->*" matches every three-segment CustomerID term of ENT1.
				index.add("CustomerID", sEnt + "*->*", header);
				for (String sAttr : customerAttrs) {
					// Each dynamic customer attribute of the enterprise matches any value:
					// "ENT1->*".
					index.add(sAttr, sEnt + "*", header);
				}
			}
		}

		Set<String> sellerAttrs = YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs();
		// With two seller attributes this is "->ANY->ANY". A global assignment of ENT1 is then
		// "ENT1->ANY->ANY".
		String sAnyAttrs = repeat("ANY", sellerAttrs.size());
		Set<String> withSellerAssignment = new HashSet<String>();
		for (YFCEntity assignment : YPMCacheManagerBase.<YFCEntity> listAll(ctx, YPM_Pricelist_Seller_AssignmentDBHome.getInstance())) {
			YPM_Pricelist_Header header = headers.get(value(assignment, "PricelistHeaderKey"));
			if (header == null) {
				continue;
			}
			// Recorded before the attributes are checked, so a header whose seller assignments are
			// all specific still gets no ANY entry below.
			withSellerAssignment.add(header.getPricelist_Header_Key());
			String sEnt = value(assignment, "EnterpriseCode");
			boolean bGlobal = true;
			for (String sAttr : sellerAttrs) {
				String sValue = value(assignment, sAttr);
				if (sValue != null) {
					bGlobal = false;
					// An assignment with several seller attributes set is indexed once under each
					// of them.
					index.add(sAttr, sEnt + "->" + sValue, header);
				}
			}
			if (bGlobal) {
				index.add("YPM_Pricing_Seller_Assignment", sEnt + sAnyAttrs, header);
			}
		}
		for (YPM_Pricelist_Header header : headers.values()) {
			if (!withSellerAssignment.contains(header.getPricelist_Header_Key())) {
				// With two seller attributes this is "ANY->ANY->ANY".
				index.add("YPM_Pricing_Seller_Assignment", "ANY" + sAnyAttrs, header);
			}
		}
	}
}
