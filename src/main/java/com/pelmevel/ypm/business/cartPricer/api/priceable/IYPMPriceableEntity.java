package com.pelmevel.ypm.business.cartPricer.api.priceable;

import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMLowestPricingItem;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingItem;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.shared.ypm.struct.overrides.YPMPricingMgrOverridesData;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.price.YPMPricedEntity;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMCouponOverrides;

import java.util.List;
import java.util.Map;

/**
 * Order-level view of what is being priced. It supplies the query clauses, lookup maps, rounding
 * settings and coupon lists the cart pricer needs.
 */
public interface IYPMPriceableEntity extends YPMPricingOrder, YPMPricingItem, YPMLowestPricingItem  {

	public YFCElement getXML(YFCDocument doc, YFCElement elm, String tagName);
	
    /**
     * The query-clause getters build the filters used to select pricelist and pricing-rule
     * assignments for this entity.
     */
    public PLTQueryBuilder getPricelistAssignmentQryClause();

    public PLTQueryBuilder getPricingRuleAssignmentQryClause();

    public PLTQueryBuilder getPricelistSellerAssignmentQryClause();

    /**
     * The "WithGlobalSeller" variants widen the seller-level assignment filter to include global
     * seller assignments.
     */
    public PLTQueryBuilder getPricelistWithGlobalSellerAssignmentQryClause();

    public PLTQueryBuilder getPricingRuleSellerAssignmentQryClause();

    public PLTQueryBuilder getPricingRuleWithGlobalSellerAssignmentQryClause();
    /**
	 * @return the customerHierarchyList
	 * The hierarchy of the customer for whom the order is being placed.
	 */	
    public List<String> getCustomerHierarchyList();

    /**
	 * @return the customerRegionHierarchyList
	 * The region hierarchy of the customer for whom the order is being placed.
	 */	

    public List<String> getCustomerRegionHierarchyList();
    
    public String getPricingOrgCode();

    public List<IYPMPriceableEntityLine> getPricingLineList();

    public boolean aggregateLineQuantityEnabled();

    public YPMPricedEntity getPricedEntity();

    public PLTQueryBuilder getPricingRuleTargetItemQueryClause();

    public PLTQueryBuilder getPricingRuleTargetItemAttributeValueQueryClause() ;

    public PLTQueryBuilder getPricingRuleTargetCategoryQueryClause();

    public PLTQueryBuilder getPricingRuleTriggerItemQueryClause();

	public PLTQueryBuilder getPricingRuleTriggerItemAttributeValueQueryClause();

    public PLTQueryBuilder getPricingRuleTriggerCategoryQueryClause();

    public PLTQueryBuilder getPricingRuleDefaultPriceTypeTargetQryClause();

    /**
	 * @return the productFeatureMap
	 * Map of each ItemUOM to its Features.
	 */	
	public Map<ItemUOMStruct, List<ItemAttributeStruct>> getProductFeatureMap();

	/**
	 * @return the featureProductMap
	 * Map of each Feature to its ItemUOMs.
	 */	
	public Map<ItemAttributeStruct, List<ItemUOMStruct>> getFeatureProductMap();
	
	/**
	 * @return the productTriggerFeatureMap
	 * Map of each ItemUOM to its Trigger Features.
	 */	
	public Map<ItemUOMStruct, List<ItemAttributeStruct>> getProductTriggerFeatureMap();

	/**
	 * @return the triggerFeatureProductMap
	 * Map of each Trigger Feature to its ItemUOMs.
	 */	
	public Map<ItemAttributeStruct, List<ItemUOMStruct>> getTriggerFeatureProductMap();

	/**
	 * @return the productCategoryMap 
	 * Map of each ItemUOM to its Categories.
	 */
	public Map<ItemUOMStruct, List<ItemCategoryStruct>> getProductCategoryMap();

	/**
	 * @return the categoryProductMap
	 * Map of each Category to its ItemUOMs.
	 */
	public Map<ItemCategoryStruct, List<ItemUOMStruct>> getCategoryProductMap();

    /**
     * Groups the pricing lines by item and unit of measure, so one item can map to several lines.
     */
    public Map<ItemUOMStruct, List<IYPMPriceableEntityLine>> getItemLineMap();

    /**
     * Returns a raw List of the customer's values for the named attribute.
     */
    public List getCustomerAttrValuesForAttrName(String attrName);

    public List getSellerAttrValuesForAttrName(String attrName);
    
    public void setPricedEntity( YPMPricedEntity pricedEntity ); 
    
