/*
 * Wraps a pricing order so the pricing engine can read it as a priceable entity. Most getters pass
 * straight through to the wrapped order, and several read the order's list once and keep it in a
 * field. The class also builds one YPMPriceableOrderLine per input line and creates its priced
 * counterpart on first request. It keeps per-order working state: rejected rules, violation
 * structs with a rebuilt-on-demand list, coupons split into external and internal lists, and the
 * item/UOM pairs that force repricing. A database condition limits rule target attribute values to
 * this organization's quantity and surcharge rules.
 */
package com.pelmevel.ypm.business.price.order.priceable;

import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_Attribute_ValueDBHome;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPaymentType;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrderLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.shared.ypm.pricing.YPMViolationStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;
import com.pelmevel.ypm.business.price.item.priceable.YPMPriceableItem;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * YPMPriceableOrder is the wrapper class for the YPMPricingOrder class.
 * This class provides the order specific implementation of the priceable entity.
 */

public class YPMPriceableOrder extends YPMPriceableItem {

	/**
	 * Logger used for the debug messages and timers of the violation struct methods.
	 */
	private static final YFCLogCategory cat = YFCLogCategory.instance(YPMCouponOverrides.class);

	/**
	 * Created once per order in the constructor and handed out unchanged by getOverridesEntity.
	 */
	private YPMCouponOverrides couponOverrides = null;

	/**
	 * Built on the first call to getRepricableOrderLines and never reset, so later changes to the
	 * input lines are not reflected.
	 */
	private List<ItemUOMStruct> repriceLines = null;

	/**
	 * Cached value of the USE_ORDER_ATTR_FILTERS system rule; null means it has not been read yet.
	 */
	private String useOrderAttributeFilter = null;

	/**
	 * Filled by setOrderAttributes and read by getOrderAttribute; a later attribute with the same
	 * name replaces the earlier value.
	 */
	private HashMap<String, String> orderAttributes = new HashMap<String, String>();

	public YPMPriceableOrder(YFSContext oCtx, YPMPricingOrder pricingObj) {
		super(oCtx, pricingObj);
		couponOverrides = new YPMCouponOverrides();

	}

	/**
	 * Initialize line items for order.
	 */
	@Override
	protected void initializeLines() {

		// Each input line is wrapped with its position i as its line index; order lines later use
		// that index to find their priced line, so both lists must stay in the same order. A null
		// input list leaves an empty line list.
		List inputLineList = getPricingObject().getPricingLineList();
		List oLineList = new ArrayList();
		if (getPricingObject().getPricingLineList() != null) {
			for (int i = 0; i < inputLineList.size(); i++) {
				IYPMPriceableEntityLine lineItem = new YPMPriceableOrderLine(
						(YPMPricingOrderLine) inputLineList.get(i), i, this);
				oLineList.add(lineItem);
				// Lines added later through addLineToPricingLineList go through the same
				// addLineToMap call.
				addLineToMap(lineItem);
			}
		}
		setPricingLineList(oLineList);
		}

	@Override
	public boolean aggregateLineQuantityEnabled() {
		return true;
	}

	/**
	 * Created lazily by getPricedEntity unless setPricedEntity has already supplied one.
	 */
	private YPMPricedEntity pricedEntity = null;

	@Override
	public YPMPricedEntity getPricedEntity() {
		if (pricedEntity == null) {
			pricedEntity = new YPMPricedOrderImpl(oCtx, this);
		}
		return pricedEntity;
	}

	@Override
	public void setPricedEntity(YPMPricedEntity pricedEntity) {
		this.pricedEntity = pricedEntity;
	}

