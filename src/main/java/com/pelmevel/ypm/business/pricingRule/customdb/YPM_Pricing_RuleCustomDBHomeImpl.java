package com.pelmevel.ypm.business.pricingRule.customdb;

import com.pelmevel.shared.dbclasses.YPM_CouponDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dom.YFCElement;

/**
 * Pricing rule home that also resolves a rule through its coupon. The input is
 * <PricingRule PricingRuleKey="" OrganizationCode="" PricingRuleName=""><Coupon CouponKey="" CouponID=""/></PricingRule>:
 * the rule key wins, then organization and rule name, then the coupon (by key, or by ID within the
 * rule's organization), whose PricingRuleKey gives the rule.
 */
public class YPM_Pricing_RuleCustomDBHomeImpl extends YPM_Pricing_RuleDBHome {

	private static final YPM_Pricing_RuleCustomDBHomeImpl _instance = new YPM_Pricing_RuleCustomDBHomeImpl();

	public static YPM_Pricing_RuleCustomDBHomeImpl getInstance() {
		return _instance;
	}

	@Override
	public YPM_Pricing_Rule selectWithKey(YFCDBContext ctx, YFCElement prElem) {
		if (!isVoid(prElem.getAttribute("PricingRuleKey"))) {
			return selectWithPK(ctx, prElem.getAttribute("PricingRuleKey"));
		}
		// A rule key wins over everything else; organization and rule name go to the parent's
		// look-up only when both are set.
		if (!isVoid(prElem.getAttribute("OrganizationCode")) && !isVoid(prElem.getAttribute("PricingRuleName"))) {
			return super.selectWithKey(ctx, prElem);
		}
		YFCElement couponElem = prElem.getChildElement(YPM_CouponDBHome.getInstance().getXMLName());
		if (couponElem == null || (isVoid(couponElem.getAttribute("CouponKey")) && isVoid(couponElem.getAttribute("CouponID")))) {
			return null;
		}
		// A coupon read by its ID takes the rule's organization unless it names its own. This
		// writes into the caller's input element.
		if (isVoid(couponElem.getAttribute("CouponKey")) && isVoid(couponElem.getAttribute("OrganizationCode"))) {
			couponElem.setAttribute("OrganizationCode", prElem.getAttribute("OrganizationCode"));
		}
		YPM_Coupon oCoupon = YPM_CouponDBHome.getInstance().selectWithKey(ctx, couponElem);
		if (oCoupon == null) {
			return null;
		}
		// The coupon's PricingRuleKey is read as a String and looked up by primary key.
		return selectWithPK(ctx, (String) oCoupon.getAttrForXMLName("PricingRuleKey"));
	}
}
