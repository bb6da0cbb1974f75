/*
 * Adapts one item pricing input for the rule engine. The constructor wraps the input lines and
 * groups them by item and unit of measure in itemLineMap. That map then drives the category
 * lookup, the SQL item clauses, the rule cache clauses and the list of repricable lines. Values
 * that need a lookup (pricing organization, seller organization, categories, the order attribute
 * filter rule, the two item cache clauses) are fetched on first use and kept in fields;
 * addLineToMap drops the item cache clauses so they are rebuilt with the new item. Customer and
 * seller attribute values feed one private builder, getAssignmentClause, behind all six assignment
 * clause methods.
 */
package com.pelmevel.ypm.business.price.item.priceable;

import com.pelmevel.shared.dbclasses.YPM_Category_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_ItemDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_Attribute_ValueDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_ItemDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Category_Item_Vw;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPaymentType;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingItem;
import com.pelmevel.shared.ypm.pricing.YPMPricingItemLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.shared.ypm.pricing.YPMSelectionCriteria;
import com.pelmevel.shared.ypm.pricing.YPMViolationStruct;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.shared.ypm.struct.overrides.YPMPricingMgrOverridesData;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.YPMPricingMgrOverridesDataImpl;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemImpl;
import com.pelmevel.ypm.business.price.item.pricing.YPMSelectionCriteriaImpl;
import com.pelmevel.ypm.util.YPMUtils;
import com.pelmevel.ysc.util.YSCDoubleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rule engine's view of a pricing input (IYPMPriceableEntity). Item members come from the
 * input; an item input has no order members (false, null or empty: YPMPriceableOrder gives them) and
 * no lowest price members (YPMLowestPriceableItem gives them). Chosen here:
 * <ul>
 * <li>Precision and rounding of unit prices and totals are the settings ypm.price.precision (default
 * 2) and ypm.price.rounding (default NEAREST); PricingEnterprise.YPM_PRICING_DATA_AT_SELLER_LEVEL
 * (Y/N) and
 * PricingEnterprise.YPM_PRICING_STRATEGY_BASED_ON_ASSIGNMENT (unset: no line is selected) give the seller level
 * settings.</li>
 * <li>The customer hierarchy is the customer itself; the customer's other assignment attributes are
 * those given on the input's SelectionCriteria. Seller attributes are the seller organization.
 * Item categories come from the category item view. Regions and item features are not kept by this
 * module, so their lists and maps stay empty and only assignments open to every region match.</li>
 * <li>Assignment clauses select the assignments of the enterprise that are open to everyone or
 * match the customer's (seller's) values, attribute by attribute.</li>
 * <li>The rule cache clauses look rules up by 'YPM_Pricing_Rule_Target_Item' and
 * 'YPM_Pricing_Rule_Item' (trigger) = pricingOrg->itemID->uom, one term per item of the input,
 * and by 'YPM_Pricing_Rule_Target_Category' and 'YPM_Pricing_Rule_Category' = pricingOrg->path.</li>
 * </ul>
 */
public class YPMPriceableItem implements IYPMPriceableEntity {

	/**
	 * Context passed to every lookup and query made here; it is protected, so subclasses use it
	 * directly.
	 */
	protected YFSContext oCtx = null;

	private final YPMPricingItem pricingObject;

	private List<IYPMPriceableEntityLine> pricingLineList = new ArrayList<IYPMPriceableEntityLine>();

	/**
	 * Lines grouped by (item ID, unit of measure). Insertion order is kept, so each key sits where
	 * its pair first appeared among the lines. The keys feed getRepricableOrderLines,
	 * loadCategories and every item SQL or cache clause.
	 */
	private final Map<ItemUOMStruct, List<IYPMPriceableEntityLine>> itemLineMap = new LinkedHashMap<ItemUOMStruct, List<IYPMPriceableEntityLine>>();

	private YPMPricedEntity pricedEntity = null;
	private String pricingOrgCode = null;
	private YFS_Organization sellerOrganization = null;
	private ItemUOMStruct currentItemToProcess = null;
	/**
	 * Starts true; only invokeRunCustomPricingRuleUE changes it.
	 */
	private boolean runCustomPricingRuleUE = true;
	private boolean doRejectedRuleProcessing = false;
	/**
	 * Rejections keyed by pricing rule name, kept in the order they were first added (see
	 * addRejectedPricingRule).
	 */
	private final Map<String, RejectedPricingRule> rejectedPricingRules = new LinkedHashMap<String, RejectedPricingRule>();
	private YPMCouponOverrides overridesEntity = null;
	private YPMPricingMgrOverridesData pricingMgrOverridesData = null;
	/**
	 * Cached PRICING/USE_ORDER_ATTR_FILTERS system rule value; null means it has not been read
	 * yet.
	 */
	private String useOrderAttributeFilter = null;
	private final Map<String, String> orderAttributes = new HashMap<String, String>();
	/**
	 * Cached rule cache clauses, built on first request. addLineToMap sets both back to null so
	 * that a newly added item is included.
	 */
	private StringBuilder targetItemCacheClause = null;
	private StringBuilder triggerItemCacheClause = null;

