package com.pelmevel.shared.ypm;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The "dynamic" attributes of the assignment entities: the columns an assignment matches a customer
 * or seller on (customer type, region, seller...), as opposed to keys, audit columns and the
 * directly assigned customer (CustomerID and Shareable, matched after the query). They are read from the entity metadata of the homes, so a column
 * added to an assignment table becomes a match condition. The sets are sorted, so every caller sees
 * the same order, and cannot be modified.
 */
public class YPMDynamicAttributeUtils {

	/**
	 * Key and audit columns of every assignment table; they never become match conditions.
	 */
	private static final List<String> HOUSEKEEPING_ATTRS = Arrays.asList("AssignmentID", "EnterpriseCode", "Lockid",
			"Createts", "Modifyts", "Createprogid", "Modifyprogid", "Createuserid", "Modifyuserid");

	/**
	 * Each set is built on first use and then reused. The synchronized getters keep two threads
	 * from building it at once.
	 */
	private static Set<String> pricelistAssgnAttrs;

	private static Set<String> pricingRuleAssgnAttrs;

	private static Set<String> pricingRuleSellerAssgnAttrs;

	private YPMDynamicAttributeUtils() {
	}

	/**
	 * @return the attributes a price list assignment matches a customer on
	 */
	public static synchronized Set<String> getDynamicPricelistAssgnAttrs() {
		if (pricelistAssgnAttrs == null) {
			pricelistAssgnAttrs = dynamicAttrs(YPM_Pricelist_AssignmentDBHome.getInstance(), "PricelistAssignmentKey",
					"PricelistHeaderKey", "CustomerID", "Shareable");
		}
		return pricelistAssgnAttrs;
	}

	/**
	 * @return the attributes a pricing rule assignment matches a customer on
	 */
	public static synchronized Set<String> getDynamicPricingRuleAssgnAttrs() {
		if (pricingRuleAssgnAttrs == null) {
			pricingRuleAssgnAttrs = dynamicAttrs(YPM_Pricing_Rule_AssignmentDBHome.getInstance(),
					"PricingRuleAssignmentKey", "PricingRuleKey", "CustomerID", "Shareable");
		}
		return pricingRuleAssgnAttrs;
	}

	/**
	 * @return the attributes a pricing rule seller assignment matches a seller on; an assignment
	 *         with none of them set is the global seller assignment
	 */
	public static synchronized Set<String> getDynamicPricingRuleSellerAssgnAttrs() {
		if (pricingRuleSellerAssgnAttrs == null) {
			// Only the two key columns are excluded here; every other column that is not
			// housekeeping is a seller match condition.
			pricingRuleSellerAssgnAttrs = dynamicAttrs(YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance(),
					"PricingRuleSellerAssignmentKey", "PricingRuleKey");
		}
		return pricingRuleSellerAssgnAttrs;
	}

	private static Set<String> dynamicAttrs(YFCEntityDBHome<?, ?> home, String... directAttrs) {
		// The TreeSet copies the home's names, so removing from it leaves the metadata untouched
		// and fixes a sorted order.
		Set<String> attrs = new TreeSet<String>(home.getXMLAttributeNames());
		attrs.removeAll(HOUSEKEEPING_ATTRS);
		attrs.removeAll(Arrays.asList(directAttrs));
		// Callers share the one cached set, so it is handed out read-only.
		return Collections.unmodifiableSet(attrs);
	}
}
