package com.pelmevel.ypm.business.pricingRule;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.ypm.business.pricelist.YPMDeletePricelistAssignmentList;

/**
 * Deletes the pricing rule assignments matching the input <PricingRuleAssignment/> (its attributes and a PricingRule child),
 * and returns them in a <PricingRuleAssignmentList>; see YPMDeletePricelistAssignmentList.deleteList.
 */
public class YPMDeletePricingRuleAssignmentList {

	/**
	 * The instance holds no state, so one is shared by all callers.
	 */
	private static final YPMDeletePricingRuleAssignmentList _instance = new YPMDeletePricingRuleAssignmentList();

	private YPMDeletePricingRuleAssignmentList() {
	}

	public static YPMDeletePricingRuleAssignmentList getInstance() {
		return _instance;
	}

	public YFCDocument execute(YFSContext ctx, YFCDocument inDoc) {
		// Only the pricing rule assignment home is passed; matching, deletion and output follow
		// deleteList.
		return YPMDeletePricelistAssignmentList.deleteList(ctx, YPM_Pricing_Rule_AssignmentDBHome.getInstance(), inDoc);
	}
}