	public YPMPriceableItem(YFSContext oCtx, YPMPricingItem pricingObj) {
		this.oCtx = oCtx;
		this.pricingObject = pricingObj;
		// This runs inside the constructor, so itemLineMap is filled before any clause or category
		// method can be called. A subclass override of initializeLines runs before that subclass's
		// own field initializers.
		initializeLines();
	}

	/**
	 * Wraps each input line, keeping its position as line index.
	 */
	protected void initializeLines() {
		List inputLineList = getPricingObject().getPricingLineList();
		List<IYPMPriceableEntityLine> lines = new ArrayList<IYPMPriceableEntityLine>();
		// A null input line list leaves the object with no lines and an empty itemLineMap.
		for (int i = 0; inputLineList != null && i < inputLineList.size(); i++) {
			// The index i is the line's position in the input list.
			IYPMPriceableEntityLine line = new YPMPriceableItemLine((YPMPricingItemLine) inputLineList.get(i), i, this);
			lines.add(line);
			addLineToMap(line);
		}
		setPricingLineList(lines);
	}

	protected YPMPricingItem getPricingObject() {
		return pricingObject;
	}

	public YFSContext getContext() {
		return oCtx;
	}

	/**
	 * Groups the line under its item and unit of measure.
	 */
	public void addLineToMap(IYPMPriceableEntityLine line) {
		ItemUOMStruct key = new ItemUOMStruct(line.getItem_Id(), line.getUom());
		List<IYPMPriceableEntityLine> lines = itemLineMap.get(key);
		if (lines == null) {
			lines = new ArrayList<IYPMPriceableEntityLine>();
			itemLineMap.put(key, lines);
		}
		lines.add(line);
		// The cache clauses list one term per key, so they must be rebuilt once a key may have
		// been added.
		targetItemCacheClause = null;
		triggerItemCacheClause = null;
	}

	public void setPricingLineList(List lines) {
		pricingLineList = lines;
	}

	@Override
	public List<IYPMPriceableEntityLine> getPricingLineList() {
		return pricingLineList;
	}

	@Override
	public Map<ItemUOMStruct, List<IYPMPriceableEntityLine>> getItemLineMap() {
		return itemLineMap;
	}

	protected YPMPricedEntity createPricedEntity() {
		return new YPMPricedItemImpl(oCtx, this);
	}

	@Override
	public YPMPricedEntity getPricedEntity() {
		// Created on first use; subclasses choose the priced type by overriding
		// createPricedEntity.
		if (pricedEntity == null)
			pricedEntity = createPricedEntity();
		return pricedEntity;
	}

	@Override
	public void setPricedEntity(YPMPricedEntity pricedEntity) {
		this.pricedEntity = pricedEntity;
	}

	@Override
	public YFCElement getXML(YFCDocument doc, YFCElement elm, String tagName) {
		// The XML is that of the priced result, so calling this creates the priced entity if there
		// is none yet.
		return getPricedEntity().getXML(doc, elm, tagName);
	}

	// ---- the item input ----

	public String getEnterprise_Code() { return getPricingObject().getEnterprise_Code(); }
	public String getOrganization_Code() { return getPricingObject().getOrganization_Code(); }
	public String getSeller_Organization_Code() { return getPricingObject().getSeller_Organization_Code(); }
	public YTimestamp getPricing_Date() { return getPricingObject().getPricing_Date(); }
	public String getCurrency() { return getPricingObject().getCurrency(); }
	public String getCustomer_Id() { return getPricingObject().getCustomer_Id(); }
	public String getCustomer_Contact_Id() { return getPricingObject().getCustomer_Contact_Id(); }
	public String getOrder_Reference() { return getPricingObject().getOrder_Reference(); }
	public YPMSelectionCriteria getSelection_Criteria() { return getPricingObject().getSelection_Criteria(); }
	public boolean isRuleExecutionSuppressed() { return getPricingObject().isRuleExecutionSuppressed(); }

	@Override
	public String getPricingOrgCode() {
		// Cached after the first non-null result; a null result is looked up again on the next
		// call.
		if (pricingOrgCode == null)
			pricingOrgCode = YPMUtils.getPricingOrganizationCode(oCtx, getOrganization_Code());
		return pricingOrgCode;
	}

	@Override
	public String getCatalog_Organization_Code() {
		// Not cached: every call fetches the organization again. A missing organization gives
		// null, and loadCategories then falls back to the enterprise code.
		YFS_Organization org = YCPFactory.getInstance().getOrganization(oCtx, getOrganization_Code());
		return org == null ? null : org.getCatalog_Organization_Code();
	}

	// ---- the order input: YPMPriceableOrder gives these; an item input has none ----

