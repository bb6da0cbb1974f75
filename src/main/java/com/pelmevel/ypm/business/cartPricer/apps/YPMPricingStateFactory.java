/*
 * Builds the rule-engine state that a cart pricing run starts from, by reading an
 * IYPMPriceableEntity and registering named properties on a YPMRuleEngineState under the "cart"
 * path, under per-line "line[n]" paths and under per-SKU keys. getState first stores the passed
 * manual rules. It then either walks every SKU's lines through updateLineState or, in item-by-item
 * mode, only the current item through addSKUToState; both paths end in addSkuPropertiesToState,
 * which publishes the shared index lists, maps and price-ordered set. Cart-level totals, customer
 * and seller attributes, shipping info, coupon maps and manual adjustments are added after that.
 * addFreeGiftLineToLineState later reads those same collections back out of the state and passes
 * one new free-gift line through updateLineState, so it depends on getState having stored them.
 */
package com.pelmevel.ypm.business.cartPricer.apps;

import com.comergent.api.appservices.rulesEngine.IProperty;
import com.comergent.api.appservices.rulesEngine.RuleEngineProperty;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPaymentType;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.shared.ypm.struct.ItemUOMPriceStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.IPricingState;
import com.pelmevel.ypm.business.cartPricer.api.IPricingStateFactory;
import com.pelmevel.ypm.business.cartPricer.api.IYPMPricer;
import com.pelmevel.ypm.business.cartPricer.api.RuleEngineDoubleProperty;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.apps.manualadjrule.YPMManualAdjustmentRuleLoader;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.order.priceable.YPMPriceableOrder;
import com.pelmevel.ypm.business.price.order.pricing.YPMPricingOrderLineImpl;
import com.pelmevel.ypm.business.pricetype.ItemUOMPriceTypePriceStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stateless factory: every collection it fills is created per call and handed to the state, so one
 * instance can serve many pricing runs.
 */
public class YPMPricingStateFactory implements IPricingStateFactory {

 /**
  * Logger used for verbose tracing and for the begin/end timers around getState and
  * addLinesToState.
  */
 private static final YFCLogCategory _cat = YFCLogCategory.instance(
   YPMPricingStateFactory.class);

