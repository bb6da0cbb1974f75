/*
 * Decides, for each coupon check a pricing pass can raise, whether a manager-override violation
 * exists for an order, and stores the resulting violations on the order. Each public check first
 * returns false when overrides or the validation domain are off. It then builds a validation input
 * struct from the entity's overrides data and stops early when the validation manager reports no
 * rules. Next it builds an XML input element into a fresh outDoc, replaces transactionInfo with
 * the order reference, turns name/value pairs into violation references and hands everything to
 * checkCouponValidationsAndOverrides. That shared step appends the element to outDoc, so a builder
 * must run first in the same call; it then runs checkViolations and/or checkOverrides and merges
 * non-expired results into the order's violation struct map, keyed by validation ID.
 */
package com.pelmevel.ypm.business.price.coupon.pricing;

import com.pelmevel.shared.dbi.YFS_Item;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation_Reference;
import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMViolationStruct;
import com.pelmevel.shared.ysc.YSCConstants;
import com.pelmevel.shared.ysc.YSCFactory;
import com.pelmevel.shared.ysc.struct.YSCValidationOutputStruct;
import com.pelmevel.shared.ysc.struct.YSCValidationStruct;
import com.pelmevel.shared.ysc.struct.YSCViolationStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-call state in two instance fields that each public check overwrites before use, so the
 * values read by checkCouponValidationsAndOverrides are the ones set earlier in the same check.
 */
public class YPMCouponOverrides {

    /**
     * Shared by all instances; used for the method timers, the debug traces and the verbose dumps
     * in printViolationData.
     */
    private static final YFCLogCategory _cat = YFCLogCategory.instance(YPMCouponOverrides.class);
    /**
     * Passed to checkOverrides as transaction info. Every public check replaces it with a new map
     * whose only key is OrderHeaderKey, holding the entity's order reference.
     */
    private Map<String, String> transactionInfo = new HashMap<>();
    /**
     * Receives the validation input element. It is reset by getInputElement, getItemInputElement
     * or getOnlyOrderElement and read by checkCouponValidationsAndOverrides. It stays null until
     * one of those builders runs, so the shared check needs a builder call first or appendChild
     * throws NullPointerException.
     */
    private YFCDocument outDoc = null;

    private YFCDocument getOutDoc() {
        return outDoc;
    }

    /**
     * Replaces the document wholesale; each builder calls this so no element from an earlier check
     * remains.
     */
    private void setOutDoc(YFCDocument newOutDoc) {
        outDoc = newOutDoc;
    }

    private Map<String, String> getTransactionInfo() {
        return transactionInfo;
    }

