/*
 * Static helpers for the pricing code. Most methods put the organization or enterprise code into a
 * YFCDataBuf, read one named rule from the rule cache under the "Pricing" or "PricingEnterprise"
 * group, and treat only the string "Y" as enabled. Other methods combine a JVM system property
 * with a configurator property, where either source can switch a cache or mode. getSKUCount reads
 * aggregated quantities from a YPMRuleEngineState and subtracts manual quantities, either through
 * getManuallyAdjustedItemQty or through the state's exclusivity processor. The class holds no
 * instance state; its only static fields are the logger and a test-mode flag fixed at class load.
 */
package com.pelmevel.ypm.util;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.ibm.sterling.afc.cassandra.PLTCassandraUtil;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Attribute_Value;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Target_Attribute_Value;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemAttributeStruct;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.ycp.business.cache.YSCRuleCacheManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCConfigurator;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.ypm.business.cartPricer.apps.YPMExclusivityProcessor;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.config.YPMPricingHeaderCacheManager;
import com.pelmevel.ypm.config.YPMPromotionRulesCacheManager;

import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods, so callers use it without creating an instance.
 */
public class YPMUtils {

	/**
	 * Logger used only to time and trace getPricingOrganizationCode.
	 */
	private static final YFCLogCategory cat = YFCLogCategory.instance(YPMUtils.class);
	
	/** ******************************************************************************
	 * Get the pricing organization code for the given organization
	 *
	 * @param oEnv
	 * @param sOrgCode
	 * @return
	 ********************************************************************************/

	public static String getPricingOrganizationCode(YFSContext oEnv, String sOrgCode) {
		try {
	        // The timer starts inside the try, so the finally block ends it even when the
	        // organization lookup throws.
	        cat.beginTimer("getPricingOrganizationCode");
	        if (YFCLogManager.verboseEnabled)
	            cat.verbose("Parameters:" + YFCLogUtil.toString(oEnv) + ":" + sOrgCode);
	        // When sOrgCode is void by YFCObject.isVoid, the lookup is skipped and this empty
	        // string is returned.
	        String sPricingOrgCode = "";
	        if (!YFCObject.isVoid(sOrgCode)) {
	            YFS_Organization oOrganization = YCPFactory.getInstance().getOrganization(oEnv, sOrgCode);
	            // The result is the organization record's pricing organization code, which can
	            // differ from the code passed in.
	            sPricingOrgCode = oOrganization.getPricing_Organization_Code();
	        }
	        return sPricingOrgCode;
	    } finally {
	        cat.endTimer("getPricingOrganizationCode");
	    }
	}

	/**
	 * Returns whether pricing rules are run during catalog pricing.
	 *
	 * @param oCtx
	 * @param enterpriseCode
	 * @return
	 */
	public static boolean runRulesInCatalogPricing(YFSContext oCtx, String enterpriseCode) {
		// Create Input
		YFCDataBuf oDataBuf = new YFCDataBuf();
		// The enterprise code is passed as given; isLineDistributionEnabled first resolves the
		// pricing organization.
		oDataBuf.append("EnterpriseCode", enterpriseCode);

		String sEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "Pricing", "RUN_RULES_IN_CATALOG_PRICING");