    /**
     * fGlobalEntity is passed on to the custom pricing rule user exit;
     * isRunCustomPricingRuleUEEnabled reports whether that exit is switched on.
     */
    public void invokeRunCustomPricingRuleUE(boolean fGlobalEntity);
    public boolean isRunCustomPricingRuleUEEnabled();
    /**
	 * @return the sellerOrganization(YFS_Organization) 
	 */
    public YFS_Organization getSellerOrganization();
    
    /**
	 * @return the sellerRegionHierarchyList for the given seller address
	 */    
    public List<String> getSellerRegionHierarchyList(YFS_Person_Info sellerAddress);
    
	public boolean isLowestItemPricing();

    public YTimestamp getStart_Pricing_Date();

    public void setStart_Pricing_Date(YTimestamp ts);

    /**
     * When true, items are priced one at a time, and the current item is held in
     * getCurrentItemToProcess and setCurrentItemToProcess.
     */
    public boolean processItemSeparately();
    
	public ItemUOMStruct getCurrentItemToProcess();

	public void setCurrentItemToProcess(ItemUOMStruct oCurrentItem);

    public boolean isShippingInfoRequiredInState();

    public String getCatalog_Organization_Code();

    public YPMCouponOverrides getOverridesEntity();
    
    /**
     * The unit and total settings are kept apart, so unit prices and totals can round with
     * different methods and precisions.
     */
    public String getRounding_For_Unit();
    
    public String getRounding_For_Total();
    
    public int getPrecision_For_Total();
    
    public int getPrecision_For_Unit();
    /**
	 * @return pricingStrategyOnAssignment
	 * Determines the ranking scheme used for resolving preference conflicts.
	 */
    public String getPricing_Strategy_Based_On_Assignment();

    public List<YPMPricingCouponLine> getExternalCouponLineList();
    /**
     * @return the internal coupon lines
     */
    public List<YPMPricingCouponLine> getInternalCouponLineList();    
    /**
	 * @return the List of external CouponAdjustment List
	 * The adjustments created due to Coupon Rules external to YPM
	 */
	public java.util.List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList();

    /**
     * Each StringBuilder getter is a cached text form of the matching target or trigger query
     * clause.
     */
    public StringBuilder getCachePricingRuleTargetItemQueryClause();
    
    public StringBuilder getCachePricingRuleTargetCategoryQueryClause();
   
    public StringBuilder getCachePricingRuleTargetItemAttributeValueQueryClause();
    
    public StringBuilder getCachePricingRuleTriggerItemQueryClause();
    
    public StringBuilder getCachePricingRuleTriggerCategoryQueryClause();
    
    public StringBuilder getCachePricingRuleTriggerItemAttributeValueQueryClause();
    
    /**
     * @param sellerOrganization The YFS_Organization Object 
     * @return the sellerRegionKeyList for the given sellerOrganization
     */
    public List <String> getSellerRegionKeyList(YFS_Organization sellerOrganization);
	
    public List <String> getCustomerTypeList();
    
    public List <String> getRegionKeyList();     
    
    /**
     * When true, items that have no unit price still count when pricing rules are evaluated.
     */
    public boolean considerItemWithoutUnitPriceForPricingRules();

    public boolean isPricingDataMaintainedAtSellerLevel();

    /**
     * Reports whether a line total may drop below zero after adjustments.
     */
    public boolean isNegativeLineTotalAllowed();

    public boolean isLineDistributionEnabled();
    
    public List<ItemUOMStruct> getRepricableOrderLines() ;

    public boolean queryTriggerItems() ;
    /**
     * apldQty is the applied quantity for the free gift line that is being removed.
     */
    public void removeFreeGiftLine(Integer apldQty);
    
    public List<RejectedPricingRule> getRejectedPricingRules();
    
    public void addRejectedPricingRule(RejectedPricingRule inpJB);
    
    /**
     * Controls whether rejected rules are collected through addRejectedPricingRule;
     * setRejectedRuleProcessing turns this on or off.
     */
    public boolean doRejectedRuleProcessing();
    
    public void setRejectedRuleProcessing(boolean doRejProsr);
    
    public YPMPricingMgrOverridesData getPricingMgrOverridesData();
    
    public boolean useOrderAttributeFilters();
    
    public String getOrderAttribute(String attrName);
    
    /**
     * Loads the values later read through getOrderAttribute when useOrderAttributeFilters is
     * enabled.
     */
    public void setOrderAttributes( YFCDocument orderAttrDoc); 
    
    public boolean useItemAttrPricing();
}
