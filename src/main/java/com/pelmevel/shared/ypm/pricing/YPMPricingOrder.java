/*
 * Extends the item pricing input with order-wide data: document type, ship node and ship info,
 * cart, coupons and deleted promotions, manual adjustments and rules, taxes, violations, payment
 * types, external coupon adjustments, modification types, and flags steering which rules run and
 * which lines are repriced. Only the violation-struct list has a setter.
 */
package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.priced.YPMModificationType;

import java.util.List;

/**
 * The input of an order pricing request. The applicable-rules request is an order input too; it
 * alone answers getCoupons, getOrderRules, getShippingRules and getMaximumRecords.
 */
public interface YPMPricingOrder extends YPMPricingItem {

	public String getDocumentType();

	public String getShipNode();

	public String getCartId();

	/**
	 * Sits beside the inherited isRuleExecutionSuppressed; how the two combine is left to
	 * implementations.
	 */
	public boolean isAutomaticRuleExecutionSuppressed();

	public boolean isManagerOverridesEnabled();

	public boolean isShippingRuleExecutionSuppressed();

	public boolean suggestManualRuleAdjustments();

	public boolean runCatalogOnlyRules();

	public boolean applyOnlyItemLevelPricingRules();

	public boolean repriceAllLines();

	public YPMPricingShipInfo getPricing_Ship_Info();

	public List<YPMPricingCouponLine> getCouponLineList();

	public List<YPMPricingCouponLine> getDeletedPromotionList();

	public List<YPMManualHeaderAdjustment> getManualAdjustmentList();

	public List<YPMManualRuleHeaderAdjustment> getManualRuleAdjustmentList();

	/**
	 * The wildcard lets implementations return a list of any tax subtype, but callers cannot add
	 * elements through it.
	 */
	public List<? extends OMPCommonPricedTax> getHeaderTaxList();

	public List<YFS_Transaction_Violation> getTransactionViolationList();

	public List<YPMPaymentType> getPaymentTypeList();

	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList();

	public List<YPMModificationType> getHeaderModTypeList();

	public List<YPMViolationStruct> getViolationStructList();

	public void setViolationStructList(List<YPMViolationStruct> violationStructList);

	/**
	 * @return true when coupon rules are also wanted (applicable-rules request)
	 */
	public boolean getCoupons();

	public boolean getOrderRules();

	public boolean getShippingRules();

	/**
	 * Integer rather than int, so an input without a limit can report null.
	 */
	public Integer getMaximumRecords();
}
