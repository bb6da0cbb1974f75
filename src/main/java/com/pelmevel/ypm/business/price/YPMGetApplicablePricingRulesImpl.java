/*
 * Answers a request for the pricing rules that apply to an order, its shipping or its item lines,
 * and returns them as a PricingRule list document. The XML entry point checks and parses the input
 * into a pricing order, then hands it to the order-based entry point. That method offers the whole
 * job to an externalization user exit, and falls back to running the rule engine over rules from a
 * factory. The matches are trimmed to the requested maximum, rendered through the API template,
 * and may be replaced by an override user exit. The inElem field carries the caller's raw input
 * element from the XML entry point to the externalization user exit.
 */
package com.pelmevel.ypm.business.price;

import com.comergent.api.appservices.rulesEngine.IRule;
import com.comergent.api.appservices.rulesEngine.RuleEngineHaltedException;
import com.comergent.appservices.rulesEngine.RuleEngine;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMApplicablePricingRuleList;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.YFCTransactionContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.japi.YFSUserExitException;
import com.pelmevel.ypm.business.cartPricer.api.IPricingRuleFactory;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.YPMPricingStateFactory;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.coupons.apps.ApplicablePricingRuleFactory;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableRules;
import com.pelmevel.ypm.business.price.order.pricing.YPMApplicablePricingRulesImpl;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderLineImpl;
import com.pelmevel.ypm.japi.ue.YPMGetApplicablePricingRuleListUE;
import com.pelmevel.ypm.japi.ue.YPMOverrideGetApplicablePricingRuleListUE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Each instance keeps the request element in inElem, so one instance serves a single request at a
 * time.
 */
public class YPMGetApplicablePricingRulesImpl implements YPMApplicablePricingRuleList {

    /**
     * Logger instance
     */
    private static YFCLogCategory _cat = YFCLogCategory.instance(YPMGetApplicablePricingRulesImpl.class);

    /**
     * Set from the XML entry point, or built lazily from the user exit template; when set, the
     * externalization user exit receives a copy of it.
     */
    private YFCElement inElem = null;

    /**
     * Reads and checks the request XML, then delegates; the order of registerContext, setInElem
     * and readXML matters because later layers and the user exit read these values.
     */
    public YFCDocument getApplicablePricingRulesList(YFSContext oCtx, YFCDocument inDoc) {

        // Register the input context for use in underlying layers
        registerContext(oCtx);

        // Stored before anything else so that invokeExternalizationUE forwards the caller's own
        // input instead of building one from the priceable.
        setInElem(inDoc.getDocumentElement());

        YPMApplicablePricingRulesImpl pricingObj = new YPMApplicablePricingRulesImpl(oCtx, inDoc);

        // True when either GetOrderRules or GetShippingRules is set, which makes an Item child
        // optional.
        boolean getOrderOrShippingRules = getInElem().getBooleanAttribute("GetOrderRules") || getInElem().getBooleanAttribute("GetShippingRules");

        // Without either flag an Item element is required, so the request fails with YPM10000 and
        // an empty ItemID attribute.
        if (!getOrderOrShippingRules && getInElem().getChildElement("Item") == null) {
            YFCException yex = new YFCException("YPM10000");
            yex.setAttribute("ItemID", "");
            throw yex;
        }

        // Item line checks are switched on only for item-level requests.
        pricingObj.setValidateItemLineList(!getOrderOrShippingRules);

        pricingObj.readXML(inDoc.getDocumentElement());

        // The rule evaluation expects at least one line, so an empty line list gets a single blank
        // line, for example on an order-rules request with no lines.
        if (pricingObj.getPricingLineList().size() == 0) {
            List pricingLines = new ArrayList();
            YPMPricingOrderLineImpl pricingLine = new YPMPricingOrderLineImpl();
            pricingLines.add(pricingLine);
            pricingObj.setPricingLineList(pricingLines);
        }

        // Continues through the shared path that callers holding a YPMPricingOrder also use.
        return getApplicablePricingRulesList(oCtx, pricingObj);
    }

