/*
 * Holds the mutable state of one pricing run over a priceable entity. It keeps rule engine
 * properties indexed both by path and by name, and a matrix of recorded adjustments keyed by
 * action, path and price type. A second matrix holds manual rule suggestions, and separate maps
 * hold execution status per rule, per coupon and per manual rule. Rule code records results
 * through the addAdjustmentEntry overloads and addRuleExecutionStatus, then reads lists back by
 * path, where "cart" is used when no line index is given. Adjustments for rules named in the
 * preferred map are held back as AdjustmentStruct records until finalizeRuleAdjustments replays
 * either the computed or the preferred set. The exclusivity processor chosen in the constructor
 * supplies exclusivity state and decides whether zero adjustments are kept.
 */
package com.pelmevel.ypm.business.cartPricer.bizAPI;

import com.comergent.api.appservices.rulesEngine.IListType;
import com.comergent.api.appservices.rulesEngine.IProperty;
import com.comergent.api.appservices.rulesEngine.IState;
import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.comergent.api.appservices.rulesEngine.RuleEngineState;
import com.comergent.api.appservices.rulesEngine.RuleEngineStateEntry;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Price_Type_Target;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMPricedCouponLine;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.ypm.business.cartPricer.api.IPricingState;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.apps.BasePricingRule;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.apps.YPMSequentialIdExclusivityProcessor;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedCouponLineImpl;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends RuleEngineState for the shared property list and message log (m_properties,
 * m_messageLog), and adds pricing-specific bookkeeping on top of it.
 */
public class YPMRuleEngineState extends RuleEngineState implements IPricingState {
    private static final YFCLogCategory _cat = YFCLogCategory.instance(YPMRuleEngineState.class);

    /**
     * Index of property name to path to entry, kept in step with pathNamePropertyMap by
     * add(String, RuleEngineStateEntry) so getStateEntry can look up by either key without
     * scanning the property list.
     */
    private Map<String, Map<String, RuleEngineStateEntry>> namePathPropertyMap = new HashMap<String, Map<String, RuleEngineStateEntry>>();
    /**
     * Index of path to property name to entry; getStateEntry uses it for the common case of an
     * exact path and name.
     */
    private Map<String, Map<String, RuleEngineStateEntry>> pathNamePropertyMap = new HashMap<String, Map<String, RuleEngineStateEntry>>();

    /**
     * Main adjustment matrix; cells are addressed by action, path string and price type name, and
     * its summary feeds getAdjustmentSummary.
     */
    private YPMAdjustmentMatrix adjusments = null;
    /**
     * Matrix of manual rule suggestions, read back only when the priceable asks for suggestions.
     */
    private YPMAdjustmentMatrix applicableManualRuleAdjusments = null;

    private YPMManualRuleExecutionStatus manualRuleExcnStatus = new YPMManualRuleExecutionStatus();

    /**
     * Last header-level flat fee shipping action recorded by addAdjustmentEntry;
     * resetFlatFeeShippingAdjustment removes its cart cell and clears this field.
     */
    private YPM_Pricing_Rule_Action lastShippingFlatFeeAction = null;
    /**
     * Status per non-coupon rule, keyed by the rule object itself, so a status is found only
     * through the same rule instance (or one equal to it).
     */
    private Map<YPM_Pricing_Rule, YPMRuleExecutionStatus> ruleExcnStatus = new HashMap<YPM_Pricing_Rule, YPMRuleExecutionStatus>();
    /**
     * Status per coupon, keyed by coupon ID, so every rule belonging to one coupon reads and
     * updates the same status object.
     */
    private Map<String, YPMRuleExecutionStatus> couponExcnStatus = new HashMap<String, YPMRuleExecutionStatus>();

    private IYPMPriceableEntity priceable = null;

    /**
     * Filled by addToApplicablePricingRuleList in call order; duplicates are not filtered.
     */
    private List<YPM_Pricing_Rule> applicablePricingRules = new ArrayList<YPM_Pricing_Rule>();

    private YFSContext oCtx = null;

    /**
     * Set once in the constructor when the enterprise is configured for sequential-by-id
     * processing; adjMeetsCriteria depends on it.
     */
    private boolean processRulesSequentiallyById = false;

    /**
     * Path to price type name to unit weight structure; inner maps are created on demand by
     * getPriceTypesToUnitWeight.
     */
    private Map<String, Map<String, ItemUOMPriceTypePriceStruct>> pathPriceTypesToUnitWeight = new HashMap<String, Map<String, ItemUOMPriceTypePriceStruct>>();
    /**
     * Rule to a map from line index plus price type key to that rule's adjustment total on that
     * line, maintained by addToRuleAdjTotalForLine and setRuleAdjTotalForLine.
     */
    private Map<YPM_Pricing_Rule, Map<String, Double>> dbRuleToRuleAdjTotal = new HashMap<YPM_Pricing_Rule, Map<String, Double>>();
    /**
     * Cache for getTargetPriceTypeNames, created on its first call.
     */
    private Map<YPM_Pricing_Rule, Set<String>> dbRuleToRuntimeTargetPriceTypeNames = null;

    // Depending on the exclusivity processor, zero adjustment rules (rules for which the
    // absolute adjustment is 0) might not be applied.
    private boolean m_allowZeroAdjRules = false;
    /**
     * Cached unmodifiable view of the cart item-to-line-index map keys, filled on the first
     * successful getAllLineItems call.
     */
    private Set<ItemUOMStruct> allLineItems = null;

    /**
     * The processor receives this state in its constructor, so it can call back into the state
     * during rule evaluation.
     */
    YPMExclusivityProcessor exclusivityProcessor = null;

    /**
     * constructor to initialize adjustment tables and the priceable at the
     * beginning.
     * 
     * @param oCtx
     * @param priceable
     */
    public YPMRuleEngineState(YFSContext oCtx, IYPMPriceableEntity priceable) {
        // The priceable is assigned first because the enterprise code read below comes from
        // getPriceable().
        this.priceable = priceable;

        // Both matrices are built over the same context and priceable; only the main matrix later
        // receives the zero-adjustment setting.
        this.adjusments = new YPMAdjustmentMatrix(oCtx, priceable);
        this.applicableManualRuleAdjusments = new YPMAdjustmentMatrix(oCtx, priceable);

        this.oCtx = oCtx;
        // The enterprise setting picks the sequential-by-id processor, which also turns on the
        // id-based check in adjMeetsCriteria.
        if (YPMUtils.processRulesSequentiallyById(oCtx, getPriceable().getEnterprise_Code())) {
            exclusivityProcessor = new YPMSequentialIdExclusivityProcessor(this, oCtx);
            processRulesSequentiallyById = true;
        } else {
            exclusivityProcessor = new YPMExclusivityProcessor(this, oCtx);
        }

        // The zero-adjustment rule is taken from the chosen processor and pushed into the main
        // matrix; addAdjustmentEntry also reads the cached flag to disable the non-zero check.
        m_allowZeroAdjRules = exclusivityProcessor.isZeroAdjustmentAllowed();
        adjusments.setZeroAdjustmentsAllowed(m_allowZeroAdjRules);

    }

    public YFSContext getContext() {
        return this.oCtx;
    }

    public Map<String, Map<String, ItemUOMPriceTypePriceStruct>> getPathPriceTypesToUnitWeight() {
        return this.pathPriceTypesToUnitWeight;
    }

    /**
     * returns the price type to unit weight map for the path, creating it if needed.
     *
     * @param sPath
     * @return
     */
    public Map<String, ItemUOMPriceTypePriceStruct> getPriceTypesToUnitWeight(String sPath) {
        // Creates and stores an empty map for an unseen path so callers can fill it and later
        // lookups see the same map instance.
        Map<String, ItemUOMPriceTypePriceStruct> ret = this.pathPriceTypesToUnitWeight.get(sPath);
        if (null == ret) {
            ret = new HashMap<String, ItemUOMPriceTypePriceStruct>();
            this.pathPriceTypesToUnitWeight.put(sPath, ret);
        }
        return ret;
    }

    /**
     *
     * @param sPath
     * @param sPriceTypeName
     * @return
     */
    public ItemUOMPriceTypePriceStruct getUnitWeight(String sPath, String sPriceTypeName) {
        // Never fails on an unknown path because the map is created on demand; returns null when
        // no weight is stored for the price type.
        return this.getPriceTypesToUnitWeight(sPath).get(sPriceTypeName);
    }

    /**
     * function to return underlying order...
     */
    @Override
    public IYPMPriceableEntity getPriceable() {
        return priceable;
    }

    /**
     * Delegates to the exclusivity processor; this string is stored on new adjustment entries and
     * rule statuses as their exclusivity state.
     */
    public String getExclusivityState() {
        return this.exclusivityProcessor.getExclusivityState();
    }

    @Override
    public YPMExclusivityProcessor getExclusivityProcessor() {
        return exclusivityProcessor;
    }

    public boolean isCumulativePricingEnabled() {
        return this.exclusivityProcessor.isCumulativePricingEnabled();
    }

    public boolean isZeroAdjustmentAllowed() {
        return m_allowZeroAdjRules;
    }

    public boolean processRulesSequentiallyById() {
        return this.processRulesSequentiallyById;
    }

    /**
     * 
     * @param dbRule
     * @return
     */
    public YPMExclusivityProcessor.ExclusivityType getRuleExclusivityType(YPM_Pricing_Rule dbRule) {
        return this.exclusivityProcessor.getExclusivityType(dbRule);
    }

    /**
     * 
     * @param dbRule
     * @return
     */
    public String getRuleExclusivityId(YPM_Pricing_Rule dbRule) {
        return this.exclusivityProcessor.getExclusivityId(dbRule);
    }

    /**
     * 
     * @param path
     * @return
     */
    public boolean hasAnyManualAdjustment(String path) {
        // A null exclusivity id makes adjMeetsCriteria depend only on whether the adjustment is
        // still being evaluated.
        return hasAnyNonGlobalAdjustment(path, null);
    }

    /**
     * 
     * @param path
     * @param exclusivityId
     * @return
     */
    public boolean hasAnyManualAdjustment(String path, String exclusivityId) {
        return hasAnyNonGlobalAdjustment(path, exclusivityId);
    }

