/*
 * Builds the sorted list of rule objects used to price a cart from stored pricing rule records.
 * getRules gathers item rules, then order, shipping and free-gift rules when the priceable asks
 * for them, and optionally narrows the records by order attributes. It then hands them to
 * getApplicableRules, which picks a rule class from each record's type and category and drops
 * records that match no branch. The resulting rules are sorted with the inherited rule comparator
 * before being returned.
 */
package com.pelmevel.ypm.business.coupons.apps;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.PricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.apps.applicableRule.ApplicableCartTotalRule;
import com.pelmevel.ypm.business.cartPricer.apps.applicableRule.ApplicableCartTotalShippingRule;
import com.pelmevel.ypm.business.cartPricer.apps.applicableRule.ApplicableCombinationRule;
import com.pelmevel.ypm.business.cartPricer.apps.applicableRule.ApplicableItemQuantityRule;
import com.pelmevel.ypm.business.cartPricer.apps.applicableRule.ApplicableItemShippingDiscountRule;
import com.pelmevel.ypm.business.cartPricer.apps.applicableRuleAction.ApplicableItemRuleAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.EnhancedGlobalExclusionRule;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class name: ApplicablePricingRuleFactory
 * 
 */
public class ApplicablePricingRuleFactory extends PricingRuleFactory 
{
    /**
     * Logger shared by all instances; in this class it only reports the rule count when debug
     * logging is on.
     */
    private static YFCLogCategory _cat = YFCLogCategory.instance(ApplicablePricingRuleFactory.class);