 /*
  * It generates the initial state.
  *  (non-Javadoc)
  * @see com.pelmevel.ypm.business.cartPricer.api.IPricingStateFactory#getState(com.pelmevel.shared.ycp.YFSContext, com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity, com.pelmevel.ypm.business.cartPricer.api.IYPMPricer)
  */
 public YPMRuleEngineState getState(YFSContext oCtx,
   IYPMPriceableEntity priceable, IYPMPricer pricer) {
  // The matching endTimer sits in the finally block, so the timer is closed even when building the
  // state throws.
  _cat.beginTimer("getState");
  try {
   YPMRuleEngineState state = new YPMRuleEngineState(oCtx, priceable);

   // Precision values are written only at verbose level; they come from the priceable and feed
   // every RuleEngineDoubleProperty created below.
   if(_cat.isVerboseEnabled()){
    if (_cat.isVerboseEnabled())
     _cat.verbose(" Unit precision is : "
       + priceable.getPrecision_For_Unit());
    if (_cat.isVerboseEnabled())
     _cat.verbose(" Total precision is : "
       + priceable.getPrecision_For_Total());
   }

   String path = "cart";

   // The manual rules must be stored in the state before any line is processed, because
   // addLinesToState and addSKUToState read them back under "cart"/"allPassedManualRulesList"
   // instead of taking them as a parameter.
   List<YPM_Pricing_Rule> allPassedManualRules = YPMManualAdjustmentRuleLoader
     .getAllManualRules(oCtx, priceable);
   IProperty passedManualDBRuleList = new RuleEngineProperty(
     "allPassedManualRulesList", allPassedManualRules, -1);
   state.add(path, passedManualDBRuleList);
   // The flag is captured as "Y"/"N" here and published at the end as the cart's
   // "suppressShipping" property.
   String suppressShipping = priceable.isShippingRuleExecutionSuppressed()
     ? "Y" : "N";
   // In the default mode, all SKUs go into one set of shared collections. The lines are added
   // first because addSkuPropertiesToState publishes those collections only when skuIndexMap ended
   // up non-empty.
   if (!priceable.processItemSeparately()) {
    // These six collections are filled by updateLineState and then stored by reference in the
    // state. addFreeGiftLineToLineState later fetches and extends them in place.
    List<String> lineIndices = new ArrayList<String>();
    Map<ItemUOMStruct, List<String>> skuIndexMap = new HashMap<ItemUOMStruct, List<String>>();
    Set<ItemUOMPriceStruct> skuHighestToLowestSet = new TreeSet<ItemUOMPriceStruct>();
    Map<String, List<Integer>> couponIndexMap = new HashMap<String, List<Integer>>();
    Map<Integer, Double> freeGiftQtyMap = new HashMap<Integer, Double>();
    Map<String, String> lineIndexIDMap = new HashMap<String, String>();

    addLinesToState(priceable, state, lineIndices, skuIndexMap,
      skuHighestToLowestSet, couponIndexMap,
      freeGiftQtyMap, lineIndexIDMap);

    addSkuPropertiesToState(priceable, state, lineIndices,
      skuIndexMap, skuHighestToLowestSet, path,
      couponIndexMap, freeGiftQtyMap, lineIndexIDMap);
   } else {
    // In item-by-item mode, only the current item's lines are added. If no current item is set, no
    // line or SKU properties are created at all.
    if (!YFCCommon.isVoid(priceable.getCurrentItemToProcess())) {
     addSKUToState(oCtx, priceable, state, priceable
       .getPrecision_For_Unit(), priceable
       .getPrecision_For_Total(), priceable
       .getRounding_For_Unit(), priceable
       .getRounding_For_Total(), priceable
       .getCurrentItemToProcess());
    }
   }
   IProperty enterpriseCodeProperty = new RuleEngineProperty(
     "EnterpriseCode", priceable.getEnterprise_Code(),
     0);
   // Running totals such as orderAdjustment, linePriceTotal, orderSubTotal and orderTotal all
   // start at 0.0. They are rounded with the total precision and rounding taken from the
   // priceable.
   IProperty orderAdjProperty = new RuleEngineDoubleProperty(
     "orderAdjustment", new Double(0.0), priceable
     .getPrecision_For_Total(), priceable
     .getRounding_For_Total());
   // One cart property is added per dynamic customer attribute name, holding the customer's values
   // for that attribute.
   for (Iterator<String> attrIter = YPMDynamicAttributeUtils
     .getDynamicPricingRuleAssgnAttrs().iterator(); attrIter
     .hasNext();) {
    String sAttrName = attrIter.next();
    IProperty attrProperty = new RuleEngineProperty(sAttrName,
      priceable.getCustomerAttrValuesForAttrName(sAttrName),
      -1);
    state.add(path, attrProperty);
   }
   // Seller attributes are added only when a seller organization is set. Each property name gets a
   // "Seller" prefix, so it cannot collide with a customer attribute of the same name.
   if (!YFCCommon.isVoid(priceable.getSeller_Organization_Code())) {
    for (Iterator<String> attrIter = YPMDynamicAttributeUtils
      .getDynamicPricingRuleSellerAssgnAttrs().iterator(); attrIter
      .hasNext();) {
     String sAttrName = attrIter.next();
     IProperty attrProperty = new RuleEngineProperty("Seller"
       + sAttrName, priceable
       .getSellerAttrValuesForAttrName(sAttrName),
       -1);
     state.add(path, attrProperty);
    }
   }

   List<YPMExternalCouponAdjustment> extAdjList = priceable
     .getExternalCouponAdjustmentList();
   // Header coupon adjustments are indexed by coupon id. If two adjustments share an id, the later
   // one in the list replaces the earlier.
   Map<String, YPMExternalCouponAdjustment> couponAdjMap = new HashMap<String, YPMExternalCouponAdjustment>();
   for (YPMExternalCouponAdjustment extAdjust : extAdjList) {
    couponAdjMap.put(extAdjust.getCoupon_Id(), extAdjust);
   }

   IProperty customerProperty = new RuleEngineProperty("CustomerID",
     priceable.getCustomerHierarchyList(), -1);

   IProperty distrLineAdjProperty = new RuleEngineProperty(
     "distributeLineAdjustments",
     priceable.isLineDistributionEnabled() ? "Y"
       : "N", 0);

   IProperty suppressShippingProperty = new RuleEngineProperty(
     "suppressShipping", suppressShipping, 0);

   IProperty linePriceTotalProperty = new RuleEngineDoubleProperty(
     "linePriceTotal", new Double(0.0), priceable
     .getPrecision_For_Total(), priceable
     .getRounding_For_Total());

   IProperty orderSubtotalProperty = new RuleEngineDoubleProperty(
     "orderSubTotal", new Double(0.0), priceable
     .getPrecision_For_Total(), priceable
     .getRounding_For_Total());
   IProperty orderTotalProperty = new RuleEngineDoubleProperty(
     "orderTotal", new Double(0.0), priceable
     .getPrecision_For_Total(), priceable
     .getRounding_For_Total());
   IProperty currencyProperty = new RuleEngineProperty("currency",
     priceable.getCurrency(), 0);
   IProperty extAdjustmentProperty = new RuleEngineProperty(
     "extAdjustmentMap", couponAdjMap, -1);

   // Shipping properties are added only on request. Even then, addShippingInfoToState adds nothing
   // if rule execution or shipping rule execution is suppressed.
   if (priceable.isShippingInfoRequiredInState()) {
    addShippingInfoToState(priceable, state,
      priceable.getPrecision_For_Total(), priceable
      .getRounding_For_Total());
   }

   state.add(path, linePriceTotalProperty);
   state.add(path, currencyProperty);
   state.add(path, orderSubtotalProperty);
   state.add(path, orderTotalProperty);
   state.add(path, customerProperty);
   state.add(path, distrLineAdjProperty);
   state.add(path, enterpriseCodeProperty);
   state.add(path, orderAdjProperty);
   state.add(path, suppressShippingProperty);
   state.add(path, extAdjustmentProperty);

   // Each header manual adjustment is registered under its list position, 0 to n-1. A null list
   // adds nothing.
   List<YPMManualHeaderAdjustment> manualHdrAdjList = priceable
     .getManualAdjustmentList();
   for (int i = 0; manualHdrAdjList != null && i < manualHdrAdjList.size(); i++) {
    state.addAdjustmentEntry(i, manualHdrAdjList.get(i));
   }

   // For each manual rule header adjustment, a probe rule is built from its key, its name and the
   // pricing org code, and looked up in the passed manual rules. On a match, the loaded rule
   // replaces the probe and is marked YPM_RULE_VALID with flag true. Otherwise the probe itself is
   // stored as YPM_RULE_INVALID with flag false.
   List<YPMManualRuleHeaderAdjustment> manualAdjList = priceable
     .getManualRuleAdjustmentList();
   for (int i = 0; manualAdjList != null && i < manualAdjList.size(); i++) {
    YPMManualRuleHeaderAdjustment manualAdj = manualAdjList
      .get(i);
    YPM_Pricing_Rule manualRule = YPM_Pricing_Rule.newInstance();
    manualRule.setPricing_Rule_Key(manualAdj.getPricing_Rule_Key());
    manualRule.setPricing_Rule_Name(manualAdj.getPricing_Rule_Name());
    manualRule.setOrganization_Code(priceable.getPricingOrgCode());
    if (allPassedManualRules.contains(manualRule)) {
     int nIndex = allPassedManualRules.indexOf(manualRule);
     manualRule = allPassedManualRules
       .get(nIndex);
     state.addPassedManualRuleAdjustment(path, manualAdj,
       manualRule, i, "YPM_RULE_VALID",
       null, true);
    } else {
     state.addPassedManualRuleAdjustment(path, manualAdj,
       manualRule, i,
       "YPM_RULE_INVALID", null, false);
    }
   }
   // The payment type is stamped only when the cart has at least one coupon line, or when
   // getCoupons() returns true.
   if((!YFCObject.isVoid(priceable.getCouponLineList())
     && priceable.getCouponLineList().size() > 0) || priceable.getCoupons()){
    stampPaymentType(state, priceable);
   }
   return state;
  } finally {
   _cat.endTimer("getState");
  }
 }

