/*
 * Prices an order by filling in the order-specific hooks of YPMEntityPricer. The input XML is read
 * into a YPMPricingOrderImpl and wrapped in a YPMPriceableOrder. Line unit prices come from an
 * item pricer built with its rule engine turned off. The result is rendered through the
 * getOrderPrice output template, and the order's XML is handed to two optional user exits. The
 * output template is cached on the instance after the first successful lookup. Both user-exit
 * methods clear the priced order's tax list in a finally block, whether the exit ran, was not
 * configured, or threw.
 */
package com.pelmevel.ypm.business.price;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMOrderPricer;
import com.pelmevel.shared.ypm.priced.YPMPricedOrder;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.IPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.api.IYPMPricer;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMEntityPricer;
import com.pelmevel.ypm.business.coupons.apps.CouponsRuleFactory;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderImpl;
import com.pelmevel.ypm.japi.ue.YPMGetOrderPriceUE;
import com.pelmevel.ypm.japi.ue.YPMOverrideGetOrderPriceUE;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.Iterator;

import org.w3c.dom.Document;

public class YPMOrderPricerImpl extends YPMEntityPricer implements YPMOrderPricer {

	private static YFCLogCategory _cat = YFCLogCategory.instance(YPMOrderPricerImpl.class);

	/**
	 * Assigned once in the constructor and used only by checkPrimaryPrice to price the order's
	 * lines.
	 */
	private IYPMPricer itemPricer = null;

	/*
	 * template getOrderPrice API
	 */
	private YFCDocument templateDoc = null;

	public YPMOrderPricerImpl() {
		YPMItemPricerImpl unitPricer = new YPMItemPricerImpl();
		// With the rule engine off, pricing lines through this pricer does not run rules itself.
		unitPricer.setInvokeRuleEngine(false);
		itemPricer = unitPricer;
	}

	/**
	 * Calls the unit pricer to price the order lines
	 * Functionality :1)If multiple price types are enabled or if there is at least one line that is not price locked, call itemPricer.price(oCtx,priceable);
	 */
	@Override
	protected void checkPrimaryPrice(YFSContext oCtx, IYPMPriceableEntity priceable) {
		try {
			_cat.beginTimer("checkPrimaryPrice");
			// When multiple price types are enabled, lines are priced even if every line is price
			// locked. Otherwise the loop below looks for the first unlocked line.
			boolean bCheckPrimaryPrice = YPMUtils.areMultiplePriceTypesEnabled(oCtx, priceable.getEnterprise_Code());
			if (!bCheckPrimaryPrice) {
				// For example, with a single price type and three lines that are all price locked,
				// the flag stays false and itemPricer is never called. The same happens when the
				// line list is empty.
				Iterator<IYPMPriceableEntityLine> iter = priceable.getPricingLineList().iterator();
				while (iter.hasNext()) {
					if (!iter.next().isPriceLocked()) {
						bCheckPrimaryPrice = true;
						break;
					}
				}
			}
			if (bCheckPrimaryPrice) {
				itemPricer.price(oCtx, priceable);
			}
		} finally {
			// The timer is ended in finally so it closes even when pricing throws.
			_cat.endTimer("checkPrimaryPrice");
		}
	}

	/**
	 * returns the priceable after wrapping the inDoc within YPMPricingOrderImpl and YPMPriceableOrder - just by calling readXML on pricingOrder
	 */
	@Override
	protected IYPMPriceableEntity getPriceableFor(YFSContext oCtx, YFCDocument inDoc) {
		YPMPricingOrderImpl pricingOrder = new YPMPricingOrderImpl(oCtx);
		// readXML must fill pricingOrder before it is wrapped, since the returned priceable reads
		// the order data from it.
		pricingOrder.readXML(inDoc.getDocumentElement());
		return new YPMPriceableOrder(oCtx, pricingOrder);
	}

	/**
	 * custom rules are run for order invocations - returning true
	 */
	@Override
	public boolean shouldRunCustomRules() {
		_cat.debug("shouldRunCustomRules returns true to indicate invocation of getOrderPrice API");
		return true;
	}

	/**
	 * returns an output doc after getting getOrderPrice API output template
	 */
	@Override
	protected YFCDocument getAPIOutput(YFSContext oCtx, YFCDocument inDoc, IYPMPriceableEntity priceable) {
		// getTemplateDoc throws a YFCException instead of returning null when no usable template
		// is found.
		YFCDocument templateDoc = getTemplateDoc(oCtx, inDoc);
		// The output document takes the locale of the input document.
		YFCDocument outDoc = YFCDocument.createDocument(inDoc.getLocale());
		YFCElement outDocElem = priceable.getXML(outDoc, templateDoc == null ? null : templateDoc.getDocumentElement(), "Order");
		outDoc.appendChild(outDocElem);
		return outDoc;
	}

