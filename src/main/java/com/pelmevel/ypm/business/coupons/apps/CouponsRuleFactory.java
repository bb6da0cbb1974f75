package com.pelmevel.ypm.business.coupons.apps;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.PricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.apps.YPMCacheExecutionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rule factory of the order pricer: the pricing rules of the order, plus the rules of the
 * coupons the order passes (internal coupons through YPMCouponLoader, external coupons by their
 * coupon ids; a rule already loaded is not added twice). Coupon rules are placed with the item or
 * the order and shipping rules, as their Is_Item_Rule says, and each coupon rule object is given
 * the references of its coupon.
 */
public class CouponsRuleFactory extends PricingRuleFactory {

	@Override
	protected void addCouponRules(YFSContext oCtx, IYPMPriceableEntity priceable, List<YPM_Pricing_Rule> itemRules,
			List<YPM_Pricing_Rule> headerRules) {
		// This holds the keys of the rules already placed. A coupon rule that is already a regular
		// rule, or that comes from both the internal and the external lists, is added only once.
		Set<String> loaded = new HashSet<String>();
		for (YPM_Pricing_Rule rule : itemRules) {
			loaded.add(rule.getPricing_Rule_Key());
		}
		for (YPM_Pricing_Rule rule : headerRules) {
			loaded.add(rule.getPricing_Rule_Key());
		}
		// The loader's result is copied into a new list before the external coupon rules are added
		// to it.
		List<YPM_Pricing_Rule> couponRules = new ArrayList<YPM_Pricing_Rule>(new YPMCouponLoader().getAllCoupons(oCtx, priceable));
		List<YPMPricingCouponLine> externalCoupons = priceable.getExternalCouponLineList();
		if (externalCoupons != null && !externalCoupons.isEmpty()) {
			couponRules.addAll(new YPMCacheExecutionManager().getCouponRules(externalCoupons, priceable));
		}
		for (YPM_Pricing_Rule rule : couponRules) {
			// A key is recorded only when the rule passes canIncludeRule and is placed in one of
			// the lists.
			if (canIncludeRule(rule) && loaded.add(rule.getPricing_Rule_Key())) {
				(rule.isItemRule() ? itemRules : headerRules).add(rule);
			}
		}
	}

	@Override
	public List<IRule> getRules(YFSContext oCtx, IYPMPriceableEntity priceable) {
		List<IRule> rules = super.getRules(oCtx, priceable);
		for (IRule rule : rules) {
			// Every rule from super.getRules is cast to BasePricingRule. A rule of another type
			// fails here.
			YPM_Pricing_Rule dbRule = ((BasePricingRule) rule).getPricingCartRule();
			// Only coupon rules whose coupon has a reference list get one; the others keep theirs.
			if (dbRule != null && dbRule.isCouponRule() && dbRule.getCoupon() != null
					&& dbRule.getCoupon().getReferenceList() != null) {
				((BasePricingRule) rule).setReferenceList(dbRule.getCoupon().getReferenceList());
			}
		}
		return rules;
	}
}