 /**
  * Publishes "cart"/"paymentType" as a list. The list holds the one payment type only when exactly
  * one payment type exists; with none, or with two or more, the list stays empty.
  */
 private void stampPaymentType(YPMRuleEngineState state,
   IYPMPriceableEntity priceable) {
  List<String> paymentTypes = new ArrayList<String>();
  if(!YFCObject.isVoid(priceable.getPaymentTypeList())
    && priceable.getPaymentTypeList().size() == 1){
   paymentTypes.add(priceable.getPaymentTypeList().get(0).getPaymentType());
  }
  IProperty paymentTypeProperty = new RuleEngineProperty(
    "paymentType", paymentTypes, -1);
  state.add("cart", paymentTypeProperty);
 }

 /**
  * Adds the header-level shipping properties under "cart". Nothing is added when either the
  * general or the shipping rule-execution suppression flag is set.
  */
 private void addShippingInfoToState(IYPMPriceableEntity priceable,
   YPMRuleEngineState state, int nTotalPrecision, String sTotalRounding) {
  String path = "cart";
  if(_cat.isVerboseEnabled())
   _cat.verbose("priceable.isRuleExecutionSuppressed() = "
     + priceable.isRuleExecutionSuppressed() + " : priceable.isShippingRuleExecutionSuppressed() = "
     + priceable.isShippingRuleExecutionSuppressed());
  if (!priceable.isRuleExecutionSuppressed() && !priceable.isShippingRuleExecutionSuppressed()) {
   YPMPricingShipInfo shipping = priceable.getPricing_Ship_Info();
   if(_cat.isVerboseEnabled())
    _cat.verbose("Is shipping null? " + (shipping == null ? "true" : "false"));
   if (_cat.isVerboseEnabled() && shipping != null) {
    if (_cat.isVerboseEnabled())
     _cat.verbose("mini no of shipments is : "
       + shipping.isMinimizeNumberOfShipments());
    if (_cat.isVerboseEnabled())
     _cat.verbose("carrieersc is : "
       + shipping.getCarrier_Service_Code());
   }
   // A missing ship info or a null charge both yield a ShippingCharge of 0.0. Unlike the
   // adjustment properties below, this property is built without precision or rounding arguments.
   IProperty shippingChargeProperty = new RuleEngineDoubleProperty(
     "ShippingCharge",
     Double.valueOf(shipping == null ? new Double(0.0).doubleValue()
       : shipping.getShipping_Charge() == null ? new Double(0.0)
         .doubleValue() : shipping.getShipping_Charge().doubleValue()));

   // With no ship info, the carrier service code is "" and minimizeNoOfShipments is "N".
   IProperty carrierServiceProperty = new RuleEngineProperty(
     "carrierServiceCode", shipping == null ? ""
       : shipping.getCarrier_Service_Code(),
     0);
   IProperty minNoShipmentProperty = new RuleEngineProperty(
     "minimizeNoOfShipments",
     shipping == null ? "N"
       : shipping.isMinimizeNumberOfShipments() ? "Y"
         : "N", 0);
   // The adjustment, surcharge and adjusted-total properties start at 0.0 with the cart's total
   // precision and rounding.
   IProperty shippingAdjProperty = new RuleEngineDoubleProperty(
     "shippingAdjustment", new Double(0.0), nTotalPrecision,
     sTotalRounding);
   IProperty shippingChargeAdjProperty = new RuleEngineDoubleProperty(
     "shippingChargeAdjustment", new Double(0.0),
     nTotalPrecision, sTotalRounding);
   IProperty shippingSurchargeProperty = new RuleEngineDoubleProperty(
     "shippingSurcharge", new Double(0.0), nTotalPrecision,
     sTotalRounding);
   IProperty adjustedShippingTotalProperty = new RuleEngineDoubleProperty(
     "adjustedShippingTotal", new Double(0.0), nTotalPrecision,
     sTotalRounding);
   state.add(path, shippingAdjProperty);
   state.add(path, adjustedShippingTotalProperty);
   state.add(path, shippingChargeAdjProperty);
   state.add(path, shippingSurchargeProperty);
   state.add(path, shippingChargeProperty);
   state.add(path, carrierServiceProperty);
   state.add(path, minNoShipmentProperty);
  }
 }

 /**
  * Processes every SKU key of the item line map in turn with fresh free-gift totals, so the shared
  * collections collect the lines of all SKUs.
  */
 private void addLinesToState(IYPMPriceableEntity priceable,
   YPMRuleEngineState state, List<String> lineIndices,
   Map<ItemUOMStruct, List<String>> skuIndexMap,
   Set<ItemUOMPriceStruct> skuHighestToLowestSet,
   Map<String, List<Integer>> couponIndexMap,
   Map<Integer, Double> freeGiftQtyMap, Map<String, String> lineIndexIDMap) {
  _cat.beginTimer("addLinesToState");
  try {

   // Reads back the rule list that getState stored under "cart"; it is passed to every
   // updateLineState call for validating line manual rule adjustments.
   List<YPM_Pricing_Rule> allPassedManualRules = (List<YPM_Pricing_Rule>) state
     .getStateEntry("cart",
       "allPassedManualRulesList")
     .getProperty().getValue();
   for (Iterator<Map.Entry<ItemUOMStruct, List<IYPMPriceableEntityLine>>> iter = priceable
     .getItemLineMap().entrySet().iterator(); iter.hasNext();) {
    Map.Entry<ItemUOMStruct, List<IYPMPriceableEntityLine>> anEntry = iter
      .next();
    ItemUOMStruct aSkuStruct = anEntry.getKey();
    updateLineState(priceable, state, lineIndices, aSkuStruct,
      skuIndexMap, skuHighestToLowestSet,
      allPassedManualRules, couponIndexMap, freeGiftQtyMap,
      0.0, false, lineIndexIDMap);
   }
   // Indexes are strings, so the sort is lexicographic: for example "10" sorts before "2".
   Collections.sort(lineIndices);
  } finally {
   _cat.endTimer("addLinesToState");
  }
 }

