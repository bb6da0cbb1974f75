// Stand-in for the server's generated base class of YPM_PRICING_RULE_SLR_ASSIGNMENT: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;

public class YPM_Pricing_Rule_Seller_AssignmentBase extends YFCEntity {
	public static YPM_Pricing_Rule_Seller_Assignment newInstance(YFCDBContext ctx) { return YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().newEntity(ctx); }
	@Override public YPM_Pricing_Rule_Seller_AssignmentDBHome getDBHome() { return YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance(); }
	@Override public YPM_Pricing_Rule_Seller_Assignment readXML(YFCElement element) { return (YPM_Pricing_Rule_Seller_Assignment) super.readXML(element); }

	public String getPricing_Rule_Seller_Assignment_Key() { return (String) get("PricingRuleSellerAssignmentKey"); }
	public void setPricing_Rule_Key(String value) { set("PricingRuleKey", value); }
	public String getAssignment_ID() { return (String) get("AssignmentID"); }
	public void setAssignment_ID(String value) { set("AssignmentID", value); }
	public String getEnterprise_Code() { return (String) get("EnterpriseCode"); }
	public void setEnterprise_Code(String value) { set("EnterpriseCode", value); }
	public String getSeller_Organization_Code() { return (String) get("SellerOrganizationCode"); }
	public void setSeller_Organization_Code(String value) { set("SellerOrganizationCode", value); }
	public String getRegion_Key() { return (String) get("RegionKey"); }
	public YPM_Pricing_Rule getPricing_Rule() { return getRelated("Pricing_Rule"); }
	public void setPricing_Rule(YPM_Pricing_Rule value) { setRelated("Pricing_Rule", value); }
	public boolean isPricing_RuleLoaded() { return isRelatedLoaded("Pricing_Rule"); }
	public void setCoupon(YPM_Coupon value) { setRelated("Coupon", value); }
}
