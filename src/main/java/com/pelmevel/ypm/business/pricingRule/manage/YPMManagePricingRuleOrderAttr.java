/*
 * Maintains the order-attribute filters attached to a pricing rule: it replaces or deletes a
 * rule's attribute rows, validates each incoming attribute against its attribute definition,
 * copies rows from one rule to another, and lists a rule's rows as XML. A manage call records the
 * organization code and resolves the rule key into shared static state. It then deletes every
 * existing row for that rule and, unless the operation is Delete, validates and batch-inserts each
 * PricingRuleOrderAttribute child before echoing the list into the output document. Validation
 * first resolves the attribute definition and writes its key, domain, group and ID back into the
 * input element, so the inserted row and the echoed XML carry the resolved values.
 */
package com.pelmevel.ypm.business.pricingRule.manage;

import com.pelmevel.shared.dbclasses.YFS_AttributeDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Order_AttrBase;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Order_AttrDBHome;
import com.pelmevel.shared.dbi.YFS_Attribute;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Order_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.customdb.YPM_Pricing_Rule_Order_AttrImpl;

import java.util.List;
import java.util.Set;

/**
 * All members are static, and callers use the class without creating instances.
 */
public class YPMManagePricingRuleOrderAttr {

    /**
     * Element names read from the input and written to the output; the list element wraps one
     * ORDER_ATTRIBUTE child per filter.
     */
    public static final String LIST_ELEMENT_NAME = "PricingRuleOrderAttributeList";
    public static final String ORDER_ATTRIBUTE = "PricingRuleOrderAttribute";
    /**
     * Data type values as returned by the attribute definition row; validateObject switches on
     * them, so NUMERIC matches definitions typed DECIMAL, and any other type is rejected with
     * YPM10207.
     */
    private static final String TEXT = "TEXT";
    private static final String BOOLEAN = "BOOLEAN";
    private static final String NUMERIC = "DECIMAL";
    
    /**
     * Rule key and organization code shared by every helper for the current call;
     * managePricingRuleOrderAttr and fetchAttributes overwrite them on entry, and
     * getPricingRuleKey may overwrite both while resolving a rule by name.
     */
    private static String sPricingRuleKey = "";
    private static String sOrganizationCode = "";
    /**
     * Default domain set on an inserted row when the element carries no domain ID.
     */
    private static final String DOMAIN = "OrderAttribute";

    private static YFCLogCategory cat = YFCLogCategory.instance(YPMManagePricingRuleOrderAttr.class);

