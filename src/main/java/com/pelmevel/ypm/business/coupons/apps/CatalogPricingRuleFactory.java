/*
 * Builds the rule list for catalog pricing. It keeps only item quantity and global exclusion
 * records in the PRICING category, optionally narrows them by order attributes, converts them
 * through the inherited item-rule conversion, and appends two rules that always fire, one summing
 * line prices and one applying complete item exclusions. The combined list is sorted with the
 * inherited rule comparator, and the inherited free-gift hook is overridden to return false.
 */
package com.pelmevel.ypm.business.coupons.apps;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.PricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.apps.action.CompleteItemExclusionsAction;
import com.pelmevel.ypm.business.cartPricer.apps.action.LinePriceSummationAction;
import com.pelmevel.ypm.business.cartPricer.apps.rule.AlwaysFiresRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class name: CatalogPricingRuleFactory
 * 
 */
public class CatalogPricingRuleFactory extends PricingRuleFactory
{

	@Override
	@SuppressWarnings("unchecked")
    public ArrayList getRules(YFSContext oEnv, IYPMPriceableEntity priceable)
    {
		ArrayList ruleList = new ArrayList();
		
        // Item records come from the inherited loader; unlike the cart factory, no check of the
        // first line's item id is made here.
        List pricingRuleList = getItemRules(oEnv, priceable);
        List<YPM_Pricing_Rule> catalogPricingRules = getItemQuantityAndAttributeRules(pricingRuleList);        
        
        if (priceable.useOrderAttributeFilters() && catalogPricingRules.size() > 0) {
            catalogPricingRules = applyOrderAttributeFilters(oEnv, priceable, catalogPricingRules);
        }

        // The converted rule objects are added to the raw result list; the final false is passed
        // through to the inherited conversion method.
        List<IRule> pricingRuleObjectList = getPricingOrShippingItemRulesList(oEnv,
                catalogPricingRules, priceable, false);
        ruleList.addAll(pricingRuleObjectList);

        // Add a rule to get the line price summed up..always fires
        IRule ruleTemp = new AlwaysFiresRule(new LinePriceSummationAction(), oEnv);
        ruleList.add(ruleTemp);

        // Always firing rule to apply complete item exclusions
        ruleTemp = new AlwaysFiresRule(new CompleteItemExclusionsAction(), oEnv);
        ruleList.add(ruleTemp);
        
        Comparator comparator = new PricingRuleFactory.RuleComparator();
        
        // The two always-firing rules are sorted together with the loaded rules, so where they
        // land depends on the comparator, not on being appended last.
        Collections.sort(ruleList,comparator);
        return ruleList;
    }
    
    /**
     * get all item quantity and global exclusion pricing rules for catalog pricing
     */
    private List<YPM_Pricing_Rule> getItemQuantityAndAttributeRules(List<YPM_Pricing_Rule> itemRules){
    	List<YPM_Pricing_Rule> catalogRules = new ArrayList<YPM_Pricing_Rule>();
    	
    	Iterator<YPM_Pricing_Rule> iterator = itemRules.iterator();
    	while(iterator.hasNext()){
    		YPM_Pricing_Rule dbRule = iterator.next();
    		// A record is kept only if its category is PRICING and its type is ITEM_QUANTITY or
    		// GLOBAL_EXCLUSION; for example an ITEM_QUANTITY record in the SHIPPING category, or
    		// any COMBINATION record, is dropped, while kept records stay in their original order.
    		if ((YFCObject.equals("ITEM_QUANTITY", dbRule.getRule_Type()) || 
        			YFCObject.equals("GLOBAL_EXCLUSION", dbRule.getRule_Type())) &&             			
        			YFCObject.equals("PRICING", dbRule.getRule_Category())) {         	
        			catalogRules.add(dbRule);        		
        	}    		
    	}
    	return catalogRules;
    }
    
    /* Free gift rules not processed in catalog pricing */
    @Override
    protected boolean isFreeGiftRuleEnabled(YFSContext oEnv, IYPMPriceableEntity priceable)
    {
    	// Returns false for every context and priceable, whatever the organization's settings.
    	return false;
    }
    
    
}