	/**
	 * gets the template of overrideGetOrderPrice user exit from templateManager and invokes the overrideGetOrderPrice user exit; if not void
	 */
	@Override
	protected YFCDocument invokeOverrideUE(YFSContext oCtx, IYPMPriceableEntity priceable) {
		// Declared outside the try so the finally block can clear its tax list.
		YPMPricedOrder pricedOrder = null;
		try {
			_cat.beginTimer("getXMLForOverrideUE");
			// EnterpriseCode is set as a user-exit parameter before the exit is resolved.
			oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());
			YPMOverrideGetOrderPriceUE oUserExit = (YPMOverrideGetOrderPriceUE) oCtx.getUserExit("ypm.ue.overrideGetOrderPrice.class");
			pricedOrder = (YPMPricedOrder) priceable.getPricedEntity();
			// If no exit is configured, this returns null without building any XML, but the
			// finally block still clears the tax list.
			if (!YFCObject.isVoid(oUserExit)) {
				YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.overrideGetOrderPrice.class");
				// A missing template aborts with YCP0048, which names the template key.
				if (templateDoc == null) {
					YFCException oEx = new YFCException("YCP0048");
					oEx.setAttribute("Template", "ypm.ue.overrideGetOrderPrice.class");
					throw oEx;
				}
				YFCDocument userExitDoc = YFCDocument.createDocument();
				// The XML is shaped by the exit's template, so the exit sees only what that
				// template lists.
				YFCElement userExitElem = priceable.getXML(userExitDoc, templateDoc.getDocumentElement(), "Order");
				userExitDoc.appendChild(userExitElem);
				if (_cat.isDebugEnabled())
					_cat.debug("<<<<<------ overrideGetOrderPriceUE input : " + userExitDoc.getDocumentElement());
				Document ueOutDoc = oUserExit.overrideGetOrderPrice(oCtx, userExitDoc.getDocument());
				// The DOM returned by the exit is wrapped back into a YFCDocument and becomes this
				// method's result.
				return YFCDocument.getDocumentFor(ueOutDoc);
			}
			return null;
		} catch (YFSUserExitException ex) {
			YFCException yex = new YFCException(ex, ex.getMessage());
			yex.setAttribute("UserExit", "ypm.ue.overrideGetOrderPrice.class");
			throw yex;
		} finally {
			// pricedOrder is still null if a call throws before it is assigned.
			if (pricedOrder != null) {
				pricedOrder.clearTaxList();
			}
			_cat.endTimer("getXMLForOverrideUE");
		}
	}

	/**
	 * gets input and output doc template of getOrderPriceUE from templateManager and invokes the getOrderPriceUE user exit;if not void
	 */
	@Override
	protected YFCDocument invokeExternalizationUE(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument inDoc) {
		YPMPricedOrder pricedOrder = null;
		try {
			_cat.beginTimer("getOrderPriceUE");
			oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());
			YPMGetOrderPriceUE oUserExit = (YPMGetOrderPriceUE) oCtx.getUserExit("ypm.ue.getOrderPrice.class");
			pricedOrder = (YPMPricedOrder) priceable.getPricedEntity();
			if (!YFCObject.isVoid(oUserExit)) {
				// A caller-supplied inDoc is passed to the exit unchanged. XML is built from the
				// exit's template only when inDoc is null.
				if (inDoc == null) {
					YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.getOrderPrice.class");
					if (templateDoc == null) {
						YFCException oEx = new YFCException("YCP0048");
						oEx.setAttribute("Template", "ypm.ue.getOrderPrice.class");
						throw oEx;
					}
					inDoc = YFCDocument.createDocument();
					YFCElement userExitElem = priceable.getXML(inDoc, templateDoc.getDocumentElement(), "Order");
					inDoc.appendChild(userExitElem);
				}
				if (_cat.isDebugEnabled())
					_cat.debug("<<<<<------ getOrderPriceUE input : " + inDoc.getDocumentElement());
				Document ueOutDoc = oUserExit.getOrderPrice(oCtx, inDoc.getDocument());
				return YFCDocument.getDocumentFor(ueOutDoc);
			}
			return null;
		} catch (YFSUserExitException ex) {
			YFCException yex = new YFCException(ex, ex.getMessage());
			yex.setAttribute("UserExit", "ypm.ue.getOrderPrice.class");
			throw yex;
		} finally {
			if (pricedOrder != null) {
				pricedOrder.clearTaxList();
			}
			_cat.endTimer("getOrderPriceUE");
		}
	}

	/**
	 * wraps the pricingOrder within YPMPriceableOrder entity and calls price(oCtx, priceable) logic in super class - returns priceable.getPricedEntity()
	 */
	public YPMPricedOrder price(YFSContext oCtx, YPMPricingOrder pricingOrder) {
		// The wrapper around pricingOrder is what the inherited price(oCtx, priceable) fills. Its
		// priced entity is then returned as a YPMPricedOrder.
		IYPMPriceableEntity priceable = new YPMPriceableOrder(oCtx, pricingOrder);
		price(oCtx, priceable);
		return (YPMPricedOrder) priceable.getPricedEntity();
	}

	/**
	 * no rules are run here; always returns true
	 */
	@Override
	protected boolean instantiateAndRunRules(IYPMPriceableEntity priceable) {
		// Reports success without instantiating or running any rules.
		return true;
	}

	@Override
	protected IPricingRuleFactory getPricingRuleFactory() {
		// Returns a new CouponsRuleFactory on every call.
		return new CouponsRuleFactory();
	}

	/**
	 * gets getOrderPrice API output template from templateManager if not set already
	 */
	@Override
	protected YFCDocument getTemplateDoc(YFSContext oCtx, YFCDocument inDoc) {
		// Once cached, later calls return the same template and ignore oCtx and inDoc.
		if (templateDoc == null) {
			YFCDocument tempTemplate = YCPTemplateManager.getInstance().getAPITemplate(oCtx, "getOrderPrice", inDoc, null);
			// A failed lookup throws before the cache is set, so the next call tries the lookup
			// again.
			if (tempTemplate == null || tempTemplate.getDocumentElement() == null) {
				throw new YFCException("YCP0048");
			}
			templateDoc = tempTemplate;
		}
		return templateDoc;
	}

}