    /**
     * Returns true if a manual adjustment or a non global manual rule adjustment has been applied
     */
    public boolean hasAnyNonGlobalAdjustment(String path, String exclusivityId) {
        // Scans the pricing-category adjustments on the path and returns true at the first manual
        // adjustment, whatever its exclusivity state. A rule adjustment counts only when its rule
        // is not globally exclusive, passes adjMeetsCriteria and is a manual rule.
        Iterator<YPMAdjustment> iter = adjusments.getAdjustmentList(path, "PRICING", null,
                null, false, null).iterator();
        while (iter.hasNext()) {
            YPMAdjustment anAdjustment = iter.next();
            if (anAdjustment.isManualAdjustment()) {
                return true;
            }

            if (!isGlobalExclusivity(anAdjustment.getPricing_Rule()) && adjMeetsCriteria(anAdjustment, exclusivityId)
                    && anAdjustment.getPricing_Rule().isManualRule()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Same scan as hasAnyNonGlobalAdjustment, except that a rule adjustment counts when its rule
     * is set to be ignored on manual adjustment rather than when it is a manual rule.
     */
    public boolean hasAnyIgnoreManualAdjustment(String path, String exclusivityId) {
        Iterator<YPMAdjustment> iter = adjusments.getAdjustmentList(path, "PRICING", null,
                null, false, null).iterator();
        while (iter.hasNext()) {
            YPMAdjustment anAdjustment = iter.next();
            if (anAdjustment.isManualAdjustment()) {
                return true;
            }

            if (!isGlobalExclusivity(anAdjustment.getPricing_Rule()) && adjMeetsCriteria(anAdjustment, exclusivityId)
                    && anAdjustment.getPricing_Rule().ignoreRuleOnManualAdjustment()) {
                return true;
            }

        }
        return false;
    }

    private boolean adjMeetsCriteria(YPMAdjustment adj, String id) {
        // An adjustment passes when its state is anything other than "EVAULATING". A
        // still-evaluating one passes only in sequential-by-id mode, when an id is given, its
        // rule's exclusivity id equals that id and its exclusivity type is ALL. Example: state
        // "EVAULATING", id "A", rule id "A", type ALL, sequential mode on gives true; with
        // sequential mode off it gives false.
        return !adj.getExclusivityEvaluationState().equals("EVAULATING")
                || (this.processRulesSequentiallyById && id != null && this.getRuleExclusivityId(adj.getPricing_Rule())
                        .equals(id) && this.getRuleExclusivityType(adj.getPricing_Rule()) == YPMExclusivityProcessor.ExclusivityType.ALL);
    }

    public boolean isGlobalExclusivity(YPM_Pricing_Rule dbRule) {
        // Compares the enum constant with ==, which is the identity check Java enums guarantee to
        // be correct.
        return YPMExclusivityProcessor.ExclusivityType.GLOBAL == getExclusivityProcessor().getExclusivityType(dbRule);
    }

    /**
     * records the execution status of a manual rule.
     * 
     * @param manualRule
     * @param statusCode
     * @param statusMap
     * @param isValid
     */
    public void addManualRuleExecutionStatus(YPM_Pricing_Rule manualRule, String statusCode,
            Map<String, Object> statusMap, boolean isValid) {
        // Delegates to the manual rule status holder; unlike addRuleExecutionStatus it does not
        // touch the rule or coupon status maps.
        manualRuleExcnStatus.addManualRuleExecutionStatus(manualRule, statusCode, statusMap, isValid);
    }

    /**
     * records a manual rule line adjustment that was passed in.
     * 
     * @param path
     * @param sPriceTypeName
     * @param manualAdj
     * @param manualRule
     * @param index
     * @param statusCode
     * @param statusMap
     * @param isValid
     */
    public void addPassedManualRuleAdjustment(String path, String sPriceTypeName, YPMManualRuleLineAdjustment manualAdj,
            YPM_Pricing_Rule manualRule, int index, String statusCode, Map<String, Object> statusMap, boolean isValid) {
        // Records a manual rule line adjustment under the line path and price type so
        // getManualRuleAdjustmentToApply can find it later.
        manualRuleExcnStatus.addPassedManualRuleAdjustment(path, sPriceTypeName, manualAdj, manualRule, index,
                statusCode, statusMap, isValid);
    }

    /**
     * 
     * @param path
     * @param manualAdj
     * @param manualRule
     * @param index
     * @param statusCode
     * @param statusMap
     * @param isValid
     */
    public void addPassedManualRuleAdjustment(String path, YPMManualRuleHeaderAdjustment manualAdj,
            YPM_Pricing_Rule manualRule, int index, String statusCode, Map<String, Object> statusMap, boolean isValid) {
        // Header variant of the manual rule adjustment record; no price type is passed.
        manualRuleExcnStatus.addPassedManualRuleAdjustment(path, manualAdj, manualRule, index, statusCode, statusMap,
                isValid);
    }

    /**
     * 
     * @param path
     * @param aRule
     * @param sPriceTypeName
     * @return
     */
    public YPMPricedManualRuleAdjustment getManualRuleAdjustmentToApply(String path,
            YPM_Pricing_Rule aRule, String sPriceTypeName) {
        // Returns what the manual rule status holder stored for the path, rule and price type
        // through addPassedManualRuleAdjustment.
        return manualRuleExcnStatus.getManualRuleAdjustmentToApply(path, aRule, sPriceTypeName);
    }

    /**
     * 
     * @param dbRule
     */
    @Override
    public void addToApplicablePricingRuleList(YPM_Pricing_Rule dbRule) {
        // Appends without checking for duplicates, so a rule added twice appears twice.
        this.applicablePricingRules.add(dbRule);
    }

    @Override
    public List<YPM_Pricing_Rule> getApplicablePricingRules() {
        // Returns the live list, so changes by the caller are seen by this state.
        return this.applicablePricingRules;
    }

    /**
     * add the manual line adjustment information to the internal
     * YPMRuleEngineState.
     * 
     * @param nAdjustmentIndex
     * @param nLineIndex
     * @param sPriceTypeName
     * @param lineAdj
     */
    public void addAdjustmentEntry(int nAdjustmentIndex, int nLineIndex, String sPriceTypeName,
            YPMManualLineAdjustment lineAdj) {
        // Either amount may be null; each non-null one is added to the line's running adjustment
        // property below.
        Double dAdjPerUnit = lineAdj.getAdjustment_Per_Unit();
        Double dAdjPerLine = lineAdj.getAdjustment_Per_Line();

        // The rule engine property path uses the "line[n]" form, while the matrix entry below is
        // keyed by the plain line index string.
        String sPath = new StringBuffer("line[").append(nLineIndex).append("]").toString();

        // Action key "line[n].k" ties the synthetic action to this line and adjustment index.
        String sAdjustmentKey = new StringBuffer("line[").append(nLineIndex).append("].").append(
                nAdjustmentIndex).toString();

        // Fetches the line's running adjustment property, creating it at zero when missing.
        RuleEngineDoubleProperty dLineAdj = getRuleEngineDoubleProperty(sPath, "lineAdjustment");
        // Old value kept so the amount contributed by this manual adjustment can be taken as a
        // difference afterwards.
        double dOldVal = dLineAdj.doubleValue();

        if (dAdjPerLine != null) {
            dLineAdj.add(dAdjPerLine);
        }

        // A per-unit amount is scaled by the line's quantity property; if that property is missing
        // it is created at zero, so the per-unit amount then contributes nothing.
        if (dAdjPerUnit != null) {
            RuleEngineDoubleProperty dQuantity = getRuleEngineDoubleProperty(sPath, "quantity");
            dLineAdj.add((dAdjPerUnit.doubleValue() * dQuantity.doubleValue()));
        }
        double dAdjustmentApplied = dLineAdj.doubleValue() - dOldVal;

        // Now create a YPM_Pricing_Rule_Action and add this to the adjustment matrix.
        YPM_Pricing_Rule_Action action = YPM_Pricing_Rule_Action.newInstance();
        // The rule and action are built in memory only and named after the manual adjustment id.
        // Item rule "Y" and category "PRICING" make the entry appear in the pricing line lists and
        // select item rule handling in addAdjustmentEntry.
        YPM_Pricing_Rule rule = YPM_Pricing_Rule.newInstance();

        action.setPricing_Rule_Action_Key(sAdjustmentKey);
        rule.setPricing_Rule_Name(lineAdj.getAdjustment_Id());
        rule.setIs_Item_Rule("Y");
        rule.setRule_Category("PRICING");

        action.setPricingRule(rule);

        AdjustedQuantity adjustmentApplied = new AdjustedQuantity();
        // The difference is added to the copy returned by getBaseCopy, not to the stored property,
        // and becomes the applied adjustment of the entry.
        RuleEngineDoubleProperty adj = getRuleEngineDoubleProperty(sPath, "lineAdjustment")
                .getBaseCopy();

        adjustmentApplied.setAdjustment(adj.add(dAdjustmentApplied));
        // The difference is also passed as the available amount. A new entry is requested with the
        // non-zero check on and the rule total set. If the rule name is in the preferred map the
        // call is held back and no cell exists yet.
        addAdjustmentEntry(nLineIndex, sPriceTypeName, dAdjPerUnit, dAdjPerLine,
                dAdjustmentApplied, adjustmentApplied, action, null, false, true, true);

        // The cell is looked up by the plain line index string, matching the path
        // addAdjustmentEntry builds, and is null when nothing was added to the matrix.
        YPMAdjustmentMatrix.CellValue cell = adjusments.getCellValue(action, nLineIndex + "", sPriceTypeName);
        if (cell != null) {
            cell.setCharge_Category(lineAdj.getCharge_Category());
            cell.setCharge_Name(lineAdj.getCharge_Name());
            cell.setReference(lineAdj.getReference());
        }

    }

    /**
     * add the manual header adjustment information to the internal YPMRuleEngineState.
     * 
     * @param nAdjustmentIndex
     * @param hdrAdj
     */
    public void addAdjustmentEntry(int nAdjustmentIndex, YPMManualHeaderAdjustment hdrAdj) {
        // Header manual adjustments accumulate into the cart "orderAdjustment" property, created
        // at zero when missing, and the applied amount is the difference from the old value.
        RuleEngineDoubleProperty dOrderAdj = getRuleEngineDoubleProperty("cart", "orderAdjustment");
        double dOldVal = dOrderAdj.doubleValue();
        dOrderAdj.add(hdrAdj.getAdjustment());
        double dAdjustmentApplied = dOrderAdj.doubleValue() - dOldVal;

        // Action key "cart.k" identifies this header adjustment by its index.
        String sAdjustmentKey = new StringBuffer("cart")
                .append(".").append(nAdjustmentIndex).toString();

        // Now create a YPM_Pricing_Rule_Action and add this to the adjustment matrix.
        YPM_Pricing_Rule_Action action = YPM_Pricing_Rule_Action.newInstance();
        // Synthetic header rule: not marked as an item rule, so addAdjustmentEntry treats it as a
        // header rule.
        YPM_Pricing_Rule rule = YPM_Pricing_Rule.newInstance();

        action.setPricing_Rule_Action_Key(sAdjustmentKey);
        rule.setPricing_Rule_Name(hdrAdj.getAdjustment_Id());
        rule.setRule_Category("PRICING");

        action.setPricingRule(rule);

        AdjustedQuantity adjustmentApplied = new AdjustedQuantity();
        RuleEngineDoubleProperty adj = getRuleEngineDoubleProperty("cart", "orderAdjustment")
                .getBaseCopy();

        adjustmentApplied.setAdjustment(adj.add(dAdjustmentApplied));
        // A null line index sends the entry to the "cart" path under the default price type, with
        // the applied difference as available amount.
        addAdjustmentEntry(null, YPMConstants.YPM_DEFAULT_PRICE, null, null, dAdjustmentApplied,
                adjustmentApplied, action, null, false, true, true);

        // Charge details are copied only when a cell exists; a held-back preferred rule or a
        // declined add leaves no cell.
        YPMAdjustmentMatrix.CellValue cell = adjusments.getCellValue(action, "cart",
                YPMConstants.YPM_DEFAULT_PRICE);

        if (cell != null) {
            cell.setCharge_Category(hdrAdj.getCharge_Category());
            cell.setCharge_Name(hdrAdj.getCharge_Name());
            cell.setReference(hdrAdj.getReference());
        }

    }

    /**
     * function to return the instance as XML containing the priceable information.
     * 
     * @param doc
     * @return
     */
    @Override
    public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
        // The XML is produced entirely by the priceable; adjustments and statuses held here are
        // not added by this method.
        return priceable.getXML(doc, template, elementName);
    }

    /**
     * add the coupon status read from the given XML element.
     *
     * @param sCouponID coupon id for which the status is added.
     * @param element YFCElement from the XML to read the coupon status from.
     */
    @Override
    public void addCouponStatus(String sCouponID, YFCElement element) {
        // A status read from XML replaces any status already stored for that coupon ID.
        YPMRuleExecutionStatus ruleExecutionStatus = new YPMRuleExecutionStatus(oCtx, sCouponID);
        ruleExecutionStatus.readXML(element);

        if (_cat.isVerboseEnabled()) {
            _cat.verbose(" Adding coupon status :" + sCouponID + " :: " + element);
        }

        this.couponExcnStatus.put(sCouponID, ruleExecutionStatus);
    }

    /**
     * add the coupon status.
     * @param sCouponID Couponid for which the status is added.
     * @param ruleExecutionStatus status of the coupon.
     */
    @Override
    public void addCouponStatus(String sCouponID, YPMRuleExecutionStatus ruleExecutionStatus) {
        if (_cat.isVerboseEnabled()) {
            _cat.verbose(" Adding coupon status :" + sCouponID + " :: " + ruleExecutionStatus);
        }

        // Replaces any earlier status stored under the same coupon ID.
        this.couponExcnStatus.put(sCouponID, ruleExecutionStatus);
    }

    /**
     * @param aRule
     * @param attrValues
     * @param statusCode
     * @param isValid
     */
    @Override
    public void addRuleExecutionStatus(YPM_Pricing_Rule aRule, Map<String, Object> attrValues, String statusCode,
            boolean isValid) {
        // Convenience overload: no path and an empty exclusivity state.
        addRuleExecutionStatus(null, aRule, attrValues, statusCode, isValid, "");
    }

    /**
     * function to add rule execution status to the priceable. Also sets coupon
     * status correctly if the rule passed in was invoked due to valid coupon
     * processing.
     * 
     * @param aRule
     * @param attrValues
     */
    @Override
    public void addRuleExecutionStatus(YPM_Pricing_Rule aRule, Map<String, Object> attrValues, String statusCode,
            boolean isValid, String exclusivityState) {
        // Convenience overload without a path, so manual rule statuses are recorded at rule level
        // rather than per path.
        addRuleExecutionStatus(null, aRule, attrValues, statusCode, isValid, exclusivityState);
    }

    /**
     * function to add rule execution status to the priceable. Also sets coupon
     * status correctly if the rule passed in was invoked due to valid coupon
     * processing.
     * 
     * @param aRule
     * @param attrValues
     */
    @Override
    public void addRuleExecutionStatus(String path, YPM_Pricing_Rule aRule, Map<String, Object> attrValues,
            String statusCode, boolean isValid) {
        // Convenience overload with a path and an empty exclusivity state.
        addRuleExecutionStatus(path, aRule, attrValues, statusCode, isValid, "");

    }

    /**
     * function to add rule execution status to the priceable. Also sets coupon
     * status correctly if the rule passed in was invoked due to valid coupon
     * processing.
     * 
     * @param aRule
     * @param attrValues
     */
    @Override
    public void addRuleExecutionStatus(String path, YPM_Pricing_Rule aRule, Map<String, Object> attrValues,
            String statusCode, boolean isValid, String exclusivityState) {
        // Reuse the status of a coupon that was already encountered.
        YPMRuleExecutionStatus ruleExecutionStatus = null;
        // Coupon rules reuse the status already stored for their coupon, so the last rule
        // evaluated for a coupon sets its code, rule and attributes. Validity on a reused status
        // follows setIsValid(boolean), which keeps a partial "P" unless false is passed.
        if (aRule.isCouponRule()) {
            if (this.couponExcnStatus.containsKey(aRule.getCoupon().getCoupon_ID())) {
                ruleExecutionStatus = couponExcnStatus.get(aRule.getCoupon().getCoupon_ID());
            } else {
                // This is a brand new coupon that we have not encountered before.
                ruleExecutionStatus = new YPMRuleExecutionStatus(oCtx, "");
            }

        } else {
            ruleExecutionStatus = new YPMRuleExecutionStatus(oCtx, "");
        }

        if (_cat.isVerboseEnabled()) {
            _cat.verbose(" Adding Rule status :" + aRule.getPricing_Rule_Name() + " :: " + statusCode);
        }

        // These five setters overwrite the status fields each time, including on a reused coupon
        // status.
        ruleExecutionStatus.setCoupon_Status_Msg_Code(statusCode);

        ruleExecutionStatus.setPricingRule(aRule);
        ruleExecutionStatus.setCoupon_Status_Attributes(attrValues);
        ruleExecutionStatus.setIsValid(isValid);
        ruleExecutionStatus.setExclusivityState(exclusivityState);

        if (aRule.isCouponRule()) {
            String sCouponID = aRule.getCoupon().getCoupon_ID();

            _cat.verbose(" Adding Coupon status :" + sCouponID + " :: " + statusCode);

            ruleExecutionStatus.setCoupon_Id(sCouponID);
            // A coupon without an exclusive flag is recorded as "N".
            String sCoupon_is_exclusive = (aRule.getCoupon().getIs_Exclusive() == null) ? "N" : aRule
                    .getCoupon().getIs_Exclusive();
            ruleExecutionStatus.setIsExclusive(sCoupon_is_exclusive);
            ruleExecutionStatus.setValidate_References(aRule.getCoupon().getValidateReferences());
            boolean bCoupon_is_item_rule = aRule.isItemRule();
            ruleExecutionStatus.setIsItemRule((bCoupon_is_item_rule) ? "Y" : "N");

            // When a rule is running, its reference list and override amounts are used, on the
            // condition that it is a BasePricingRule, as the cast requires.
            if (this.getCurrentRule() != null) {
                BasePricingRule basePricingRule = (BasePricingRule) this.getCurrentRule();
                List<YPMPricingCouponLineReference> refList = basePricingRule.getReferenceList();
                // Looks up a coupon status stored before this call; when none exists the running
                // rule supplies references and overrides.
                YPMPricedCouponLine ppcl = this.getCouponExecutionStatus(sCouponID);
                if (ppcl == null) {
                    // An empty or null reference list from the rule is not copied, leaving the
                    // status's own list unchanged.
                    if (refList != null && refList.size() > 0) {
                        ruleExecutionStatus.setReferenceList(refList);
                        if (_cat.isVerboseEnabled()) {
                            _cat.verbose(" Adding Coupon Rule ReferenceList :" + aRule.getPricing_Rule_Name()
                                    + " :: " + this.toString());
                        }
                    }
                    ruleExecutionStatus.setOverride_Adjustment(basePricingRule.getOverride_Adjustment());
                    ruleExecutionStatus.setOverride_Max_Absolute_Adjustment(basePricingRule.getOverride_Max_Adjustment());
                } else {
                    // With a stored coupon status, its references (when any) and override amounts
                    // are copied onto the status being filled.
                    if (this.getCouponExecutionStatus(sCouponID) != null) {
                        if (this.getCouponExecutionStatus(sCouponID).getReferenceList().size() > 0) {
                            ruleExecutionStatus.setReferenceList(this.getCouponExecutionStatus(sCouponID).getReferenceList());
                        }
                        ruleExecutionStatus
                                .setOverride_Adjustment(getCouponExecutionStatus(sCouponID).getOverride_Adjustment());
                        ruleExecutionStatus.setOverride_Max_Absolute_Adjustment(getCouponExecutionStatus(sCouponID).getOverride_Max_Adjustment());
                    }
                }
            } else if ((this.getCouponExecutionStatus(sCouponID) == null) &&
                    !aRule.getCoupon().getReferenceList().isEmpty()) {
                // Without a running rule, the coupon's own reference list is used, but only for a
                // coupon seen for the first time and only when that list is not empty.
                ruleExecutionStatus.setReferenceList(aRule.getCoupon().getReferenceList());
            }
            // Stored under the coupon ID, so later rules for the same coupon find this object.
            this.couponExcnStatus.put(sCouponID, ruleExecutionStatus);
        }
        else {
            // Non-coupon rules get a new status each time, replacing any earlier status for the
            // same rule.
            this.ruleExcnStatus.put(aRule, ruleExecutionStatus);
        }

        // Manual rules are also recorded with the manual rule status holder, per path when a path
        // is given and at rule level otherwise.
        if (aRule.isManualRule()) {
            if (!YFCObject.isVoid(path)) {
                manualRuleExcnStatus.addManualRuleExecutionStatus(path, aRule, statusCode, attrValues, isValid);
            } else {
                manualRuleExcnStatus.addManualRuleExecutionStatus(aRule, statusCode, attrValues, isValid);
            }
        }
    }

    @Override
    public void updateRuleExecutionStatusExclusivityState(YPM_Pricing_Rule aRule, String exclusivityState) {
        // Coupon rules are looked up by coupon ID first; if no coupon status exists the rule map
        // is tried. When neither holds an entry the call does nothing.
        YPMRuleExecutionStatus ruleExecutionStatus = null;
        if (aRule.isCouponRule() && this.couponExcnStatus.containsKey(aRule.getCoupon().getCoupon_ID()))
            ruleExecutionStatus = couponExcnStatus.get(aRule.getCoupon().getCoupon_ID());
        else if (this.ruleExcnStatus.containsKey(aRule))
            ruleExecutionStatus = ruleExcnStatus.get(aRule);

        if (ruleExecutionStatus != null)
            ruleExecutionStatus.setExclusivityState(exclusivityState);
    }

    /**
     * @param aRule
     * @return
     */
    public boolean isRuleAlreadyEvaluated(YPM_Pricing_Rule aRule) {
        // For coupon rules the check is by coupon ID, so any rule of an already evaluated coupon
        // counts as evaluated.
        if (aRule.isCouponRule()) {
            return couponExcnStatus.containsKey(aRule.getCoupon().getCoupon_ID());
        } else {
            return ruleExcnStatus.containsKey(aRule);
        }
    }

    /**
     * @param aRule
     * @return
     */
    public boolean isRuleValid(YPM_Pricing_Rule aRule) {
        // Expects a stored status for the rule or its coupon, as isRuleAlreadyEvaluated reports; a
        // partial "P" counts as valid.
        if (aRule.isCouponRule()) {
            return couponExcnStatus.get(aRule.getCoupon().getCoupon_ID()).isValid();
        } else {
            return ruleExcnStatus.get(aRule).isValid();
        }
    }

    /**
     * @param aRule
     * @return
     */
    public String getMsgCode(YPM_Pricing_Rule aRule) {
        // Same precondition as isRuleValid: a status must already be stored.
        if (aRule.isCouponRule()) {
            return couponExcnStatus.get(aRule.getCoupon().getCoupon_ID()).getCoupon_Status_Msg_Code();
        } else {
            return ruleExcnStatus.get(aRule).getCoupon_Status_Msg_Code();
        }
    }

    public List<YPMRuleExecutionStatus> getRuleExecutionStatusList() {
        // Returns a new list, so adding or removing items does not change the map, though the
        // status objects are shared.
        return new ArrayList<YPMRuleExecutionStatus>(ruleExcnStatus.values());
    }

    @Override
    public List<YPMPricedCouponLine> getCouponExecutionStatusList() {
        return new ArrayList<YPMPricedCouponLine>(couponExcnStatus.values());
    }

    /**
     * @param sCouponID
     * @return YPMRuleExecutionStatus
     */
    @Override
    public YPMPricedCouponLineImpl getCouponExecutionStatus(String sCouponID) {
        // The cast holds because statuses are stored as YPMRuleExecutionStatus, a subclass of
        // YPMPricedCouponLineImpl; null when the coupon has no status.
        return (YPMPricedCouponLineImpl) couponExcnStatus.get(sCouponID);
    }

    /**
     * @param sPriceTypeName
     * 
     * @return a List of YPMPricedManualRuleAdjustment
     */
    @Override
    public List<YPMPricedManualRuleAdjustment> getManualRuleExecutionStatusList(Integer nLineIndex,
            boolean priceTypeSpecific, String sPriceTypeName) {
        return manualRuleExcnStatus.getManualRuleExecutionStatusList(nLineIndex, priceTypeSpecific, sPriceTypeName);
    }

    /**
     * function to cross check the references of the coupon. If only some of
     * them are valid the coupon is marked partially valid, and if only some of
     * them were applied the coupon is marked partially applied.
     * 
     * @param couponStatus
     * @return
     */
    @Override
    public YPMPricedCouponLineImpl updateCouponExecutionStatus(YPMPricedCouponLineImpl couponStatus) {
        // Only coupons with a reference list and reference validation turned on are checked. Valid
        // and applied references are counted in one pass.
        if ((couponStatus.getReferenceList() != null) && (couponStatus.getValidate_References())) {
            int isValidCount = 0;
            int appliedCount = 0;
            for (YPMPricingCouponLineReference ref : couponStatus.getReferenceList()) {
                if (ref.getIsValid()) {
                    isValidCount++;
                }
                if ("Y".equals(ref.getReference_Applied())) {
                    appliedCount++;
                }
            }

            // A valid coupon with any invalid reference becomes partially valid. Example: three
            // references, two valid gives "P"; three valid leaves it unchanged.
            if (couponStatus.isValid() && (isValidCount != couponStatus.getReferenceList().size())) {
                couponStatus.setIsValid("P");
                couponStatus.setCoupon_Status_Msg_Code("YPM_RULE_PARTIAL");
            }

            // Partially applied needs at least one applied reference but not all of them. Example:
            // one of three applied gives "P"; none applied leaves the applied status as it was.
            if (appliedCount > 0 && (appliedCount != couponStatus.getReferenceList().size())) {
                couponStatus.setIsApplied("P");
                couponStatus.setCoupon_Status_Msg_Code("YPM_RULE_PARTIAL");
            }
        }
        return couponStatus;
    }

    /**
     * First checks if the corresponding entry is present in the adjustment
     * matrix for a particular item. If not found creates a new entry. If
     * entry already exists then the prorated adjustment and quantity are
     * accumulated into it.
     *
     * @param lineIndex
     * @param sPriceTypeName
     * @param clearExistingEntry
     * @param action
     * @param proratedAdjustment
     * @param qty
     * @param applyProratedAdjustment
     * @param makeAdjustmentFinal
     */
    public void setProratedAdjustmentEntry(String lineIndex, String sPriceTypeName,
            boolean clearExistingEntry, YPM_Pricing_Rule_Action action, double proratedAdjustment,
            double qty, boolean applyProratedAdjustment, boolean makeAdjustmentFinal) {
        // A null line index makes the call do nothing, so header-level prorations are not recorded
        // here.
        if (lineIndex != null) {
            // Clearing first makes the accumulation below start from the new values alone.
            if (clearExistingEntry) {
                adjusments.removeCellValue(action, lineIndex, sPriceTypeName);
            }
            YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, lineIndex, sPriceTypeName);

            // A missing cell is created empty, FINAL or "EVAULATING" as asked, without the
            // non-zero check, and then read back to be filled.
            if (null == value) {
                adjusments.addAdjustmentEntry(lineIndex, null, null, null, new AdjustedQuantity(), action,
                        makeAdjustmentFinal ? "FINAL" : "EVAULATING", null, sPriceTypeName,
                        false);
                value = adjusments.getCellValue(action, lineIndex, sPriceTypeName);
            } else if (!YFCObject.isVoid(value.getProrated_Adjustment())) {
                proratedAdjustment += value.getProrated_Adjustment();
                // Quantities add up for high / low priced item targets; otherwise the larger quantity is kept.
                if ("HIGH_PRICED_ITEM".equals(action.getTarget_Item_Determination_Rule())
                        || "LOW_PRICED_ITEM".equals(action.getTarget_Item_Determination_Rule())
                        || "SAME_LOW_PRICE_ITEM".equals(action.getTarget_Item_Determination_Rule())) {
                    // Example for these target rules: existing quantity 2 plus new 3 gives 5; for
                    // other rules the larger value, 3, is kept.
                    qty += value.getProrated_Quantity();
                } else {
                    if (YFCDoubleUtils.greaterThan(value.getProrated_Quantity(), qty)) {
                        qty = value.getProrated_Quantity();
                    }
                }
            }

            value.setProrated_Adjustment(proratedAdjustment);
            value.setProrated_Quantity(qty);

            // Applying copies the prorated amount into applied, available and per-line amounts and
            // clears the per-unit amount, so the entry reads as a line-level adjustment.
            if (applyProratedAdjustment) {
                value.setAdjustment_Applied(value.getProrated_Adjustment());
                value.setAdjustment_Quantity(value.getProrated_Quantity());
                // Adjustment Applied and Adjustment Available should remain same when the adjustment is applied.
                value.setAdjustment_Available(value.getProrated_Adjustment());
                value.setAdjustment_Per_Line(value.getAdjustment_Applied());
                value.setAdjustment_Per_Unit(null);
            } else {
                // Without applying, available and per-line amounts are only defaulted to 0.0 when
                // void, leaving any existing values untouched.
                if (YFCObject.isVoid(value.getAdjustment_Available())) {
                    value.setAdjustment_Available(0.0);
                }
                if (YFCObject.isVoid(value.getAdjustment_Per_Line())
                        && YFCObject.isVoid(value.getAdjustment_Per_Unit())) {
                    value.setAdjustment_Per_Line(0.0);
                }
            }
        }
    }

    /**
     *
     * @param nLineIndex
     * @param action
     */
    public void clearAdjustmentEntry(Integer nLineIndex, YPM_Pricing_Rule_Action action) {
        // Removes the cell for the action at the path; unlike removeCellValue in
        // setProratedAdjustmentEntry it takes no price type.
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        adjusments.removeCell(action, sPath);
    }

    /**
     * updates the exclusivity state of the adjustment entry for a particular line, if the entry exists.
     *
     * @param nLineIndex
     * @param action
     * @param state
     */
    public void setAdjustmentEntryExclusivityState(Integer nLineIndex, YPM_Pricing_Rule_Action action,
            String state, String sPriceTypeName) {
        // A null line index addresses the "cart" path, the same key the adjustment methods use for
        // header entries.
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();

        YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath, sPriceTypeName);

        if (value != null) {
            value.setExclusivityEvaluationState(state);
            // The summary is refreshed after the state change so getAdjustmentSummary reflects the
            // new state.
            adjusments.updateSummary(action, sPath, value, sPriceTypeName);
        }
    }

