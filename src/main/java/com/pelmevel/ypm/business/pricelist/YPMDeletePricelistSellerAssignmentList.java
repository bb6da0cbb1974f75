package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentDBHome;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;

/**
 * Deletes the pricelist seller assignments matching the input <PricelistSellerAssignment/> (its attributes and a PricelistHeader child),
 * and returns them in a <PricelistSellerAssignmentList>; see YPMDeletePricelistAssignmentList.deleteList.
 */
public class YPMDeletePricelistSellerAssignmentList {

	/**
	 * Stateless, so one shared instance serves every call.
	 */
	private static final YPMDeletePricelistSellerAssignmentList _instance = new YPMDeletePricelistSellerAssignmentList();

	private YPMDeletePricelistSellerAssignmentList() {
	}

	public static YPMDeletePricelistSellerAssignmentList getInstance() {
		return _instance;
	}

	/**
	 * The same rules as the assignment delete apply, including YPM10014 for an input without any
	 * condition.
	 */
	public YFCDocument execute(YFSContext ctx, YFCDocument inDoc) {
		return YPMDeletePricelistAssignmentList.deleteList(ctx, YPM_Pricelist_Seller_AssignmentDBHome.getInstance(), inDoc);
	}
}