    /**
     * Stores the caller's map reference itself rather than copying its entries into the existing
     * map.
     */
    private void setTransactionInfo(Map<String, String> transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    //BEGIN_JAVADOC - CHECK_COUPON_VALIDATIONS_AND_OVERRIDES
    /**
     * This method acts as a wrapper for check violations and check overrides.  This method
     * is called internally from the other methods in this class.
     * 
     * @param oCtx context.
     * @param oValidation YFS_Validation DBI object.
     * @param validationInputElem
     * @param violationReferences the transaction violation references for the coupon, etc. 
     * @param priceableEntity
     * @param runCheckViolations
     * @param extValPerformed boolean flag that identifies whether an external validation
     *                        has been performed in the current transaction.
     * @return boolean 
     */
    private boolean checkCouponValidationsAndOverrides(YFSContext oCtx, YFS_Validation oValidation, YFCElement validationInputElem, 
                                                      List<YFS_Transaction_Violation_Reference> violationReferences, IYPMPriceableEntity priceableEntity, 
                                                      boolean runCheckViolations, boolean extValPerformed, YSCValidationStruct oInputStruct) {
        // Returns true in two cases. Either checkViolations reports the transaction allowed, or
        // the new, non-expired violations form a non-empty list with no rejected entry. It returns
        // false when no override rules exist, when checkOverrides yields nothing new, or as soon
        // as a new violation is rejected or system-rejected. runCheckViolations decides whether
        // checkViolations runs first. extValPerformed decides whether rejected results are still
        // stored on the order.
        _cat.beginTimer("checkCouponValidationsAndOverrides");
        try {            
            // Puts the input element into the document passed to both checkViolations and
            // checkOverrides below. The element was created for this same outDoc by the builder
            // the caller ran, which is why that builder must come first.
            outDoc.appendChild(validationInputElem);
            
            priceableEntity.getTransactionViolationList();           
            
            // call check violations without adding to transaction id
            if (runCheckViolations) {
                // Only the max-coupons-for-item, max-coupons-for-order and expired-coupon checks
                // pass true here. When the rules report the transaction allowed, the method
                // returns true at once, without testing override rules or touching the order's
                // violation map.
                YSCValidationOutputStruct oOutputStruct = YSCFactory.getInstance().
                                                            getValidationManager().checkViolations(oCtx, oInputStruct, outDoc.getDocument());
                if (oOutputStruct.getAllowTransaction() == true) {
                    _cat.debug("Validation Rules exist, but none are violated. Returning true.");
                    return true;
                }
            }
            // Reached when checkViolations was skipped or did not allow the transaction. Without
            // override rules nothing can be recorded, so the method returns false before any
            // violation lookups.
            if (! YSCFactory.getInstance().getValidationManager().hasOverrideRules(oCtx, oInputStruct)) {
                _cat.debug("No Overridden Rules exist. Returning false.");
                return false;
            }
           
            // The entity must be a YPMPriceableOrder, or this cast throws ClassCastException. A
            // non-null result means violations were already stored for this validation ID earlier,
            // and the new results are merged into that stored struct.
            Object violationStruct = ((YPMPriceableOrder)priceableEntity).getViolationStruct(oValidation.getValidation_ID());
            // newViolations stays empty when checkOverrides returns null, which leads to a false
            // result further down.
            List<YFS_Transaction_Violation> oldViolations = new ArrayList<>();
            List<YFS_Transaction_Violation> newViolations = new ArrayList<>();
            
            if (violationStruct == null) {
                // First evaluation for this validation: checkOverrides receives only those of the
                // entity's violations whose validation ID matches. The struct it returns becomes
                // the one stored on the order below.
                violationStruct = YSCFactory.getInstance().
                                     getValidationManager().checkOverrides(oCtx, oInputStruct, outDoc.getDocument(), violationReferences, getTransactionInfo(), false,
                                    getViolationsRelatedToCurrentValidation(priceableEntity,oValidation.getValidation_ID()));
                
                if (violationStruct != null) {
                    _cat.debug("Violation Struct was returned by checkOverriddenRules.");
                    printViolationData(((YSCViolationStruct)violationStruct).getTransactionViolations());
                    // filter the expired
                    newViolations = filterExpiredViolations(((YSCViolationStruct)violationStruct).getTransactionViolations());
                }
            } else {
                _cat.debug("An existing Violation Struct was found.");
                printViolationData(oldViolations);
                _cat.debug("Calling checkOverriddenRules to add Violation Struct data to existing Violation Struct.");
                
                // The stored struct's current list becomes the base onto which new violations are
                // appended.
                oldViolations = ((YSCViolationStruct)violationStruct).getTransactionViolations();
                
                // Unlike the first-evaluation branch, checkOverrides here receives the entity's
                // whole violation list, not only those for this validation ID. The returned struct
                // supplies only its violations; the existing struct is the one kept and stored
                // again.
                YSCViolationStruct newViolationStruct = YSCFactory.getInstance().
                                                        getValidationManager().checkOverrides(oCtx, oInputStruct, 
                                                                              outDoc.getDocument(), violationReferences, getTransactionInfo(), false, 
                                                                              priceableEntity.getTransactionViolationList());
                
                if (newViolationStruct != null) {
                    _cat.debug("Violation Struct was returned by checkOverriddenRules.");
                    printViolationData(newViolationStruct.getTransactionViolations());
                    // filter the expired
                    newViolations = filterExpiredViolations(newViolationStruct.getTransactionViolations());
                }
            }
            // violationStruct is null only when nothing was stored before and checkOverrides
            // returned null. newViolations can be null only if the returned struct held a null
            // list.
            if (newViolations != null && violationStruct != null) {
                Iterator<YFS_Transaction_Violation> itr =  newViolations.iterator();
                // Stops at the first rejected or system-rejected violation; one such entry makes
                // the result false even if other entries carry other statuses.
                while (itr.hasNext()) {
                    YFS_Transaction_Violation tv = itr.next();
                    if (tv.getStatus() == YSCConstants.YSC_TRANS_REJECTED || tv.getStatus() == YSCConstants.YSC_TRANS_SYSREJECTED) {
                        // With extValPerformed false (max-coupons-for-item and
                        // max-coupons-for-order), the whole new list, not just the rejected entry,
                        // is merged and stored before returning. With it true, nothing from this
                        // call is stored.
                        if (!extValPerformed) {
                           // Add the violations to the order only if no external validation
                           // has been performed in the current transaction.
                            _cat.debug("Adding filtered new Violations to ViolationStruct");
                            printViolationData(newViolations);
                            oldViolations.addAll(newViolations);
                            ((YSCViolationStruct)violationStruct).setTransactionViolations(oldViolations);
                            ((YPMPriceableOrder)priceableEntity).addViolationStructToMap(oValidation.getValidation_ID(), 
                                                                                        new YPMViolationStruct((YSCViolationStruct)violationStruct));
                        }
                        _cat.debug("Found a rejected or system-rejected Violation. Returning false.");
                        return false;
                    }
                } 
                // With no rejected entry, all new violations are appended to the old ones and the
                // struct is stored again in a new YPMViolationStruct wrapper under this validation
                // ID. Example: checkOverrides returns three violations, one expired and two with
                // other non-rejected statuses. The expired one is filtered out, two are appended,
                // and the method returns true. An empty new list re-stores the struct unchanged
                // and returns false.
                _cat.debug("Adding filtered new Violations to Violation Struct.");
                printViolationData(newViolations);
                oldViolations.addAll(newViolations);
                ((YSCViolationStruct)violationStruct).setTransactionViolations(oldViolations);
                ((YPMPriceableOrder)priceableEntity).addViolationStructToMap(oValidation.getValidation_ID(),                                                                            
                                                                               new YPMViolationStruct((YSCViolationStruct)violationStruct));
                if (_cat.isDebugEnabled()) {
                    _cat.debug(newViolations.size() + " non-expired new Violations were found. Returning " + (newViolations.size() > 0));
                }
                return newViolations.size() > 0;
            } else {
                _cat.debug("No new Violations were found. Returning false.");
                return false;
            }
        } finally {
            _cat.endTimer("checkCouponValidationsAndOverrides");
        }
    }
    
    //BEGIN_JAVADOC - GET_VIOLATIONS_RELATED_TO_CURRENT_VALIDATION
    /**
     * This method returns only those violations that are associated with the current coupon rule's validation
     * in question.
     * 
     * @param validationID String validation ID of the current coupon rule being evaluated.
     * @return List<YFS_Transaction_Violation>
     */
    
    private List<YFS_Transaction_Violation> getViolationsRelatedToCurrentValidation(IYPMPriceableEntity priceableEntity, String validationID) {
        // Builds a new list, leaving the entity's own list unchanged, holding each violation whose
        // validation ID equals validationID by YFCCommon.equals. With no match it returns an empty
        // list. Only the first-evaluation branch of checkCouponValidationsAndOverrides uses it.
        try {
            _cat.beginTimer("getViolationsRelatedToCurrentValidation");
            List<YFS_Transaction_Violation> transactionViolations = new ArrayList<>();
            Iterator<YFS_Transaction_Violation> itr = priceableEntity.getTransactionViolationList().iterator();
            while (itr.hasNext()) {
                YFS_Transaction_Violation tv = itr.next();
                if (YFCCommon.equals(tv.getValidation_ID(), validationID)) {
                    if (_cat.isDebugEnabled()) {
                        _cat.debug("Filtering Violation. TransactionViolationKey: " + tv.getTransaction_Violation_Key() + " against validation : " + validationID);
                    }
                    transactionViolations.add(tv);
                }
            }
            return transactionViolations;
        } finally {
            _cat.endTimer("getViolationsRelatedToCurrentValidation");
        }
    }
    //END_JAVADOC - GET_VIOLATIONS_RELATED_TO_CURRENT_VALIDATION
    
    //BEGIN_JAVADOC - FILTER_EXPIRED_VIOLATIONS
    /**
     * Remove the expired transaction violations from the list.
     * 
     * @param transactionViolations
     * @return List<YFS_Transaction_Violation>
     */
    private List<YFS_Transaction_Violation> filterExpiredViolations(List<YFS_Transaction_Violation> transactionViolations) {
        // Removes expired entries through the iterator, changing the given list itself, and
        // returns that same reference; null or empty input comes back as is. Example: a list of
        // three violations where the first and third are expired comes back holding only the
        // second.
        try {
            _cat.beginTimer("filterExpiredViolations");
            if (transactionViolations != null && !transactionViolations.isEmpty()) {
                Iterator<YFS_Transaction_Violation> itr = transactionViolations.iterator();
                while (itr.hasNext()) {
                    YFS_Transaction_Violation tv = itr.next();
                    if (tv.getStatus() == YSCConstants.YSC_TRANS_EXPIRED) {
                        if (_cat.isDebugEnabled()) {
                            _cat.debug("Filtering Expired Violation. TransactionViolationKey: " + tv.getTransaction_Violation_Key());
                        }
                        itr.remove();
                    }
                }
            }
            return transactionViolations;
        } finally {
            _cat.endTimer("filterExpiredViolations");
        }
    }
    //END_JAVADOC - FILTER_EXPIRED_VIOLATIONS

    //BEGIN_JAVADOC - CHECK_OVERRIDES_MAX_COUPONS_FOR_ITEM
    /**
     * This method invokes check overridden rules for a "Max Coupons Used For An Item" violation. If a violation 
     * is encountered, it returns true, otherwise it returns false.
     * 
     * @param priceableEntity item is associated with an order, so we pass in the order.
     * @param oCtx context.
     * @param sItemID item id
     * @param sItemUOM item unit of measure
     * @param dNumCouponsPerItem Number of coupons in the order associated with the given item.
     * @return boolean
     */
    public boolean checkOverridesMaxCouponsForItem(IYPMPriceableEntity priceableEntity, YFSContext oCtx, String sItemID, String sItemUOM, double dNumCouponsPerItem) {
        // Checks the max-coupons-per-item validation for one item, identified by item ID and unit
        // of measure, using an item-plus-order input element and the per-item coupon count.
        try {
            _cat.beginTimer("checkOverridesMaxCouponsForItem");
            // Both guards return false before any validation lookup, and the same two guards open
            // every public check in this class.
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }

            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getMaxItemCouponsValidation();
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            // Built from the entity's overrides data: validation domain, validation address,
            // seller, enterprise, document type and evaluation date. Every public check builds its
            // struct with this same call shape, differing only in the validation passed.
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            
            // This check and the order-level and expired-coupon checks test for validation rules
            // here, because they run checkViolations later; override rules are tested afterwards
            // inside the shared method.
            if (!YSCFactory.getInstance().getValidationManager().hasValidRules(oCtx, oInputStruct)) {
                _cat.debug("No Validation Rules exist. Returning false.");
                return false;
            }            
            String sEntCode = priceableEntity.getEnterprise_Code();
            // The organization code is used only if the item lookup finds nothing and a
            // placeholder item has to be built.
            String sOrgCode = priceableEntity.getOrganization_Code();
            String sOrderRef = priceableEntity.getOrder_Reference();
            // Creates a new outDoc as a side effect, so it must run before the shared check at the
            // end of this method.
            YFCElement validationInputElem = getItemInputElement(oCtx, priceableEntity, sItemID, sEntCode, sOrgCode, sItemUOM, oValidation);
            // Example: two coupons applied to the item give 2.0 here, which the validation rules
            // read from the input element.
            validationInputElem.setAttribute("CouponsPerItem",  dNumCouponsPerItem);

            Map<String, String> transactionInfo = new HashMap<>();
            // The order reference is stored under OrderHeaderKey, and this map replaces any left
            // over from an earlier check on this instance.
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            
            Map<String, String> refMap = new HashMap<>();
            // Double.toString renders 2 as "2.0". The map is a HashMap, so the three references
            // are created in no fixed sequence.
            refMap.put("CouponsPerItem", Double.toString(dNumCouponsPerItem));
            refMap.put("ItemID", sItemID);
            refMap.put("UOM", sItemUOM);
            
            List<YFS_Transaction_Violation_Reference> violationReferences = getTransactionViolationReferences(oCtx, refMap);
            // runCheckViolations is true and extValPerformed is false: checkViolations runs first,
            // and a rejected result from checkOverrides is still stored on the order.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, true, false, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesMaxCouponsForItem");
        }
    }