	/**
	 * Returns a condition on rule target attribute values. For organization X with shipping rules
	 * not suppressed, the subquery filters on ORGANIZATION_CODE = X AND ( RULE_TYPE =
	 * ITEM_QUANTITY OR RULE_TYPE = SURCHARGE ). When shipping rules are suppressed, the OR branch
	 * is dropped and only ITEM_QUANTITY rules qualify.
	 */
	protected PLTQueryBuilder getItemAttributeValueWhereClause() {
		PLTQueryBuilder attrQry = new PLTQueryBuilder(YPM_Pricing_Rule_Target_Attribute_ValueDBHome.getInstance(), true);

		PLTQueryBuilder ruleQry = new PLTQueryBuilder(YPM_Pricing_RuleDBHome.getInstance(), true);
		ruleQry.appendString("ORGANIZATION_CODE", "=", getPricingOrgCode()); 
		ruleQry.appendAND().append(" ( ").appendString("RULE_TYPE", "=", "ITEM_QUANTITY");

		// The rule type conditions are grouped in parentheses, so the organization condition
		// applies to the surcharge condition as well, and the rule is the attribute value's own.
		if (!isShippingRuleExecutionSuppressed())
			ruleQry.appendOR().appendString("RULE_TYPE", "=", "SURCHARGE");
		ruleQry.append(" ) ").append(" AND YPM_PRICING_RULE.PRICING_RULE_KEY = YPM_PRICING_RULE_TGT_ATTR_VALUE.PRICING_RULE_KEY");

		// The rule query becomes the body of an EXISTS subquery, so an attribute value row
		// qualifies when at least one matching rule row exists, without joining rule columns into
		// the result.
		attrQry.append(" EXISTS ( SELECT '1' FROM YPM_PRICING_RULE ").appendQueryBuilder(ruleQry)
				.append(" ) ");

		return attrQry;
	}

	/**
	 * Read from the order on first use; if the order returns null, the field stays null and the
	 * order is asked again on the next call.
	 */
	private List<YPMManualHeaderAdjustment> manualAdjustmentList = null;

	@Override
	public List<YPMManualHeaderAdjustment> getManualAdjustmentList() {
		if (manualAdjustmentList == null) {
			YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
			manualAdjustmentList = order.getManualAdjustmentList();
		}
		return manualAdjustmentList;
	}

	private List<? extends OMPCommonPricedTax> headerTaxList = null;

	/**
	 * Returns the header taxes of the order.
	 *
	 * @return List of header taxes
	 */
	@Override
	public List<? extends OMPCommonPricedTax> getHeaderTaxList() {
		// The order's header taxes are read on the first call and kept for every later call.
		if (headerTaxList == null) {
			YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
			headerTaxList = order.getHeaderTaxList();
		}
		return headerTaxList;
	}

