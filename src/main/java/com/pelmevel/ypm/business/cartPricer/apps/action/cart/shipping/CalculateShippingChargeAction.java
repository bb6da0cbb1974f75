/*
 * Sets the cart's ShippingCharge property from the calculate shipping charge user exit. execute
 * reads the current charge and overwrites it only when getShippingCharge returns a value;
 * getShippingCharge returns null when no exit is configured, which leaves the charge unchanged.
 * Otherwise it completes item and order exclusions for the stored exclusivity id and builds an
 * Order document from the engine state using the exit's template. It then calls the exit and reads
 * ShippingCharge from the Shipping child of the reply, floored at zero.
 */
package com.pelmevel.ypm.business.cartPricer.apps.action.cart.shipping;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingAction;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.japi.ue.YPMCalculateShippingChargeUE;

import org.w3c.dom.Document;

/**
 * 
 * Calculates the Order Shipping Charge through the calculate shipping charge
 * user exit.
 * 
 */

public class CalculateShippingChargeAction extends BasePricingAction {
	/**
	 * Context used both to look up the user exit and to fetch its template.
	 */
	private YFSContext oCtx;
	/**
	 * Stays null when the one-argument constructor is used, and is passed as is when completing
	 * exclusions.
	 */
	private String sExclusivityId = null;
	
	private static final YFCLogCategory _cat = YFCLogCategory.instance(CalculateShippingChargeAction.class);

	public CalculateShippingChargeAction(YFSContext oCtx) {
		this.oCtx = oCtx;
	}
	
	public CalculateShippingChargeAction(YFSContext oCtx, String exclusivityId) {
		this.oCtx = oCtx;
		sExclusivityId = exclusivityId;
	}

	@Override
	public void execute(YPMRuleEngineState state) {
		RuleEngineDoubleProperty shippingCharge = getRuleEngineDoubleProperty(state, "cart", "ShippingCharge");
		Double dShippingChargeFromUE = getShippingCharge(state, shippingCharge.doubleValue());
		if (_cat.isVerboseEnabled()) {
			_cat.verbose("Shipping charge from UE is " + dShippingChargeFromUE);
		}
		if (dShippingChargeFromUE != null) {
			// Calling zero() and then add replaces the value instead of adding to the existing
			// charge.
			shippingCharge.zero().add(dShippingChargeFromUE);
		}
	}

	private Double getShippingCharge(YPMRuleEngineState state, double inputValue) {
		YPMRuleEngineState cartState = state;
		try {
			_cat.beginTimer("calculateShippingChargeUE");
			YPMCalculateShippingChargeUE oUserExit = (YPMCalculateShippingChargeUE) oCtx
					.getUserExit("ypm.ue.calculateShippingCharge.class");
			// Without a configured exit, the method returns before exclusions are completed; the
			// finally block still ends the timer.
			if (YFCObject.isVoid(oUserExit)) {
				return null;
			}

			state.getExclusivityProcessor().completeItemAndOrderExclusions(sExclusivityId, this);

			YFCDocument ueDoc = YFCDocument.createDocument();
			YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx,
					"ypm.ue.calculateShippingCharge.class");
			// A missing template raises error YFS10430 rather than giving a null result.
			if (templateDoc == null) {
				YFCException yex = new YFCException("YFS10430");
				yex.setAttribute("UserExit", "ypm.ue.calculateShippingCharge.class");
				throw (yex);
			}
			YFCElement template = templateDoc.getDocumentElement();
			YFCElement userExitDocElem = cartState.getXML(ueDoc, template, "Order");
			ueDoc.appendChild(userExitDocElem);
			if (_cat.isDebugEnabled()) {
				_cat.debug("<<<<<------ GetOrderShippingChargeUE input : " + ueDoc.getDocumentElement());
			}
			Document ueOutDoc = oUserExit.calculateShippingCharge(oCtx, ueDoc.getDocument());
			if (_cat.isDebugEnabled()) {
				_cat.debug("<<<<<------ GetOrderShippingChargeUE output : " + ueOutDoc.getDocumentElement());
			}
			YFCDocument outDoc = YFCDocument.getDocumentFor(ueOutDoc);
			// A reply without a document element is treated like one without Shipping and raises
			// YFS10013.
			YFCElement shipElem = outDoc.getDocumentElement() == null ? null : outDoc.getDocumentElement()
					.getChildElement("Shipping");
			if (shipElem == null) {
				YFCException yex = new YFCException("YFS10013");
				yex.setAttribute("UserExit", "ypm.ue.calculateShippingCharge.class");
				throw (yex);
			}
			double dShippingCharge = shipElem.getDoubleAttribute("ShippingCharge");
			// Negative charges become zero; for example, -5 gives 0.
			return YFCDoubleUtils.max(0, dShippingCharge);
		} catch (YFSUserExitException ex) {
			YFCException yex = new YFCException(ex, ex.getMessage());
			yex.setAttribute("UserExit", "ypm.ue.calculateShippingCharge.class");
			throw (yex);
		} finally {
			_cat.endTimer("calculateShippingChargeUE");
		}
	}
}