		// Only the exact value "Y" returns true; a missing rule value gives false.
		return YFCObject.equals("Y", sEnabled);
	}

	/**
	 * Check Line Distribution Enabled
	 *
	 * @param oCtx
	 * @param orgCode
	 * @return
	 */
	public static boolean isLineDistributionEnabled(YFSContext oCtx, String orgCode) {
		// Get pricing Organization Code
		String pricingOrg = getPricingOrganizationCode(oCtx,orgCode);

		// Create Input
		YFCDataBuf oDataBuf = new YFCDataBuf();
		// The key is the resolved pricing organization, so a void orgCode leads to a lookup with
		// an empty code.
		oDataBuf.append("EnterpriseCode", pricingOrg);

		String sEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "Pricing", "YPM_DISTRIBUTE_LINE_ADJUSTMENTS");

		return "Y".equals(sEnabled);
	}

	/**
	 * Returns if the pricing is enabled to consider the timezone of the seller
	 * using the rule
	 *
	 * @param oCtx
	 * @param enterpriseCode
	 * @return
	 */

	public static boolean isSellerTimezoneForPricingEnabled(final YFSContext oCtx, final String enterpriseCode) {
		// A void enterprise code returns false without consulting the rule cache.
		if (!YFCObject.isVoid(enterpriseCode)) {

			final YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", enterpriseCode);

			final String enterpriceTimezoneEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
					"Pricing", "ENABLE_SELLER_TIMEZONE_FOR_PRICE_CALCULATION");

			return "Y".equals(enterpriceTimezoneEnabled);
		}

		return false;
	}


		/**
		 * Linear scan that returns the first set element whose equals accepts the rule attribute
		 * value, so matching depends entirely on ItemAttributeStruct.equals; a void set or no
		 * match gives null.
		 */
		public static ItemAttributeStruct getRuleTriggerAttrValueFor(Set<ItemAttributeStruct> set, YPM_Pricing_Rule_Attribute_Value oAttr) {
			if(!YFCCommon.isVoid(set)){
				for(Object obj :set){
					ItemAttributeStruct c =(ItemAttributeStruct)obj;
					if(c.equals(oAttr))
						return c;
				}
			}
			return null;
		}

		/**
		 * Same scan as getRuleTriggerAttrValueFor, but the element is compared against a target
		 * attribute value.
		 */
		public static ItemAttributeStruct getRuleTargetAttrValueFor(Set<ItemAttributeStruct> set,
				YPM_Pricing_Rule_Target_Attribute_Value oAttr) {
			if(!YFCCommon.isVoid(set)){
				for(Object obj :set){
					ItemAttributeStruct c =(ItemAttributeStruct)obj;
					if(c.equals(oAttr))
						return c;
				}
			}
			return null;
		}


		/**
		 * Check if non-billable pricing rules are enabled.
		 * @param oCtx
		 * @param sOrgCode
		 * @return
		 */
		public static boolean isNonBillablePricingFlagEnabled(YFSContext oCtx, String sOrgCode) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", sOrgCode);

			// Read under the "Pricing" group; several methods below read the "PricingEnterprise"
			// group instead.
			String isNonBilliablePricingFlagEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
					"Pricing", "YPM_IS_NONBILLABLE_PRICING_RULE_ENABLED");

			return "Y".equals(isNonBilliablePricingFlagEnabled);
		}


		public static boolean getApplyAbsoluteAdjustmentsFirst(YFSContext oCtx, String sOrgCode) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", sOrgCode);

			// Enabled only when the PricingEnterprise rule value is exactly "Y".
			String isApplyAbsoluteAdjustmentsFirstEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
					"PricingEnterprise", "YPM_IS_APPLY_ABSOLUTE_ADJUSTMENTS_FIRST_ENABLED");

			return "Y".equals(isApplyAbsoluteAdjustmentsFirstEnabled);
		}

		/**
		 * Same lookup pattern as getApplyAbsoluteAdjustmentsFirst, with a different rule name.
		 */
		public static boolean getApplyRulesCumulativelyForDiscount(YFSContext oCtx, String sOrgCode) {
			YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", sOrgCode);

			String isApplyRulesCumulativelyEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
					"PricingEnterprise", "YPM_IS_APPLY_RULES_CUMULATIVELY_ENABLED");

			return "Y".equals(isApplyRulesCumulativelyEnabled);
		}

		/**
		 * Returns the quantity of an item that a rule may count. It starts from an aggregated
		 * quantity in the engine state and then removes manually handled units according to the
		 * rule's flags. The state entry for the item key must exist and hold a Double.
		 */
		public static Double getSKUCount(ItemUOMStruct itemStruct, YPM_Pricing_Rule dbRule, YPMRuleEngineState state) {
			Double count = null;
			YPMRuleEngineState rstate =  state;
			// Rules that ignore price-locked lines count only the non-locked aggregated quantity.
			if(dbRule.ignoreRuleOnPriceLock()){
				count = (Double) rstate.getStateEntry(itemStruct.getKey(),
						"aggregatedNonLockedQty").getProperty().getValue();
			} else {
				count = (Double) rstate.getStateEntry(itemStruct.getKey(),
						"aggregatedQty").getProperty().getValue();
			}
			// For rules that skip manually adjusted items, the manual quantity is subtracted. For
			// example, an aggregatedQty of 10 with 3 manually adjusted units gives 7.
			if(dbRule.ignoreRuleOnManualAdjustment()){
				// When rules run sequentially by id and the rule's exclusivity type is ALL, the
				// manual count comes from the exclusivity processor for that rule's exclusivity id
				// instead of from the cart-level map.
				if(rstate.processRulesSequentiallyById() && rstate.getRuleExclusivityType(dbRule) == YPMExclusivityProcessor.ExclusivityType.ALL)
					count = count - rstate.getExclusivityProcessor().getManualSKUCount(itemStruct, rstate.getRuleExclusivityId(dbRule));
				else
					count = count - getManuallyAdjustedItemQty(itemStruct, rstate);
			} else if (dbRule.isManualRule() && rstate.processRulesSequentiallyById()){
				// A manual rule processed sequentially loses the units on which manual rules are
				// not allowed, again scoped to its exclusivity id.
				count = count - rstate.getExclusivityProcessor().getManualNotAllowedSKUCount(itemStruct, rstate.getRuleExclusivityId(dbRule));
			}
			return count;
		}

		/**
		 * The item's manually adjusted quantity from the cart-level map; 0 when the map is missing,
		 * as in item pricing, or holds no entry for the item.
		 */
		public static double getManuallyAdjustedItemQty(ItemUOMStruct itemStruct, YPMRuleEngineState rstate) {
			// The map lives on the "cart" state entry, keyed by ItemUOMStruct, with the manual
			// quantity as the value.
			IStateEntry manualQtyEntry = rstate.getStateEntry("cart", "productManualItemQtyMap");
			// A null entry short-circuits to null, so the cast and map lookup run only when the
			// entry exists.
			Double dManuallyAdjustedItemQty = manualQtyEntry == null ? null
					: ((Map<ItemUOMStruct, Double>) manualQtyEntry.getProperty().getValue()).get(itemStruct);
			// A null entry or a missing key maps to 0; for example, a map holding the item with
			// 2.0 returns 2.0.
			return dManuallyAdjustedItemQty == null ? 0d : dManuallyAdjustedItemQty.doubleValue();
		}

		public static boolean isPromotionRulesCachingDisabled(YFSContext oCtx) {
			// Configurator value, defaulting to "N" when the property is absent.
			String isPromotionRulesCachingDisabled = YFCConfigurator.getInstance().getProperty("yfs.promotionrules.cache.disabled", "N");
			// True when the system property or the configurator property is "Y", or when the
			// promotion rules cache manager reports the rule count is not below its limit. The
			// last condition makes caching depend on runtime data as well as on configuration.
			return YFCCommon.equals(System.getProperty("yfs.promotionrules.cache.disabled", "N"), "Y") || "Y".equals(isPromotionRulesCachingDisabled) || !YPMPromotionRulesCacheManager.getInstance().isPricingRulesCountLessThanLimit();
		}

		public static boolean isPriceListHeaderCachingDisabled(YFSContext oCtx) {
			String isPriceListHeaderCachingDisabled = YFCConfigurator.getInstance().getProperty("yfs.pricelistheader.cache.disabled", "N");
			// Like isPromotionRulesCachingDisabled, but the runtime condition is that the price
			// list is not loaded in the header cache.
			return YFCCommon.equals(System.getProperty("yfs.pricelistheader.cache.disabled", "N"), "Y") || "Y".equals(isPriceListHeaderCachingDisabled) || !YPMPricingHeaderCacheManager.getInstance().isPriceListLoadedInCache();
		}

		public static boolean isPricingRulesCacheDisabled(YFSContext oCtx) {
			String isPromotionRulesCachingDisabled = YFCConfigurator.getInstance().getProperty("yfs.promotionrules.cache.disabled", "N");
			// Configuration-only form of isPromotionRulesCachingDisabled, without the cache
			// manager's count check.
			return YFCCommon.equals(System.getProperty("yfs.promotionrules.cache.disabled", "N"), "Y") || "Y".equals(isPromotionRulesCachingDisabled);
		}

		public static boolean isPriceListHeaderCacheDisabled(YFSContext oCtx) {
			String isPriceListHeaderCachingDisabled = YFCConfigurator.getInstance().getProperty("yfs.pricelistheader.cache.disabled", "N");
			// Configuration-only form of isPriceListHeaderCachingDisabled, without the
			// cache-loaded check.
			return YFCCommon.equals(System.getProperty("yfs.pricelistheader.cache.disabled", "N"), "Y") || "Y".equals(isPriceListHeaderCachingDisabled);
		}

        public static boolean getApplyNonInstantDiscountsForOrderTotal(YFSContext oCtx, final String sOrgCode) {
            final YFCDataBuf oDataBuf = new YFCDataBuf();
            oDataBuf.append("EnterpriseCode", sOrgCode);
            
            // Enabled only when this PricingEnterprise rule is exactly "Y".
            final String isApplyNonInstantDiscountsForOrderTotal = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "PricingEnterprise", "YPM_APPLY_NON_INSTANT_DISCOUNT_ORDER_TOTAL");

            return "Y".equals(isApplyNonInstantDiscountsForOrderTotal);
        }

        public static boolean isPricingTotalRuleApplicableForItemsWithAdjustments(YFSContext oCtx, final String sOrgCode) {
            final YFCDataBuf oDataBuf = new YFCDataBuf();
            oDataBuf.append("EnterpriseCode", sOrgCode);

            // Same "Y"-only test for whether total rules include items that already carry
            // adjustments.
            final String isPricingTotalRuleApplicableForItemsWithAdjustments = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "PricingEnterprise", "YPM_IS_TOTAL_RULE_INCL_ITEM_WITH_DISCOUNTS");

            return "Y".equals(isPricingTotalRuleApplicableForItemsWithAdjustments);
        }

        public static boolean isItemPropertiesCacheDisabled() {
            // The system property is compared ignoring case. The configurator default is true, so
            // this cache stays disabled unless the property is set to false.
            return YFCCommon.equalsIgnoreCase(System.getProperty(
                    "yfs.ItemProperties.cache.disabled", "N"), "Y")
                    || YFCConfigurator
                            .getInstance()
                            .getBooleanProperty(
                                    "yfs.ItemProperties.cache.disabled", true);

        }

        public static boolean isNegativeLineTotalAllowed(YFSContext oCtx, String sOrgCode) {
            final YFCDataBuf oDataBuf = new YFCDataBuf();
            oDataBuf.append("EnterpriseCode", sOrgCode);

            // A missing rule value gives false, so negative line totals are not allowed by
            // default.
            final String isNegativeLineTotalAllowed = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
                    "PricingEnterprise", "PRC_NEGATIVE_LINE_TOTAL_ALLOWED");

            return "Y".equals(isNegativeLineTotalAllowed);
        }

		public static boolean calculateProratedAdjustment(YFSContext oCtx, String sOrgCode) {
			final YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", sOrgCode);

			// A missing rule value gives false.
			final String calculateProratedAdjustment = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
					"PricingEnterprise", "YPM_CALCULATE_PRORATED_ADJUSTMENT");

			return "Y".equals(calculateProratedAdjustment);
		}

		public static boolean processRulesSequentiallyById(YFSContext oCtx, String sOrgCode) {
			final YFCDataBuf oDataBuf = new YFCDataBuf();
			oDataBuf.append("EnterpriseCode", sOrgCode);

			// This enterprise-level reading is separate from
			// YPMRuleEngineState.processRulesSequentiallyById, which getSKUCount consults.
			final String processSequentiallyById = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
					"PricingEnterprise", "YPM_PROCESS_RULES_SEQUENTIALLY_BY_ID");

			return "Y".equals(processSequentiallyById);
		}


	/**
	 * The caller passes the pricing organization directly; no resolution is done here.
	 */
	public static boolean isFreeGiftRuleEnabled(YFSContext oCtx, String pricingOrg) {
		// Create Input
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", pricingOrg);

		String sEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
				"Pricing", "PRICING_ENABLE_FREE_GIFT");

		return "Y".equals(sEnabled);
	}


	/**
	 * Evaluated once when the class loads, so later changes to either property are not seen. The
	 * system property is compared ignoring case.
	 */
	private static final boolean isTestMode = YFCCommon.equalsIgnoreCase(System.getProperty("yfs.pricing.cache.testmode", "N"), "Y") || YFCConfigurator.getInstance().getBooleanProperty("yfs.pricing.cache.testmode", false);


	public static boolean isTestMode() {

		return isTestMode;

	}

	public static boolean performDefaultCouponValidation(YFSContext oCtx, String sOrgCode) {
		final YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", sOrgCode);

		// Enabled only when the rule value is exactly "Y".
		final String performDefaultCouponValidation = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
				"PricingEnterprise", "YPM_PERFORM_DEFAULT_COUPON_VALIDATION");

		return "Y".equals(performDefaultCouponValidation);
	}

	/**
	 * Returns True if Multiple Price Types are Enabled else False
	 * @param oCtx
	 * @param sEnterpriseCode
	 * @return
	 */
	public static boolean areMultiplePriceTypesEnabled(YFSContext oCtx, String sEnterpriseCode) {
		// Create Input
		YFCDataBuf oDataBuf = new YFCDataBuf();
		oDataBuf.append("EnterpriseCode", sEnterpriseCode);

		// A missing rule value gives false.
		String sEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf,
				"PricingEnterprise", "YPM_ENABLE_MULTIPLE_PRICE_TYPES");

		return "Y".equals(sEnabled);
	}

	 public static boolean roundAdjustmentBeforeQuantityConsideration(YFSContext oCtx, String sOrgCode) {
            final YFCDataBuf oDataBuf = new YFCDataBuf();
            oDataBuf.append("EnterpriseCode", sOrgCode);
            // Read under the PricingEnterprise group, with "Y" as the only enabling value.
            String sEnabled = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "PricingEnterprise", "YPM_ROUND_ADJUSTMENT_BEFORE_QUANTITY_CONSIDERATION");
            return "Y".equals(sEnabled);
     }

	public static boolean isCentTrackingEnabledForDistribution() {
		// Off unless the configurator property is set to true.
		return YFCConfigurator.getInstance().getBooleanProperty("yfs.pricing.pricerules.trackRoundedOffCentsDuringDistribution", false);
	}

	
	/**
	 * Verify if Cassandra Price List Lookups are enabled
	 * @return true if cassandra lookups enabled else false
	 */
	public static boolean isPricelistOnCassandraEnabled() {

		// Both conditions must hold: the Cassandra utility reports it is enabled, and the system
		// property (ignoring case) or the configurator property turns on price list lookups.
		return PLTCassandraUtil.isEnabled() && (YFCCommon.equalsIgnoreCase(System.getProperty("yfs.pricing.enable.cassandra.pricelist", "N"), "Y") || YFCConfigurator.getInstance().getBooleanProperty("yfs.pricing.enable.cassandra.pricelist", false));

	}


	// Combination rules are ignored unless the rule is explicitly set to N
	public static boolean getIgnoreCombinationRules(final YFSContext yfsCtx, final String enterpriseCode) {
		final YFCDataBuf oInbuf = new YFCDataBuf();
		oInbuf.append("EnterpriseCode", enterpriseCode);		
		// Unlike the other rule helpers, the result defaults to true, so a missing rule value also
		// ignores combination rules.
		final String sValue = YSCRuleCacheManager.getInstance().getRuleValue(yfsCtx, oInbuf, "PricingEnterprise", "IGNORE_COMBINATION_PRICING_RULES");
		return ( "N".equals(sValue) ? false : true);
	}

    public static boolean getAllowZeroAdjPricingRules(YFSContext oCtx, String sOrgCode) {
        final YFCDataBuf oDataBuf = new YFCDataBuf();
        oDataBuf.append("EnterpriseCode", sOrgCode);
        
        // A missing rule value gives false, so zero-adjustment rules are disallowed by default.
        final String isAllowZeroAdjRules = YSCRuleCacheManager.getInstance().getRuleValue(oCtx, oDataBuf, "PricingEnterprise", "YPM_ALLOW_ZERO_ADJ_PRICING_RULES");

        return "Y".equals(isAllowZeroAdjRules);
    }
    

    public static boolean isRangeBasedPricingEnabled(YFSContext oCtx, final String sOrgCode){
                
        // The organization is first resolved to its pricing organization, as in
        // isLineDistributionEnabled.
        final String pricingOrg =
            YPMUtils.getPricingOrganizationCode(oCtx, sOrgCode);
        
    	YFCDataBuf oDataBuf = new YFCDataBuf();
		// The key here is "OrganizationCode" rather than "EnterpriseCode", and the value is read
		// through YFSRuleManager.getSystemRules under the "PRICING" group instead of through the
		// rule cache.
		oDataBuf.append("OrganizationCode", pricingOrg);
       	String sRuleID = YFSRuleManager.getSystemRules (oCtx, 
			oDataBuf, "PRICING", "IS_RANGE_BASED_PRICING_ENABLED");
							
		// The variable holds the rule value, not an id; only "Y" enables range-based pricing.
		return "Y".equals(sRuleID);        
    }


}
