/*
 * Extends a pricing input line with what order pricing reads per line: lock and reprice flags,
 * unit and list prices, delivery and shipping data, free-gift handling, additional prices, manual
 * and external adjustments, awards, taxes and modification types.
 */
package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.priced.YPMModificationType;

import java.util.List;

/**
 * One input line of an order pricing request.
 */
public interface YPMPricingOrderLine extends YPMPricingItemLine {

	public boolean isPriceLocked();

	public boolean repriceLine();

	/**
	 * @return the line's own reprice flag, without the order-level reprice settings
	 */
	public boolean repriceLineFlag();

	public Double getUnit_Price();

	public Double getList_Price();

	public String getDelivery_Method();

	public boolean isEligibleForShippingDiscount();

	public boolean isLinePriceForInformationOnly();

	public String getShipNode();

	public boolean isFreeGiftLine();

	/**
	 * The only mutator here; it takes a primitive double, unlike the inherited Double quantity
	 * getter.
	 */
	public void setQuantityForFreeGiftLine(double quantity);

	public YPMPricingShipInfo getPricing_Ship_Info();

	public boolean getIsLineSplit();

	public List<YPMPricingAddnlLinePrice> getAdditionalLinePriceList();

	public List<YPMManualLineAdjustment> getManualAdjustmentList();

	public List<YPMManualRuleLineAdjustment> getManualRuleAdjustmentList();

	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList();

	public List<YPMExternalCouponAdjustment> getAwardAdjustmentList();

	public List<? extends OMPCommonPricedTax> getLineTaxesList();

	public List<YPMModificationType> getLineModTypeList();
}
