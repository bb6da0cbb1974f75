/*
 * Prices a single item by supplying the item-specific hooks of YPMEntityPricer. Input XML becomes
 * a YPMPriceableItem, and output is rendered through the getItemPrice API template with an
 * ItemPrice root. Two user exits are wired in: one can supply the whole price and one can override
 * it, each configured per enterprise. Primary price calculation goes to PricingEngine, rules come
 * from CatalogPricingRuleFactory, and the rule engine runs only while invokeRuleEngine is true and
 * the priceable doesn't suppress rule execution. The API template is cached per instance.
 */
package com.pelmevel.ypm.business.price;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMItemPricer;
import com.pelmevel.shared.ypm.priced.YPMPricedItem;
import com.pelmevel.shared.ypm.pricing.YPMPricingItem;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.IPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMEntityPricer;
import com.pelmevel.ypm.business.coupons.apps.CatalogPricingRuleFactory;
import com.pelmevel.ypm.business.price.item.priceable.YPMPriceableItem;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemImpl;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core.PricingEngine;
import com.pelmevel.ypm.japi.ue.YPMGetItemPriceUE;
import com.pelmevel.ypm.japi.ue.YPMOverrideGetItemPriceUE;

import org.w3c.dom.Document;

public class YPMItemPricerImpl extends YPMEntityPricer implements YPMItemPricer {

    /**
     * Logger instance
     */
    private static YFCLogCategory _cat = YFCLogCategory.instance(YPMItemPricerImpl.class);

    /**
     * Cache filled by getTemplateDoc on its first call and reused afterwards.
     */
    private YFCDocument templateDoc = null;

    /**
     * Defaults to true; setInvokeRuleEngine(false) turns off rule evaluation for this instance.
     */
    private boolean invokeRuleEngine = true;

    /**
     * Parses the request into a pricing item and wraps it as the priceable the base pricer works
     * on.
     */
    @Override
    protected IYPMPriceableEntity getPriceableFor(YFSContext oCtx, YFCDocument inDoc) {
        YPMPricingItemImpl pricingItem = new YPMPricingItemImpl(oCtx);
        pricingItem.readXML(inDoc.getDocumentElement());
        return new YPMPriceableItem(oCtx, pricingItem);
    }

    /**
     * Always answers false.
     */
    @Override
    public boolean shouldRunCustomRules() {
        _cat.debug("shouldRunCustomRules returns false to indicate invocation of getItemPrice API");
        return false;
    }

    /**
     * Renders the priced item through the getItemPrice template, failing with YCP0048 if the
     * template or its root element is missing; this local lookup doesn't fill the cached field.
     */
    @Override
    protected YFCDocument getAPIOutput(YFSContext oCtx, YFCDocument inDoc, IYPMPriceableEntity priceable) {
        YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oCtx, "getItemPrice", inDoc, null);
        if (templateDoc == null || templateDoc.getDocumentElement() == null) {
            throw new YFCException("YCP0048");
        }

        // The output document takes the request's locale.
        YFCDocument outDoc = YFCDocument.createDocument(inDoc.getLocale());