 /**
  * Adds the line-level properties for every not-yet-seen line of one SKU, updates the SKU's
  * aggregate quantities, and merges the lines into the shared index list, SKU-to-index map and
  * price-ordered set. Lines whose index is already in lineIndices are skipped, which is what lets
  * addFreeGiftLineToLineState add only its new line.
  */
 private void updateLineState(IYPMPriceableEntity priceable,
   YPMRuleEngineState state, List<String> lineIndices,
   ItemUOMStruct sku_uom, Map<ItemUOMStruct, List<String>> skuIndexMap,
   Set<ItemUOMPriceStruct> skuHighestToLowestSet,
   List<YPM_Pricing_Rule> allPassedManualRules,
   Map<String, List<Integer>> couponIndexMap,
   Map<Integer, Double> freeGiftQtyMap,
   Double dAggregatedFreeGiftQty, boolean addingFreeGiftLines, Map<String, String> lineIndexIDMap) {

  ItemUOMStruct aSkuStruct = sku_uom;
  List<IYPMPriceableEntityLine> lineList = priceable.getItemLineMap().get(
    sku_uom);

  int nUnitPrecision = priceable.getPrecision_For_Unit();
  int nTotalPrecision = priceable.getPrecision_For_Total();
  String sUnitRounding = priceable.getRounding_For_Unit();
  String sTotalRounding = priceable.getRounding_For_Total();
  // The regular and the non-locked quantity totals cover only the lines processed in this call;
  // free-gift lines are kept out of both.
  double dAggregatedQty = 0.0;
  double dAggregatedNonLockedQty = 0.0;

  //for freegift
  boolean freeGiftQuantityExists = dAggregatedFreeGiftQty == null;

  //aggregating Indexes based on unit prices
  Map<String, Object[]> distinctUnitPriceLines =new HashMap<String, Object[]>(3);
  ItemUOMPriceStruct existingPriceStruct=null;
  // Seeds the grouping with the first struct already in the set for this SKU, then stops at that
  // one. Lines at the same price and lock state then merge into it. In the first pass no struct
  // for the SKU exists yet, so nothing is seeded.
  for (ItemUOMPriceStruct priceStruct : skuHighestToLowestSet) {
   if(!YFCCommon.equals(priceStruct.getItemUOMStruct(), sku_uom)) {
    continue;
   }
   String key =priceStruct.getUnitPrice()+"::"+priceStruct.isPriceLocked();
   List<String> indexes = new ArrayList<String>(2);
   indexes.addAll(priceStruct.getIndexes());
   // The seeded entry stores the unit price twice; the fifth slot, used by other groups for the
   // sum of all prices, gets only the unit price here.
   Object[] data = {priceStruct.getUnitPrice(), priceStruct.isPriceLocked(), priceStruct.getQuantity(), indexes, priceStruct.getUnitPrice()};
   distinctUnitPriceLines.put(key, data);
   existingPriceStruct=priceStruct;
   break;
  }
  for (Iterator<IYPMPriceableEntityLine> iiter = lineList.iterator(); iiter.hasNext();) {
   IYPMPriceableEntityLine lineItem = iiter.next();
   Double dUnitPrice = lineItem.getUnitPrice();

   String sLineIndex = Integer.toString(lineItem.getLineIndex());
   // When a line has no Line_Id, its index doubles as its id. The mapping is recorded even for
   // lines that are skipped below.
   String sLineId = lineItem.getLine_Id() == null ? sLineIndex :  lineItem.getLine_Id();

   lineIndexIDMap.put(sLineIndex, sLineId);

   // Lines priced for information only, and lines already processed, get no state entries and do
   // not count toward any aggregate.
   if (!lineItem.isLinePriceForInformationOnly()
     && !lineIndices.contains(sLineIndex)) {
    // A null unit price is treated as 0.0, so the extended price and the grouping key stay
    // defined.
    if (null == dUnitPrice)
     dUnitPrice = Double.valueOf(0.0D);

    // --- This is to populate couponIndexMap which keeps track of the line-Indexes
    // that a particular coupon is used for. 
    List<YPMExternalCouponAdjustment> oExternalAdjList = lineItem.getExternalCouponAdjustmentList();
    Map<String, YPMExternalCouponAdjustment> couponAdjMap = new HashMap<String, YPMExternalCouponAdjustment>();
    for (YPMExternalCouponAdjustment oExternalAdj : oExternalAdjList) {
     List<Integer> indexList = couponIndexMap.get(oExternalAdj.getCoupon_Id());
     if(indexList == null) {
      indexList = new ArrayList<Integer>();
      couponIndexMap.put(oExternalAdj.getCoupon_Id(), indexList);
     }
     indexList.add(lineItem.getLineIndex());
     couponAdjMap.put(oExternalAdj.getCoupon_Id(),
       oExternalAdj);
    }

    // A void quantity counts as 0.
    double lineItemQty = YFCCommon.isVoid(lineItem.getQuantity())?0:lineItem.getQuantity().doubleValue();
    if(!lineItem.isFreeGiftLine()){
     dAggregatedQty += lineItemQty;
     if (!lineItem.isPriceLocked()) {
      dAggregatedNonLockedQty += lineItemQty;
     }
    }else{
     // Free-gift quantities are recorded per line index only the first time an index is seen, and
     // they add to the running free-gift total instead of the regular aggregates.
     if(freeGiftQtyMap.get(lineItem.getLineIndex()) == null) {
      freeGiftQtyMap.put(lineItem.getLineIndex(), lineItemQty);
     }
     dAggregatedFreeGiftQty = Double.valueOf(dAggregatedFreeGiftQty + lineItemQty);
    }

    // Each line's properties live under the path "line[<index>]", e.g. "line[4]".
    StringBuffer linePath = new StringBuffer("line[");
    linePath.append(sLineIndex);
    linePath.append("]");
    String path = linePath.toString();

    IProperty itemUOM = new RuleEngineProperty("itemUOM", aSkuStruct,
      -1);
    IProperty extAdjustment = new RuleEngineProperty("extAdjustmentMap",
      couponAdjMap, -1);
    IProperty priceProperty = new RuleEngineDoubleProperty("unitPrice",
      dUnitPrice, nUnitPrecision, sUnitRounding);
    // extendedPrice is the unit price times the quantity: 12.5 × 3 gives 37.5, rounded with the
    // total precision and rounding.
    IProperty extPriceProperty = new RuleEngineDoubleProperty(
      "extendedPrice", Double.valueOf(dUnitPrice.doubleValue()
        * lineItemQty), nTotalPrecision, sTotalRounding);

    /* for additional prices */
    Map<String, ItemUOMPriceTypePriceStruct> priceTypesToUnitWeight = state.getPriceTypesToUnitWeight(path);
    Double sumOfAllPricesForLine = dUnitPrice;
    if(lineItem.getPricedAdditionalLinePriceList() != null){
     for(YPMPricedAddnlLinePrice alp : lineItem.getPricedAdditionalLinePriceList()){
      if(alp.getPrice() != null){
       RuleEngineDoubleProperty addnlLinePriceProperty = new RuleEngineDoubleProperty(
         path + "\u241f" + alp.getPriceTypeName(),
         alp.getPrice(), nUnitPrecision, sUnitRounding);
       RuleEngineDoubleProperty addnlLineExtPriceProperty = new RuleEngineDoubleProperty(
         path + "\u241f" + alp.getPriceTypeName() + "\u241f" + "EXT",
         Double.valueOf(alp.getPrice().doubleValue()
           * lineItemQty), nTotalPrecision, sTotalRounding);

       ItemUOMPriceTypePriceStruct ptpStruct = new ItemUOMPriceTypePriceStruct(aSkuStruct,addnlLinePriceProperty,
         addnlLineExtPriceProperty, alp.getIsPriceLocked(),
         lineItemQty, sLineIndex, alp.getPriceTypeName(), alp.getIsPriceTypeForInfoOnly().booleanValue());

       priceTypesToUnitWeight.put(alp.getPriceTypeName(),
         ptpStruct);
       sumOfAllPricesForLine += ptpStruct.getUnitWeight().doubleValue();
      }
     }
    }
    /* end additional prices */

    String key =dUnitPrice+"::"+lineItem.isPriceLocked();
    if(!distinctUnitPriceLines.containsKey(key)) {
     List<String> indexes = new ArrayList<String>(2);
     indexes.add(sLineIndex);
     Object[] data = {dUnitPrice, lineItem.isPriceLocked(), lineItemQty, indexes, sumOfAllPricesForLine};
     distinctUnitPriceLines.put(key, data);
    } else {
     Object[] data = distinctUnitPriceLines.get(key);
     data[2] = ((Double)data[2]) + lineItemQty;
     ((List)data[3]).add(sLineIndex);
    }

    // linePrice, addnlLinePrice and lineTotal all start at 0.0 with total precision. quantity is
    // created without precision or rounding arguments.
    IProperty linePriceProperty = new RuleEngineDoubleProperty(
      "linePrice", new Double(0.0), nTotalPrecision,
      sTotalRounding);
    IProperty addnlLinePriceProperty = new RuleEngineDoubleProperty(
      "addnlLinePrice", new Double(0.0), nTotalPrecision,
      sTotalRounding);
    IProperty lineTotalProperty = new RuleEngineDoubleProperty(
      "lineTotal", new Double(0.0), nTotalPrecision,
      sTotalRounding);
    IProperty qtyProperty = new RuleEngineDoubleProperty("quantity",
      Double.valueOf(lineItemQty));

    IProperty lockProperty = new RuleEngineProperty("isPriceLocked",
      lineItem.isPriceLocked() ? "Y"
        : "N", 0);
    IProperty freeGiftProperty = new RuleEngineProperty(
      "isFreeGiftLine",
      lineItem.isFreeGiftLine() ? "Y"
        : "N", 0);
    IProperty chargeForShippingProperty = new RuleEngineProperty(
      "deliveryMethod", lineItem.getDelivery_Method(),
      0);

    IProperty shipDiscountEligibleProperty = new RuleEngineProperty(
      "shipDiscountEligible",
      lineItem.isEligibleForShippingDiscount() ? "Y"
        : "N", 0);

    // Line-level shipping properties are added only when neither suppression flag is set and
    // shipping info is required, matching the header-level condition.
    if (!priceable.isRuleExecutionSuppressed() && !priceable.isShippingRuleExecutionSuppressed() && priceable.isShippingInfoRequiredInState()) {
     IProperty shippingAdjProperty = new RuleEngineDoubleProperty(
       "shippingAdjustment", new Double(0.0),
       nTotalPrecision, sTotalRounding);
     IProperty shippingChargeAdjProperty = new RuleEngineDoubleProperty(
       "shippingChargeAdjustment", new Double(0.0),
       nTotalPrecision, sTotalRounding);
     IProperty shippingSurchargeProperty = new RuleEngineDoubleProperty(
       "shippingSurcharge", new Double(0.0),
       nTotalPrecision, sTotalRounding);

     YPMPricingShipInfo shipping = lineItem.getPricing_Ship_Info();
     IProperty shippingChargeProperty = new RuleEngineDoubleProperty(
       "ShippingCharge",
       Double.valueOf(shipping == null ? new Double(0.0).doubleValue()
         : shipping.getShipping_Charge() == null ? new Double(0.0).doubleValue() : shipping.getShipping_Charge().doubleValue()));
     // The carrier code falls back to the header ship info's code when the line has none. When
     // neither exists, it is "".
     IProperty carrierServiceProperty = new RuleEngineProperty(
       "carrierServiceCode", shipping != null && null != shipping
         .getCarrier_Service_Code()
         ? shipping.getCarrier_Service_Code()
         : (null == priceable.getPricing_Ship_Info() ? ""
           : priceable.getPricing_Ship_Info()
           .getCarrier_Service_Code()), 0);
     IProperty minNoShipmentProperty = new RuleEngineProperty(
       "minimizeNoOfShipments",
       shipping == null ? "N"
         : shipping.isMinimizeNumberOfShipments() ? "Y"
           : "N", 0);
     state.add(path, shippingChargeProperty);
     state.add(path, carrierServiceProperty);
     state.add(path, minNoShipmentProperty);
     state.add(path, shippingAdjProperty);
     state.add(path, shippingChargeAdjProperty);
     state.add(path, shippingSurchargeProperty);
    }
    IProperty orderAdjProperty = new RuleEngineDoubleProperty(
      "orderAdjustment", new Double(0.0), nTotalPrecision,
      sTotalRounding);
    IProperty lineAdjProperty = new RuleEngineDoubleProperty(
      "lineAdjustment", new Double(0.0), nTotalPrecision,
      sTotalRounding);
    IProperty addnlLinePriceAdjProperty = new RuleEngineDoubleProperty(
      "addnlLinePriceAdjustment", new Double(0.0), nTotalPrecision, sTotalRounding);
    IProperty addnlLinePriceOrdAdjProperty = new RuleEngineDoubleProperty(
      "addnlLinePriceOrderAdjustment", new Double(0.0), nTotalPrecision, sTotalRounding);

    state.add(path, itemUOM);
    state.add(path, priceProperty);
    state.add(path, extPriceProperty);
    state.add(path, linePriceProperty);
    state.add(path, lineTotalProperty);
    state.add(path, orderAdjProperty);
    state.add(path, lineAdjProperty);
    state.add(path, qtyProperty);
    state.add(path, lockProperty);
    state.add(path, freeGiftProperty);
    state.add(path, chargeForShippingProperty);
    state.add(path, shipDiscountEligibleProperty);
    state.add(path, extAdjustment);
    state.add(path, addnlLinePriceProperty);
    state.add(path, addnlLinePriceAdjProperty);
    state.add(path, addnlLinePriceOrdAdjProperty);

    //adding manual adjustments
    List<YPMManualLineAdjustment> lineManualAdjustmentList = lineItem.getManualAdjustmentList();
    // Base-price manual adjustments are keyed 0 to n-1 under the default price type.
    for(int i = 0; lineManualAdjustmentList != null && i < lineManualAdjustmentList.size(); i ++) {
     state.addAdjustmentEntry(i, lineItem.getLineIndex(), YPMConstants.YPM_DEFAULT_PRICE, 
       lineManualAdjustmentList.get(i));
    }

    List<YPMManualRuleLineAdjustment> manualAdjList = lineItem.getManualRuleAdjustmentList();
    for (int i = 0; manualAdjList != null && i < manualAdjList.size(); i++) {
     YPMManualRuleLineAdjustment manualAdj = manualAdjList
       .get(i);
     addPassedManualRuleLineAdjustmentToState(priceable, state,
       allPassedManualRules, path, YPMConstants.YPM_DEFAULT_PRICE, manualAdj, i);
    }

    // Adjustments for additional price types continue numbering after the base lists. For example,
    // with 2 base manual adjustments and 1 base manual rule adjustment, the first additional-price
    // manual adjustment gets key 2 and the first rule adjustment gets key 1.
    if(lineItem.getAdditionalLinePriceList() != null && !lineItem.getAdditionalLinePriceList().isEmpty()) {
     int manAdjKey = (null == lineManualAdjustmentList ? 0 : lineManualAdjustmentList.size());
     int manRuleAdjKey = (null == manualAdjList ? 0 : manualAdjList.size());

     for(YPMPricingAddnlLinePrice alp : lineItem.getAdditionalLinePriceList()) {
      for(YPMManualLineAdjustment manAdj : alp.getManualAdjustmentList()) {
       state.addAdjustmentEntry(manAdjKey, lineItem.getLineIndex(), alp.getPriceTypeName(), manAdj);
       manAdjKey++;
      }

      for(YPMManualRuleLineAdjustment manRuleAdj : alp.getManualRuleAdjustmentList()) {
       addPassedManualRuleLineAdjustmentToState(priceable, state,
         allPassedManualRules, path, alp.getPriceTypeName(), manRuleAdj, manRuleAdjKey);
       manRuleAdjKey++;
      }
     }
    }
   }
  }
  // Aggregate quantities are written under the SKU key only in the normal pass. When a free-gift
  // line is added later, only the new line would be counted, and skipping the write keeps the
  // first-pass totals.
  if(!addingFreeGiftLines){
   state.add(aSkuStruct.getKey(), new RuleEngineDoubleProperty( "aggregatedQty",new Double(dAggregatedQty)));
   state.add(aSkuStruct.getKey(), new RuleEngineDoubleProperty("aggregatedNonLockedQty",new Double(dAggregatedNonLockedQty)));
  }

  // The free-gift total written here includes the total passed in by the caller plus this call's
  // free-gift lines.
  if(!freeGiftQuantityExists) {
   state.add(aSkuStruct.getKey(), new RuleEngineDoubleProperty("aggregatedFreeGiftQty",new Double(dAggregatedFreeGiftQty.doubleValue())));
  }else{
   Double aggregatedFreeGiftQuantity = (Double) state.getStateEntry(aSkuStruct.getKey(), "aggregatedFreeGiftQty").getProperty().getValue();
   aggregatedFreeGiftQuantity = dAggregatedFreeGiftQty;
  }

  //create itemuompricestructs from the unitprices map
  Set<ItemUOMPriceStruct> sortedSet = new TreeSet<ItemUOMPriceStruct>();
  for(Object[] data : distinctUnitPriceLines.values()){
   ItemUOMPriceStruct priceStruct = new ItemUOMPriceStruct(aSkuStruct, 
     (Double)data[0], (Boolean)data[1], 
     (Double)data[2], (List<String>)data[3], (Double)data[4]);
   sortedSet.add(priceStruct);
  }

  // Only indexes not already in lineIndices are appended, so no index is listed twice. The same
  // new indexes are added to this SKU's entry in skuIndexMap, creating the entry if needed.
  List<String> lineIndexList = new ArrayList<String>();
  for(ItemUOMPriceStruct struct : sortedSet){
   for(String index : struct.getIndexes()){
    if (!lineIndices.contains(index)){
     lineIndexList.add(index);
    }
   }
  }
  lineIndices.addAll(lineIndexList);

  if(skuIndexMap.containsKey(aSkuStruct)){
   List<String> existingIndexList = skuIndexMap.get(aSkuStruct);
   existingIndexList.addAll(lineIndexList);
  } else {
   skuIndexMap.put(aSkuStruct, lineIndexList);
  }

  // The seeded struct is removed before the rebuilt structs are added, so the merged group
  // replaces it instead of coexisting with it in the shared set.
  if(!YFCCommon.isVoid(existingPriceStruct) && sortedSet.size() > 0){
   skuHighestToLowestSet.remove(existingPriceStruct);
  }

  skuHighestToLowestSet.addAll(sortedSet);
 }