	private YPMPricingOrder order() {
		// Non-null only when the input object is a YPMPricingOrder. The coupon, order rule and
		// shipping rule flags and the record limit below read the order's values, and are false or
		// null otherwise.
		return getPricingObject() instanceof YPMPricingOrder ? (YPMPricingOrder) getPricingObject() : null;
	}

	public String getDocumentType() { return null; }
	public String getShipNode() { return null; }
	public String getCartId() { return null; }
	public boolean isAutomaticRuleExecutionSuppressed() { return false; }
	public boolean isManagerOverridesEnabled() { return false; }
	/** An item input has no shipping to price. */
	public boolean isShippingRuleExecutionSuppressed() { return true; }
	public boolean suggestManualRuleAdjustments() { return false; }
	public boolean runCatalogOnlyRules() { return false; }
	public boolean applyOnlyItemLevelPricingRules() { return false; }
	public boolean repriceAllLines() { return false; }
	public boolean getCoupons() { return order() != null && order().getCoupons(); }
	public boolean getOrderRules() { return order() != null && order().getOrderRules(); }
	public boolean getShippingRules() { return order() != null && order().getShippingRules(); }
	public Integer getMaximumRecords() { return order() == null ? null : order().getMaximumRecords(); }
	public YPMPricingShipInfo getPricing_Ship_Info() { return null; }
	public List<YPMManualHeaderAdjustment> getManualAdjustmentList() { return null; }
	public List<YPMManualRuleHeaderAdjustment> getManualRuleAdjustmentList() { return null; }
	public List<? extends OMPCommonPricedTax> getHeaderTaxList() { return null; }
	public List<YFS_Transaction_Violation> getTransactionViolationList() { return null; }
	public List<YPMModificationType> getHeaderModTypeList() { return null; }
	public List<YPMViolationStruct> getViolationStructList() { return null; }
	public void setViolationStructList(List<YPMViolationStruct> l) { }
	/**
	 * Each call returns a new empty list, so a caller adding to one does not change what later
	 * calls return.
	 */
	public List<YPMPricingCouponLine> getCouponLineList() { return new ArrayList<YPMPricingCouponLine>(); }
	public List<YPMPricingCouponLine> getDeletedPromotionList() { return new ArrayList<YPMPricingCouponLine>(); }
	public List<YPMPaymentType> getPaymentTypeList() { return new ArrayList<YPMPaymentType>(); }
	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList() { return new ArrayList<YPMExternalCouponAdjustment>(); }
	public List<YPMPricingCouponLine> getExternalCouponLineList() { return new ArrayList<YPMPricingCouponLine>(); }
	public List<YPMPricingCouponLine> getInternalCouponLineList() { return new ArrayList<YPMPricingCouponLine>(); }

	// ---- the lowest price input: YPMLowestPriceableItem gives these ----

	public Integer getNumber_Of_Days_InPast() { return null; }
	public void setNumber_Of_Days_InPast(Integer n) { }
	public boolean ignorePriceListQuantityTiers() { return false; }
	public Boolean ignoreCombinationRules() { return Boolean.FALSE; }
	public boolean ignoreRuleQuantity() { return false; }

	/**
	 * An item input is priced at one date, the pricing date.
	 */
	@Override
	public YTimestamp getStart_Pricing_Date() {
		return getPricing_Date();
	}

	/**
	 * Ignored, because getStart_Pricing_Date always returns the pricing date.
	 */
	@Override
	public void setStart_Pricing_Date(YTimestamp ts) {
	}

	@Override
	public boolean isLowestItemPricing() {
		return false;
	}

	@Override
	public boolean processItemSeparately() {
		return false;
	}

	@Override
	public ItemUOMStruct getCurrentItemToProcess() {
		return currentItemToProcess;
	}

	@Override
	public void setCurrentItemToProcess(ItemUOMStruct oCurrentItem) {
		currentItemToProcess = oCurrentItem;
	}

	// ---- processing choices ----

	/**
	 * Lines of the same item are priced one by one for an item input; an order aggregates them.
	 */
	@Override
	public boolean aggregateLineQuantityEnabled() {
		return false;
	}

	/** Orders price shipping; an item input has none. */
	@Override
	public boolean isShippingInfoRequiredInState() {
		return order() != null;
	}

	/** Trigger items matter for the cart rules of an order. */
	@Override
	public boolean queryTriggerItems() {
		return order() != null;
	}

	@Override
	public boolean considerItemWithoutUnitPriceForPricingRules() {
		return false;
	}

	/** Attribute based prices are looked for when any line carries item attributes. */
	@Override
	public boolean useItemAttrPricing() {
		// Stops at the first line that carries an item attribute; an empty line list gives false.
		for (IYPMPriceableEntityLine line : getPricingLineList()) {
			if (line.getLineItemAttribute() != null)
				return true;
		}
		return false;
	}