        YFCElement outDocElem = priceable.getXML(outDoc, templateDoc == null ? null : templateDoc.getDocumentElement(), "ItemPrice");
        outDoc.appendChild(outDocElem);
        return outDoc;
    }

    /**
     * Entry point for callers that already hold a YPMPricingItem: runs the inherited pricing flow
     * and returns the priced entity, which is cast to YPMPricedItem.
     */
    public YPMPricedItem price(YFSContext oCtx, YPMPricingItem pricingItem) {
        IYPMPriceableEntity pricable = new YPMPriceableItem(oCtx, pricingItem);
        price(oCtx, pricable);
        return (YPMPricedItem) pricable.getPricedEntity();
    }

    /**
     * Invokes the override user exit, if one is configured
     */
    @Override
    protected YFCDocument invokeOverrideUE(YFSContext oCtx, IYPMPriceableEntity priceable) {
        // Unlike the rule-list override, the user exit input is built fresh from the priceable
        // through its own template, with ItemPrice as root.
        try {
            _cat.beginTimer("getXMLForOverrideUE");
            oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());
            YPMOverrideGetItemPriceUE oUserExit = (YPMOverrideGetItemPriceUE) oCtx.getUserExit("ypm.ue.overrideGetItemPrice.class");
            if (YFCObject.isVoid(oUserExit)) {
                return null;
            }

            // A configured user exit with no template fails with YCP0048, naming the template.
            YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.overrideGetItemPrice.class");
            if (templateDoc == null) {
                YFCException oEx = new YFCException("YCP0048");
                oEx.setAttribute("Template", "ypm.ue.overrideGetItemPrice.class");
                throw oEx;
            }

            // Build the user exit input based on the template
            YFCDocument userExitDoc = YFCDocument.createDocument();
            YFCElement userExitElem = priceable.getXML(userExitDoc, templateDoc.getDocumentElement(), "ItemPrice");
            userExitDoc.appendChild(userExitElem);

            if (_cat.isDebugEnabled()) {
                _cat.debug("<<<<<------ overrideGetItemPriceUE input : " + userExitDoc.getDocumentElement());
            }

            Document ueOutDoc = oUserExit.overrideGetItemPrice(oCtx, userExitDoc.getDocument());
            return YFCDocument.getDocumentFor(ueOutDoc);
        } catch (YFSUserExitException ex) {
            YFCException yex = new YFCException(ex, ex.getMessage());
            yex.setAttribute("UserExit", "ypm.ue.overrideGetItemPrice.class");
            throw yex;
        } finally {
            _cat.endTimer("getXMLForOverrideUE");
        }
    }

    /**
     * Returns the user exit's price document, or null when none is configured for the enterprise.
     */
    @Override
    protected YFCDocument invokeExternalizationUE(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument inDoc) {
        try {
            _cat.beginTimer("getItemPriceUE");

            oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());
            YPMGetItemPriceUE oUserExit = (YPMGetItemPriceUE) oCtx.getUserExit("ypm.ue.getItemPrice.class");
            if (YFCObject.isVoid(oUserExit)) {
                return null;
            }

            // A caller-supplied document is forwarded unchanged; only when it is null is the input
            // built from the priceable and the user exit template.
            if (inDoc == null) {
                YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx, "ypm.ue.getItemPrice.class");
                if (templateDoc == null) {
                    YFCException oEx = new YFCException("YCP0048");
                    oEx.setAttribute("Template", "ypm.ue.getItemPrice.class");
                    throw oEx;
                }

                inDoc = YFCDocument.createDocument();

                YFCElement userExitElem = priceable.getXML(inDoc, templateDoc.getDocumentElement(), "ItemPrice");
                inDoc.appendChild(userExitElem);
            }

            if (_cat.isDebugEnabled()) {
                _cat.debug("<<<<<------ getItemPriceUE input : " + inDoc.getDocumentElement());
            }

            Document ueOutDoc = oUserExit.getItemPrice(oCtx, inDoc.getDocument());
            return YFCDocument.getDocumentFor(ueOutDoc);
        } catch (YFSUserExitException ex) {
            YFCException yex = new YFCException(ex, ex.getMessage());
            yex.setAttribute("UserExit", "ypm.ue.getItemPrice.class");
            throw yex;
        } finally {
            _cat.endTimer("getItemPriceUE");
        }
    }

    /**
     * Runs the rules only when both conditions hold; with invokeRuleEngine true and suppression
     * set on the priceable, the answer is false.
     */
    @Override
    protected boolean instantiateAndRunRules(IYPMPriceableEntity priceable) {

        if (isInvokeRuleEngine() && !priceable.isRuleExecutionSuppressed()) {
            return true;
        }

        return false;
    }

    public boolean isInvokeRuleEngine() {
        return invokeRuleEngine;
    }

    public void setInvokeRuleEngine(boolean invokeRuleEngine) {
        this.invokeRuleEngine = invokeRuleEngine;
    }

    /**
     * Calculates the primary price of the item.
     * 
     * @param oCtx
     * @param priceable
     */
    @Override
    protected void checkPrimaryPrice(YFSContext oCtx, IYPMPriceableEntity priceable) {

        // A new PricingEngine works on each call and writes its results onto the priceable.
        PricingEngine engine = new PricingEngine();

        engine.calculatePrice(oCtx, priceable);
    }

    /**
     * Supplies catalog rules for item pricing, in place of the base factory.
     */
    @Override
    protected IPricingRuleFactory getPricingRuleFactory() {
        return new CatalogPricingRuleFactory();
    }

    @Override
    protected YFCDocument getTemplateDoc(YFSContext oCtx, YFCDocument inDoc) {
        // Only the first call loads the template, so later calls return the cached one whatever
        // inDoc they pass.
        if (templateDoc == null) {
            YFCDocument tempTemplate = YCPTemplateManager.getInstance().getAPITemplate(oCtx, "getItemPrice", inDoc, null);
            if (tempTemplate == null || tempTemplate.getDocumentElement() == null) {
                throw new YFCException("YCP0048");
            }
            templateDoc = tempTemplate;
        }
        return templateDoc;
    }
}
