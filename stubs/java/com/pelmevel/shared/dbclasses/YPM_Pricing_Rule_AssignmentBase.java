// Stand-in for the server's generated base class of YPM_PRICING_RULE_ASSIGNMENT: typed accessors over the values kept by YFCEntity.
package com.pelmevel.shared.dbclasses;

import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dom.YFCElement;
import java.util.Set;

public class YPM_Pricing_Rule_AssignmentBase extends YFCEntity {
	public static YPM_Pricing_Rule_Assignment newInstance(YFCDBContext ctx) { return YPM_Pricing_Rule_AssignmentDBHome.getInstance().newEntity(ctx); }
	public static Set<String> getXMLAttributeNames() { return YPM_Pricing_Rule_AssignmentDBHome.getInstance().getXMLAttributeNames(); }
	@Override public YPM_Pricing_Rule_AssignmentDBHome getDBHome() { return YPM_Pricing_Rule_AssignmentDBHome.getInstance(); }
	@Override public YPM_Pricing_Rule_Assignment readXML(YFCElement element) { return (YPM_Pricing_Rule_Assignment) super.readXML(element); }

	public String getPricing_Rule_Assignment_Key() { return (String) get("PricingRuleAssignmentKey"); }
	public void setPricing_Rule_Key(String value) { set("PricingRuleKey", value); }
	public String getAssignment_ID() { return (String) get("AssignmentID"); }
	public void setAssignment_ID(String value) { set("AssignmentID", value); }
	public String getEnterprise_Code() { return (String) get("EnterpriseCode"); }
	public void setEnterprise_Code(String value) { set("EnterpriseCode", value); }
	public String getCustomer_ID() { return (String) get("CustomerID"); }
	public String getShareable() { return (String) get("Shareable"); }
	public String getCustomer_Type() { return (String) get("CustomerType"); }
	public void setCustomer_Type(String value) { set("CustomerType", value); }
	public YPM_Pricing_Rule getPricing_Rule() { return getRelated("Pricing_Rule"); }
	public void setPricing_Rule(YPM_Pricing_Rule value) { setRelated("Pricing_Rule", value); }
	public boolean isPricing_RuleLoaded() { return isRelatedLoaded("Pricing_Rule"); }
	public void setCoupon(YPM_Coupon value) { setRelated("Coupon", value); }
}
