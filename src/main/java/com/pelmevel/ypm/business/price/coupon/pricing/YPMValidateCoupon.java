package com.pelmevel.ypm.business.price.coupon.pricing;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.api.appservices.rulesEngine.RuleEngineHaltedException;
import com.comergent.appservices.rulesEngine.RuleEngine;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.YFCTransactionContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.YPMPricingStateFactory;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.coupons.apps.CouponValidationRuleFactory;
import com.pelmevel.ypm.business.price.YPMItemPricerImpl;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderImpl;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderLineImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the coupons of an order (the input of getOrderPrice): its lines get their unit prices
 * (the item pricer with the rule engine off), then the rules of its coupons
 * (CouponValidationRuleFactory, a rule that adjusts nothing per coupon) run, which records the
 * status of each coupon; a coupon no rule has is invalid (YPM_RULE_INVALID). An order with no line is validated on one blank line. The output is the
 * Order with its Coupons, shaped by the validateCoupon template, else
 * &lt;Order&gt;&lt;Coupons&gt;&lt;Coupon/&gt;&lt;/Coupons&gt;&lt;/Order&gt;.
 */
public class YPMValidateCoupon {

	private final YFSContext oCtx;

	public YPMValidateCoupon(YFSContext oCtx) {
		this.oCtx = oCtx;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public YFCDocument validateCoupon(YFCElement inElem) {
		YFCTransactionContext.getInstance().set(oCtx);
		YPMPricingOrderImpl pricingOrder = new YPMPricingOrderImpl(oCtx);
		pricingOrder.readXML(inElem);
		// With no line, one blank line is added so the rule engine has a line. Unit pricing is
		// skipped for it (hasLines).
		boolean hasLines = !pricingOrder.getPricingLineList().isEmpty();
		if (!hasLines) {
			List pricingLines = new ArrayList();
			pricingLines.add(new YPMPricingOrderLineImpl());
			pricingOrder.setPricingLineList(pricingLines);
		}
		IYPMPriceableEntity priceable = new YPMPriceableOrder(oCtx, pricingOrder);
		if (hasLines) {
			for (IYPMPriceableEntityLine line : priceable.getPricingLineList()) {
				// The item pricer prices the whole priceable, so it runs once, at the first
				// unlocked line. When every line is locked, nothing is repriced.
				if (!line.isPriceLocked()) {
					YPMItemPricerImpl unitPricer = new YPMItemPricerImpl();
					// Only unit prices are wanted before validation, so no rule adjusts them here.
					unitPricer.setInvokeRuleEngine(false);
					unitPricer.price(oCtx, priceable);
					break;
				}
			}
		}

		YPMRuleEngineState state = new YPMPricingStateFactory().getState(oCtx, priceable, null);
		// The state is set on the priced entity before the rules are fetched and run.
		priceable.getPricedEntity().setRuleState(state);
		List<IRule> rules = new ArrayList<IRule>(new CouponValidationRuleFactory().getRules(oCtx, priceable));
		// The exclusivity processor is given the same list that runRules gets.
		state.getExclusivityProcessor().initialize(rules);
		RuleEngine ruleEngine = new RuleEngine();
		// A failing rule stops the run, and the halt is rethrown as a YFCException, so no partial
		// statuses are returned.
		ruleEngine.setHaltOnExceptions(true);
		try {
			ruleEngine.runRules(state, rules, priceable.getPricing_Date());
		} catch (RuleEngineHaltedException ex) {
			throw new YFCException(ex);
		}
		// A coupon that no rule has is invalid.
		if (priceable.getInternalCouponLineList() != null) {
			for (YPMPricingCouponLine coupon : priceable.getInternalCouponLineList()) {
				// A null status means no rule ran for the coupon.
				if (state.getCouponExecutionStatus(coupon.getCoupon_Id()) == null) {
					YFCElement statusElem = YFCDocument.createDocument("Coupon").getDocumentElement();
					statusElem.setAttribute("CouponID", coupon.getCoupon_Id());
					statusElem.setAttribute("IsValid", "N");
					statusElem.setAttribute("IsApplied", "N");
					statusElem.setAttribute("CouponStatusMsgCode", "YPM_RULE_INVALID");
					state.addCouponStatus(coupon.getCoupon_Id(), statusElem);
				}
			}
		}

		YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oCtx, "validateCoupon", inElem.getOwnerDocument(), null);
		if (templateDoc == null || templateDoc.getDocumentElement() == null) {
			// Default output: the Order with its Coupons and every Coupon attribute.
			templateDoc = YFCDocument.getDocumentFor("<Order><Coupons><Coupon/></Coupons></Order>");
		}
		YFCDocument outDoc = YFCDocument.createDocument(inElem.getOwnerDocument().getLocale());
		outDoc.appendChild(priceable.getXML(outDoc, templateDoc.getDocumentElement(), "Order"));
		return outDoc;
	}
}