    //BEGIN_JAVADOC - CHECK_OVERRIDES_COUPON_ITEM_QTY
    /**
     * This method invokes check overridden rules for a "Coupon Item Quantity" violation. If an existing violation is found,
     * or any new violation is found, it returns true, otherwise it returns false.
     * @param oCtx context.
     * @param couponRule pricing rule that has a coupon rule type.
     * @param vioRefStringList check overrides needs valid references names and values when calling checkOverrideRules
     * @return boolean
     */
    

    public boolean checkOverridesCouponItemQty(IYPMPriceableEntity priceableEntity, YFSContext oCtx, YPM_Pricing_Rule couponRule, List<String> vioRefStringList) {
        // Checks coupon item-quantity criteria. Each string in vioRefStringList is parsed into a
        // RuleCriteria element under the order and into a quantity violation reference; the coupon
        // ID is added as one more reference.
        try {
            _cat.beginTimer("checkOverridesCouponItemQty");
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }

            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getCouponItemQtyValidation();
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            
            // This check and the minimum-purchase, external-validation and mutual-exclusivity
            // checks test for override rules directly, since they never run checkViolations.
            if (!YSCFactory.getInstance().getValidationManager().hasOverrideRules(oCtx, oInputStruct)) {
                _cat.debug("No Overridden Rules exist. Returning false.");
                return false;
            }

            
            String sOrderRef = priceableEntity.getOrder_Reference();
            YFCElement validationInputElem = getInputElement(priceableEntity, couponRule.getCoupon(), oValidation);
            // The Order child exists because getInputElement nests the order element, named Order,
            // inside the coupon element.
            YFCElement criteriaListElement = validationInputElem.getChildElement("Order").createChild("RuleCriteriaList");
            
            Map<String, String> refMap = new HashMap<>();
            refMap.put("CouponID", couponRule.getCoupon().getCoupon_ID());

            List<YFS_Transaction_Violation_Reference> violationReferences = new ArrayList<>();
            // A null list yields no criteria and only the coupon reference, but the empty
            // RuleCriteriaList element is still present in the input.
            if (vioRefStringList != null) {
                for (int x = 0; x < vioRefStringList.size(); x++) {
                    YFCElement criteriaElement = criteriaListElement.createChild("RuleCriteria");
                    YFS_Transaction_Violation_Reference quantityRef = YFS_Transaction_Violation_Reference.newInstance(oCtx);
                    String refString = vioRefStringList.get(x);
                    String referenceValue = "";
                    // Each entry starts with a one-character target flag, then the criteria type
                    // up to the first "||". Every later field is cut at a separator; a missing
                    // separator makes indexOf return -1 and substring throw
                    // StringIndexOutOfBoundsException.
                    String isTargetCriteria = refString.substring(0, 1);
                    criteriaElement.setAttribute("IsTargetCriteria",  isTargetCriteria);
                    // Example: "YItemID||I1||5||2" gives flag "Y", type "ItemID" and reference
                    // name "ItemIDQty", and leaves "I1||5||2" for the steps below.
                    String criteriaType = refString.substring(1, refString.indexOf("||"));
                    quantityRef.setReference_Name(criteriaType+"Qty");
                    refString = refString.substring(refString.indexOf("||") + 2);
                    
                    // Attribute layout after the type: domain ID, attribute group ID and group ID
                    // each end with "||". The attribute ID ends with a single "|", followed by a
                    // value-type letter and the value up to "||", then a one-character inclusion
                    // flag. The reference value becomes attributeID|value.
                    if (YFCObject.equals(criteriaType, "Attribute")) {
                        criteriaElement.setAttribute("AttributeDomainID",  refString.substring(0, refString.indexOf("||")));
                        refString = refString.substring(refString.indexOf("||") + 2);
                        criteriaElement.setAttribute("AttributeGroupID",  refString.substring(0, refString.indexOf("||")));
                        refString = refString.substring(refString.indexOf("||") + 2);
                        criteriaElement.setAttribute("GroupID",  refString.substring(0, refString.indexOf("||")));
                        refString = refString.substring(refString.indexOf("||") + 2);
                        criteriaElement.setAttribute("AttributeID",  refString.substring(0, refString.indexOf("|")));
                        referenceValue = refString.substring(0, refString.indexOf("|"));
                        refString = refString.substring(refString.indexOf("|") + 1);
                        referenceValue = referenceValue + "|" + refString.substring(1, refString.indexOf("||"));
                        // A "D" letter stores the value as a double attribute and "I" as an
                        // integer attribute; any other letter stores it as plain AttributeValue.
                        // The letter itself is dropped from both the attribute and the reference
                        // value.
                        String attributeValueType = refString.substring(0, 1);
                        if (YFCObject.equals(attributeValueType, "D")) {
                            criteriaElement.setAttribute("AttributeDoubleValue",  refString.substring(1, refString.indexOf("||")));
                        } else if (YFCObject.equals(attributeValueType, "I")) {
                            criteriaElement.setAttribute("AttributeIntegerValue",  refString.substring(1, refString.indexOf("||")));
                         } else {
                            criteriaElement.setAttribute("AttributeValue",  refString.substring(1, refString.indexOf("||")));
                        }
                        refString = refString.substring(refString.indexOf("||") + 2);
                        // Only the flag's first character is read here. The field itself is
                        // skipped later by the shared step that cuts at the next "||", and the
                        // target flag picks which of the two attribute names receives it.
                        if (YFCObject.equals(isTargetCriteria, "Y")) {
                            criteriaElement.setAttribute("AssociateInclusionCategoryAttributeForTarget",  refString.substring(0, 1));
                        } else {
                            criteriaElement.setAttribute("AssociateInclusionCategoryAttributeForTrigger",  refString.substring(0, 1));
                        }
                        
                    } else if (YFCObject.equals(criteriaType, "Category")) {
                        // Category layout: the category path, then the field used as the reference
                        // value, each ending in "||".
                        criteriaElement.setAttribute("CategoryPath",  refString.substring(0, refString.indexOf("||")));
                        refString = refString.substring(refString.indexOf("||") + 2);
                        referenceValue = referenceValue + refString.substring(0, refString.indexOf("||"));
                    } else if (YFCObject.equals(criteriaType, "ItemID")) {
                        // ItemID layout: the item ID serves as both the reference value and the
                        // ItemID attribute; the shared step below then skips past it.
                        referenceValue = referenceValue + refString.substring(0, refString.indexOf("||"));
                        criteriaElement.setAttribute("ItemID", refString.substring(0, refString.indexOf("||")));
                    }
                    
                    // Shared tail for all types: drop the field just read, take AvailableQty up to
                    // "||", and take the rest as CriteriaQty. Continuing the example, "I1||5||2"
                    // gives reference value "I1||5", AvailableQty "5" and CriteriaQty "2". An
                    // unknown criteria type skips its first field and ends with reference value
                    // "||" plus AvailableQty.
                    refString = refString.substring(refString.indexOf("||") + 2);
                    referenceValue = referenceValue + "||" + refString.substring(0, refString.indexOf("||"));
                    criteriaElement.setAttribute("AvailableQty",  refString.substring(0, refString.indexOf("||")));
                    refString = refString.substring(refString.indexOf("||") + 2);
                    criteriaElement.setAttribute("CriteriaQty",  refString);
                    quantityRef.setReference_Value(referenceValue);
                    violationReferences.add(quantityRef);                                                                
                } 
            }
            
            Map<String, String> transactionInfo = new HashMap<>();
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            // The CouponID reference goes after all quantity references in the list handed to
            // checkOverrides.
            List<YFS_Transaction_Violation_Reference> couponRef = getTransactionViolationReferences(oCtx, refMap);
            violationReferences.addAll(couponRef);
            // checkViolations is skipped and extValPerformed is true, so a rejected result returns
            // false without being stored on the order.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, false, true, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesCouponItemQty");
        }
    }

    //BEGIN_JAVADOC - CHECK_OVERRIDES_COUPON_MIN_PURCHASE
    /**
     * This method invokes check overridden rules for a "Coupon Minimum Purchase" violation. If an existing violation is found,
     * or any new violation is found, it returns true, otherwise it returns false.
     * 
     * @param oCtx context.
     * @param couponRule pricing rule that has a coupon rule type.
     * @param minPurchaseThreshold coupon minimum purchase threshold.
     * @param qualifyingPurchaseTotal pricing manager's initial price of orderLines.
     * @return boolean
     */
    public boolean checkOverridesCouponMinPurchase(IYPMPriceableEntity priceableEntity, YFSContext oCtx, YPM_Pricing_Rule couponRule, double minPurchaseThreshold, double qualifyingPurchaseTotal) {
        // Passes the coupon's minimum purchase threshold and the order's qualifying total to the
        // validation rules, both as input attributes and as violation references alongside the
        // coupon ID.
        try {
            _cat.beginTimer("checkOverridesCouponMinPurchase");
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }

            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getCouponMinPurchValidation();
            
            // The only check that returns false when its validation object is void, before
            // building any input struct.
            if(YFCCommon.isVoid(oValidation))
                return false;
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            
            if (!YSCFactory.getInstance().getValidationManager().hasOverrideRules(oCtx, oInputStruct)) {
                _cat.debug("No Overridden Rules exist. Returning false.");
                return false;
            }

            
            String sOrderRef = priceableEntity.getOrder_Reference();
            YFCElement validationInputElem = getInputElement(priceableEntity, couponRule.getCoupon(), oValidation);
            // Example: a threshold of 50 and a total of 42.5 appear as attributes here and as
            // reference values "50.0" and "42.5" below.
            validationInputElem.setAttribute("CouponMinPurchaseThreshold",  minPurchaseThreshold);
            validationInputElem.setAttribute("QualifyingPurchaseTotal",  qualifyingPurchaseTotal);

            
            Map<String, String> transactionInfo = new HashMap<>();
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            Map<String, String> refMap = new HashMap<>();
            refMap.put("CouponID", couponRule.getCoupon().getCoupon_ID());
            refMap.put("CouponMinPurchaseThreshold", Double.toString(minPurchaseThreshold));
            refMap.put("QualifyingPurchaseTotal", Double.toString(qualifyingPurchaseTotal));

            List<YFS_Transaction_Violation_Reference> violationReferences = getTransactionViolationReferences(oCtx, refMap);
            // Same flag pair as the item-quantity check: override rules only, and rejected results
            // are not stored.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, false, true, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesCouponMinPurchase");
        }
    }

    //BEGIN_JAVADOC - CHECK_OVERRIDES_MAX_COUPONS_FOR_ORDER
    /**
     * This method invokes check overridden rules for a "Max Coupons Used In Order" violation. If an existing violation is found,
     * or any new violation is found, it returns true, otherwise it returns false.
     * 
     * @param oCtx context.
     * @param couponsInOrder coupon count on order.
     * @return boolean
     */
    public boolean checkOverridesMaxCouponsForOrder(IYPMPriceableEntity priceableEntity, YFSContext oCtx, int couponsInOrder) {
        // Counts coupons across the whole order, so the input is an order element alone rather
        // than a coupon- or item-based element.
        try {
            _cat.beginTimer("checkOverridesMaxCouponsForOrder");
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }

            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getMaxOrderCouponsValidation();
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            if (!YSCFactory.getInstance().getValidationManager().hasValidRules(oCtx, oInputStruct)) {
                _cat.debug("No Validation Rules exist. Returning false.");
                return false;
            }            

            YFCElement validationInputElem = getOnlyOrderElement(priceableEntity, oValidation);
            // Example: three coupons give attribute value 3 here and reference value "3" via
            // Integer.toString below.
            validationInputElem.setAttribute("CouponsInOrder",  couponsInOrder);
            
            Map<String, String> transactionInfo = new HashMap<>();
            String sOrderRef = priceableEntity.getOrder_Reference();
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            Map<String, String> refMap = new HashMap<>();
            refMap.put("CouponsInOrder", Integer.toString(couponsInOrder));

            List<YFS_Transaction_Violation_Reference> violationReferences = getTransactionViolationReferences(oCtx, refMap);
            // Same flag pair as the per-item check: checkViolations runs, and a rejected result
            // from checkOverrides is stored on the order.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, true, false, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesMaxCouponsForOrder");
        }
    }

    //BEGIN_JAVADOC - CHECK_OVERRIDES_COUPON_EXPIRED
    /**
     * This method invokes check overridden rules for a "Expired Coupon" violation. If an existing violation is found,
     * or any new violation is found, it returns true, otherwise it returns false.
     * 
     * @param oCtx context.
     * @param couponRule pricing rule that has a coupon rule type.
     * @return boolean
     */
    public boolean checkOverridesCouponExpired(IYPMPriceableEntity priceableEntity, YFSContext oCtx, YPM_Pricing_Rule couponRule) {
        // Sends the coupon rule's active start and end timestamps with the coupon and order, so
        // the validation rules can compare them against the evaluation context.
        try {
            _cat.beginTimer("checkOverridesCouponExpired");
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }

            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getExpiredCouponValidation();
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            
            if (!YSCFactory.getInstance().getValidationManager().hasValidRules(oCtx, oInputStruct)) {
                _cat.debug("No Validation Rules exist. Returning false.");
                return false;
            }            

            
            String sOrderRef = priceableEntity.getOrder_Reference();
            YTimestamp startDate = couponRule.getStart_Date_Active();
            YTimestamp endDate = couponRule.getEnd_Date_Active();
            YFCElement validationInputElem = getInputElement(priceableEntity, couponRule.getCoupon(), oValidation);
            // Either timestamp is set as returned by the rule; the attributes carry the raw rule
            // dates, not values adjusted here.
            validationInputElem.setAttribute("EndDateActive", endDate);
            validationInputElem.setAttribute("StartDateActive", startDate);
            
            Map<String, String> transactionInfo = new HashMap<>();
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            Map<String, String> refMap = new HashMap<>();
            refMap.put("CouponID", couponRule.getCoupon().getCoupon_ID());
            

            List<YFS_Transaction_Violation_Reference> violationReferences = getTransactionViolationReferences(oCtx, refMap);
            // Both flags are true: checkViolations runs first, and a rejected result from
            // checkOverrides returns false without being stored.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, true, true, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesCouponExpired");
        }
    }

    //BEGIN_JAVADOC - CHECK_OVERRIDES_EXTERNAL_VALIDATION
    /**
     * This method invokes check overridden rules for the "External Validation Check" violation. If an existing violation is found,
     * or any new violation is found, it returns true, otherwise it returns false.
     * 
     * @param oCtx context.
     * @param couponRule pricing rule that has a coupon rule type.
     * @return boolean
     */
    public boolean checkOverridesExternalValidation(IYPMPriceableEntity priceableEntity, YFSContext oCtx, YPM_Pricing_Rule couponRule) {
        // Sends only the coupon and order, with the coupon ID as the sole reference. Its flow
        // matches the mutual-exclusivity check except for the validation object used.
        try {
            _cat.beginTimer("checkOverridesExternalValidation");
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }
            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getExternalValidation();
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            
            if (!YSCFactory.getInstance().getValidationManager().hasOverrideRules(oCtx, oInputStruct)) {
                _cat.debug("No Overridden Rules exist. Returning false.");
                return false;
            }
            
            YFCElement validationInputElem = getInputElement(priceableEntity, couponRule.getCoupon(), oValidation);
            
            Map<String, String> transactionInfo = new HashMap<>();
            String sOrderRef = priceableEntity.getOrder_Reference();
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            Map<String, String> refMap = new HashMap<>();
            refMap.put("CouponID", couponRule.getCoupon().getCoupon_ID());

            List<YFS_Transaction_Violation_Reference> violationReferences = getTransactionViolationReferences(oCtx, refMap);
            // Override rules only; a rejected result returns false without being stored.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, false, true, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesExternalValidation");
        }
    }

    //BEGIN_JAVADOC - CHECK_OVERRIDES_MUTUAL_EXCLUSIVITY
    /**
     * This method invokes check overridden rules for the "Coupon Mutual Exclusivity" violation. If an existing violation is found,
     * or any new violation is found, it returns true, otherwise it returns false.
     * 
     * @param oCtx context.
     * @param couponRule pricing rule that has a coupon rule type.
     * @return boolean
     */
    public boolean checkOverridesMutualExclusivity(IYPMPriceableEntity priceableEntity, YFSContext oCtx, YPM_Pricing_Rule couponRule) {
        // Same flow as the external-validation check, using the mutual-exclusivity validation from
        // the overrides data.
        try {
            _cat.beginTimer("checkOverridesMutualExclusivity");
            if (!priceableEntity.isManagerOverridesEnabled()) {
                return false;
            }
            if (!priceableEntity.getPricingMgrOverridesData().isValidationDomainEnabled()) {
                _cat.debug("PRICING Validation Domain null or not enabled.  Returning false.");
                return false;
            }

            YFS_Validation oValidation = priceableEntity.getPricingMgrOverridesData().getMutualExclusivityValidation();
            
            YFS_Person_Info personInfo = priceableEntity.getPricingMgrOverridesData().getValidationAddress();
            
            YSCValidationStruct oInputStruct = YSCFactory.getCache(oCtx).getValidationStruct(oCtx, oValidation, 
                                        priceableEntity.getPricingMgrOverridesData().getPricingValidationDomain(),
                                        personInfo, "", priceableEntity.getSeller_Organization_Code(), 
                                        priceableEntity.getEnterprise_Code(), priceableEntity.getDocumentType(),
                                        priceableEntity.getPricingMgrOverridesData().getEvaluationDate());
            
            
            if (!YSCFactory.getInstance().getValidationManager().hasOverrideRules(oCtx, oInputStruct)) {
                _cat.debug("No Overridden Rules exist. Returning false.");
                return false;
            }
            
            YFCElement validationInputElem = getInputElement(priceableEntity, couponRule.getCoupon(), oValidation);
            
            Map<String, String> transactionInfo = new HashMap<>();
            String sOrderRef = priceableEntity.getOrder_Reference();
            transactionInfo.put("OrderHeaderKey", sOrderRef);
            setTransactionInfo(transactionInfo);

            Map<String, String> refMap = new HashMap<>();
            refMap.put("CouponID", couponRule.getCoupon().getCoupon_ID());

            List<YFS_Transaction_Violation_Reference> violationReferences = getTransactionViolationReferences(oCtx, refMap);
            // Override rules only; a rejected result returns false without being stored.
            return checkCouponValidationsAndOverrides(oCtx, oValidation, validationInputElem, violationReferences, priceableEntity, false, true, oInputStruct);
        } finally {
            _cat.endTimer("checkOverridesMutualExclusivity");
        }
    }    
    
    //BEGIN_JAVADOC GET_INPUT_ELEMENT
    /**
     * The getInputElement method returns the main Validation Rule input element.
     * 
     * @param oCoupon YPM_Coupon DBI object.
     * @param oValidation YFS_Validation DBI object.
     * @return YFCElement
     */
    private YFCElement getInputElement(IYPMPriceableEntity priceableOrder, YPM_Coupon oCoupon, YFS_Validation oValidation) {
        // Starting a new outDoc discards the previous one, so each public check works on a
        // document of its own.
        setOutDoc(YFCDocument.createDocument());
        //get the main input document from validation
        YFCDocument oTemplateDoc = oValidation.getInputTemplateDocument(priceableOrder.getEnterprise_Code());
        YFCElement inputElement = null;

        // A void template leaves inputElement null, and both getXML calls below then receive null
        // in place of template guidance.
        if (!YFCCommon.isVoid(oTemplateDoc)) {
            inputElement = oTemplateDoc.getDocumentElement();
        }
        
        // The coupon element is built from the template root and the order element from the
        // template's Order child, named Order. The order is nested inside the coupon element,
        // which is returned and later appended to outDoc by the shared check.
        YFCElement couponElement = oCoupon.getXML(getOutDoc(), inputElement);
        YFCElement orderElement = priceableOrder.getXML(getOutDoc(), inputElement == null ? null : inputElement.getChildElement("Order"), "Order");
        couponElement.appendChild(orderElement);
        return couponElement;
    }
    //END_JAVADOC - GET_INPUT_ELEMENT

    //BEGIN_JAVADOC - GET_ITEM_INPUT_ELEMENT
    /**
     * The getItemInputElement method returns the main Validation Rule input element.
     * @param oCtx context.
     * @param sItemID item id.
     * @param sEntCode Enterprise Code associated with the coupon.
     * @param sOrgCode Organization Code associated with the coupon.
     * @param sItemUOM item unit of measure.
     * @param oValidation YFS_Validation DBI object.
     * @return YFCElement
     */
    private YFCElement getItemInputElement(YFSContext oCtx, IYPMPriceableEntity priceableOrder, String sItemID, String sEntCode, String sOrgCode, String sItemUOM, YFS_Validation oValidation) {
        // The item lookup runs before outDoc is reset, with a null argument passed through as is.
        YFS_Item oItem = YCMFactory.getInstance().
                                        getItemFactory().getItemDetails(oCtx, sEntCode, sItemID, null, sItemUOM);
        setOutDoc(YFCDocument.createDocument());
        //get the main input document from validation
        YFCDocument oTemplateDoc = oValidation.getInputTemplateDocument(priceableOrder.getEnterprise_Code());
        YFCElement inputElement = null;

        if (!YFCCommon.isVoid(oTemplateDoc)) {
            inputElement = oTemplateDoc.getDocumentElement();
        }
        // When no item is found, a placeholder item with the given ID, organization code and a
        // one-entry UOM list stands in, so the input still carries item data.
        if (oItem == null) {
            oItem = YFS_Item.newInstance(oCtx);
            oItem.setItem_Id(sItemID);
            oItem.setOrganization_Code(sOrgCode);
            List<String> itemUOMList = new ArrayList<>();
            itemUOMList.add(sItemUOM);
            oItem.setItem_UOMList(itemUOMList);
        }

        // Same pattern as getInputElement: the item element is built from the template root, and
        // the order element is nested inside it.
        YFCElement itemElement = oItem.getXML(getOutDoc(), inputElement);
        YFCElement orderElement = priceableOrder.getXML(getOutDoc(), inputElement == null ? null : inputElement.getChildElement("Order"), "Order");
        itemElement.appendChild(orderElement);

        return itemElement;
    }
    //END_JAVADOC - GET_ITEM_INPUT_ELEMENT
    
    //BEGIN_JAVADOC - GET_ONLY_ORDER_ELEMENT
    /**
     * The getOnlyOrderElement method returns the Order element of the main Validation Rule input element.
     * This element will be used to launch the internal validation rules.  This element will also be used
     * for Coupons Per Order and Coupons per Item internal validation rules.
     * 
     * @param priceableOrder
     * @param oValidation YFS_Validation DBI object.
     * @return YFCElement
     */
    private YFCElement getOnlyOrderElement(IYPMPriceableEntity priceableOrder, YFS_Validation oValidation) {
        //get the main input document from validation
        YFCDocument oTemplateDoc = oValidation.getInputTemplateDocument(priceableOrder.getEnterprise_Code());
        YFCElement inputElement = null;

        if (!YFCCommon.isVoid(oTemplateDoc)) {
            inputElement = oTemplateDoc.getDocumentElement();
        }
        setOutDoc(YFCDocument.createDocument());
        // Unlike the other builders, the whole template root, not its Order child, guides the
        // order element, and no wrapping coupon or item element is created.
        return priceableOrder.getXML(getOutDoc(), inputElement, "Order");
    }
    //END_JAVADOC - GET_ONLY_ORDER_ELEMENT

    //BEGIN_JAVADOC - GET_TRANSACTION_VIOLATION_REFERENCE_LIST
    /**
     * Return a list of transaction violation reference elements given a list of attribute values.
     * 
     * @param oCtx
     * @param refMap 
     * @return List<YFS_Transaction_Violation_Reference>
     */
    private List<YFS_Transaction_Violation_Reference> getTransactionViolationReferences(YFSContext oCtx, Map<String, String> refMap) {
        // Creates one reference per map entry, with the name from the key and the value from the
        // mapped string. An empty map gives an empty list, and entry order follows HashMap
        // iteration.
        List<YFS_Transaction_Violation_Reference> violationReferences = new ArrayList<>();

        for (String referenceName : refMap.keySet()) {
            YFS_Transaction_Violation_Reference reference = YFS_Transaction_Violation_Reference.newInstance(oCtx);
            reference.setReference_Name(referenceName);
            reference.setReference_Value(refMap.get(referenceName));
            violationReferences.add(reference);
        }
        return violationReferences;
    }
    //END_JAVADOC - GET_TRANSACTION_VIOLATION_REFERENCE_LIST

    //BEGIN_JAVADOC - PRINT_VIOLATION_DATA
    /**
     * This method's purpose is to print out essential data about the new and old transaction violations.
     * 
     * @param violations
     */
    public static void printViolationData(Collection<YFS_Transaction_Violation> violations) {
        // Returns at once unless verbose logging is on, so no strings are built otherwise; null
        // collections are ignored. Each violation produces one verbose entry with its key, status
        // and validation ID on separate lines.
        if (_cat.isVerboseEnabled() && violations != null) {
            Iterator<YFS_Transaction_Violation> itr = violations.iterator();
            while (itr.hasNext()) {
                YFS_Transaction_Violation tv = itr.next();
                StringBuilder sb = new StringBuilder();
                sb.append("TransactionViolationKey: " + tv.getTransaction_Violation_Key() + "\n");
                sb.append("Status: " + tv.getStatus() + "\n");
                sb.append("ValidationID: " + tv.getValidation_ID() + "\n");
                _cat.verbose(sb.toString());
            }
        }
    }
    //END_JAVADOC - PRINT_VIOLATION_DATA
}