	@Override
	public boolean isNegativeLineTotalAllowed() {
		return YPMUtils.isNegativeLineTotalAllowed(oCtx, getPricingOrgCode());
	}

	@Override
	public boolean isLineDistributionEnabled() {
		return YPMUtils.isLineDistributionEnabled(oCtx, getOrganization_Code());
	}

	@Override
	public void invokeRunCustomPricingRuleUE(boolean fGlobalEntity) {
		// Stores the flag as given. isRunCustomPricingRuleUEEnabled reads it back; the default is
		// true.
		runCustomPricingRuleUE = fGlobalEntity;
	}

	@Override
	public boolean isRunCustomPricingRuleUEEnabled() {
		return runCustomPricingRuleUE;
	}

	private String getRuleValue(String sRuleName) {
		// The PricingEnterprise rule is keyed by EnterpriseCode = the pricing organization, not by
		// the input's enterprise code.
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", getPricingOrgCode());
		return YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "PricingEnterprise", sRuleName);
	}

	/** One precision and rounding serve unit prices and totals, the ones extended prices round with. */
	@Override
	public int getPrecision_For_Unit() { return YSCDoubleUtils.getPricePrecision(); }
	@Override
	public int getPrecision_For_Total() { return getPrecision_For_Unit(); }
	@Override
	public String getRounding_For_Unit() { return YSCDoubleUtils.getPriceRounding(); }
	@Override
	public String getRounding_For_Total() { return getRounding_For_Unit(); }

	@Override
	public boolean isPricingDataMaintainedAtSellerLevel() {
		// Any value other than exactly "Y", including an unset rule, gives false.
		return "Y".equals(getRuleValue("YPM_PRICING_DATA_AT_SELLER_LEVEL"));
	}

	/**
	 * The enterprise's rule value: "01" customer assignments first, "02" seller assignments first, "03" the cheaper.
	 */
	@Override
	public String getPricing_Strategy_Based_On_Assignment() {
		// Returns the raw rule value, which may be null when the rule is unset.
		return getRuleValue("YPM_PRICING_STRATEGY_BASED_ON_ASSIGNMENT");
	}

	// ---- overrides, rejected rules, order attributes ----

	@Override
	public YPMCouponOverrides getOverridesEntity() {
		// Created on first use; one instance is kept for the life of this input.
		if (overridesEntity == null)
			overridesEntity = new YPMCouponOverrides();
		return overridesEntity;
	}

	@Override
	public YPMPricingMgrOverridesData getPricingMgrOverridesData() {
		if (pricingMgrOverridesData == null)
			pricingMgrOverridesData = new YPMPricingMgrOverridesDataImpl(oCtx, this);
		return pricingMgrOverridesData;
	}

	@Override
	public List<RejectedPricingRule> getRejectedPricingRules() {
		// Returns a copy, so a caller changing the list does not change the kept rejections.
		return new ArrayList<RejectedPricingRule>(rejectedPricingRules.values());
	}

	/**
	 * The first rejection of a rule is kept.
	 */
	@Override
	public void addRejectedPricingRule(RejectedPricingRule rule) {
		// A non-null rule must have a non-null getPricingCartRule(). Example: rejecting rule R1
		// for reason X and then again for reason Y keeps only the X rejection.
		if (rule != null && !rejectedPricingRules.containsKey(rule.getPricingCartRule().getPricing_Rule_Name()))
			rejectedPricingRules.put(rule.getPricingCartRule().getPricing_Rule_Name(), rule);
	}

	@Override
	public boolean doRejectedRuleProcessing() {
		return doRejectedRuleProcessing;
	}

	@Override
	public void setRejectedRuleProcessing(boolean doRejProsr) {
		doRejectedRuleProcessing = doRejProsr;
	}

	@Override
	public boolean useOrderAttributeFilters() {
		// Read once and cached. A null system rule result leaves the field null, so the rule is
		// read again on the next call.
		if (useOrderAttributeFilter == null) {
			YFCDataBuf yDataBuf = new YFCDataBuf();
			yDataBuf.append("CallingOrganizationCode", getPricingOrgCode());
			useOrderAttributeFilter = YFSRuleManager.getSystemRules(oCtx, yDataBuf, "PRICING", "USE_ORDER_ATTR_FILTERS");
		}
		return "Y".equals(useOrderAttributeFilter);
	}

	@Override
	public String getOrderAttribute(String attrName) {
		return orderAttributes.get(attrName);
	}

	@Override
	public void setOrderAttributes(YFCDocument orderAttrDoc) {
		// Expects the root to hold OrderAttributeList/Attribute elements with Name and Value.
		// Values merge into what is already held, a repeated Name keeps its last value, and a
		// missing list leaves the map unchanged.
		YFCElement attrList = orderAttrDoc.getDocumentElement().getChildElement("OrderAttributeList");
		if (attrList != null) {
			for (YFCElement attr : attrList.getChildren("Attribute"))
				orderAttributes.put(attr.getAttribute("Name"), attr.getAttribute("Value"));
		}
	}

	// ---- lines ----

	/**
	 * Every line of an item input is repriced.
	 */
	@Override
	public List<ItemUOMStruct> getRepricableOrderLines() {
		// One entry per distinct (item, UOM) pair, even when several lines share it; the list is a
		// copy.
		return new ArrayList<ItemUOMStruct>(itemLineMap.keySet());
	}

	@Override
	public void removeFreeGiftLine(Integer lineIndex) {
		// intValue() makes both calls use List.remove(int), which removes by position, not by
		// object. The same position is removed from the input lines and the priced lines, so both
		// lists are expected to be in the same order; later lines shift down one index.
		getPricingLineList().remove(lineIndex.intValue());
		getPricedEntity().getPricedLineList().remove(lineIndex.intValue());
	}

	// ---- customer and seller ----

	@Override
	public List<String> getCustomerHierarchyList() {
		List<String> ret = new ArrayList<String>();
		// A void customer gives an empty list, so the CustomerID term of an assignment clause then
		// matches only assignments with a void CustomerID.
		if (!YFCObject.isVoid(getCustomer_Id()))
			ret.add(getCustomer_Id());
		return ret;
	}

	@Override
	public List<String> getCustomerRegionHierarchyList() {
		return new ArrayList<String>();
	}

	@Override
	public List<String> getRegionKeyList() {
		return getCustomerRegionHierarchyList();
	}

	@Override
	public List<String> getCustomerTypeList() {
		return getCustomerAttrValuesForAttrName("CustomerType");
	}

	/**
	 * CustomerID gives the customer hierarchy; any other attribute the value given for it on the
	 * SelectionCriteria, CustomerType also "04" (all customers).
	 */
	@Override
	public List getCustomerAttrValuesForAttrName(String attrName) {
		if ("CustomerID".equals(attrName))
			return getCustomerHierarchyList();
		// Example: for CustomerType with SelectionCriteria value "02" the result is ["02", "04"];
		// with no value it is ["04"]. Any other attribute with no value gives an empty list.
		List<String> ret = new ArrayList<String>();
		if (getSelection_Criteria() instanceof YPMSelectionCriteriaImpl) {
			// Only a YPMSelectionCriteriaImpl is read; any other criteria object, or none,
			// supplies no value.
			String s = ((YPMSelectionCriteriaImpl) getSelection_Criteria()).getAttribute(attrName);
			if (!YFCObject.isVoid(s))
				ret.add(s);
		}
		// customer type "04" is the assignment to all customers, which every customer matches
		if ("CustomerType".equals(attrName) && !ret.contains("04"))
			ret.add("04");
		return ret;
	}

	@Override
	public List getSellerAttrValuesForAttrName(String attrName) {
		List<String> ret = new ArrayList<String>();
		// Every other seller attribute gives an empty list, so its term in a seller clause matches
		// only assignments where that column is void.
		if ("SellerOrganizationCode".equals(attrName) && !YFCObject.isVoid(getSeller_Organization_Code()))
			ret.add(getSeller_Organization_Code());
		return ret;
	}

	@Override
	public YFS_Organization getSellerOrganization() {
		// Kept once found. A void seller code skips the lookup and gives null on every call.
		if (sellerOrganization == null && !YFCObject.isVoid(getSeller_Organization_Code()))
			sellerOrganization = YCPFactory.getInstance().getOrganization(oCtx, getSeller_Organization_Code());
		return sellerOrganization;
	}

	@Override
	public List<String> getSellerRegionHierarchyList(YFS_Person_Info sellerAddress) {
		return new ArrayList<String>();
	}

	@Override
	public List<String> getSellerRegionKeyList(YFS_Organization sellerOrganization) {
		return new ArrayList<String>();
	}

	// ---- item categories and features ----

	private final Map<ItemUOMStruct, List<ItemAttributeStruct>> productFeatureMap = new HashMap<ItemUOMStruct, List<ItemAttributeStruct>>();
	private final Map<ItemAttributeStruct, List<ItemUOMStruct>> featureProductMap = new HashMap<ItemAttributeStruct, List<ItemUOMStruct>>();
	private final Map<ItemUOMStruct, List<ItemAttributeStruct>> productTriggerFeatureMap = new HashMap<ItemUOMStruct, List<ItemAttributeStruct>>();
	private final Map<ItemAttributeStruct, List<ItemUOMStruct>> triggerFeatureProductMap = new HashMap<ItemAttributeStruct, List<ItemUOMStruct>>();
	/**
	 * Both maps stay null until loadCategories runs, which fills them together.
	 */
	private Map<ItemUOMStruct, List<ItemCategoryStruct>> productCategoryMap = null;
	private Map<ItemCategoryStruct, List<ItemUOMStruct>> categoryProductMap = null;

	/** Item features are not kept by this module: these maps stay empty. */
	public Map<ItemUOMStruct, List<ItemAttributeStruct>> getProductFeatureMap() { return productFeatureMap; }
	public Map<ItemAttributeStruct, List<ItemUOMStruct>> getFeatureProductMap() { return featureProductMap; }
	public Map<ItemUOMStruct, List<ItemAttributeStruct>> getProductTriggerFeatureMap() { return productTriggerFeatureMap; }
	public Map<ItemAttributeStruct, List<ItemUOMStruct>> getTriggerFeatureProductMap() { return triggerFeatureProductMap; }

	public Map<ItemUOMStruct, List<ItemCategoryStruct>> getProductCategoryMap() {
		loadCategories();
		return productCategoryMap;
	}

	public Map<ItemCategoryStruct, List<ItemUOMStruct>> getCategoryProductMap() {
		loadCategories();
		return categoryProductMap;
	}

	/**
	 * Reads the categories of the input's items (catalog organization, else enterprise) from the
	 * category item view, once.
	 */
	private void loadCategories() {
		// A non-null productCategoryMap marks that loading has already run, so the query runs at
		// most once per input.
		if (productCategoryMap != null)
			return;
		// Both maps are created before the empty check, so after the first call the getters never
		// return null, even with no items.
		productCategoryMap = new HashMap<ItemUOMStruct, List<ItemCategoryStruct>>();
		categoryProductMap = new HashMap<ItemCategoryStruct, List<ItemUOMStruct>>();
		if (itemLineMap.isEmpty())
			return;
		YPM_Category_Item_VwDBHome home = YPM_Category_Item_VwDBHome.getInstance();
		List<String> itemIds = new ArrayList<String>();
		for (ItemUOMStruct item : itemLineMap.keySet())
			itemIds.add(item.getItemID());
		String sCatalogOrg = getCatalog_Organization_Code();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		// Categories are read for the catalog organization of the input's organization, or for the
		// enterprise when there is none.
		qry.appendString(home.getColumnName("OrganizationCode"), "=", YFCObject.isVoid(sCatalogOrg) ? getEnterprise_Code() : sCatalogOrg);
		// The query filters only on item IDs; the unit of measure is checked per row below.
		qry.appendAND().appendStringForIN(home.getColumnName("ItemID"), itemIds.toArray(new String[0]));
		// Integer.MAX_VALUE puts no cap on the number of rows read.
		for (YPM_Category_Item_Vw row : home.listWithWhere(oCtx, qry, Integer.MAX_VALUE)) {
			ItemUOMStruct item = new ItemUOMStruct((String) row.getAttrForXMLName("ItemID"), (String) row.getAttrForXMLName("UnitOfMeasure"));
			// Example: with input pair (A, EACH), a view row (A, CASE) passes the item ID filter
			// but is skipped here, because that pair is not an input key.
			if (!itemLineMap.containsKey(item))
				continue;
			ItemCategoryStruct category = new ItemCategoryStruct((String) row.getAttrForXMLName("CategoryDomain"), (String) row.getAttrForXMLName("CategoryPath"));
			// An item may have several categories and a category several items; both directions
			// are filled from the same row.
			productCategoryMap.computeIfAbsent(item, k -> new ArrayList<ItemCategoryStruct>()).add(category);
			categoryProductMap.computeIfAbsent(category, k -> new ArrayList<ItemUOMStruct>()).add(item);
		}
	}

	// ---- assignment clauses ----

	/**
	 * ENTERPRISE_CODE = enterprise and, per attribute, the column void or one of the values.
	 */
	private PLTQueryBuilder getAssignmentClause(YFCEntityDBHome home, Map<String, List> attrValues) {
		// Example: the attributes CustomerID = [C1] and CustomerType = [04] give EnterpriseCode =
		// enterprise AND (CustomerID column void OR CustomerID column IN ('C1')) AND (CustomerType
		// column void OR CustomerType column IN ('04')).
		PLTQueryBuilder qry = new PLTQueryBuilder(home, false);
		qry.appendString(home.getColumnName("EnterpriseCode"), "=", getEnterprise_Code());
		for (Map.Entry<String, List> entry : attrValues.entrySet()) {
			String sColumn = home.getColumnName(entry.getKey());
			// Each attribute adds its own parenthesised term. An empty value list leaves only the
			// void test, so only assignments open to everyone on that attribute match.
			qry.appendAND().appendOpenParenthesis().appendVoid(sColumn);
			if (!entry.getValue().isEmpty()) {
				qry.appendOR().appendStringForIN(sColumn, (String[]) entry.getValue().toArray(new String[0]));
			}
			qry.appendCloseParenthesis();
		}
		return qry;
	}

	private Map<String, List> getCustomerAttrValues(Set<String> dynamicAttrs) {
		// The LinkedHashMap keeps CustomerID first, then the dynamic attributes in the order the
		// set yields them; the clause terms follow this order.
		Map<String, List> ret = new LinkedHashMap<String, List>();
		ret.put("CustomerID", getCustomerHierarchyList());
		for (String sAttr : dynamicAttrs)
			ret.put(sAttr, getCustomerAttrValuesForAttrName(sAttr));
		return ret;
	}

	private Map<String, List> getSellerAttrValues(boolean bGlobalOnly) {
		Map<String, List> ret = new LinkedHashMap<String, List>();
		// With bGlobalOnly, every attribute gets an empty list, so only assignments whose seller
		// attributes are all void match.
		ret.put("SellerOrganizationCode", bGlobalOnly ? Collections.emptyList() : getSellerAttrValuesForAttrName("SellerOrganizationCode"));
		for (String sAttr : YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs())
			ret.put(sAttr, bGlobalOnly ? Collections.emptyList() : getSellerAttrValuesForAttrName(sAttr));
		return ret;
	}

	@Override
	public PLTQueryBuilder getPricelistAssignmentQryClause() {
		// Pricelist assignments use the pricelist dynamic attributes, while rule assignments use
		// the rule ones; both lead with CustomerID.
		return getAssignmentClause(YPM_Pricelist_AssignmentDBHome.getInstance(), getCustomerAttrValues(YPMDynamicAttributeUtils.getDynamicPricelistAssgnAttrs()));
	}

	@Override
	public PLTQueryBuilder getPricingRuleAssignmentQryClause() {
		return getAssignmentClause(YPM_Pricing_Rule_AssignmentDBHome.getInstance(), getCustomerAttrValues(YPMDynamicAttributeUtils.getDynamicPricingRuleAssgnAttrs()));
	}

	@Override
	public PLTQueryBuilder getPricelistSellerAssignmentQryClause() {
		// false: match the seller's own values or void. The WithGlobal variants pass true and
		// match void only.
		return getAssignmentClause(YPM_Pricelist_Seller_AssignmentDBHome.getInstance(), getSellerAttrValues(false));
	}

	@Override
	public PLTQueryBuilder getPricelistWithGlobalSellerAssignmentQryClause() {
		return getAssignmentClause(YPM_Pricelist_Seller_AssignmentDBHome.getInstance(), getSellerAttrValues(true));
	}

	@Override
	public PLTQueryBuilder getPricingRuleSellerAssignmentQryClause() {
		return getAssignmentClause(YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance(), getSellerAttrValues(false));
	}

	@Override
	public PLTQueryBuilder getPricingRuleWithGlobalSellerAssignmentQryClause() {
		return getAssignmentClause(YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance(), getSellerAttrValues(true));
	}

	// ---- rule target and trigger clauses ----

	/** One (item, UOM) pair per item of the input, on the given columns of the home's table. */
	private PLTQueryBuilder getItemQueryClause(YFCEntityDBHome<?, ?> home, String sItemAttr, String sUOMAttr) {
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		qry.appendOpenParenthesis();
		boolean bFirst = true;
		// Example: keys (A, EA) and (B, CS) give ((item column = 'A' AND UOM column = 'EA') OR
		// (item column = 'B' AND UOM column = 'CS')).
		for (ItemUOMStruct item : itemLineMap.keySet()) {
			if (!bFirst)
				qry.appendOR();
			bFirst = false;
			qry.appendOpenParenthesis().appendString(home.getColumnName(sItemAttr), "=", item.getItemID())
					.appendAND().appendString(home.getColumnName(sUOMAttr), "=", item.getUOM()).appendCloseParenthesis();
		}
		// With no items the clause becomes ( 1 = 0), which is still valid SQL and matches no row.
		if (bFirst)
			qry.append(" 1 = 0");
		return qry.appendCloseParenthesis();
	}

	/**
	 * Target items of the rules: one (TARGET_ITEM_ID, TARGET_UOM) pair per item of the input.
	 */
	@Override
	public PLTQueryBuilder getPricingRuleTargetItemQueryClause() {
		return getItemQueryClause(YPM_Pricing_Rule_Target_ItemDBHome.getInstance(), "TargetItemID", "TargetUOM");
	}

	/**
	 * Target attribute values of the item quantity rules of the pricing organization, and of its
	 * surcharge rules unless shipping rules are suppressed.
	 */
	protected PLTQueryBuilder getItemAttributeValueWhereClause() {
		// The outer builder is on the target attribute value table; the inner one becomes a
		// correlated subquery over the pricing rules.
		PLTQueryBuilder attrQry = new PLTQueryBuilder(YPM_Pricing_Rule_Target_Attribute_ValueDBHome.getInstance(), true);
		PLTQueryBuilder ruleQry = new PLTQueryBuilder(YPM_Pricing_RuleDBHome.getInstance(), true);
		ruleQry.appendString("ORGANIZATION_CODE", "=", getPricingOrgCode());
		ruleQry.appendAND().appendOpenParenthesis().appendString("RULE_TYPE", "=", "ITEM_QUANTITY");
		// isShippingRuleExecutionSuppressed returns true in this class, so SURCHARGE is added only
		// where a subclass overrides it.
		if (!isShippingRuleExecutionSuppressed())
			ruleQry.appendOR().appendString("RULE_TYPE", "=", "SURCHARGE");
		// The key join ties each attribute value row to its own rule, so only rows of matching
		// rules pass.
		ruleQry.appendCloseParenthesis().append(" AND YPM_PRICING_RULE.PRICING_RULE_KEY = YPM_PRICING_RULE_TGT_ATTR_VALUE.PRICING_RULE_KEY");
		// Wraps the rule conditions in EXISTS ( SELECT '1' FROM YPM_PRICING_RULE ... ).
		return attrQry.append(" EXISTS ( SELECT '1' FROM YPM_PRICING_RULE ").appendQueryBuilder(ruleQry).append(" ) ");
	}

	@Override
	public PLTQueryBuilder getPricingRuleTargetItemAttributeValueQueryClause() {
		return getItemAttributeValueWhereClause();
	}

	/** No rule factory of this module selects rules by category in SQL; the cache clauses serve it. */
	@Override
	public PLTQueryBuilder getPricingRuleTargetCategoryQueryClause() { return null; }
	/**
	 * Trigger items of the rules: one (ITEM_ID, UOM) pair per item of the input.
	 */
	@Override
	public PLTQueryBuilder getPricingRuleTriggerItemQueryClause() {
		return getItemQueryClause(YPM_Pricing_Rule_ItemDBHome.getInstance(), "ItemID", "UnitOfMeasure");
	}
	/**
	 * Trigger attribute values get the same clause as the target ones, built on the target
	 * attribute value table.
	 */
	@Override
	public PLTQueryBuilder getPricingRuleTriggerItemAttributeValueQueryClause() { return getItemAttributeValueWhereClause(); }
	@Override
	public PLTQueryBuilder getPricingRuleTriggerCategoryQueryClause() { return null; }
	/** Rules whose target price type is the default one have no price type target rows. */
	@Override
	public PLTQueryBuilder getPricingRuleDefaultPriceTypeTargetQryClause() { return null; }

	// ---- rule cache clauses ----

	private StringBuilder getItemCacheClause(String sIndexName) {
		// Example: organization ORG1 with keys (A, EA) and (B, CS) gives
		// ('index'='ORG1->A->EA')|('index'='ORG1->B->CS'), where index is sIndexName. No keys give
		// an empty builder.
		StringBuilder sb = new StringBuilder();
		for (ItemUOMStruct item : itemLineMap.keySet()) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append("('").append(sIndexName).append("'='").append(getPricingOrgCode()).append("->")
					.append(item.getItemID()).append("->").append(item.getUOM()).append("')");
		}
		return sb;
	}

	@Override
	public StringBuilder getCachePricingRuleTargetItemQueryClause() {
		// The cached builder itself is returned, so anything a caller appends to it stays in the
		// cache until addLineToMap resets it.
		if (targetItemCacheClause == null)
			targetItemCacheClause = getItemCacheClause("YPM_Pricing_Rule_Target_Item");
		return targetItemCacheClause;
	}

	@Override
	public StringBuilder getCachePricingRuleTriggerItemQueryClause() {
		if (triggerItemCacheClause == null)
			triggerItemCacheClause = getItemCacheClause("YPM_Pricing_Rule_Item");
		return triggerItemCacheClause;
	}

	private StringBuilder getCategoryCacheClause(String sIndexName) {
		StringBuilder sb = new StringBuilder();
		// getCategoryProductMap runs the category query on its first use. This clause is not
		// cached and is rebuilt on every call.
		for (ItemCategoryStruct category : getCategoryProductMap().keySet()) {
			if (sb.length() > 0)
				sb.append('|');
			// Each term is ('index'='pricingOrg->key'), where key is the category's getKey() and
			// index is sIndexName, with '|' between terms.
			sb.append("('").append(sIndexName).append("'='").append(getPricingOrgCode()).append("->").append(category.getKey()).append("')");
		}
		return sb;
	}

	@Override
	public StringBuilder getCachePricingRuleTargetCategoryQueryClause() { return getCategoryCacheClause("YPM_Pricing_Rule_Target_Category"); }
	@Override
	public StringBuilder getCachePricingRuleTriggerCategoryQueryClause() { return getCategoryCacheClause("YPM_Pricing_Rule_Category"); }
	/** Item features are not kept by this module: no terms. */
	@Override
	public StringBuilder getCachePricingRuleTargetItemAttributeValueQueryClause() { return new StringBuilder(); }
	@Override
	public StringBuilder getCachePricingRuleTriggerItemAttributeValueQueryClause() { return new StringBuilder(); }
}