 /**
  * Adds a manual rule line adjustment to the state, marking it valid, not
  * applicable (non-item rule) or invalid depending on the passed manual rules.
  */
 private void addPassedManualRuleLineAdjustmentToState(
   IYPMPriceableEntity priceable, YPMRuleEngineState state,
   List<YPM_Pricing_Rule> allPassedManualRules, String path, 
   String sPriceTypeName, YPMManualRuleLineAdjustment manualAdj, int uniqueIndex) {
  // The probe rule carries only the key, the name and the pricing org code; it is used to look up
  // the full rule by list equality.
  YPM_Pricing_Rule manualRule;
  manualRule = YPM_Pricing_Rule.newInstance();
  manualRule.setPricing_Rule_Key(manualAdj.getPricing_Rule_Key());
  manualRule.setPricing_Rule_Name(manualAdj.getPricing_Rule_Name());
  manualRule.setOrganization_Code(priceable.getPricingOrgCode());
  if (allPassedManualRules.contains(manualRule)) {
   int nIndex = allPassedManualRules.indexOf(manualRule);
   manualRule = allPassedManualRules
     .get(nIndex);

   // A matched non-item rule is still passed with flag true, but its status map records the rule's
   // type under "RuleType".
   if (manualRule.isItemRule()) {
    state.addPassedManualRuleAdjustment(path, sPriceTypeName, manualAdj, manualRule, uniqueIndex, 
      "YPM_RULE_VALID", null, true);
   } else {
    Map<String, Object> statusMap = new HashMap<String, Object>();
    statusMap.put("RuleType", manualRule
      .getRule_Type());
    state.addPassedManualRuleAdjustment(path, sPriceTypeName, manualAdj, manualRule, uniqueIndex,
      "YPM_RULE_NOT_APPLICABLE",
      statusMap, true);
   }
  } else {
   state.addPassedManualRuleAdjustment(path, sPriceTypeName, manualAdj, manualRule, uniqueIndex,
     "YPM_RULE_INVALID",
     null, false);
  }
 }

