package com.pelmevel.ypm.business.pricingRule;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.ypm.business.pricelist.YPMDeletePricelistAssignmentList;

/**
 * Deletes the pricing rule seller assignments matching the input <PricingRuleSellerAssignment/> (its attributes and a PricingRule child),
 * and returns them in a <PricingRuleSellerAssignmentList>; see YPMDeletePricelistAssignmentList.deleteList.
 */
public class YPMDeletePricingRuleSellerAssignmentList {

	/**
	 * The instance holds no state, so one is shared by all callers.
	 */
	private static final YPMDeletePricingRuleSellerAssignmentList _instance = new YPMDeletePricingRuleSellerAssignmentList();

	private YPMDeletePricingRuleSellerAssignmentList() {
	}

	public static YPMDeletePricingRuleSellerAssignmentList getInstance() {
		return _instance;
	}

	public YFCDocument execute(YFSContext ctx, YFCDocument inDoc) {
		// Only the pricing rule seller assignment home differs from the pricing rule assignment
		// deletion; the rest follows deleteList.
		return YPMDeletePricelistAssignmentList.deleteList(ctx, YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance(), inDoc);
	}
}