    /**
     * Any Operation value other than Delete, including none, deletes the rule's existing rows and
     * inserts the input list, so a modify replaces the whole set rather than merging into it.
     * Synchronized on the class because the call works through the static rule key and
     * organization code.
     */
    public static synchronized YFCDocument managePricingRuleOrderAttr(YFSContext oCtx, YFCElement inDocElem, YFCDocument outDoc,
        String organizationCode) {
        cat.beginTimer("managePricingRuleOrderAttr");
        sOrganizationCode = organizationCode;
        try {
            if (cat.isVerboseEnabled()) {
                cat.verbose("managePricingRuleOrdrAttr input");
                cat.verbose(inDocElem.getChildElement(LIST_ELEMENT_NAME).getString());
            }
            // Cleared so a key left by an earlier call cannot carry over; resetPricingRuleFilters
            // resolves it again.
            sPricingRuleKey = "";

            String sOperation = inDocElem.getAttribute("Operation");

            if (YFCObject.equals(sOperation, "Delete")) {
                manageDelete(oCtx, inDocElem);
            } else {
                // Order matters: beforeModify resolves sPricingRuleKey and deletes the old rows
                // before loadAndUpdateEntity reads that key to insert the new ones.
                beforeModify(oCtx, inDocElem);
                loadAndUpdateEntity(oCtx, inDocElem);
            }

            return afterManage(oCtx, sOperation, inDocElem, outDoc);
        } catch (YFCException yex) {
            throw yex;
        } catch (Exception ex) {
            throw new YFCException(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new YFCException(t.getClass().getName(), t.getMessage());
        } finally {
            cat.endTimer("managePricingRuleOrderAttr");
        }
    }

    /**
     * Copies the input attribute list, already updated in place by validation and populateElement,
     * under the output root; on Delete the list is copied as it was sent.
     */
    private static YFCDocument afterManage(YFSContext oCtx, String sOperation, YFCElement inDocElem, YFCDocument outDoc) {
        YFCElement outDocElem = outDoc.getDocumentElement();
        YFCElement attributeList = inDocElem.getChildElement(LIST_ELEMENT_NAME);
        // import attribute list element to out doc
        YFCNode importedNode = outDocElem.importNode(attributeList);
        outDocElem.appendChild(importedNode);
        return outDoc;
    }

    /**
     * Builds one row per PricingRuleOrderAttribute child and inserts them in a single batch at the
     * end; a validation failure on any child throws before executeBatch is reached.
     */
    private static void loadAndUpdateEntity(YFSContext oCtx, YFCElement inDocElem) {
        if (cat.isVerboseEnabled()) {
            cat.verbose("Loading attributes for " + sPricingRuleKey);
            cat.verbose("From input xml " + inDocElem.getString());
        }
        YPM_Pricing_Rule_Order_AttrDBHome oPricingRuleOrderAttrDB =
                YPM_Pricing_Rule_Order_AttrDBHome.getInstance();
        // Loaded once and attached to every new row as its parent rule.
        YPM_Pricing_Rule oPricingRule = YPM_Pricing_RuleDBHome.getInstance().selectWithPK(oCtx, sPricingRuleKey);
        YFCElement attributeList = inDocElem.getChildElement(LIST_ELEMENT_NAME);
        if (cat.isVerboseEnabled()) {
            cat.verbose("Attribute list element: \r\n" + attributeList.getString());
        }
        YFCIterable<YFCElement> iAttributes = attributeList.getChildren(ORDER_ATTRIBUTE);
        // With no children nothing is batched and executeBatch is not called.
        if (iAttributes == null) {
            return;
        }
        while (iAttributes.hasNext()) {
            YFCElement attributeElem = iAttributes.next();
            // Validation must run before setAttributes because it rewrites AttributeKey, domain,
            // group and ID on the element from the attribute definition, and those rewritten
            // values are what the row receives.
            validateObject(oCtx, attributeElem);

            // Create a new pricing rule attribute object.
            YPM_Pricing_Rule_Order_AttrBase aInputAttribute = new YPM_Pricing_Rule_Order_AttrBase();
            // set values in pricing rule attribute attributes.
            aInputAttribute.setAttributes(attributeElem);

            // set remaining values    
            // remaining values are any of the filter values and parent object and keys
            aInputAttribute.setPricing_Rule_Key(sPricingRuleKey);
            aInputAttribute.setPricing_Rule(oPricingRule);
            // Falls back to the OrderAttribute domain only when neither the input nor the
            // definition lookup supplied one.
            if (YFCUtils.isVoid(aInputAttribute.getOrder_Attribute_Domain_ID())) {
                aInputAttribute.setOrder_Attribute_Domain_ID(DOMAIN);
            }
            // Writes the row's key, group, domain and ID back to the element so the echoed output
            // shows the stored values, including a defaulted domain.
            populateElement(attributeElem, aInputAttribute);

            if (cat.isVerboseEnabled()) {
                Double max = aInputAttribute.getOrder_Attribute_Max_Value();
                // A row without a max value is logged with its single filter value; a row with a
                // max is logged as the range min <= value < max.
                if (max == null) {
                    cat.verbose("Adding " + aInputAttribute.getOrder_Attribute_ID() + " with filter "
                            + aInputAttribute.getOrder_Attribute_Text_Value()
                            + aInputAttribute.getOrder_Attribute_Number_Value()
                            + aInputAttribute.getOrder_Attribute_Boolean_Value());
                } else {
                    cat.verbose(aInputAttribute.getOrder_Attribute_Min_Value() + " <= value < "
                            + aInputAttribute.getOrder_Attribute_Max_Value() + ".");
                }
            }
            // add to batch for insert
            oPricingRuleOrderAttrDB.addToBatchForInsert(oCtx, aInputAttribute);
        }
        // execute batch
        oPricingRuleOrderAttrDB.executeBatch(oCtx);
    }

    /**
     * Only these four identifier fields are written back; the value fields stay as sent.
     */
    private static void populateElement(YFCElement attributeElem, YPM_Pricing_Rule_Order_AttrBase aInputAttribute) {
        attributeElem.setAttribute("AttributeKey", aInputAttribute.getAttribute_Key());
        attributeElem.setAttribute("OrderAttributeGroupID", aInputAttribute.getOrder_Attribute_Group_ID());
        attributeElem.setAttribute("OrderAttributeDomainID", aInputAttribute.getOrder_Attribute_Domain_ID());
        attributeElem.setAttribute("OrderAttributeID", aInputAttribute.getOrder_Attribute_ID());
    }

    /**
     * Validates one attribute element in two stages: required identifiers, then the value fields
     * against the definition's data type. Each failed check replaces the pending exception, so the
     * one thrown names only the last failure in that stage; for example, with domain and group ID
     * present but GroupId and OrderAttributeID both missing, OrderAttributeID is reported.
     */
    private static void validateObject(YFSContext oCtx, YFCElement aInputAttribute) {
        YFCException ex = null;
        // A rule key is required either on the element or already resolved into sPricingRuleKey.
        if (YFCCommon.isVoid(aInputAttribute.getAttribute("PricingRuleKey"))
                && YFCCommon.isVoid(sPricingRuleKey)) {
            ex = new YFCException("YPM10000");
            ex.setAttribute("PricingRuleKey", null);
        }

        if(YFCCommon.isVoid(aInputAttribute.getAttribute("GroupId"))) {
            ex = new YFCException("YPM10000");
            ex.setAttribute("GroupId", null);
        }

        // Without an AttributeKey the definition must be found by domain, ID and group, so all
        // three are then required.
        if (YFCCommon.isVoid(aInputAttribute.getAttribute("AttributeKey"))) {
            if(YFCCommon.isVoid(aInputAttribute.getAttribute("OrderAttributeDomainID"))) {
                ex = new YFCException("YPM10000");
                ex.setAttribute("OrderAttributeDomainID", null);
            }

            if(YFCCommon.isVoid(aInputAttribute.getAttribute("OrderAttributeID"))) {
                ex = new YFCException("YPM10000");
                ex.setAttribute("OrderAttributeID", null);
            }

            if(YFCCommon.isVoid(aInputAttribute.getAttribute("OrderAttributeGroupID"))) {
                ex = new YFCException("YPM10000");
                ex.setAttribute("OrderAttributeGroupID", null);
            }
        }

        // Identifier errors are thrown before any database lookup.
        if(null != ex) {
            cat.log(ex.getLastErrorCode(), ex);
            throw ex;
        }

        // Looks up the definition, which also fills in the element's identifiers, and yields its
        // data type.
        String attributeType = getAttributeType(oCtx, aInputAttribute);

        String attributeId = aInputAttribute.getAttribute("OrderAttributeID");
        String textValue = aInputAttribute.getAttribute("OrderAttributeTextValue");
        String booleanValue = aInputAttribute.getAttribute("OrderAttributeBooleanValue");
        // Numeric fields are null when the attribute is absent, so absence reads as void in the
        // checks below.
        Double numberValue = aInputAttribute.hasAttribute("OrderAttributeNumberValue") ? aInputAttribute.getDoubleAttribute("OrderAttributeNumberValue") : null;
        Double minValue = aInputAttribute.hasAttribute("OrderAttributeMinValue") ? aInputAttribute.getDoubleAttribute("OrderAttributeMinValue") : null;
        Double maxValue = aInputAttribute.hasAttribute("OrderAttributeMaxValue") ? aInputAttribute.getDoubleAttribute("OrderAttributeMaxValue") : null;

        if(ex == null) {
            switch(attributeType) {
                // TEXT needs a text value and nothing else: any boolean, number, min or max gives
                // YPM10207, and a missing text value gives YPM10000.
                case TEXT:
                    // Text attribute can only have one value.
                    if(YFCCommon.isVoid(booleanValue) && YFCCommon.isVoid(numberValue) && YFCCommon.isVoid(minValue) && YFCCommon.isVoid(maxValue)) {
                        if(YFCCommon.isVoid(textValue)) {
                            ex = new YFCException("YPM10000");
                            ex.setAttribute("OrderAttributeID", attributeId);

                        }
                    } else {
                        ex = new YFCException("YPM10207");
                        ex.setAttribute("OrderAttributeID", attributeId);
                    }
                    break;
                // BOOLEAN needs only a boolean value equal to Y or N ignoring case; for example y
                // passes, while true gives YPM10207.
                case BOOLEAN:
                    // Boolean attribute can only have one value.
                    if(YFCCommon.isVoid(textValue) && YFCCommon.isVoid(numberValue) && YFCCommon.isVoid(minValue) && YFCCommon.isVoid(maxValue)) {
                        if(YFCCommon.isVoid(booleanValue)) {
                            ex = new YFCException("YPM10000");
                            ex.setAttribute("OrderAttributeID", attributeId);
                        } else {
                            if(!YFCCommon.equalsIgnoreCase("Y", booleanValue) && !YFCCommon.equalsIgnoreCase("N", booleanValue)) {
                                ex = new YFCException("YPM10207");
                                ex.setAttribute("OrderAttributeID", attributeId);
                            }
                        }
                    } else {
                        ex = new YFCException("YPM10207");
                        ex.setAttribute("OrderAttributeID", attributeId);
                    }
                    break;
                // DECIMAL accepts either a single number or a complete min/max range. Traces:
                // number 7 alone passes; number 7 with min 3 gives YPM10206; min 3 alone gives
                // YPM10206; min 10 with max 5, or min 5 with max 5, gives YPM10202; min 3 with max
                // 5 passes.
                case NUMERIC:
                    // Numeric attributes can have either a single value, or a range.
                    // Numeric attributes can not have Boolean or string values
                    if(YFCCommon.isVoid(booleanValue) && YFCCommon.isVoid(textValue)) {
                        // Has numeric value.
                        if(!YFCCommon.isVoid(numberValue)) {
                            // If there are values for Minimum or Maximum value.
                            if(!YFCCommon.isVoid(minValue) || !YFCCommon.isVoid(maxValue)) {
                                // throw exception, ranges are only valid on the MinValue and MaxValue combination
                                ex = new YFCException("YPM10206");
                                ex.setAttribute("OrderAttributeID", attributeId);
                                ex.setAttribute("OrderAttributeNumberValue", String.valueOf(numberValue));
                                ex.setAttribute("OrderAttributeMinValue", String.valueOf(minValue));
                                ex.setAttribute("OrderAttributeMaxValue", String.valueOf(maxValue));
                            }
                        } else { // Range value (min or max value)
                            // A range needs both ends; when one end is missing the comparison
                            // below is skipped, so YPM10206 is what gets thrown.
                            if(YFCCommon.isVoid(minValue) || YFCCommon.isVoid(maxValue)) {
                                // Incoming range is invalid.
                                ex = new YFCException("YPM10206");
                                ex.setAttribute("OrderAttributeID", attributeId);
                                ex.setAttribute("OrderAttributeNumberValue", "");
                                ex.setAttribute("OrderAttributeMinValue", String.valueOf(minValue));
                                ex.setAttribute("OrderAttributeMaxValue", String.valueOf(maxValue));
                            }

                            if(!YFCCommon.isVoid(minValue) && !YFCCommon.isVoid(maxValue)) {
                                // No ranges where min = max
                                if(minValue >= maxValue) {
                                    ex = new YFCException("YPM10202");

                                    // Max should be greater than Min value.

                                    ex.setAttribute("OrderAttributeMinValue", String.valueOf(minValue));
                                    ex.setAttribute("OrderAttributeMaxValue", String.valueOf(maxValue));
                                }
                            }

                        }
                    } else {
                        // If Text or Boolean attribute is not allowed for a Numeric data type.
                        ex = new YFCException("YPM10207");
                        ex.setAttribute("OrderAttributeID", attributeId);
                    }
                    break;
                // Any other definition data type is rejected, with the type reported in DataType.
                default:
                    ex = new YFCException("YPM10207");
                    ex.setAttribute("OrderAttributeID", attributeId);
                    ex.setAttribute("DataType", attributeType);
            }
        }
        if(null != ex) {
            cat.log(ex.getLastErrorCode(), ex);
            throw ex;
        }
    }

    /**
     * Resolves the attribute definition by primary key when the element has AttributeKey,
     * otherwise by ID, group and domain from the element plus the static organization code. The
     * found definition's key, domain, group and ID then overwrite the element's values. No match
     * throws YFS10001 naming the OrderAttributeID.
     */
    private static String getAttributeType(YFSContext oCtx, YFCElement aInputAttribute) {
        YFS_Attribute attribute;
        if(!aInputAttribute.hasAttribute("AttributeKey")) {
           YFS_AttributeDBHome attributeDB = YFS_AttributeDBHome.getInstance();
            PLTQueryBuilder plt = new PLTQueryBuilder();
            plt.appendString(YFS_AttributeDBHome.getInstance().getColumnName("AttributeID"), "=", aInputAttribute.getAttribute("OrderAttributeID"));
            plt.appendAND().appendString(YFS_AttributeDBHome.getInstance().getColumnName("AttributeGroupID"), "=", aInputAttribute.getAttribute("OrderAttributeGroupID"));
            plt.appendAND().appendString(YFS_AttributeDBHome.getInstance().getColumnName("AttributeDomainID"), "=", aInputAttribute.getAttribute("OrderAttributeDomainID"));
            plt.appendAND().appendString(YFS_AttributeDBHome.getInstance().getColumnName("OrganizationCode"), "=", sOrganizationCode);
            attribute = attributeDB.selectWithWhere(oCtx, plt);
        } else {
            attribute = YFS_AttributeDBHome.getInstance().selectWithPK(oCtx, aInputAttribute.getAttribute("AttributeKey"));
        }
        if(attribute != null) {
            aInputAttribute.setAttribute("AttributeKey", attribute.getAttribute_Key());
            aInputAttribute.setAttribute("OrderAttributeDomainID", attribute.getAttribute_Domain_ID());
            aInputAttribute.setAttribute("OrderAttributeGroupID", attribute.getAttribute_Group_ID());
            aInputAttribute.setAttribute("OrderAttributeID", attribute.getAttribute_ID());
            return attribute.getData_Type();
        }
        else {
            YFCException ex = new YFCException("YFS10001");
            ex.setAttribute("AttributeID", aInputAttribute.getAttribute("OrderAttributeID"));
            throw ex;
        }
    }

    /**
     * Modify and Delete both start by clearing the rule's rows; only the modify path then inserts.
     */
    private static void beforeModify(YFSContext oCtx, YFCElement inDocElem) {
        resetPricingRuleFilters(oCtx, inDocElem);
    }

    private static void manageDelete(YFSContext oCtx, YFCElement inDocElem) {
        resetPricingRuleFilters(oCtx, inDocElem);
    }

    /**
     * Resolves sPricingRuleKey from the input, then deletes every order-attribute row whose
     * PricingRuleKey equals it; later steps read the key this sets.
     */
    private static void resetPricingRuleFilters(YFSContext oCtx, YFCElement inDocElem) {
        getPricingRuleKey(inDocElem, oCtx);

        YPM_Pricing_Rule_Order_AttrDBHome oPricingRuleOrderAttrDB =
                YPM_Pricing_Rule_Order_AttrDBHome.getInstance();

        PLTQueryBuilder plt = new PLTQueryBuilder();
        cat.verbose("Removing records for Pricing Rule Key " + sPricingRuleKey);
        plt.appendString(oPricingRuleOrderAttrDB.getColumnName("PricingRuleKey"), "=", sPricingRuleKey);
        // delete all order attributes of the pricing rule
        oPricingRuleOrderAttrDB.deleteWithWhere(oCtx, plt);
    }

    /**
     * Finds a rule by organization code, name and seller code. The organization filter uses the
     * static sOrganizationCode, which the caller set from the input's OrganizationCode; a void
     * seller code falls back to that organization's pricing organization code.
     */
    private static String getPricingRuleKey(YFSContext oCtx, String sPricingRuleName,
        String sSellerOrganizationCode) {
        PLTQueryBuilder plt = new PLTQueryBuilder();
        YPM_Pricing_RuleDBHome oPricingRuleDB = YPM_Pricing_RuleDBHome.getInstance();
        plt.appendString(oPricingRuleDB.getColumnName("OrganizationCode"), "=", sOrganizationCode);
        plt.appendAND();
        plt.appendString(oPricingRuleDB.getColumnName("PricingRuleName"), "=", sPricingRuleName);
        plt.appendAND();
        if (YFCCommon.isVoid(sSellerOrganizationCode)) {
            sSellerOrganizationCode = getSellerOrganizationCode(oCtx);
        }
        plt.appendString(oPricingRuleDB.getColumnName("SellerOrganizationCode"), "=",
            sSellerOrganizationCode);
        return oPricingRuleDB.selectWithWhere(oCtx, plt).getPricing_Rule_Key();
    }

    /**
     * Reads the pricing organization code from the organization row matching sOrganizationCode.
     */
    private static String getSellerOrganizationCode(YFSContext oCtx) {
        YFS_OrganizationDBHome oOrganizationDBHome = YFS_OrganizationDBHome.getInstance();
        PLTQueryBuilder plt = new PLTQueryBuilder();
        plt.appendString(oOrganizationDBHome.getColumnName("OrganizationCode"), "=", sOrganizationCode);
        return oOrganizationDBHome.selectWithWhere(oCtx, plt).getPricing_Organization_Code();
    }

    /**
     * Copies the order attributes of one pricing rule to the pricing rule in the output document.
     *
     * @param oCtx
     * @param copyPL
     * @param outDoc
     * @param fromPricingRuleKey
     * @param template attributes to output for each copied order attribute; none are output if null
     */
    public static YFCElement copyPricingRuleAttributes(YFSContext oCtx, YFCElement copyPL, YFCDocument outDoc, 
            String fromPricingRuleKey, YFCElement template) {

        // The destination rule key is read from the output root, so the caller must set
        // PricingRuleKey there before copying.
        String sDestinationPricingRuleKey = outDoc.getDocumentElement().getAttribute("PricingRuleKey");
        
        List<YPM_Pricing_Rule_Order_Attr> lSourceAttributes = 
                getAttributesForPricingRule(oCtx, copyPL, fromPricingRuleKey);

        YPM_Pricing_Rule_Order_AttrDBHome pricingRuleOrderAttrDBHome = YPM_Pricing_Rule_Order_AttrDBHome.getInstance();

        // Stays null when the source rule has no rows, and null is then returned; the list element
        // is created only when at least one row will be copied.
        YFCElement attributeList = null;
        if(lSourceAttributes.size() > 0) {
            attributeList = outDoc.
                    getDocumentElement().
                    createChild("PricingRuleOrderAttributeList");
        }

        for (YPM_Pricing_Rule_Order_Attr sourceAttr : lSourceAttributes) {

            YPM_Pricing_Rule_Order_Attr destAttr = YPM_Pricing_Rule_Order_AttrImpl.copyAttribute(oCtx, sourceAttr);
            // Each copy is re-pointed at the destination rule before batching; all inserts run
            // together after the loop.
            destAttr.setPricing_Rule_Key(sDestinationPricingRuleKey);

            pricingRuleOrderAttrDBHome.addToBatchForInsert(oCtx, destAttr);

            // With no template, rows are still inserted but the returned list element gets no
            // children.
            if (template != null) {
                YFCElement populated = populateAttributeElement(destAttr, template);
                YFCNode importedNode = attributeList.importNode(populated);
                attributeList.appendChild(importedNode);
            }
        }
        pricingRuleOrderAttrDBHome.executeBatch(oCtx);
        return attributeList;
    }

    /**
     * Builds a PricingRuleOrderAttribute element holding only those template attribute names whose
     * value on the row is non-null, each converted with String.valueOf; for example a template
     * with OrderAttributeID and OrderAttributeMaxValue, on a row whose max value is null, yields
     * only OrderAttributeID. A NullPointerException while building returns null instead of an
     * element.
     */
    private static YFCElement populateAttributeElement(YPM_Pricing_Rule_Order_Attr sourceAttr,
        YFCElement templateElem) {
        try {
            YFCElement attribute = YFCDocument.createDocument("PricingRuleOrderAttribute").getDocumentElement();
            Set<String> xmlNames = templateElem.getAttributes(false).keySet();
            for(String name: xmlNames) {
                if(sourceAttr.getAttrForXMLName(name) != null)
                    attribute.setAttribute(name, String.valueOf((Object) sourceAttr.getAttrForXMLName(name)));
        
            }
            return attribute;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Lists the order-attribute rows whose PricingRuleKey equals the given key; unlike the private
     * overload it takes the key as a parameter and leaves the static state untouched.
     */
    public static List<YPM_Pricing_Rule_Order_Attr> getAttributesForPricingRule(
        YFSContext oCtx, YFCElement copyFromPL, String fromPricingRuleKey) {
        // from PR, get each Order Attribute

        List<YPM_Pricing_Rule_Order_Attr> list;
        PLTQueryBuilder plt = new PLTQueryBuilder();
        plt.
            appendString(
            YPM_Pricing_Rule_Order_AttrDBHome.getInstance().getColumnName("PricingRuleKey"), "=",
            fromPricingRuleKey);

        list =
                YPM_Pricing_Rule_Order_AttrDBHome.getInstance().listWithWhere(oCtx, plt, 1000);
        return list;
    }

    /**
     * This API fetches a list of attributes for the Pricing Rule provided.        
     */

    public static synchronized YFCDocument fetchAttributes(YFSContext ctx, YFCElement inDocElem, YFCDocument outDoc,
        YFCElement template, String organizationCode) {
        // Synchronized for the same shared static state as managePricingRuleOrderAttr. The rule
        // key comes from the output root when set, otherwise from the input by key or by name.
        sOrganizationCode = organizationCode;
        sPricingRuleKey = outDoc.getDocumentElement().getAttribute("PricingRuleKey");
        if (YFCUtils.isVoid(sPricingRuleKey)) {
            getPricingRuleKey(inDocElem, ctx);
        }
        List<YPM_Pricing_Rule_Order_Attr> orderAttributes = getAttributesForPricingRule(ctx);
        // Without a template, or when the rule has no rows, the output document is returned
        // unchanged.
        if (template != null && (orderAttributes != null) && (orderAttributes.size() > 0)) {
            // The list is built as a detached element of outDoc and imported under the root only
            // after every row has been added.
            YFCElement attributeList = outDoc.createElement(LIST_ELEMENT_NAME);
            for (YPM_Pricing_Rule_Order_Attr orderAttribute : orderAttributes) {
                // Populate
                YFCElement attribute = populateAttributeElement(orderAttribute, template);
                YFCNode importedNode = attributeList.importNode(attribute);
                attributeList.appendChild(importedNode);
            }
            // Insert into OutDoc
            YFCElement outDocElem = outDoc.getDocumentElement();
            YFCNode importedNode = outDocElem.importNode(attributeList);
            outDocElem.appendChild(importedNode);
        }
        // Return the modified outDoc
        return outDoc;
    }

    /**
     * Takes PricingRuleKey from the input if present; otherwise resolves it by name, first setting
     * sOrganizationCode from the input's OrganizationCode because the lookup filters on that
     * static field.
     */
    private static void getPricingRuleKey(YFCElement inDocElem, YFSContext oCtx) {
        sPricingRuleKey = inDocElem.getAttribute("PricingRuleKey");
        if (YFCCommon.isVoid(sPricingRuleKey)) {
            String sPricingRuleName = inDocElem.getAttribute("PricingRuleName");
            sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
            String sSellerOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
            sPricingRuleKey = getPricingRuleKey(oCtx, sPricingRuleName, sSellerOrganizationCode);
        }
    }
    
    /**
     * Same query as the public overload, but keyed on the static sPricingRuleKey, so it must
     * follow key resolution.
     */
    private static List<YPM_Pricing_Rule_Order_Attr> getAttributesForPricingRule(
            YFSContext ctx) {
        YPM_Pricing_Rule_Order_AttrDBHome attrDBHome = YPM_Pricing_Rule_Order_AttrDBHome.getInstance();
        PLTQueryBuilder plt = new PLTQueryBuilder();
        plt.appendString(attrDBHome.getColumnName("PricingRuleKey"), "=", sPricingRuleKey);
        return attrDBHome.listWithWhere(ctx, plt, 1000);
    }

}