 /**
  * Item-by-item mode: builds fresh collections, adds only the given SKU's lines, sorts the indexes
  * and publishes the SKU properties. Each call therefore replaces any SKU collections from an
  * earlier call instead of extending them.
  */
 private void addSKUToState(YFSContext oCtx, IYPMPriceableEntity priceable,
   YPMRuleEngineState state, int nUnitPrecision, int nTotalPrecision,
   String sUnitRounding, String sTotalRounding, ItemUOMStruct sku_uom) {
  List<String> lineIndices = new ArrayList<String>();
  Map<ItemUOMStruct, List<String>> skuIndexMap = new HashMap<ItemUOMStruct, List<String>>();
  Set<ItemUOMPriceStruct> skuHighestToLowestSet = new TreeSet<ItemUOMPriceStruct>();
  Map<String, List<Integer>> couponIndexMap = new HashMap<String, List<Integer>>();
  Map<Integer, Double> freeGiftQtyMap = new HashMap<Integer, Double>();
  Map<String, String> lineIndexIDMap = new HashMap<String, String>();
  // This relies on getState having already stored the manual rule list under "cart".
  List<YPM_Pricing_Rule> allPassedManualRules = (List<YPM_Pricing_Rule>) state
    .getStateEntry("cart", "allPassedManualRulesList")
    .getProperty().getValue();
  updateLineState(priceable, state, lineIndices, sku_uom,
    skuIndexMap, skuHighestToLowestSet, allPassedManualRules,
    couponIndexMap, freeGiftQtyMap, 0.0, false, lineIndexIDMap);
  String path = "cart";
  Collections.sort(lineIndices);
  addSkuPropertiesToState(priceable, state, lineIndices, skuIndexMap,
    skuHighestToLowestSet, path, couponIndexMap, freeGiftQtyMap, lineIndexIDMap);
 }

