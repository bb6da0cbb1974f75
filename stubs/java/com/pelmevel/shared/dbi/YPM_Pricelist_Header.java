// Stand-in for the server's generated entity class of YPM_PRICELIST_HDR: the business methods, implemented by YPM_Pricelist_HeaderImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderBase;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class YPM_Pricelist_Header extends YPM_Pricelist_HeaderBase {
	public abstract boolean isChildPricelist();
	public abstract HashMap<Long, Set<YPM_Pricelist_Order_Attr>> getAttributeFilterList();
	public abstract List<YPM_Pricelist_Seller_Assignment> getPricelistSellerAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricelist_Assignment> getNonCustomerSpecificAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricelist_Seller_Assignment> getNonSellerSpecificSellerAssignmentList(String enterpriseCode);
	public abstract List<YPM_Pricelist_Seller_Assignment> getSortedPricelistSellerAssignmentListBasedonRegionList(String enterpriseCode, List<String> regionList);
	public abstract int getPriorityIndexBasedOnExtendedAssignmentColumns(String enterpriseCode, YFS_Organization seller, List<String> regionList);
	public abstract boolean canUseForCustomerBasedBestMatchedPricelistLogic(String enterpriseCode);
	public abstract boolean hasGlobalSellerAssignment(String enterpriseCode);
	public abstract boolean hasSpecificCustomerAssignment(String enterpriseCode);
	public abstract boolean isAssignedToSeller(String enterpriseCode, String sellerOrganizationCode);
}
