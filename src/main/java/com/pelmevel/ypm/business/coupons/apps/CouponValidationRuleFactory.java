/*
 * Turns every loaded coupon rule record into a DoNothingRule, so each coupon is represented by a
 * rule whose action is a DoNothingAction. The loader supplies the records, the optional
 * order-attribute filter narrows them, and each remaining record becomes one rule carrying the
 * priceable's pricing date and the caller's skip flag.
 */
package com.pelmevel.ypm.business.coupons.apps;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ypm.business.cartPricer.api.IPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.PricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.apps.action.DoNothingAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.DoNothingRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class name: CouponValidationRuleFactory
 * 
 */
public class CouponValidationRuleFactory implements IPricingRuleFactory
{    
    
     
    /**
     * Method name: getRules
     * 
     * Description: Access method to get Rule Objects from rule factory
     */
    @Override
    public List<IRule> getRules(YFSContext env, IYPMPriceableEntity priceable) {
        // The interface entry point always passes false, so custom rule execution is never skipped
        // through this path.
        return getRules(env, priceable, false);
    }

    public List<IRule> getRules(YFSContext env, IYPMPriceableEntity priceable, boolean skipCustomRuleExecution) {
        List<IRule> rules = new ArrayList<IRule>();
        YPMCouponLoader couponLoader = new YPMCouponLoader();
        List<YPM_Pricing_Rule> allCouponDBRules = couponLoader.getAllCoupons(env, priceable);
        
        if (priceable.useOrderAttributeFilters() && allCouponDBRules.size() > 0) {
            // Uses the static filter on the base class, since this factory implements the
            // interface directly instead of extending it.
            allCouponDBRules = PricingRuleFactory.applyOrderAttributeFilters(env, priceable, allCouponDBRules);
        }

        Iterator<YPM_Pricing_Rule> iter = allCouponDBRules.iterator();
        while (iter.hasNext()) {
        	// Each record gets a fresh action; the list keeps the loader's order and, unlike the
        	// other factories, is not sorted.
        	DoNothingRule rule = new DoNothingRule(env,iter.next(),new DoNothingAction(),priceable.getPricing_Date());
        	rule.setSkipCustomRuleExecution(skipCustomRuleExecution);
            rules.add(rule); 
        }
        return rules;
    }
}
