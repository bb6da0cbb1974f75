/*
 * Defines the state a rules-engine run keeps while pricing a cart. It records an execution status
 * for each pricing rule and coupon, collects the rules found applicable, and tracks an in-process
 * flag. Callers read back order, shipping, line and manual-rule adjustments, filtered by line
 * number, summary flag and coupon or rule reference. The state links to the priceable entity being
 * priced and to an exclusivity processor, and it can render itself as XML under a given element
 * and tag.
 */
package com.pelmevel.ypm.business.cartPricer.api;

import com.comergent.api.appservices.rulesEngine.IState;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMPricedCouponLine;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedCouponLineImpl;

import java.util.List;
import java.util.Map;

public interface IPricingState extends IState {

    /**
     * Four overloads record a rule's outcome with its context map, a status string and a reapply
     * flag; two add a leading string and two add an error description.
     */
    public void addRuleExecutionStatus(YPM_Pricing_Rule value, Map<String, Object> context, String sExecStatus, boolean bReapplyRule);

    public void addRuleExecutionStatus(String s, YPM_Pricing_Rule value, Map<String, Object> context, String sExecStatus, boolean bReapplyRule);

    public void addRuleExecutionStatus(YPM_Pricing_Rule value, Map<String, Object> context, String sExecStatus, boolean bReapplyRule, String sErrDescription);

    public void addRuleExecutionStatus(String s, YPM_Pricing_Rule value, Map<String, Object> context, String sExecStatus, boolean bReapplyRule, String sErrDescription);

    public YFCElement getXML(YFCDocument doc, YFCElement elm, String tagName);

    /**
     * The order, shipping and line adjustment lists share one filter shape: a line number, a flag
     * asking for the summary form, and a coupon code.
     */
    public java.util.List<YPMAdjustment> getOrderAdjusmtentList(java.lang.Integer lineNumber, boolean isSummary, java.lang.String couponCode);

    public java.util.List<YPMAdjustment> getShippingAdjusmtentList(java.lang.Integer lineNumber, boolean isSummary, java.lang.String couponCode);

    public java.util.List<YPMAdjustment> getLineAdjustmentList(java.lang.Integer lineNumber, boolean isSummary, java.lang.String couponCode);

    public java.util.List<YPMAdjustment> getAdjustmentSummary();

    public java.util.List<YPMAdjustment> getApplicableManualRuleSummary();

    public java.util.List<YPMAdjustment> getApplicableManualRuleList(java.lang.Integer lineNo, boolean shipLineSum, java.lang.String rule_ref);

    public IYPMPriceableEntity getPriceable();

    public void addCouponStatus(String couponName, YFCElement extnsElem);

    public void addCouponStatus(String couponName, YPMRuleEngineState.YPMRuleExecutionStatus exStatus);

    public YPMPricedCouponLineImpl getCouponExecutionStatus(String couponCode);

    /**
     * Returns a YPMPricedCouponLineImpl, so callers should use the returned line rather than
     * assume the argument itself is stored.
     */
    public YPMPricedCouponLineImpl updateCouponExecutionStatus(YPMPricedCouponLineImpl theNewCouponLine);

    public java.util.List<YPMPricedCouponLine> getCouponExecutionStatusList();

    public java.util.List<YPMPricedManualRuleAdjustment> getManualRuleExecutionStatusList(Integer lineNumber, boolean summary, String pricingRuleRef);

    /**
     * Redeclaring toString here does not force implementers to write one, because every class
     * inherits it from Object.
     */
    public String toString();

    /**
     * Rules added here are the ones later returned by getApplicablePricingRules.
     */
    public void addToApplicablePricingRuleList( YPM_Pricing_Rule rule );

    public 
    List<YPM_Pricing_Rule> getApplicablePricingRules();

    public 
    YPMExclusivityProcessor getExclusivityProcessor();

    /**
     * The getter keeps its capital I; renaming it breaks every implementer and caller bound to
     * this exact signature.
     */
    public boolean IsInProcess();

    public void setInProcess(boolean bIsInProcess);
    
	/**
	 * Attaches an exclusivity state string to the status already recorded for the applied rule.
	 */
	public void updateRuleExecutionStatusExclusivityState(
			YPM_Pricing_Rule applied_rule, String sExclusivityState);
	
	/**
	 * Takes the external coupon adjustments applied, an award count, the order total and a flag
	 * saying whether that total is taken into account.
	 */
	public void populatePreferredPromotionAwards(java.util.List<YPMExternalCouponAdjustment> listOfCouponsApplied, int nAwards, double dOrderTotal, boolean considerTotal);
}