    /**
     * Overridable hook that chooses which rules are evaluated.
     */
    protected IPricingRuleFactory getPricingRuleFactory() {
        return new ApplicablePricingRuleFactory();
    }

    /**
     * Builds the API output; the template's PricingRule child sets which fields each rule writes.
     */
    private YFCDocument getAPIOutput(YFSContext oEnv, List<YPM_Pricing_Rule> applicableRules) {

        YFCDocument outDoc = YFCDocument.createDocument(YPM_Pricing_RuleDBHome.getInstance().getListXMLName());
        YFCElement outElem = outDoc.getDocumentElement();

        YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oEnv, "getApplicablePricingRuleList", null, null);
        YFCElement templateRootElem = templateDoc.getDocumentElement();
        YFCElement tempElem = templateRootElem.getChildElement("PricingRule");

        int iTotalNoOfRecords = applicableRules.size();
        // The count is written only when the template asks for it, and it counts rules after
        // truncation, so 25 kept out of 30 writes 25.
        if (templateRootElem.hasAttribute("TotalNumberOfRecords")) {
            outElem.setAttribute("TotalNumberOfRecords", iTotalNoOfRecords);
        }

        YFCElement ruleXML;
        for (Iterator<YPM_Pricing_Rule> iter = applicableRules.iterator(); iter.hasNext();) {
            YPM_Pricing_Rule rule = iter.next();

            // Each rule is serialized into a scratch document and then imported into the output
            // root.
            ruleXML = rule.getXML(YFCDocument.createDocument(), tempElem);
            if (_cat.isDebugEnabled())
                _cat.debug("ruleXML is " + ruleXML);
            outElem.importNode(ruleXML);
        }
        return outDoc;
    }

    /**
     * Returns the user exit's document, or null when none is configured, so the caller knows
     * whether to run the rule engine.
     */
    protected YFCDocument invokeExternalizationUE(YFSContext oCtx, IYPMPriceableEntity priceable) {
        YFCDocument inDoc = YFCDocument.createDocument();
        try {
            _cat.beginTimer("getApplicablePricingRuleListUE");
            oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());
            YPMGetApplicablePricingRuleListUE oUserExit = (YPMGetApplicablePricingRuleListUE) oCtx
                    .getUserExit("ypm.ue.getApplicablePricingRuleList.class");
            // Returning null here tells the caller to compute the rules itself.
            if (YFCObject.isVoid(oUserExit)) {
                return null;
            }

            // Without a stored request element, the input comes from the priceable shaped by the
            // user exit template, and a missing template fails with YCP0048.
            if (getInElem() == null) {
                YFCDocument templateDoc = YCPTemplateManager.getInstance().getUserExitTemplate(oCtx,
                        "ypm.ue.getApplicablePricingRuleList.class");
                if (templateDoc == null) {
                    YFCException oEx = new YFCException("YCP0048");
                    oEx.setAttribute("Template", "ypm.ue.getApplicablePricingRuleList.class");
                    throw oEx;
                }

                setInElem(priceable.getXML(inDoc, templateDoc.getDocumentElement(), "PricingRule"));
            }

            // The element is imported into a new document so the user exit gets a standalone copy.
            inDoc = YFCDocument.createDocument();
            inDoc.appendChild(inDoc.importNode(getInElem(), true));

            if (_cat.isDebugEnabled()) {
                _cat.debug("<<<<<------ getApplicablePricingRuleListUE input : " + inDoc.getDocumentElement());
            }

            Document ueOutDoc = oUserExit.getApplicablePricingRuleList(oCtx, inDoc.getDocument());
            return YFCDocument.getDocumentFor(ueOutDoc);
        } catch (YFSUserExitException ex) {
            YFCException yex = new YFCException(ex, ex.getMessage());
            yex.setAttribute("UserExit", "ypm.ue.getApplicablePricingRuleList.class");
            throw yex;
        } finally {
            _cat.endTimer("getApplicablePricingRuleListUE");
        }
    }

    /**
     * Passes the finished rule list to the override user exit; a null result keeps the computed
     * output.
     */
    protected YFCDocument invokeOverrideUE(YFSContext oCtx, IYPMPriceableEntity priceable, YFCDocument outDoc) {
        try {
            _cat.beginTimer("getXMLForOverrideUE");
            oCtx.setUEParam("EnterpriseCode", priceable.getEnterprise_Code());
            YPMOverrideGetApplicablePricingRuleListUE oUserExit = (YPMOverrideGetApplicablePricingRuleListUE) oCtx
                    .getUserExit("ypm.ue.overrideGetApplicablePricingRuleList.class");
            if (YFCObject.isVoid(oUserExit)) {
                return null;
            }

            if (_cat.isDebugEnabled()) {
                _cat.debug("------ overrideGetApplicablePricingRuleListUE input : " + outDoc.getDocumentElement());
            }

            Document ueOutDoc = oUserExit.overrideGetApplicablePricingRuleList(oCtx, outDoc.getDocument());
            return YFCDocument.getDocumentFor(ueOutDoc);
        } catch (YFSUserExitException ex) {
            YFCException yex = new YFCException(ex, ex.getMessage());
            yex.setAttribute("UserExit", "ypm.ue.overrideGetApplicablePricingRuleList.class");
            throw yex;
        } finally {
            _cat.endTimer("getXMLForOverrideUE");
        }
    }

    /**
     * This method is used to update the context of the TransactionScoped instance with the supplied context data.
     * 
     * @param oCtx
     *            is the context information passed through from the engine
     */
    public void registerContext(YFSContext oCtx) {
        YFCTransactionContext.getInstance().set(oCtx);

    }

    /**
     * Offers the request to the externalization user exit first, otherwise runs the rule engine,
     * then trims, renders and optionally overrides the result.
     */
    public YFCDocument getApplicablePricingRulesList(YFSContext oCtx, YPMPricingOrder pricingObj) {

        IYPMPriceableEntity priceable = new YPMPriceableRules(oCtx, pricingObj);

        List<IRule> rules = new ArrayList<IRule>();
        // A non-null result is returned as is, which skips the rule engine, truncation and the
        // override user exit.
        YFCDocument outDoc = invokeExternalizationUE(oCtx, priceable);
        if (outDoc != null)
            return outDoc;

        // The state is attached to the priced entity before rules are fetched, so the rules and
        // the entity share the same state.
        YPMRuleEngineState state = new YPMPricingStateFactory().getState(oCtx, priceable, null);
        priceable.getPricedEntity().setRuleState(state);

        IPricingRuleFactory ruleFactory = getPricingRuleFactory();
        rules.addAll(ruleFactory.getRules(oCtx, priceable));
        RuleEngine ruleEngine = new RuleEngine();

        // With halt on exceptions, a rule failure stops the run and surfaces as a YFCException.
        ruleEngine.setHaltOnExceptions(true);
        try {
            ruleEngine.runRules(state, rules, priceable.getPricing_Date());
        } catch (RuleEngineHaltedException rehx) {
            throw new YFCException(rehx);
        }

        List<YPM_Pricing_Rule> applicableRules = state.getApplicablePricingRules();

        // Keeps the first getMaximumRecords entries; with 12 matches and a maximum of 10,
        // subList(10, 12).clear() drops the last two.
        if (applicableRules.size() > priceable.getMaximumRecords().intValue()) {
            applicableRules.subList(priceable.getMaximumRecords(), applicableRules.size()).clear(); // Truncate
            // the
            // List to
            // the
            // max
            // records
            // requested
        }

        // The override user exit sees the trimmed, rendered list.
        outDoc = getAPIOutput(oCtx, applicableRules);
        // output is now in outDoc

        YFCDocument overrideOutDoc = invokeOverrideUE(oCtx, priceable, outDoc);
        if (overrideOutDoc != null)
            outDoc = overrideOutDoc;

        // destroy the state
        state.dumpState();
        return outDoc;
    }

    public YFCElement getInElem() {
        return inElem;
    }

    public void setInElem(YFCElement inElement) {
        this.inElem = inElement;
    }
}