	/**
	 * Returns the ShipNode which can be used by fulfillment aware rules
	 * @return the ShipNode
	 */
	@Override
	public String getShipNode() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getShipNode();
	}

	@Override
	public String getCartId(){
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getCartId();
	}


	/**
	 * This method indicates whether the rule execution is suppressed.
	 * Returns true to indicate that the rule execution is suppressed.
	 */
	@Override
	public boolean isRuleExecutionSuppressed() {
		return getPricingObject().isRuleExecutionSuppressed();
	}


	/**
	 * This method indicates whether the auto rule execution is suppressed.
	 * only runs the NON-AUTOMATIC rules for the given pricing entitiy
	 * Returns true to indicate that the auto-rule execution is suppressed.
	 */
	@Override
	public boolean isAutomaticRuleExecutionSuppressed() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.isAutomaticRuleExecutionSuppressed();
	}

	/**
	 * <p>
	 * This method indicates whether the manager overrides has been enabled.
	 * Returns true to indicate that the manager overrides has been enabled.
	 * </p>
	 */
	@Override
	public boolean isManagerOverridesEnabled() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.isManagerOverridesEnabled();
	}

	/**
	 * This method returns the Document type of the Order
	 */
	@Override
	public String getDocumentType() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getDocumentType();
	}

	/**
	 * returns true if shipping rule execution is suppressed.
	 *
	 */
	@Override
	public boolean isShippingRuleExecutionSuppressed() {
		// Also decides, in getItemAttributeValueWhereClause, whether surcharge rules are included
		// in the attribute value query.
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.isShippingRuleExecutionSuppressed();
	}

	@Override
	public String getOrder_Reference(){
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getOrder_Reference();
	}

	@Override
	public YPMPricingShipInfo getPricing_Ship_Info() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getPricing_Ship_Info();
	}

	@Override
	public List<YPMPricingCouponLine> getCouponLineList() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getCouponLineList();
	}

	/**
	 * Raw list cached on first read from the order, like the manual adjustment list.
	 */
	private List deletedPromotionList = null;

	@Override
	public List<YPMPricingCouponLine> getDeletedPromotionList() {
		if (deletedPromotionList == null) {
			YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
			deletedPromotionList = order.getDeletedPromotionList();
		}
		return deletedPromotionList;
	}

	/**
	 * This map contains the rules that did not match the order, keyed by rule name.
	 */
	private Map<String,RejectedPricingRule> rejectedPricingRules = new HashMap<String,RejectedPricingRule>();

	/**
	 * Return a list of RejectedPricingRule objects that did not match the order.
	 */
	@Override
	public List<RejectedPricingRule> getRejectedPricingRules(){
		// A new list is built on every call, so callers may change it without touching the map;
		// its order follows the HashMap iteration, not the order in which rules were rejected.
		List<RejectedPricingRule> rejectedRuleList = new ArrayList<RejectedPricingRule>();
		for(String ruleName : rejectedPricingRules.keySet()){
			rejectedRuleList.add(rejectedPricingRules.get(ruleName));
		}

		return rejectedRuleList;
	}



	@Override
	public void addRejectedPricingRule(RejectedPricingRule rule){
		if(rule == null) return;
		// Only the first rejection per rule name is kept: if rule R1 is rejected twice, the second
		// RejectedPricingRule is ignored.
		if(!rejectedPricingRules.containsKey(rule.getPricingCartRule().getPricing_Rule_Name())){
			rejectedPricingRules.put(rule.getPricingCartRule().getPricing_Rule_Name(), rule);
		}
	}


	private List<YFS_Transaction_Violation> listTransactionViolations = null;

	@Override
	public List<YFS_Transaction_Violation> getTransactionViolationList() {
		if( listTransactionViolations == null ) {
			YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
			listTransactionViolations = order.getTransactionViolationList();

			// A null list from the order is replaced by an empty list. Callers then always get a
			// non-null list, and it is the same instance on every later call.
			if ( listTransactionViolations == null ) {
				listTransactionViolations = new ArrayList<YFS_Transaction_Violation>();
			}
		}
		return listTransactionViolations;
	}


	/**
	 * Keyed by validation ID; adding a struct with an existing ID replaces the earlier one.
	 */
	private final Map<String, YPMViolationStruct> violationStructMap = new HashMap<String, YPMViolationStruct>();

	public YPMViolationStruct getViolationStruct(String validationID) {
		// A missing ID yields null here, which is the same result a plain get would give.
		if (!violationStructMap.containsKey(validationID))
			return null;
		return violationStructMap.get(validationID);
	}

	public void addViolationStructToMap(String validationID, YPMViolationStruct violationStruct){
		cat.debug("Adding Violation Struct to Map");
		YPMCouponOverrides.printViolationData(violationStruct.getTransactionViolations());
		violationStructMap.put(validationID, violationStruct);
		// Any addition makes the cached list stale, so the next getViolationStructList rebuilds it
		// from the map.
		isViolationStructListDirty = true;
	}

	/**
	 * Cached result of getViolationStructList, valid only while isViolationStructListDirty is
	 * false; it starts dirty so the first call builds it.
	 */
	private List<YPMViolationStruct> violationStructList = null;
	private boolean isViolationStructListDirty = true;


	@Override
	public void setViolationStructList(List<YPMViolationStruct> violationStructList) {
		cat.beginTimer("setViolationStructList");
		try {
			cat.debug("Clearing Violation Struct Map");
			// The map is cleared first, so after this call it holds exactly the given structs, one
			// per validation ID.
			violationStructMap.clear();
			for (YPMViolationStruct yvs : violationStructList){
				addViolationStructToMap(yvs.getValidation().getValidation_ID(), yvs);
			}
			// The given list itself becomes the cache and the dirty flag is cleared afterwards.
			// The getter therefore returns this list, with its own order and any duplicate IDs,
			// rather than the map values; for example, two structs sharing ID V1 leave one map
			// entry but two list entries.
			this.violationStructList = violationStructList;
			isViolationStructListDirty = false;
		} finally {
			cat.endTimer("setViolationStructList");
		}
	}

	@Override
	public List<YPMViolationStruct> getViolationStructList() {
		// The timer is ended in the finally block, so it closes on both return paths.
		cat.beginTimer("getViolationStructList");
		try {
			if (!isViolationStructListDirty)
				return violationStructList;
			// Rebuild path: a new list of the map values in HashMap order, stored as the cache
			// until the next addition.
			List<YPMViolationStruct> ret = new ArrayList<YPMViolationStruct>();
			if (!violationStructMap.isEmpty())
				ret.addAll(violationStructMap.values());
			violationStructList = ret;
			isViolationStructListDirty = false;
			return ret;
		} finally {
			cat.endTimer("getViolationStructList");
		}
	}

	/**
	 * Returns the manual rule adjustments of the order.
	 */
	@Override
	public List<YPMManualRuleHeaderAdjustment> getManualRuleAdjustmentList() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getManualRuleAdjustmentList();
	}

	@Override
	public boolean suggestManualRuleAdjustments() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.suggestManualRuleAdjustments();
	}

	/**
	 * Returns whether only catalog only rules should run.
	 */
	@Override
	public boolean runCatalogOnlyRules() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.runCatalogOnlyRules();
	}

	/**
	 * Returns whether only itemlevel rules should run
	 */
	@Override
	public boolean applyOnlyItemLevelPricingRules() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.applyOnlyItemLevelPricingRules();
	}

	/**
	 * Returns whether all lines should be repriced.
	 */
	@Override
	public boolean repriceAllLines() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.repriceAllLines();
	}

	/**
	 * Returns the payment types
	 */
	@Override
	public List<YPMPaymentType> getPaymentTypeList() {
		YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
		return order.getPaymentTypeList();
	}

	/**
	 *
	 * @return the CouponOverrides Entity for the priceable order.
	 */
	@Override
	public YPMCouponOverrides getOverridesEntity() {
		return couponOverrides;
	}

	/**
	 * Both coupon lists are filled together on the first call to either coupon getter; this flag
	 * stops a second distribution from adding each coupon again.
	 */
	public boolean couponsDistributed = false;
	public List<YPMPricingCouponLine> extCouponList = new ArrayList<YPMPricingCouponLine>();
	/**
	 * This method returns the external coupon line attached to this order.
	 */
	@Override
	public List<YPMPricingCouponLine> getExternalCouponLineList() {
		if (!couponsDistributed)
			distributeCoupons();
		return extCouponList;
	}

	private void distributeCoupons(){
		// Each coupon goes into exactly one list, external or internal, according to its external
		// flag; for example, coupons C1 (external) and C2 (internal) give extCouponList [C1] and
		// internalCouponList [C2].
		List<YPMPricingCouponLine> couponList = ((YPMPricingOrder) getPricingObject()).getCouponLineList();
		for (YPMPricingCouponLine oCoupon : couponList) {
			if (oCoupon.getIs_External_Coupon())
				extCouponList.add(oCoupon);
			else
				internalCouponList.add(oCoupon);
		}
		couponsDistributed = true;
	}

	public List<YPMPricingCouponLine> internalCouponList = new ArrayList<YPMPricingCouponLine>();
	/**
	 * This method returns the list of internal coupon lines attached to the order
	 */
	@Override
	public List<YPMPricingCouponLine> getInternalCouponLineList() {
		if (!couponsDistributed)
			distributeCoupons();
		return internalCouponList;
	}

	@Override
	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList(){
		return ((YPMPricingOrder) getPricingObject()).getExternalCouponAdjustmentList();
	}

	public void addLineToPricingLineList(IYPMPriceableEntityLine line){
		// Appends to the current line list in place; the new line carries whatever index it was
		// constructed with.
		List oLineList = getPricingLineList();
		oLineList.add(line);
		addLineToMap(line);
	}

	@Override
	public List<ItemUOMStruct> getRepricableOrderLines() {

		// Temporary order line wrappers are built here only to read item, UOM and the explicit
		// reprice flag. repriceLines is assigned before the loop, so a call back into this method
		// while the loop is running would see a partial list.
		if (repriceLines == null) {
			repriceLines = new ArrayList<ItemUOMStruct>();
			List inputLineList = getPricingObject()
					.getPricingLineList();
			if (getPricingObject().getPricingLineList() != null) {
				for (int i = 0; i < inputLineList.size(); i++) {
					IYPMPriceableEntityLine lineItem = new YPMPriceableOrderLine(
							(YPMPricingOrderLine) inputLineList.get(i), i,
							this);
					ItemUOMStruct sku_uom = new ItemUOMStruct(lineItem
							.getItem_Id(), lineItem.getUom());
					// repriceLineFlag is used instead of repriceLine because repriceLine itself
					// consults this list through repricingRequiredForCurrentItem. Repeated
					// item/UOM pairs are added once. For example, flagged A/EACH twice plus
					// unflagged B/CASE gives [A/EACH], and then every A/EACH line is repriced.
					if (lineItem.repriceLineFlag()
							&& !repriceLines.contains(sku_uom)) {
						repriceLines.add(sku_uom);
					}
				}
			}
		}
		return repriceLines;
	}

	private List<YPMModificationType> modType = null;
	@Override
	public List<YPMModificationType> getHeaderModTypeList() {
		// Same pattern as getHeaderTaxList: the order's list is read once and kept.
		if (modType == null) {
			YPMPricingOrder order = (YPMPricingOrder) getPricingObject();
			modType = order.getHeaderModTypeList();
		}
		return modType;
	}



	/**
	 * Off by default; the pricing flow turns it on through setRejectedRuleProcessing.
	 */
	private boolean doRejectedRuleProcessing = false;

	@Override
	public boolean doRejectedRuleProcessing() {
		return doRejectedRuleProcessing;
	}

	@Override
	public void setRejectedRuleProcessing(boolean flag) {
		doRejectedRuleProcessing = flag;
	}

	@Override
	public void removeFreeGiftLine(Integer lineIndex) {
		List<IYPMPriceableEntityLine> lineList = getPricingLineList();
		// intValue makes this call List.remove(int), removing by position rather than by an
		// Integer element. Later lines shift down by one.
		lineList.remove(lineIndex.intValue());


		((YPMPricedOrderImpl)getPricedEntity()).removeFreeGiftLine(lineIndex.intValue());
	}

	@Override
	public boolean useOrderAttributeFilters() {
		// The system rule is read at most once per order unless it returns null, in which case it
		// is read again on the next call.
		if (null == useOrderAttributeFilter) {
			YFCDataBuf yDataBuf = new YFCDataBuf();
			yDataBuf.append("CallingOrganizationCode", getPricingOrgCode());
			useOrderAttributeFilter = YFSRuleManager.getSystemRules(oCtx, yDataBuf, "PRICING", "USE_ORDER_ATTR_FILTERS");
		}

		// Filters are on only when the rule value is exactly "Y"; any other value, or null, gives
		// false.
		return YFCUtils.equals(useOrderAttributeFilter, String.valueOf("Y"));
	}

	@Override
	public String getOrderAttribute(String name) {
		return orderAttributes.get(name);
	}

	@Override
	public void setOrderAttributes(YFCDocument inDoc) {
		
		// Order Attribute Processing
		YFCElement attrList = inDoc.getDocumentElement().getChildElement("OrderAttributeList");
		// Without an OrderAttributeList element the map is left unchanged; entries from earlier
		// calls are never removed.
		if (attrList != null) {
			YFCIterable<YFCElement> attrIterable = attrList.getChildren("Attribute");
			while(attrIterable.hasNext()) {
				YFCElement attribute = attrIterable.next();
				orderAttributes.put(attribute.getAttribute("Name"), attribute.getAttribute("Value"));
			}
		}
	}
		

}