    /**
     * Method name: getRules
     * 
     * Description: Access method to get Rule Objects from rule factory
     */
    @Override
    public List<IRule> getRules(YFSContext oEnv, IYPMPriceableEntity priceable)
    {
        // Starts empty so that a cart whose item rules are skipped still has a list for the order
        // and free-gift records to be appended to.
        List<YPM_Pricing_Rule> allApplicableDBRules = new ArrayList<YPM_Pricing_Rule>();
        
        // Item rules are loaded when the cart has no lines, or when its first line carries an item
        // id; only the first line is checked, so a cart whose first line has a void item id gets
        // no item rules even if later lines have ids.
        if(priceable.getPricingLineList().size() == 0 || !YFCCommon.isVoid(priceable.getPricingLineList().get(0).getItem_Id()))
        {
            List<YPM_Pricing_Rule> applicableDBRules = getItemRules(oEnv, priceable);
            // The returned list itself becomes the working list, so the order and free-gift
            // records added below are appended to that same list.
            allApplicableDBRules = applicableDBRules;
        }

        // Order-level records are fetched when either order or shipping rules are requested;
        // getApplicableRules later drops the category that was not requested.
        if (priceable.getOrderRules() || priceable.getShippingRules()) {
            List<YPM_Pricing_Rule> orderRules = getRules(oEnv, false ,priceable);
            allApplicableDBRules.addAll(orderRules);

            // Free-gift records are added only when the feature is enabled for the priceable's
            // pricing organization, and only on this order-rule path.
            if (YPMUtils.isFreeGiftRuleEnabled(oEnv, priceable.getPricingOrgCode())) {
                List<YPM_Pricing_Rule> freeGiftRules = getFreeGiftRules(oEnv, false, priceable);
                allApplicableDBRules.addAll(freeGiftRules);

            }
        }
        // The size check avoids running the attribute filter on an empty list; the filter's result
        // replaces the working list.
        if (priceable.useOrderAttributeFilters() && allApplicableDBRules.size() > 0) {
            allApplicableDBRules = applyOrderAttributeFilters(oEnv, priceable, allApplicableDBRules);
        }

        // Records whose type and category match no branch are left out, so the rule list can be
        // shorter than the record list.
        List<IRule> rules = getApplicableRules(oEnv, allApplicableDBRules, priceable);
        
        
        Comparator comparator = new PricingRuleFactory.RuleComparator();
        
        // Sorting by the inherited comparator decides the order of the returned rules, whatever
        // order the records were gathered in.
        Collections.sort(rules,comparator);        
        return rules;
    }
    

   
    /**
     * Method name: getApplicableRules
     * 
     * Description: Method to return a list of Rule Objects from a list of
     * YPM_Pricing_Rule Objects.
     * 
     * @return List of IRule objects
     */
    private List<IRule> getApplicableRules(YFSContext oEnv, List<YPM_Pricing_Rule> dbRules, IYPMPriceableEntity priceable)
    {
        List<IRule> rules = new ArrayList<IRule>();
        Iterator<YPM_Pricing_Rule> iter = dbRules.iterator();
        while (iter.hasNext()) {
            YPM_Pricing_Rule dbRule = iter.next();
            // Each record gets its own new action object, created before the type is checked, so a
            // record that produces no rule simply discards its action.
            ApplicableItemRuleAction action = new ApplicableItemRuleAction();
                        
            // Combination and global exclusion records become rules whatever their category and
            // whatever flags the priceable sets.
            if (YFCCommon.equals(dbRule.getRule_Type(), "COMBINATION")) {
                  IRule rule = new ApplicableCombinationRule(oEnv, dbRule, action, priceable.getPricing_Date());
                  rules.add(rule);
            }
            else if (YFCCommon.equals(dbRule.getRule_Type(), "ITEM_QUANTITY")) {
                // ITEM_QUANTITY and SURCHARGE records share one mapping: PRICING always yields an
                // item quantity rule, SHIPPING yields a shipping discount rule only when shipping
                // rules are requested, and any other category is dropped. For example, a SURCHARGE
                // record in SHIPPING with getShippingRules false produces no rule.
                if (YFCCommon.equals(dbRule.getRule_Category(), "PRICING")) {
                    IRule rule = new ApplicableItemQuantityRule(oEnv, dbRule, action, priceable.getPricing_Date());
                    rules.add(rule);
                }
                else if (YFCCommon.equals(dbRule.getRule_Category(), "SHIPPING")) {
                    if (priceable.getShippingRules()) {
                        IRule rule = new ApplicableItemShippingDiscountRule(oEnv, dbRule, action, priceable.getPricing_Date());
                        rules.add(rule);
                    }
                }
            } else if (YFCCommon.equals(dbRule.getRule_Type(), "SURCHARGE")) {
                if (YFCCommon.equals(dbRule.getRule_Category(), "PRICING")) {

                    IRule rule = new ApplicableItemQuantityRule(oEnv, dbRule, action, priceable.getPricing_Date());
                    rules.add(rule);
                }
                else if (YFCCommon.equals(dbRule.getRule_Category(), "SHIPPING")) {
                    if (priceable.getShippingRules()) {
                        IRule rule = new ApplicableItemShippingDiscountRule(oEnv, dbRule ,action, priceable.getPricing_Date());
                        rules.add(rule);
                    }
                }
            } else if (YFCCommon.equals(dbRule.getRule_Type(), "ORDER_TOTAL")) {
                if (YFCCommon.equals(dbRule.getRule_Category(), "PRICING")) {
                    // Unlike item quantity pricing records, order total pricing records also need
                    // getOrderRules, because order records are loaded when only shipping rules
                    // were requested.
                    if (priceable.getOrderRules()) {
                        IRule rule = new ApplicableCartTotalRule(oEnv, dbRule, action, priceable.getPricing_Date());
                        rules.add(rule);
                    }
                }
                else if (YFCCommon.equals(dbRule.getRule_Category(), "SHIPPING")) {
                    if (priceable.getShippingRules()) {
                        IRule rule = new ApplicableCartTotalShippingRule(oEnv, dbRule, action, priceable.getPricing_Date());
                        rules.add(rule);
                    }
                }
            } else if (YFCCommon.equals(dbRule.getRule_Type(), "GLOBAL_EXCLUSION")) {
                IRule rule = new EnhancedGlobalExclusionRule(oEnv, dbRule, action);
                rules.add(rule);
            }
        } 
        // The guard skips building the message string when debug logging is off.
        if(_cat.isDebugEnabled()){          	
        	_cat.debug("Size of rules is ---> " + rules.size());
        }
        return rules;
    }
}
