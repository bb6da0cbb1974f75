package com.pelmevel.shared.ypm.priced;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;

import java.util.List;

/**
 * An adjustment a pricing rule (or a manual adjustment) made to a priced line or order.
 */
public interface YPMAdjustment {

	public Double getAdjustment_Applied();

	public Double getAdjustment_Available();

	/**
	 * @return the exclusivity evaluation state of the adjustment (for instance "FINAL")
	 */
	public String getExclusivityEvaluationState();

	public YPM_Pricing_Rule getPricing_Rule();

	public YPM_Pricing_Rule_Action getPricing_Rule_Action();

	public boolean isManualAdjustment();

	/**
	 * One entry for each order line that an order-level adjustment falls on.
	 */
	public List<YPMAdjustmentOrderLineInfo> getAdjustmentOrderLineInfoList();

	public void setApplied_Reference_List(List<YPMPricingCouponLineReference> appliedReferenceList);
}