 /**
  * Publishes the product, feature and category maps, the line-index collections and the coupon and
  * free-gift maps under the given path. All of them are skipped when no SKU produced any line
  * index.
  */
 private void addSkuPropertiesToState(IYPMPriceableEntity priceable,
   YPMRuleEngineState state, List<String> lineIndices,
   Map<ItemUOMStruct, List<String>> skuIndexMap,
   Set<ItemUOMPriceStruct> skuHighestToLowestSet, String path,
   Map<String, List<Integer>> couponIndexMap,
   Map<Integer, Double> freeGiftQtyMap, Map<String, String> lineIndexIDMap) {
  if (skuIndexMap.isEmpty()) {
   _cat.verbose("sku map is empty");
  }
  if (!skuIndexMap.isEmpty()) {
   IProperty ftrProdMapProperty = new RuleEngineProperty("ftrProdMap",
     priceable.getFeatureProductMap(), -1);
   IProperty trigFtrProdMapProperty = new RuleEngineProperty(
     "trigFtrProdMap", priceable.getTriggerFeatureProductMap(),
     -1);
   IProperty prodFtrMapProperty = new RuleEngineProperty("prodFtrMap",
     priceable.getProductFeatureMap(), -1);
   IProperty prodTrigFtrMapProperty = new RuleEngineProperty(
     "prodTrigFtrMap", priceable.getProductTriggerFeatureMap(),
     -1);
   IProperty catProdMapProperty = new RuleEngineProperty("catProdMap",
     priceable.getCategoryProductMap(), -1);
   IProperty prodCatMapProperty = new RuleEngineProperty("prodCatMap",
     priceable.getProductCategoryMap(), -1);
   // The collections are stored by reference, so later changes through addFreeGiftLineToLineState
   // show up in these same state entries.
   IProperty skuLineIndexMapProperty = new RuleEngineProperty(
     "itemLineIndexMap", skuIndexMap, -1);
   //for free gift
   IProperty freeGiftQuantityIndexMapProperty = new RuleEngineProperty(
     "freeGiftQuantityIndexMap", freeGiftQtyMap, -1);
   IProperty skuHighLowIndexMapProperty = new RuleEngineProperty(
     "itemHighLowIndexMap", skuHighestToLowestSet,
     -1);
   IProperty lineIndexListProperty = new RuleEngineProperty(
     "lineIndexList", lineIndices, -1);
   // The two globally excluded target and trigger sets start empty on every build.
   IProperty globallyExcludedTargetListProperty = new RuleEngineProperty(
     "GloballyExcludedTar", new HashSet<String>(),
     -1);
   IProperty globallyExcludedTriggerListProperty = new RuleEngineProperty(
     "GloballyExcludedTrig", new HashSet<String>(),
     -1);
   IProperty couponIndexListProperty = new RuleEngineProperty("couponIndexList", couponIndexMap, -1);
   IProperty lineIndexIDProperty = new RuleEngineProperty("lineIndexIDMap", lineIndexIDMap, -1);
   state.add(path, ftrProdMapProperty);
   state.add(path, trigFtrProdMapProperty);
   state.add(path, prodFtrMapProperty);
   state.add(path, prodTrigFtrMapProperty);
   state.add(path, catProdMapProperty);
   state.add(path, prodCatMapProperty);
   state.add(path, skuLineIndexMapProperty);
   //for free gift
   state.add(path, freeGiftQuantityIndexMapProperty);
   state.add(path, skuHighLowIndexMapProperty);
   state.add(path, lineIndexListProperty);
   state.add(path, globallyExcludedTargetListProperty);
   state.add(path, globallyExcludedTriggerListProperty);
   state.add(path, couponIndexListProperty);
   state.add(path, lineIndexIDProperty);
  }
 }