    /**
     * @param nLineIndex
     * @param action
     */
    public void setApplicableManualRuleSuggestionExclusivityState(Integer nLineIndex,
            YPM_Pricing_Rule_Action action, String state, String sPriceTypeName) {
        // Same update as setAdjustmentEntryExclusivityState but on the suggestion matrix.
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();

        YPMAdjustmentMatrix.CellValue value = applicableManualRuleAdjusments.getCellValue(action, sPath, sPriceTypeName);

        if (value != null) {
            value.setExclusivityEvaluationState(state);
            applicableManualRuleAdjusments.updateSummary(action, sPath, value, sPriceTypeName);
        }
    }

    /**
    *
    * @param nLineIndex
    * @param action
    * @return
    */

   public int checkIfPerUnitAdjustmentEntry(Integer nLineIndex, YPM_Pricing_Rule_Action action, String sPriceTypeName)
   {
	   // Returns 0 when there is no cell, the entry was not per unit, or it has no quantity;
	   // otherwise the quantity truncated to an int. Example: 2.7 gives 2.
	   int ratio = 0;

	   String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();

	   YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath, sPriceTypeName);

	   if (value != null) {
		   if (value.getAdjustment_Per_Unit_orig() != null){
			   ratio = value.getAdjustment_Quantity() == null ? 0 : value.getAdjustment_Quantity().intValue();
		   }
	   }

