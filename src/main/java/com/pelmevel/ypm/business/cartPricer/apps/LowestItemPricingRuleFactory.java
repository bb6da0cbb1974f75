/*
 * Builds rule objects for item-quantity and combination pricing rules by overriding hooks of the
 * catalog rule factory. getRules loads the entity's item rules and narrows them by order
 * attributes when the entity asks for it. It then passes them to the inherited
 * getPricingOrShippingItemRulesList with false as the last argument. The overrides keep only
 * PRICING rules of the two types and build a rule object per type. They also select rules whose
 * active window overlaps the pricing range, date each rule from its own start, add no day or time
 * filter and turn off free-gift rules.
 */
package com.pelmevel.ypm.business.cartPricer.apps;

import com.comergent.api.appservices.rulesEngine.IAction;
import com.comergent.api.appservices.rulesEngine.IRule;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.TieredQuantityActions;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.rule.EnhancedItemQuantityRule;
import com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.IgnoreCombinationCountRule;
import com.pelmevel.ypm.business.coupons.apps.CatalogPricingRuleFactory;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public  class LowestItemPricingRuleFactory extends CatalogPricingRuleFactory{
	
	
	public	LowestItemPricingRuleFactory(){
	}
	
	private static final YFCLogCategory _cat = YFCLogCategory
	.instance(PricingRuleFactory.class);

	@Override
	public ArrayList getRules(YFSContext oEnv,IYPMPriceableEntity priceable){
		ArrayList<IRule> ruleList = new ArrayList<IRule>();
		List<YPM_Pricing_Rule> pricingRuleList = getItemRules(oEnv,priceable);
		// Without order attribute filtering, every item rule found is passed on unchanged.
		if(priceable.useOrderAttributeFilters())
			pricingRuleList = applyOrderAttributeFilters(oEnv,priceable,pricingRuleList);
		ruleList.addAll(getPricingOrShippingItemRulesList(oEnv,pricingRuleList,priceable,false));
		return ruleList;
	}

	@Override
	protected boolean canIncludeRule(YPM_Pricing_Rule aRule){
		// A rule passes only if its type is ITEM_QUANTITY or COMBINATION and its category is
		// PRICING, so a COMBINATION rule in any other category is dropped.
		return ((YFCObject.equals("ITEM_QUANTITY",(aRule.getRule_Type()))||YFCObject.equals("COMBINATION",(aRule.getRule_Type())))&&(YFCObject.equals("PRICING",aRule.getRule_Category())));
	}
	
	@Override
	protected IRule createAnItemRule(YFSContext oCtx, YPM_Pricing_Rule dbRule ,IYPMPriceableEntity priceable){
		IRule aRule = null;
		String ruleType = dbRule.getRule_Type();
		// A flag set on the entity wins; only a null flag falls back to the enterprise-level
		// setting.
		Boolean ignoreComboRules = priceable.ignoreCombinationRules();
		if(ignoreComboRules == null)
			ignoreComboRules = YPMUtils
				.getIgnoreCombinationRules(oCtx, priceable.getEnterprise_Code());			
		// A COMBINATION rule yields null when combinations are ignored, as does any other rule
		// type. An ITEM_QUANTITY rule gets the full quantity rule unless the entity ignores rule
		// quantity, in which case one flat discount is used.
		if (YFCCommon.equals(ruleType, "COMBINATION") && !ignoreComboRules)
			aRule = createCombinationalRule(oCtx, dbRule,priceable);
		else if (YFCCommon.equals(ruleType, "ITEM_QUANTITY"))
			if(!priceable.ignoreRuleQuantity())
				return createItemQuantityRule(oCtx, dbRule,priceable);
			else
				aRule = createItemIgnoreQuantityRule(oCtx,dbRule,priceable);		 
		
		return aRule;
	}

	/**
	 * Keeps the action whose non-void adjustment is lowest, so with adjustments -5, -12 and 3 the
	 * -12 action wins. If no adjustment is below zero, the first action is kept. The action list
	 * must be non-empty, or get(0) throws.
	 */
	protected IRule createItemIgnoreQuantityRule(YFSContext oCtx,YPM_Pricing_Rule dbRule,IYPMPriceableEntity priceable){
		IRule ret = null;
		List<YPM_Pricing_Rule_Action> actions = dbRule.getPricing_Rule_ActionList();
		YPM_Pricing_Rule_Action maxDiscountAction = actions.get(0);
		Double maxDiscount = 0.0;
		for(Iterator<YPM_Pricing_Rule_Action> iter = actions.iterator();iter.hasNext();){
			YPM_Pricing_Rule_Action action = iter.next();
			if(!YFCObject.isVoid(action.getAdjustment()) && YFCDoubleUtils.lessThan(action.getAdjustment(), maxDiscount)){
				maxDiscount = action.getAdjustment(); //It is lowest due to the negative signs
				maxDiscountAction = action;
			}
		}
		List<TieredQuantityActions> actionList = getTieredQuantityActions(dbRule,priceable,maxDiscountAction);
	    ret = new EnhancedItemQuantityRule(oCtx,dbRule,actionList,dbRule.getStart_Date_Active());
		return ret;
	}
	
	/**
	 * Wraps the one chosen discount in a single tier created with 0.0, so the rule carries exactly
	 * one tier.
	 */
	protected List<TieredQuantityActions> getTieredQuantityActions(YPM_Pricing_Rule dbRuleRecord,IYPMPriceableEntity priceable,YPM_Pricing_Rule_Action maxDiscountAction){
		List<TieredQuantityActions> ret = new ArrayList<TieredQuantityActions>();
		IAction discount = getRuleDiscountAction(dbRuleRecord,priceable,maxDiscountAction);
		TieredQuantityActions tier = new TieredQuantityActions(0.0,discount);
		ret.add(tier);
		return ret;
	}
	
	@Override
	protected IRule createCombinationalRule(YFSContext oCtx, YPM_Pricing_Rule dbRule,IYPMPriceableEntity priceable ){
		IRule ret ;
		ret = 
			new IgnoreCombinationCountRule(
				oCtx,
				dbRule,	
				getQuantityTieredActionsForCombinationRule(dbRule,priceable),
				dbRule.getStart_Date_Active()); 
		return ret;	
	}
	
	@Override
	protected void getQueryForDatesComparison(IYPMPriceableEntity priceable,PLTQueryBuilder query){
		String startDateColumn = YPM_Pricing_RuleDBHome.getInstance().getColumnName("StartDateActive");		
		String endDateColumn = YPM_Pricing_RuleDBHome.getInstance().getColumnName("EndDateActive");		
		query.appendOpenParenthesis();
		query.appendYTimestamp(startDateColumn,"<=",priceable.getPricing_Date());
		query.appendAND();
		query.appendYTimestamp(endDateColumn,">=",priceable.getStart_Pricing_Date());
		query.appendCloseParenthesis();
	}
	
	@Override
	protected YTimestamp getPricingDate(IYPMPriceableEntity priceable,YPM_Pricing_Rule dbRule) {
		return dbRule.getStart_Date_Active();
	}

	/**
	 * Left empty so that no day-of-week or time-of-day condition is added to the rule query.
	 */
	protected void addQueryForPricingRuleDayAndTime(IYPMPriceableEntity priceable,YPM_Pricing_RuleDBHome ruleDBHome,PLTQueryBuilder query) {
	}


	@Override
	protected boolean isFreeGiftRuleEnabled(YFSContext oEnv,IYPMPriceableEntity priceable){
		return false;
	}
}