 /**
  * Only clears the state's in-process flag; the pricer and the priceable are not consulted.
  */
 public void releaseState(IPricingState state, IYPMPricer pricer, IYPMPriceableEntity priceable){
  state.setInProcess(false);
 }

 /**
  * Adds one new free-gift line to a state that getState has already built. It fetches the stored
  * index list, SKU map, price set, coupon and free-gift maps and id map, and runs updateLineState
  * with addingFreeGiftLines set. The existing SKU aggregates are kept, and the new line's quantity
  * is added to the SKU's stored free-gift total.
  */
 public void addFreeGiftLineToLineState(YPMRuleEngineState state, 
   YPMPricingOrderLineImpl newFreeGiftLine, YPMPriceableOrder priceable){

  List<String> lineIndices = ( List<String> )state.getStateEntry("cart", "lineIndexList").getProperty().getValue();
  ItemUOMStruct aSkuStruct = new ItemUOMStruct(newFreeGiftLine.getItem_Id(), newFreeGiftLine.getUom());
  Map<ItemUOMStruct, List<String>> skuIndexMap = (Map<ItemUOMStruct, List<String>>) state.getStateEntry("cart", "itemLineIndexMap").getProperty().getValue();
  Set<ItemUOMPriceStruct> skuHighestToLowestSet = (TreeSet<ItemUOMPriceStruct>) state.getStateEntry("cart", "itemHighLowIndexMap").getProperty().getValue();
  // The manual rules are reloaded through the loader here instead of being read from the state.
  List<YPM_Pricing_Rule> allPassedManualRules = YPMManualAdjustmentRuleLoader
    .getAllManualRules(priceable.getContext(), priceable);
  Map<String, List<Integer>> couponIndexMap = (Map<String, List<Integer>>) state.getStateEntry("cart", "couponIndexList").getProperty().getValue();
  Map<Integer, Double> freeGiftQtyMap = (Map<Integer, Double>) state.getStateEntry("cart", "freeGiftQuantityIndexMap").getProperty().getValue();
  // If the SKU has no free-gift total yet, counting starts at 0.0.
  Double aggregatedFreeGiftQuantity = YFCCommon.isVoid(state.getStateEntry(aSkuStruct.getKey(), "aggregatedFreeGiftQty"))?0.0:((Double)state.getStateEntry(aSkuStruct.getKey(), "aggregatedFreeGiftQty").getProperty().getValue()).doubleValue();
  Map<String, String> lineIndexIDMap = (Map<String, String>) state.getStateEntry("cart", "lineIndexIDMap").getProperty().getValue();
  updateLineState(priceable, state, lineIndices, aSkuStruct, skuIndexMap, skuHighestToLowestSet, allPassedManualRules,
    couponIndexMap, freeGiftQtyMap, aggregatedFreeGiftQuantity, true, lineIndexIDMap);

 } 
}