	   return ratio;
   }
    
    
    /**
     *
     * @param nLineIndex
     * @param action
     * @return
     */
    public int getTimesAdjustmentApplied(Integer nLineIndex, YPM_Pricing_Rule_Action action, String sPriceTypeName) {
        // 0 when no cell exists. Per-unit entries give applied divided by per-unit, rounded: 7.5 /
        // 2.5 = 3 and 7.4 / 2.5 = 2.96 rounds to 3.
        int ratio = 0;

        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath, sPriceTypeName);

        if (value != null) {
            if (value.getAdjustment_Per_Unit_orig() != null) {
                ratio = (int) Math.round(value.getAdjustment_Applied_orig() / value.getAdjustment_Per_Unit_orig());
            } else {
                if (YFCCommon.equals(action.getWhen_To_Apply(), "SPECIFIC_NUMBER", false) ||
                        YFCCommon.equals(action.getPricingRule().getRule_Type(), "COMBINATION",
                                false)) {
                    // For a specific number of applications or combination rules the count is
                    // rounded up: applied 10 with action adjustment 4 gives ceil(2.5) = 3. Any
                    // other entry counts once.
                    ratio = (int) Math.ceil(value.getAdjustment_Applied_orig() / action.getAdjustment());
                } else {
                    ratio = 1;
                }
            }
        }

        return ratio;
    }

    /**
     *
     * @param nLineIndex
     * @param action
     *
     * @return
     */
    public boolean checkIfAdjustmentEntryPresent(Integer nLineIndex, YPM_Pricing_Rule_Action action,
            String sPriceTypeName) {
        // Uses the same path rule as the other line methods: null line index means "cart".
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        return adjusments.getCellValue(action, sPath, sPriceTypeName) != null;
    }

    /**
     * updates the adjustment matrix with the proper adjustment information,
     * if an entry exists for the line.
     * 
     * @param nLineIndex
     * @param dAdjustmentPerUnit
     * @param dAdjustmentPerLine
     * @param dAdjustmentApplied
     * @param action
     * @param addToExistingEntry
     */
    public void updateAdjustmentEntryState(Integer nLineIndex, Double dAdjustmentPerUnit, Double dAdjustmentPerLine,
            Double dAdjustmentApplied, YPM_Pricing_Rule_Action action, boolean addToExistingEntry,
            String sPriceTypeName) {
        // Does nothing when no cell exists. When adding, the new amount goes to the rule total
        // before being combined with the cell, so dAdjustmentApplied must not be null; the totals
        // are taken from the original values.
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath, sPriceTypeName);

        if (value != null) {
            if (addToExistingEntry) {
                this.addToRuleAdjTotalForLine(action.getPricingRule(), sPath, sPriceTypeName, dAdjustmentApplied);
                // Example: cell applied 4 and new amount 3 gives 7 in the cell, while the rule
                // total grows by 3.
                dAdjustmentApplied = dAdjustmentApplied + value.getAdjustment_Applied();

                // Per-line amounts are summed only for a per-line entry, with no per-unit amount,
                // when both per-line values are present.
                if (YFCObject.isVoid(dAdjustmentPerUnit) && !YFCObject.isVoid(dAdjustmentPerLine)
                        && !YFCObject.isVoid(value.getAdjustment_Per_Line())) {
                    dAdjustmentPerLine = dAdjustmentPerLine + value.getAdjustment_Per_Line();
                }

            } else {
                // Replacing sets the rule total for this line and price type to the new amount.
                this.setRuleAdjTotalForLine(action.getPricingRule(), sPath, sPriceTypeName, dAdjustmentApplied);
            }
            adjusments.updateAdjustmentEntry(sPath, dAdjustmentPerUnit, dAdjustmentPerLine, dAdjustmentApplied,
                    action, sPriceTypeName);
        }
    }

    /**
     * 
     * @param nLineIndex
     * @param refs
     * @param action
     * @param addToExistingEntry
     * @param sPriceTypeName
     */
    public void updateAdjustmentAppliedReferences(Integer nLineIndex,
            List<YPMPricingCouponLineReference> refs, YPM_Pricing_Rule_Action action, boolean addToExistingEntry,
            String sPriceTypeName) {
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath, sPriceTypeName);
        // References are marked applied only when a cell exists, and the list passed in must then
        // be non-null.
        if (value != null) {
            for (YPMPricingCouponLineReference ref : refs) {
                ref.setReference_Applied("Y");
            }
            // When not adding, or when the cell has no list, the cell takes the caller's list
            // object itself, so later changes to that list show in the cell.
            if (addToExistingEntry
                    && !YFCObject.isVoid(value.getApplied_Reference_List())) {
                value.getApplied_Reference_List().addAll(refs);
            } else {
                value.setApplied_Reference_List(refs);
            }
        }
    }

    /**
     * 
     * @param action
     * @param qualifierLines
     * @param awardQuantity
     */
    public void addFreeGiftHeaderAdjustmentEntry(YPM_Pricing_Rule_Action action,
            Map<String, Double> qualifierLines, Double awardQuantity) {
        // Free gift header entries go straight to the matrix, bypassing the preferred adjustment
        // hold-back in addAdjustmentEntry, with zero amounts and the award quantity as adjusted
        // quantity (0.0 when null).
        String sPath = "cart";
        if (_cat.isVerboseEnabled()) {
            _cat.verbose("adding Adjustment Entry For path : " + sPath);
        }
        AdjustedQuantity adjustmentApplied = new AdjustedQuantity();
        adjustmentApplied.setAdjustedQuantity(awardQuantity == null ? 0.0 : awardQuantity.doubleValue());

        this.adjusments.addAdjustmentEntry(sPath, 0.0, 0.0, 0.0, adjustmentApplied, action, getExclusivityState(),
                qualifierLines, YPMConstants.YPM_DEFAULT_PRICE, false);
        // Assumes the add above created the cell, since value is used without a null check.
        YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath,
                YPMConstants.YPM_DEFAULT_PRICE);
        if (awardQuantity != null) {
            value.setAward_Quantity(awardQuantity);
        }
        // The entry always starts with the not-selected free gift status code.
        value.setStatus_Msg_Code("YPM_RULE_FREE_GIFT_NOT_SELECTED");
    }

    public void updateFreeGiftAwardQuantity(YPM_Pricing_Rule_Action action, Double awardQuantity) {
        if (_cat.isVerboseEnabled()) {
            _cat.verbose("updating Adjustment Entry For path : cart");
        }

        // Does nothing when the header free gift cell is missing; otherwise resets the award
        // quantity and the not-selected status.
        YPMAdjustmentMatrix.CellValue cell = adjusments.getCellValue(action, "cart",
                YPMConstants.YPM_DEFAULT_PRICE);
        if (cell != null) {
            cell.setAward_Quantity(awardQuantity);
            cell.setStatus_Msg_Code("YPM_RULE_FREE_GIFT_NOT_SELECTED");
        }
    }

    /**
     *
     * @param nLineIndex
     * @param dAdjustmentPerUnit
     * @param dAdjustmentPerLine
     * @param dAdjustmentAvailable
     * @param adjustmentApplied
     * @param action
     * @param qualifierLines
     * @param addToExistingEntry
     * @param awardQuantity
     */
    public void addFreeGiftLineAdjustmentEntry(Integer nLineIndex, Double dAdjustmentPerUnit,
            Double dAdjustmentPerLine, Double dAdjustmentAvailable, AdjustedQuantity adjustmentApplied,
            YPM_Pricing_Rule_Action action, Map<String, Double> qualifierLines, boolean addToExistingEntry,
            Double awardQuantity) {
        // Goes through the main addAdjustmentEntry, so the hold-back, merge and rule total rules
        // there apply, always under the default price type.
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        if (_cat.isVerboseEnabled()) {
            _cat.verbose("adding Adjustment Entry For path : " + sPath);
        }

        addAdjustmentEntry(nLineIndex, YPMConstants.YPM_DEFAULT_PRICE, dAdjustmentPerUnit, dAdjustmentPerLine,
                dAdjustmentAvailable, adjustmentApplied, action, getExclusivityState(), qualifierLines,
                addToExistingEntry, false, true);
        YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, sPath,
                YPMConstants.YPM_DEFAULT_PRICE);
        // The award quantity is set only when given; the cell is read without a null check.
        if (awardQuantity != null) {
            value.setAward_Quantity(awardQuantity);
        }
    }

    /**
     * Records one adjustment, unless the rule name has a preferred total, in which case it is held
     * back. Otherwise it fills a missing available amount and then either merges into an existing
     * cell or adds a new one, keeping the per-rule total in step.
     */
    public void addAdjustmentEntry(Integer nLineIndex, String sPriceTypeName, Double dAdjustmentPerUnit,
            Double dAdjustmentPerLine, Double dAdjustmentAvailable, AdjustedQuantity adjustmentApplied,
            YPM_Pricing_Rule_Action action, String exclusivityState, Map<String, Double> qualifierLines,
            boolean addToExistingEntry, boolean checkNonZeroAdj, boolean considerForDBRuleTotal) {
        String sPruleName = action.getPricingRule().getPricing_Rule_Name();
        // Held-back calls are captured whole and summed per rule name so finalizeRuleAdjustments
        // can compare the total against the preferred one. Example: applied 3.0 then 2.0 gives
        // 5.0. Nothing reaches the matrix until then.
        if (hmPreferredAdjustments.containsKey(sPruleName)) {
            if (!hmAppliedAdjustmentsForPrefRule.containsKey(sPruleName)) {
                hmAppliedAdjustmentsForPrefRule.put(sPruleName, new ArrayList<AdjustmentStruct>());
                hmApplAdjustments.put(sPruleName, new Double(0.0));
            }
            hmAppliedAdjustmentsForPrefRule.get(sPruleName).add(
                    new AdjustmentStruct(nLineIndex, sPriceTypeName, dAdjustmentPerUnit,
                            dAdjustmentPerLine, dAdjustmentAvailable, adjustmentApplied, action, exclusivityState,
                            qualifierLines, addToExistingEntry, checkNonZeroAdj, considerForDBRuleTotal));

            hmApplAdjustments.put(sPruleName, hmApplAdjustments.get(sPruleName).doubleValue() +
                    adjustmentApplied.getAdjustment());
            return;
        }
        // A line entry with no available amount takes it from the header cell for header rules
        // (staying null if there is none), or uses its own applied amount for item rules.
        if (nLineIndex != null && dAdjustmentAvailable == null) {
            if (!action.getPricingRule().isItemRule()) {
                YPMAdjustmentMatrix.CellValue value = adjusments.getCellValue(action, "cart", sPriceTypeName);
                if (value != null)
                    dAdjustmentAvailable = value.getAdjustment_Available();
            } else
                dAdjustmentAvailable = adjustmentApplied.getAdjustment();
        }
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        YPMAdjustmentMatrix.CellValue cell = adjusments.getCellValue(action, sPath, sPriceTypeName);
        // Merging sums applied and available amounts, so both the given and the stored available
        // amounts must be non-null here. The per-line amount is summed only when the new one is
        // non-zero and the stored one present.
        if (addToExistingEntry && cell != null) {
            if (_cat.isVerboseEnabled()) {
                _cat.verbose("updating Adjustment Entry For path : " + sPath);
            }
            cell.setAdjustment_Applied(adjustmentApplied.getAdjustment() + cell.getAdjustment_Applied());
            cell.setAdjustment_Available(dAdjustmentAvailable + cell.getAdjustment_Available());
            if (!YFCObject.isVoid(dAdjustmentPerLine) && (dAdjustmentPerLine.doubleValue() != 0.0)) {
                if (!YFCObject.isVoid(cell.getAdjustment_Per_Line())) {
                    cell.setAdjustment_Per_Line(dAdjustmentPerLine + cell.getAdjustment_Per_Line());
                }
            }
            // The rule total is incremented by the new amount, matching the sum just stored in the
            // cell.
            if (considerForDBRuleTotal) {
                this.addToRuleAdjTotalForLine(action.getPricingRule(), sPath, sPriceTypeName,
                        adjustmentApplied.getAdjustment());
            }
        } else {
            if (_cat.isVerboseEnabled()) {
                _cat.verbose("adding Adjustment Entry For path : " + sPath);
            }

            // When the processor allows zero adjustments, false is always passed for the non-zero
            // check; otherwise the caller's flag applies.
            this.adjusments.addAdjustmentEntry(sPath, dAdjustmentPerUnit, dAdjustmentPerLine, dAdjustmentAvailable,
                    adjustmentApplied, action, exclusivityState, qualifierLines, sPriceTypeName,
                    ((m_allowZeroAdjRules) ? false : checkNonZeroAdj));
            // The last header flat fee shipping entry is kept for resetFlatFeeShippingAdjustment.
            if (nLineIndex == null && YFCObject.equals(action.getAdjustment_Type(), "FLAT_FEE")
                    && YFCObject.equals(action.getPricingRule().getRule_Category(), "SHIPPING")
                    && !action.getPricingRule().isItemRule())
                lastShippingFlatFeeAction = action;
            // A new entry replaces the rule total for this line and price type instead of adding
            // to it.
            if (considerForDBRuleTotal) {
                this.setRuleAdjTotalForLine(action.getPricingRule(), sPath, sPriceTypeName,
                        adjustmentApplied.getAdjustment());
            }
        }
    }

    public void addAdjustmentEntry(Integer nLineIndex, String sPriceTypeName, Double dAdjustmentPerUnit,
            Double dAdjustmentPerLine, Double dAdjustmentAvailable, AdjustedQuantity adjustmentApplied,
            YPM_Pricing_Rule_Action action, Map<String, Double> qualifierLines, boolean addToExistingEntry,
            boolean checkNonZeroAdj, boolean considerForDBRuleTotal) {
        // Same as the full overload, with the exclusivity state taken from the processor at call
        // time.
        this.addAdjustmentEntry(nLineIndex, sPriceTypeName, dAdjustmentPerUnit, dAdjustmentPerLine,
                dAdjustmentAvailable, adjustmentApplied, action, getExclusivityState(), qualifierLines,
                addToExistingEntry, checkNonZeroAdj, considerForDBRuleTotal);
    }

    /**
     *
     * @param nLineIndex
     * @param dAdjustmentPerUnit
     * @param adjustedQuantity
     * @param dMaxAdjustmentPerUnit
     * @param dMaxAdjustmentAvailable
     * @param action
     */
    public void addApplicableManualRuleSuggestion(Integer nLineIndex, Double dAdjustmentPerUnit,
            AdjustedQuantity adjustedQuantity, Double dMaxAdjustmentPerUnit, Double dMaxAdjustmentAvailable,
            YPM_Pricing_Rule_Action action, String sPriceTypeName) {
        // Suggestions are FINAL when the priceable asks for them, and otherwise carry the current
        // exclusivity state.
        String exclusivityState = getPriceable().suggestManualRuleAdjustments() ? "FINAL"
                : getExclusivityState();
        String sPath = nLineIndex == null ? "cart" : nLineIndex.toString();
        // The suggestion overload adds the maximum per-unit and maximum available amounts; the
        // per-line amount is null and the available amount is the adjusted quantity's adjustment.
        applicableManualRuleAdjusments
                .addAdjustmentEntry(sPath, dAdjustmentPerUnit, null, adjustedQuantity.getAdjustment(),
                        adjustedQuantity, dMaxAdjustmentPerUnit, dMaxAdjustmentAvailable, action,
                        exclusivityState, null, sPriceTypeName);
    }

    /**
     * resets all the non-flat fee, header priced shipping adjustments and
     * marks their rules as not applied.
     * 
     */
    public void resetNonFlatFeeShippingAdjustments() {
        // Go through every adjustment and remove the header shipping ones that are not flat fee.
        Iterator<YPM_Pricing_Rule_Action> iter = adjusments.getRowIndices().iterator();
        while (iter.hasNext()) {
            YPM_Pricing_Rule_Action action = iter.next();
            if (YFCObject.equals(action.getAdjustment_Type(), "FLAT_FEE"))
                continue;
            if (YFCObject.equals(action.getPricingRule().getRule_Category(), "SHIPPING") &&
                    !action.getPricingRule().isItemRule()) {
                adjusments.removeCell(action, "cart");
                this.addRuleExecutionStatus(action.getPricingRule(), null, "YPM_RULE_NOT_APPLIED", true);
            }
        }
    }

    /**
     * resets the last flat fee shipping adjustment encountered and reinitializes it with a null action value
     * so that remove is not attempted on this rule again.
     * 
     */
    public void resetFlatFeeShippingAdjustment() {
        // Only the most recent header flat fee action is tracked, so earlier ones are not removed;
        // after a reset a second call does nothing.
        if (lastShippingFlatFeeAction == null)
            return;

        adjusments.removeCell(lastShippingFlatFeeAction, "cart");
        this.addRuleExecutionStatus(lastShippingFlatFeeAction.getPricingRule(), null, "YPM_RULE_NOT_APPLIED",
                true);

        lastShippingFlatFeeAction = null;
    }

    /**
     * return the double property for the path and name, adding it with a value of 0 if missing.
     * 
     * @param path
     * @param propName
     * @return
     */

    public RuleEngineDoubleProperty getRuleEngineDoubleProperty(final String path, final String propName) {
        // On a miss a zero-valued property is added through add(String, IProperty), which updates
        // both indexes so the second lookup finds it. An existing entry must hold a
        // RuleEngineDoubleProperty for the cast to succeed.
        IStateEntry ret = getStateEntry(path, propName);
        if (ret == null) {
            // Add the property on the fly
            this.add(path, new RuleEngineDoubleProperty(propName, new Double(0.0)));
            ret = getStateEntry(path, propName);
        }
        return (RuleEngineDoubleProperty) ret.getProperty();
    }

    /**
     * returns the list of YPMAdjustments applied to a particular line.
     * 
     * @param nLineIndex
     * @return
     */
    @Override
    public List<YPMAdjustment> getOrderAdjusmtentList(Integer nLineIndex, boolean priceTypeSpecific,
            String sPriceTypeName) {
        // Header and line lists differ only in path; both read the pricing category with false as
        // the third argument, where getLineAdjustmentList passes true.
        if (nLineIndex == null)
            return adjusments
                    .getAdjustmentList("cart", "PRICING", false,
                            priceTypeSpecific, sPriceTypeName);
        return adjusments.getAdjustmentList(nLineIndex.toString(), "PRICING", false,
                priceTypeSpecific, sPriceTypeName);
    }

    /**
     * returns the list of YPMAdjustments applied to a particular line.
     * 
     * @param nLineIndex
     * @return
     */
    public List<YPMAdjustment> getOrderAdjusmtentList(Integer nLineIndex, String exclusiveState,
            boolean priceTypeSpecific, String sPriceTypeName) {
        // Adds an exclusivity state filter to the matrix query; otherwise the same as the
        // three-argument overload.
        if (nLineIndex == null)
            return adjusments
                    .getAdjustmentList("cart", "PRICING", false, exclusiveState,
                            priceTypeSpecific, sPriceTypeName);
        return adjusments.getAdjustmentList(nLineIndex.toString(), "PRICING", false,
                exclusiveState, priceTypeSpecific, sPriceTypeName);
    }

    /**
     * returns the list of shipping YPMAdjustments applied to a particular line.
     * 
     * @param nLineIndex
     * @return
     */
    @Override
    public List<YPMAdjustment> getShippingAdjusmtentList(Integer nLineIndex, boolean priceTypeSpecific,
            String sPriceTypeName) {
        // Shipping lists use false for the cart query but null for the line query in the same
        // argument.
        if (nLineIndex == null)
            return adjusments
                    .getAdjustmentList("cart", "SHIPPING", false, priceTypeSpecific,
                            sPriceTypeName);
        return adjusments.getAdjustmentList(nLineIndex.toString(), "SHIPPING", null, priceTypeSpecific,
                sPriceTypeName);
    }

    /**
     * Returns a List of line level pricing YPMAdjustments applied to the mentioned line.
     * 
     * @param nLineIndex
     * @return
     */
    @Override
    public List<YPMAdjustment> getLineAdjustmentList(Integer nLineIndex, boolean priceTypeSpecific,
            String sPriceTypeName) {
        // Needs a non-null line index; header adjustments are read through getOrderAdjusmtentList.
        List<YPMAdjustment> lineAdjustments = adjusments.getAdjustmentList(nLineIndex.toString(),
                "PRICING", true, priceTypeSpecific, sPriceTypeName);
        if (_cat.isVerboseEnabled())
            _cat.verbose("Size of line adjustments is : " + lineAdjustments.size());
        return lineAdjustments;
    }

    /**
     * Returns a List of line level pricing YPMAdjustments applied to the mentioned line.
     * 
     * @param nLineIndex
     * @return
     */
    public List<YPMAdjustment> getLineAdjustmentList(Integer nLineIndex, String exclusiveState,
            boolean priceTypeSpecific, String sPriceTypeName) {
        List<YPMAdjustment> lineAdjustments = adjusments
                .getAdjustmentList(nLineIndex.toString(), "PRICING", true, exclusiveState,
                        priceTypeSpecific, sPriceTypeName);
        if (_cat.isVerboseEnabled())
            _cat.verbose("Size of line adjustments is : " + lineAdjustments.size());
        return lineAdjustments;
    }

    /**
     * returns a list of all the adjustments so far detected on the priceable.
     * 
     * @return
     */
    @Override
    public List<YPMAdjustment> getAdjustmentSummary() {
        // Reads the main matrix's summary only; suggestions are in getApplicableManualRuleSummary.
        return adjusments.getAdjustmentSummary();
    }

    /**
     * returns a list of all the applicable manual rule suggestions, or null if
     * the priceable does not ask for suggestions.
     * 
     * @return
     */
    @Override
    public List<YPMAdjustment> getApplicableManualRuleSummary() {
        // Returns null rather than an empty list when suggestions are not requested, so callers
        // must check for null.
        if (!priceable.suggestManualRuleAdjustments())
            return null;
        return applicableManualRuleAdjusments.getAdjustmentSummary();
    }

    /**
     * returns the list of applicable manual rule suggestions for a particular line.
     * 
     * @param nLineIndex
     * @return
     */
    @Override
    public List<YPMAdjustment> getApplicableManualRuleList(Integer nLineIndex, boolean priceTypeSpecific,
            String sPriceTypeName) {
        // Null when suggestions are not requested; otherwise header queries pass false and line
        // queries true in the third argument.
        if (!priceable.suggestManualRuleAdjustments())
            return null;

        if (nLineIndex == null)
            return applicableManualRuleAdjusments.getAdjustmentList("cart", null, false,
                    priceTypeSpecific, sPriceTypeName);

        return applicableManualRuleAdjusments.getAdjustmentList(nLineIndex.toString(), null, true,
                priceTypeSpecific, sPriceTypeName);
    }

    /**
     * class representing the execution  status of a pricing rule. consists of
     * the pricing rule itself, as well as the status code.
     */

    public static class YPMRuleExecutionStatus extends YPMPricedCouponLineImpl {
        private YPM_Pricing_Rule aRule = null;
        private Map<String, Object> attrMap = null;
        private String sIsValid = "N";
        private String sApplied = "N";
        private String statusMsgCode = "";
        private String couponId = "";
        private String isExclusive = "";
        private String isItemRule = "";
        private String exclusivityState = "";

        public YPMRuleExecutionStatus(YFSContext oCtx, String sCouponID) {
            // The coupon ID goes both to the parent constructor and to this class's own field,
            // read back by getCoupon_Id.
            super(oCtx, sCouponID);
            this.setCoupon_Id(sCouponID);
        }

        /**
         * returns the pricing rule
         * 
         * @return
         */
        public YPM_Pricing_Rule getPricingRule() {
            return aRule;
        }

        public void setPricingRule(YPM_Pricing_Rule rule) {
            aRule = rule;
        }

        /**
         * returns the validity status of the pricing rule
         * 
         * @return
         */
        @Override
        public boolean isValid() {
            // Anything other than "N" counts as valid, so both "Y" and a partial "P" return true.
            return !sIsValid.equals("N");
        }

        /**
         * sets the itemrule status of the pricing rule
         * 
         * @param itemrule
         */
        @Override
        public void setIsItemRule(String itemrule) {
            this.isItemRule = itemrule;

        }

        /**
         * gets the itemrule status of the pricing rule
         * 
         * @return
         */
        @Override
        public String getIsItemRule() {
            return this.isItemRule;

        }

        /**
         * sets the Exclusive status of the pricing rule
         * 
         * @param Exclusive
         */
        @Override
        public void setIsExclusive(String Exclusive) {
            this.isExclusive = Exclusive;

        }

        /**
         * gets the Exclusive status of the pricing rule
         * 
         * @return
         */
        @Override
        public String getIsExclusive() {
            return this.isExclusive;

        }

        /**
         *
         * @param isValid
         */
        @Override
        public void setIsValid(String isValid) {
            // Stores the raw code as given; updateCouponExecutionStatus uses this to set "P".
            sIsValid = isValid;
        }

        public void setIsValid(boolean isValid) {
            // A partial "P" survives true and falls to "N" only on false. Example: "P" with true
            // stays "P", "P" with false becomes "N", "Y" or "N" with true becomes "Y".
            if ("P".equals(sIsValid)) {
                if (!isValid) {
                    sIsValid = "N";
                }
            } else {
                sIsValid = isValid ? "Y" : "N";
            }
        }
        /**
         * sets the applied status of the pricing rule
         *
         * @param applied
         */
        @Override
        public void setIsApplied(String applied) {
            sApplied = applied;
        }

        @Override
        public Map<String, Object> getCoupon_Status_Attributes() {
            return attrMap;
        }

        @Override
        public String getCoupon_Status_Msg_Code() {
            return statusMsgCode;
        }

        @Override
        public String getCoupon_Id() {
            return couponId;
        }

        /**
         * returns the validity status of the pricing rule
         *
         * @return
         */
        @Override
        public String getIsValid() {
            return sIsValid;
        }

        /**
         * returns the applied status of the pricing rule
         *
         * @return
         */
        @Override
        public String getIsApplied() {
            return sApplied;
        }

        /**
         * sets the status code of the pricing rule
         */
        @Override
        public void setCoupon_Status_Msg_Code(String code) {
            statusMsgCode = code;
        }

        @Override
        public void setCoupon_Status_Attributes(
                Map<String, Object> attributes) {
            this.attrMap = attributes;
        }

        @Override
        public void setCoupon_Id(String couponId) {
            this.couponId = couponId;
        }

        /**
         * sets the exclusivity state for the rule.
         *
         * @param exclusivityState
         */
        public void setExclusivityState(String exclusivityState) {
            this.exclusivityState = exclusivityState;
        }

        /**
         * Read back the exclusivity state set by addRuleExecutionStatus or
         * updateRuleExecutionStatusExclusivityState.
         */
        public String getExclusvityState() {
            return this.exclusivityState;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer("");
            // Rule details appear only when a rule is set; statuses read from XML may have none.
            if (!YFCObject.isVoid(this.aRule)) {
                sb.append("Rule name = ").append(this.aRule.getPricing_Rule_Name());
                sb.append(" Rule Key = ").append(this.aRule.getPricing_Rule_Key());
                sb.append(" Is Manual Rule = ").append(this.aRule.getIs_Manual_Rule()).append("\n");
            }
            sb.append("CouponID = ").append(couponId).append("\n");
            sb.append("isValid = ").append(sIsValid).append("\n");
            sb.append("Coupon_Status_MsgCode = ").append(statusMsgCode).append("\n");

            if ((attrMap != null) && (attrMap.size() > 0)) {
                Set<Map.Entry<String, Object>> entrySet = attrMap.entrySet();
                Iterator<Map.Entry<String, Object>> iter = entrySet.iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
                }
            }

            // Each reference adds its id, uniqueness flag and sequence on separate lines.
            if (this.getReferenceList() != null) {
                for (YPMPricingCouponLineReference couponLineReference : this.getReferenceList()) {
                    sb.append("referenceID").append( " = ").append(couponLineReference.getReference_Id()).append("\n");
                    sb.append("IsUnique").append( " = ").append(couponLineReference.getIs_Unique()).append("\n");
                    sb.append("ReferenceSequence").append(" = ").append(couponLineReference.getReference_Sequence()).append("\n");
                }
            }

            sb.append("Exclusviity State = ").append(exclusivityState).append("\n");


            return sb.toString();
        }
    }

    /**
     * dumps the state of the rule engine.
     */
    public void dumpState() {
        // The full dump is built only when verbose logging is on, since toString walks every
        // property and status.
        if (!_cat.isVerboseEnabled()) {
            return;
        }
        _cat.verbose(this.toString());
    }

    @Override
    public String toString() {
        // Dumps properties, the main adjustment matrix, rule statuses, coupon statuses and the
        // manual rule status holder, in that order.
        StringBuffer dump = new StringBuffer("BEGIN: ****************Pricing Rule Execution Status Dump****************");
        dump.append(this.getStateDump());
        dump.append("\n Adjustment matrix: \n" + this.adjusments.toString());
        dump.append("\n Rule Execution Status: \n");

        Iterator<YPMRuleExecutionStatus> iter = this.ruleExcnStatus.values().iterator();
        while (iter.hasNext()) {
            dump.append("\n" + iter.next().toString());
        }
        dump.append("\n Coupon Execution Status: \n");
        Iterator<YPMRuleExecutionStatus> couponIter = this.couponExcnStatus.values().iterator();
        while (couponIter.hasNext()) {
            dump.append("\n" + couponIter.next().toString());
        }

        dump.append("\n Manual Rule Execution status matrix: \n" + this.manualRuleExcnStatus.toString());
        dump.append("END: ****************Pricing Rule Execution Status Dump****************");
        return dump.toString();
    }


    @Override
    public Object clone() {
        // Returns the same instance rather than a copy, so any caller of clone shares every map
        // and matrix with this state.
        return this;
    }


    /**
     * returns a readable dump of all the state properties.
     *
     * @return
     */
    public String getStateDump() {
        // Lists every property as path.name with a type label and value, one per line, walking the
        // list by index.
        int count = 0;
        int i = 0;
        StringBuffer ret = new StringBuffer(500);
        ret.append("current state\n{\n");

        for (i = 0; i < getProperties().size(); i++) {
            IStateEntry se = (IStateEntry) getProperties().get(i);
            IProperty prop = se.getProperty();
            ret.append("    ").append(se.getPath()).append(".");
            // Any failure while reading or casting one value is caught per entry and written as
            // ERROR RETRIEVING, so one bad entry does not stop the dump.
            try {
                // Each type code branch casts the value to the Java type its label names; a value
                // of another type fails the cast and lands in the catch below.
                if (prop.getType() == 3) {
                    int value = ((Integer) prop.getValue()).intValue();
                    ret.append(prop.getName()).append(":int =").append(value);
                } else if (prop.getType() == 1) {
                    double value = ((Double) prop.getValue()).doubleValue();
                    ret.append(prop.getName()).append(":numeric =").append(value);
                } else if (prop.getType() == 4) {
                    long value = ((Long) prop.getValue()).longValue();
                    ret.append(prop.getName()).append(":long =").append(value);
                } else if (prop.getType() == 5) {
                    Object value = prop.getValue();
                    if (value != null) {
                        ret.append(prop.getName()).append(":bignumb =").append(
                                value.toString());
                    }
                } else if (prop.getType() == 0) {
                    String value = (String) prop.getValue();
                    ret.append(prop.getName()).append(":string =").append(value);
                } else if (prop.getType() == 2) {
                    // List values are cast to String one by one and joined with ", " inside
                    // braces.
                    IListType value = (IListType) prop.getValue();
                    List values = value.getValues();
                    Iterator valueIter = values.iterator();
                    int valcount = 0;
                    ret.append(prop.getName()).append(":list =");

                    ret.append("{");
                    while (valueIter.hasNext()) {
                        String val = (String) valueIter.next();
                        if (valcount > 0) {
                            ret.append(", ").append(val);
                        } else {
                            ret.append(val);
                        }
                        valcount++;
                    }
                    ret.append("}");
                } else {
                    // Other types print through the list or map formatters when the class check
                    // matches, otherwise as class name and value, and "NULL" when there is no
                    // value.
                    if (prop.getValue() != null) {
                        if (prop.getValue().getClass().isAssignableFrom(List.class)) {
                            ret.append(prop.getName()).append(":list =").append(
                                    this.getString((List) prop.getValue()));
                        } else if (prop.getValue().getClass().isAssignableFrom(Map.class)) {
                            ret.append(prop.getName()).append(":map =").append(
                                    this.getString((Map) prop.getValue()));
                        } else {
                            ret.append(prop.getName()).append(":").append(
                                    prop.getValue().getClass()).append(" =").append(prop.getValue());
                        }
                    } else {
                        ret.append(prop.getName()).append(":").append("NULL");
                    }
                }
            } catch (Exception e) {
                // Just in case the getValue() call failed
                ret.append(prop.getName()).append(":").append("ERROR RETRIEVING");
            }
            ret.append("\n");
        }

        ret.append("}\n");
        return ret.toString();
    }

    private StringBuffer getString(Map aMap) {
        // Formats entries as "key -> value, " inside parentheses; nested maps and lists are
        // formatted recursively when the class check matches.
        StringBuffer sbuf = new StringBuffer(" (");
        Iterator<Map.Entry> iter = aMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry anEntry = iter.next();

            Object key = anEntry.getKey();
            Object value = anEntry.getValue();

            if (key.getClass().isAssignableFrom(Map.class)) {
                sbuf.append(getString((Map) key)).append(" ->");
            } else if (key.getClass().isAssignableFrom(List.class)) {
                sbuf.append(getString((List) key)).append(" ->");
            } else {
                sbuf.append(key.toString()).append(" ->");
            }

            if (value.getClass().isAssignableFrom(Map.class)) {
                sbuf.append(getString((Map) key));
            } else if (value.getClass().isAssignableFrom(List.class)) {
                sbuf.append(getString((List) key));
            } else {
                sbuf.append(value.toString());
            }
            sbuf.append(", ");
        }
        sbuf.append(") ");
        return sbuf;
    }

    private StringBuffer getString(List aList) {
        // Formats values as "value, " inside braces, recursing into nested maps and lists.
        StringBuffer sbuf = new StringBuffer(" {");
        Iterator iter = aList.iterator();
        while (iter.hasNext()) {
            Object value = iter.next();

            if (value.getClass().isAssignableFrom(Map.class)) {
                sbuf.append(getString((Map) value));
            } else if (value.getClass().isAssignableFrom(List.class)) {
                sbuf.append(getString((List) value));
            } else {
                sbuf.append(value.toString());
            }
            sbuf.append(", ");
        }
        sbuf.append("} ");
        return sbuf;
    }

    /**
     * Starts true; the pricing flow switches it through setInProcess.
     */
    private boolean isInProcess = true;

    @Override
    public boolean IsInProcess() {
        return isInProcess;
    }

    @Override
    public void setInProcess(boolean inProcess) {
        isInProcess = inProcess;
    }

    public boolean roundAdjustmentBeforeQuantityConsideration() {
        // Read from the enterprise configuration on each call; nothing is cached here.
        return YPMUtils.roundAdjustmentBeforeQuantityConsideration(oCtx, this.getPriceable().getEnterprise_Code());
    }

    /**
     * returns the sum of the adjustments recorded for the rule over all lines and price types.
     *
     * @param dbRule
     * @return
     */
    public Double getRuleAdjustmentTotal(YPM_Pricing_Rule dbRule) {
        // Sums the totals over every line and price type for the rule, 0.0 when the rule has none.
        // Example: entries 3.0 and -1.5 give 1.5.
        Map<String, Double> map = this.dbRuleToRuleAdjTotal.get(dbRule);
        Double ret = 0.0;
        if (map != null) {
            for (Double amount : map.values()) {
                ret = ret + amount;
            }
        }

        return ret;
    }

    /**
     *
     * @param dbRule
     * @param sLineIndex
     * @param sPriceTypeName
     * @param amount
     */
    public void addToRuleAdjTotalForLine(YPM_Pricing_Rule dbRule,
            String sLineIndex,
            String sPriceTypeName,
            Double amount) {
        // Adds to the running total under a key joining the line index and price type name with a
        // fixed separator character. A null price type is keyed as an empty name, so null and ""
        // share a total. The amount must not be null.
        Map<String, Double> map = this.dbRuleToRuleAdjTotal.get(dbRule);
        if (null == map) {
            map = new HashMap<String, Double>();
            this.dbRuleToRuleAdjTotal.put(dbRule, map);
        }
        Double curTot = map.get(sLineIndex + "\u241f"
                + (null == sPriceTypeName ? "" : sPriceTypeName));
        map.put(sLineIndex + "\u241f"
                + (null == sPriceTypeName ? "" : sPriceTypeName), (null == curTot) ? amount.doubleValue()
                : amount.doubleValue() + curTot.doubleValue());
    }


    /**
     *
     * @param dbRule
     * @param sLineIndex
     * @param sPriceTypeName
     * @param amount
     */
    public void setRuleAdjTotalForLine(YPM_Pricing_Rule dbRule,
            String sLineIndex,
            String sPriceTypeName,
            Double amount) {
        // Replaces the total for the line and price type; a null amount is stored as is and makes
        // getRuleAdjustmentTotal fail when it unboxes the value.
        Map<String, Double> map = this.dbRuleToRuleAdjTotal.get(dbRule);
        if (null == map) {
            map = new HashMap<String, Double>();
            this.dbRuleToRuleAdjTotal.put(dbRule, map);
        }
        map.put(sLineIndex + "\u241f"
                + (null == sPriceTypeName ? "" : sPriceTypeName), amount);
    }

    /**
     * returns the price type names targeted by the rule, cached per rule.
     * 
     * @param dbRule
     * @return
     */
    public Set<String> getTargetPriceTypeNames(YPM_Pricing_Rule dbRule) {
        Set<String> ret = null;
        // The cache is created on the first call, so that call skips the lookup and always builds
        // the set.
        if (null == this.dbRuleToRuntimeTargetPriceTypeNames) {
            dbRuleToRuntimeTargetPriceTypeNames = new HashMap<YPM_Pricing_Rule, Set<String>>();
        } else {
            ret = this.dbRuleToRuntimeTargetPriceTypeNames.get(dbRule);
        }
        if (null == ret) {
            ret = new HashSet<String>(dbRule.getPricing_Rule_Price_Type_TargetList().size() + 1);
            // A rule without price type targets gets the set {null}, the single entry used for the
            // default price type.
            if (dbRule.getPricing_Rule_Price_Type_TargetList().isEmpty()) {
                ret.add(null);
            } else {
                for (YPM_Pricing_Rule_Price_Type_Target targ : dbRule.getPricing_Rule_Price_Type_TargetList()) {
                    // With multiple price types disabled, named targets are dropped and only
                    // null-named ones kept, so the set can end up empty.
                    if ((null != targ.getPrice_Type_Name())
                            && !YPMUtils.areMultiplePriceTypesEnabled(this.oCtx, this.priceable.getEnterprise_Code())) {
                        // ...if multiple pricetypes not enabled, then the only
                        // enabled pricetype is null.
                        continue;
                    }
                    ret.add(targ.getPrice_Type_Name());
                }
            }
            // The result is cached unmodifiable per rule; later changes to the rule's target list
            // are not seen by this state.
            ret = Collections.unmodifiableSet(ret);
            this.dbRuleToRuntimeTargetPriceTypeNames.put(dbRule, ret);
        }
        return ret;
    }

    /**
     * 
     * @param dbRule
     * @return
     */
    public boolean getTargetsAddnlPriceTypes(YPM_Pricing_Rule dbRule) {
        Set<String> targets = getTargetPriceTypeNames(dbRule);
        // Example: {null} gives false, {"X"} gives true, {null, "X"} gives true, and an empty set
        // gives false.
        return (targets.size() > 1) || ((targets.size() == 1) && !targets.contains(null));
    }

    public Set<ItemUOMStruct> getAllLineItems() {
        // The key set view is cached once found; when the cart property is missing an empty set is
        // returned without caching, so later calls try again.
        if (null == this.allLineItems) {
            IStateEntry entry = this.getStateEntry("cart", "itemLineIndexMap");
            if (entry == null)
                return Collections.<ItemUOMStruct>emptySet();
            Map<ItemUOMStruct, List<String>> itemLineIndexMap = (Map<ItemUOMStruct, List<String>>) entry
                    .getProperty().getValue();
            // An unmodifiable view, so later additions to the underlying map's keys still show
            // through it.
            this.allLineItems = Collections.unmodifiableSet(itemLineIndexMap.keySet());
        }
        return this.allLineItems;
    }

    public void add(String path, RuleEngineStateEntry se) {
        // The list keeps every entry added, while both indexes point at the newest entry for a
        // path and name. The indexes use the path argument, which can differ from the entry's own
        // path.
        this.m_properties.add(se);
        getPathToPropMap(se.getName()).put(path, se);
        getNameToPropMap(path).put(se.getName(), se);
    }

    public void add(String path, IProperty prop) {
        // Wraps the property in an entry at the given path before indexing it.
        RuleEngineStateEntry se = new RuleEngineStateEntry(path, prop);
        this.add(path, se);
    }

    private Map<String, RuleEngineStateEntry> getPathToPropMap(final String propName) {
        // Creates and stores an empty inner map on a miss, so lookups of unknown names also leave
        // an empty map behind.
        Map<String, Map<String, RuleEngineStateEntry>> propMap = getNamePathPropertyMap();
        Map<String, RuleEngineStateEntry> pathToPropMap = propMap.get(propName);
        if (null == pathToPropMap) {
            pathToPropMap = new HashMap<String, RuleEngineStateEntry>();
            propMap.put(propName, pathToPropMap);
        }
        return pathToPropMap;
    }

    private Map<String, RuleEngineStateEntry> getNameToPropMap(final String path) {
        // Same on-demand creation as getPathToPropMap, keyed by path instead of name.
        Map<String, Map<String, RuleEngineStateEntry>> propMap = getPathNamePropertyMap();
        Map<String, RuleEngineStateEntry> nameToPropMap = propMap.get(path);
        if (null == nameToPropMap) {
            nameToPropMap = new HashMap<String, RuleEngineStateEntry>();
            propMap.put(path, nameToPropMap);
        }
        return nameToPropMap;
    }

    private Map<String, Map<String, RuleEngineStateEntry>> getNamePathPropertyMap() {
        return namePathPropertyMap;
    }

    private Map<String, Map<String, RuleEngineStateEntry>> getPathNamePropertyMap() {
        return pathNamePropertyMap;
    }

    public void add(IState stateToClone) {
        // Takes over the other state's log object, then copies all its entries through the
        // prefixed overload.
        this.m_messageLog = stateToClone.getLog();
        this.add(stateToClone, null);
    }

    public void add(IState stateToClone, final String prefix) {
        // Entries are shared, not copied, and indexed under prefix plus their own path while the
        // entry keeps its unprefixed path.
        for (Object obj : stateToClone.getProperties()) {
            RuleEngineStateEntry se = (RuleEngineStateEntry) obj;
            this.add(null == prefix ? se.getPath() : prefix + se.getPath(), se);
        }
        this.m_messageLog.addAll(stateToClone.getLog());
    }

    /**
     * returns the state entry for the path and name; "*" matches any path or name.
     */
    @Override
    public RuleEngineStateEntry getStateEntry(String path, String name) {
        // "*" matches any path or name. With both wildcards the first listed property is returned;
        // with one, an arbitrary match from a hash map; null when nothing matches.
        if ("*".equals(path)) {
            if ("*".equals(name)) {
                return m_properties.size() > 0 ? (RuleEngineStateEntry) m_properties.get(0) : null;
            } else {
                Collection<RuleEngineStateEntry> entries = getPathToPropMap(name).values();
                return entries.size() > 0 ? entries.iterator().next() : null;
            }
        } else {
            if ("*".equals(name)) {
                Collection<RuleEngineStateEntry> entries = getNameToPropMap(path).values();
                return entries.size() > 0 ? entries.iterator().next() : null;
            } else {
                return getNameToPropMap(path).get(name);
            }
        }
    }

    /**
     * applies the adjustments held back for a preferred rule: the computed ones
     * if the totals differ, otherwise the preferred ones.
     * 
     * @param aRule
     */
    public void finalizeRuleAdjustments(YPM_Pricing_Rule aRule) {
        // Compares the preferred total with the held-back computed total for the rule name. The
        // name is removed from the preferred map before replaying, so the replayed
        // addAdjustmentEntry calls reach the matrix instead of being held back again.
        String prName = aRule.getPricing_Rule_Name();
        Double dPreferredAdj = hmPreferredAdjustments.get(prName);
        Double dAppliedAdj = hmApplAdjustments.get(prName);
        if (!YFCDoubleUtils.equal(dPreferredAdj, dAppliedAdj)) {
            hmPreferredAdjustments.remove(prName);
            // When the totals differ, the computed adjustments are replayed exactly as captured.
            // Example: preferred 10.0 and computed 9.5 replays the computed entries.
            for (AdjustmentStruct adjStruct : hmAppliedAdjustmentsForPrefRule.get(prName)) {
                this.addAdjustmentEntry(adjStruct.nLineIndex, adjStruct.sPriceTypeName,
                        adjStruct.dAdjustmentPerUnit, adjStruct.dAdjustmentPerLine,
                        adjStruct.dAdjustmentAvailable, adjStruct.adjustmentApplied, adjStruct.action,
                        adjStruct.exclusivityState, adjStruct.qualifierLines, adjStruct.addToExistingEntry,
                        adjStruct.checkNonZeroAdj, adjStruct.considerForDBRuleTotal);
            }
        } else {
            hmPreferredAdjustments.remove(prName);
            // When the totals match, at least one computed adjustment must have been held back;
            // its action, exclusivity state, qualifiers and merge flag are used for every
            // preferred award.
            AdjustmentStruct firstAdjStruct = hmAppliedAdjustmentsForPrefRule.get(prName).get(0);
            if (!hmAppliedPrefAdjustments.containsKey(firstAdjStruct.action.getPricing_Rule_Action_Key()))
                hmAppliedPrefAdjustments.put(firstAdjStruct.action.getPricing_Rule_Action_Key(),
                        new ArrayList<Integer>());
            List<Integer> alIndices = hmAppliedPrefAdjustments.get(firstAdjStruct.action
                    .getPricing_Rule_Action_Key());
            // Each preferred award is replayed on its own line with its amounts, and its line
            // index is recorded under the action key for getPreferredAdjustmentLineIndices.
            for (AdjustmentStruct adjStruct : hmPreferredAdjustmentsForPrefRule.get(prName)) {
                this.addAdjustmentEntry(adjStruct.nLineIndex, adjStruct.sPriceTypeName,
                        adjStruct.dAdjustmentPerUnit, adjStruct.dAdjustmentPerLine,
                        adjStruct.dAdjustmentAvailable, adjStruct.adjustmentApplied, firstAdjStruct.action,
                        firstAdjStruct.exclusivityState, firstAdjStruct.qualifierLines,
                        firstAdjStruct.addToExistingEntry, adjStruct.checkNonZeroAdj,
                        adjStruct.considerForDBRuleTotal);
                alIndices.add(adjStruct.nLineIndex);
            }
        }
    }

    /**
     * Expected total per rule name or key; its presence is what makes addAdjustmentEntry hold back
     * a rule's adjustments.
     */
    private Map<String, Double> hmPreferredAdjustments = new HashMap<String, Double>();
    /**
     * Running total of the held-back computed adjustments per rule name.
     */
    private Map<String, Double> hmApplAdjustments = new HashMap<String, Double>();
    /**
     * Held-back computed calls per rule name, replayed or used for their action by
     * finalizeRuleAdjustments.
     */
    private Map<String, List<AdjustmentStruct>> hmAppliedAdjustmentsForPrefRule = new HashMap<String, List<AdjustmentStruct>>();
    /**
     * Preferred award entries per award id, built by populatePreferredPromotionAwards with no
     * action of their own.
     */
    private Map<String, List<AdjustmentStruct>> hmPreferredAdjustmentsForPrefRule = new HashMap<String, List<AdjustmentStruct>>();
    /**
     * Line indices that received preferred awards, keyed by action key.
     */
    private Map<String, List<Integer>> hmAppliedPrefAdjustments = new HashMap<String, List<Integer>>();

    /**
     * Returns the live map, so callers see and can change the hold-back set directly.
     */
    public Map<String, Double> getPreferredAdjustments() {
        return hmPreferredAdjustments;
    }

    public Map<String, List<Integer>> getPreferredAdjustmentLineIndices() {
        return hmAppliedPrefAdjustments;
    }

    /**
     * 
     * @param preferredAdjustments
     */
    public void populatePreferredAdjustments(List<YPMAdjustment> preferredAdjustments) {
        // Sums applied amounts per pricing rule key, using the action's rule key when the rule key
        // is void. Example: two adjustments of 4 and 6 under one key give 10. addAdjustmentEntry
        // matches these entries by rule name.
        if (preferredAdjustments == null)
            return;

        for (YPMAdjustment adj : preferredAdjustments) {
            String pricingRuleKey = adj.getPricing_Rule().getPricing_Rule_Key();
            if (YFCObject.isVoid(pricingRuleKey))
                pricingRuleKey = adj.getPricing_Rule_Action().getPricing_Rule_Key();
            if (!hmPreferredAdjustments.containsKey(pricingRuleKey))
                hmPreferredAdjustments.put(pricingRuleKey, new Double(0.0));
            hmPreferredAdjustments.put(pricingRuleKey, adj.getAdjustment_Applied()
                    + hmPreferredAdjustments.get(pricingRuleKey).doubleValue());
        }

    }

    /**
     * 
     * @param preferredAdjustments
     * @param lineId
     * @param lineQty
     * @param isLineSplit
     */
    @Override
    public void populatePreferredPromotionAwards(List<YPMExternalCouponAdjustment> preferredAdjustments, int lineId,
            double lineQty, boolean isLineSplit) {
        if (preferredAdjustments == null)
            return;

        // Only awards marked applied ("Y") are counted, keyed by award id and summed per id.
        for (YPMExternalCouponAdjustment adj : preferredAdjustments) {
            String pricingRuleName = adj.getAward_Id();
            if ("Y".equals(adj.getAward_Applied())) {
                if (!hmPreferredAdjustments.containsKey(pricingRuleName))
                    hmPreferredAdjustments.put(pricingRuleName, new Double(0.0));
                // Award ids seen on split lines are remembered so finalizePreferredPromotionAwards
                // can keep only them.
                if (isLineSplit) {
                    adjSet.add(pricingRuleName);
                    hasSplitLines = true;
                }
                hmPreferredAdjustments.put(pricingRuleName,
                        adj.getAward_Amount() + hmPreferredAdjustments.get(pricingRuleName).doubleValue());

                if (!hmPreferredAdjustmentsForPrefRule.containsKey(pricingRuleName))
                    hmPreferredAdjustmentsForPrefRule.put(pricingRuleName,
                            new ArrayList<AdjustmentStruct>());

                // The adjusted amount starts from a copy of the cart line price total plus the
                // award amount, so that cart property must exist.
                AdjustedQuantity adjQty = new AdjustedQuantity(getDoubleProperty(this).add(
                        adj.getAward_Amount()), 1.0);

                // Per unit is 0.0 and both per-line and available equal the award amount; the null
                // action is filled in from the first held-back action in finalizeRuleAdjustments,
                // and the rule total is not updated.
                hmPreferredAdjustmentsForPrefRule.get(pricingRuleName).add(
                        new AdjustmentStruct(lineId, YPMConstants.YPM_DEFAULT_PRICE, 0.0, adj
                                .getAward_Amount(), adj.getAward_Amount(), adjQty, null, null, null,
                                false, false, false));

            }

        }

    }

    public void finalizePreferredPromotionAwards() {
        // With split lines only award ids seen on split lines stay preferred; otherwise every
        // preferred total is cleared, so no rule is held back afterwards.
        if (hasSplitLines) {
            Iterator itr = hmPreferredAdjustments.keySet().iterator();
            while (itr.hasNext()) {
                String prName = (String) itr.next();
                if (!adjSet.contains(prName))
                    itr.remove();
            }
        } else {
            hmPreferredAdjustments.clear();
        }

    }

    /**
     * Award ids seen on split lines, filled by populatePreferredPromotionAwards.
     */
    private Set<String> adjSet = new HashSet<String>();

    /**
     * returns a base copy of the cart line price total property.
     * 
     * @param state
     * @return
     */
    public RuleEngineDoubleProperty getDoubleProperty(final IState state) {
        // Needs the cart "linePriceTotal" entry to exist; the caller works on the copy from
        // getBaseCopy, not on the stored property.
        IStateEntry ret = state.getStateEntry("cart", "linePriceTotal");
        return ((RuleEngineDoubleProperty) ret.getProperty()).getBaseCopy();
    }

    /**
     * Captures every argument of the full addAdjustmentEntry so a held-back call can be replayed
     * unchanged later.
     */
    private class AdjustmentStruct {
        Integer nLineIndex;
        String sPriceTypeName;
        Double dAdjustmentPerUnit;
        Double dAdjustmentPerLine;
        Double dAdjustmentAvailable;
        AdjustedQuantity adjustmentApplied;
        YPM_Pricing_Rule_Action action;
        String exclusivityState;
        Map<String, Double> qualifierLines;
        boolean addToExistingEntry;
        boolean checkNonZeroAdj;
        boolean considerForDBRuleTotal;

        public AdjustmentStruct(Integer nLineIndex, String sPriceTypeName, Double dAdjustmentPerUnit,
                Double dAdjustmentPerLine, Double dAdjustmentAvailable, AdjustedQuantity adjustmentApplied,
                YPM_Pricing_Rule_Action action, String exclusivityState,
                Map<String, Double> qualifierLines, boolean addToExistingEntry, boolean checkNonZeroAdj,
                boolean considerForDBRuleTotal) {
            this.nLineIndex = nLineIndex;
            this.sPriceTypeName = sPriceTypeName;
            this.dAdjustmentPerUnit = dAdjustmentPerUnit;
            this.dAdjustmentPerLine = dAdjustmentPerLine;
            this.dAdjustmentAvailable = dAdjustmentAvailable;
            this.adjustmentApplied = adjustmentApplied;
            this.action = action;
            this.exclusivityState = exclusivityState;
            this.qualifierLines = qualifierLines;
            this.addToExistingEntry = addToExistingEntry;
            this.checkNonZeroAdj = checkNonZeroAdj;
            this.considerForDBRuleTotal = considerForDBRuleTotal;
        }

    }

    /**
     * Set by populatePreferredPromotionAwards or setHasSplitLines and not reset by
     * finalizePreferredPromotionAwards.
     */
    private boolean hasSplitLines = false;

    public boolean getHasSplitLines() {
        return hasSplitLines;
    }

    /**
     * 
     * @param hasSplitLines
     */
    public void setHasSplitLines(boolean hasSplitLines) {
        this.hasSplitLines = hasSplitLines;
    }

}
