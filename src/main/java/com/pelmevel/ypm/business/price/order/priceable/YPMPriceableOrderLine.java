package com.pelmevel.ypm.business.price.order.priceable;

import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.priced.YPMPricedAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMPricingLineItemAttribute;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrderLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLineItemAttribute;
import com.pelmevel.ypm.business.price.item.priceable.YPMPriceableItemLine;
import com.pelmevel.ypm.business.price.item.priceable.YPMPriceableLineItemAttribute;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedOrderLineImpl;

import java.util.Collections;
import java.util.List;

/**
 * The YPMPriceableOrderLine is the wrapper class for YPMPricingOrderLine, to provide
 * the implementation specific to line items for an order. This line represents
 * a single line item in an order.
 *
 */
public class YPMPriceableOrderLine extends YPMPriceableItemLine {

	/**
	 * Reference to the input line objects
	 */
	protected YPMPricingOrderLine baseOrderLine = null;
	/**
	 * Kept separately so repricing checks can reach order-level flags and the repricable item and
	 * UOM list.
	 */
	private IYPMPriceableEntity priceable = null;

	/**
	 * Creates the priceable line for the given input order line.
	 *
	 * @param input
	 *            input order line.
	 */
	public YPMPriceableOrderLine(YPMPricingOrderLine input, int nLineIndex, IYPMPriceableEntity priceable) {
		super(input, nLineIndex, priceable);
		this.baseOrderLine = input;
		this.priceable =  priceable;
	}

	/**
	 * Returns the base pricing line item object
	 *
	 */
	@Override
	protected YPMPricingOrderLine getBasePricingLineItem() {
		return baseOrderLine;
	}

	/**
	 * This method indicates whether the line is locked.
	 *
	 */
	@Override
	public boolean isPriceLocked() {
		return getBasePricingLineItem().isPriceLocked();
	}

	/**
	 * This method indicates whether the reprice is required for this line.
	 * Reprice is required if the source document explicitly requests for the
	 * line to be repriced, if the unit_price is not set, if the order
	 * requires all lines to be repriced or if another line with the same item
	 * and UOM requests repricing. Is used to force a re-calculation of the
	 * line price.
	 */
	@Override
	public boolean repriceLine() {
		// A line is repriced when it is flagged itself, has no unit price, the order asks for all
		// lines, or another line with the same item and UOM is explicitly flagged.
		return (getBasePricingLineItem().repriceLine() || YFCObject.isVoid(getBasePricingLineItem().getUnit_Price()) || priceable.repriceAllLines() || repricingRequiredForCurrentItem());
	}

	/**
	 * This method indicates whether the reprice flag is required for this line.
	 * Is used to know the original value of repriceLine.
	 */
	@Override
	public boolean repriceLineFlag() {
		// Only the line's own flag, without the derived conditions; getRepricableOrderLines needs
		// this to avoid recursion.
		return getBasePricingLineItem().repriceLine();
	}

	/**
	 * Checks whether the item and UOM of this line are among the repricable order lines.
	 */
	private boolean repricingRequiredForCurrentItem(){
		List<ItemUOMStruct> repriceLines = priceable.getRepricableOrderLines();
		ItemUOMStruct sku_uom = new ItemUOMStruct(baseOrderLine.getItem_Id(), baseOrderLine.getUom());
		return repriceLines.contains(sku_uom);
	}

	@Override
	public Double getUnit_Price() {
		// Lines that will be repriced and are not locked report no unit price, so pricing computes
		// a new one; locked lines always keep their input price.
		if (!isPriceLocked() && repriceLine()) {
			return null;
		}
		return getBasePricingLineItem().getUnit_Price();
	}

	@Override
	public Double getUnitPrice() {
		// Reads from the priced line at this line's index, so it depends on the priced list
		// staying aligned with the priceable list.
		return  ((YPMPricedOrderLineImpl) getPriceableEntity().getPricedEntity().getPricedLineList().get(lineIndex))
		.getUnit_Price();
	}

	@Override
	public Double getList_Price() {
		// Same lock and reprice rule as getUnit_Price, applied to list price.
		if (!isPriceLocked() && repriceLine()) {
			return null;
		}
		return getBasePricingLineItem().getList_Price();
	}

	/**
	 * This method returns the delivery method. Delivery Method is not used as
	 * it meant for the fulfillment.  Can be used for custom rule development.
	 *
	 */
	@Override
	public String getDelivery_Method() {
		return getBasePricingLineItem().getDelivery_Method();
	}

	/**
	 * This method indicates whether the Line Item is eligible for Shipping discount
	 * adjustments.  If this returns no, then rules that adjust shipping rates will not apply to
	 * this line.
	 */
	@Override
	public boolean isEligibleForShippingDiscount() {
		return getBasePricingLineItem().isEligibleForShippingDiscount();
	}

	/**
	 * This method indicates whether the Line Price is for information only.  If this flag is
	 * set no adjustments should be applied to this line.
	 */
	@Override
	public boolean isLinePriceForInformationOnly() {
		return getBasePricingLineItem().isLinePriceForInformationOnly();
	}

	private List<YPMPricingAddnlLinePrice> addnlLinePriceList = null;

	/**
	 * @return List of YPMPricingAddnlLinePrice objects
	 */
	@Override
	public List<YPMPricingAddnlLinePrice> getAdditionalLinePriceList() {
		if (addnlLinePriceList == null) {
			addnlLinePriceList = getBasePricingLineItem().getAdditionalLinePriceList();
		}
		// A null from the base line is not cached, so the base line is asked again on each call;
		// callers always get a non-null list.
		if (addnlLinePriceList == null)
			return Collections.emptyList();
		return addnlLinePriceList;
	}

	private List<YPMPricedAddnlLinePrice> pricedAddnlLinePriceList = null;

	/**
	 * @return List of YPMPricedAddnlLinePrice objects
	 */
	@Override
	public List<YPMPricedAddnlLinePrice> getPricedAdditionalLinePriceList() {
		// Cached after the first read, so a later change to the priced line's list object is not
		// seen here.
		if (pricedAddnlLinePriceList == null) {
			pricedAddnlLinePriceList = ((YPMPricedOrderLineImpl) getPriceableEntity().getPricedEntity()
								.getPricedLineList().get(lineIndex))
								.getAdditionalLinePriceList();
		}
		return pricedAddnlLinePriceList;
	}

	public List<YPMManualLineAdjustment> manualAdjustmentList = null;

	/**
	 * This method return List of YPM_Pricing_Line_Adjustment object,
	 * with the Order line
	 *
	 */
	@Override
	public List<YPMManualLineAdjustment> getManualAdjustmentList() {
		if (manualAdjustmentList == null) {
			YPMPricingOrderLine orderLine = getBasePricingLineItem();
			manualAdjustmentList = orderLine.getManualAdjustmentList();
		}
		return manualAdjustmentList;
	}

	public List<YPMManualRuleLineAdjustment> manualRuleAdjustmentList = null;

	/**
	 * This method return List of YPMManualRuleLineAdjustment object,
	 * with the Order line
	 *
	 */
	@Override
	public List<YPMManualRuleLineAdjustment> getManualRuleAdjustmentList() {
		if (manualRuleAdjustmentList == null) {
			manualRuleAdjustmentList = getBasePricingLineItem().getManualRuleAdjustmentList();
		}
		return manualRuleAdjustmentList;
	}

	/**
	 * Returns the external coupon adjustments of the order line.
	 *
	 */
	@Override
	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList() {
		return getBasePricingLineItem().getExternalCouponAdjustmentList();
	}

	@Override
	public List<YPMExternalCouponAdjustment> getAwardAdjustmentList() {
		return getBasePricingLineItem().getAwardAdjustmentList();
	}

	private List<? extends OMPCommonPricedTax> lineTaxList = null;

	/**
	 * <p>
	 * Returns the List of line taxes for the order line.
	 * This method is used by the calling entity to obtain the list of Line Taxes for an Order Line
	 * The implementer is expected to return an empty list in case there are no taxes present.
	 * </p>
	 */
	@Override
	public List<? extends OMPCommonPricedTax> getLineTaxesList() {
		// The base line's taxes are read once and kept for every later call.
		if (lineTaxList == null) {
			lineTaxList = getBasePricingLineItem().getLineTaxesList();
		}
		return lineTaxList;
	}

	private List<YPMModificationType> modTypeList = null;

	@Override
	public List<YPMModificationType> getLineModTypeList(){
		// Read once and kept, as in getLineTaxesList.
		if (modTypeList == null) {
			modTypeList = getBasePricingLineItem().getLineModTypeList();
		}
		return modTypeList;
	}

	/**
	 * <p>
	 * Returns the ShipNode of the order line.
	 * ShipNode can be used by fulfillment aware rules
	 * </p>
	 */
	@Override
	public String getShipNode() {
		return getBasePricingLineItem().getShipNode();
	}

	/**
	 * This method returns a boolean value whether the line is a free-gift or not
	 *
	 */
	@Override
	public boolean isFreeGiftLine() {
		return getBasePricingLineItem().isFreeGiftLine();
	}

	/**
	 * This method sets the qty of a line for a free-gift
	 *
	 */
	public void setQuantityForFreeGiftLine(Double quantity) {
		getBasePricingLineItem().setQuantityForFreeGiftLine(quantity);
	}

	@Override
	public YPMPricingShipInfo getPricing_Ship_Info() {
		return baseOrderLine.getPricing_Ship_Info();
	}
	
	/**
	 * This method indicates whether the Line is the split child or parent
	 * line.
	 *
	 */
	@Override
	public boolean getIsLineSplit() {		
		return baseOrderLine.getIsLineSplit();
	}
	
	/**
	 * Returns priceable line item attribute object.
	 */
	@Override
	public IYPMPriceableEntityLineItemAttribute getPriceableLineItemAttribute() {
		// Returns null when the base line has no item attribute; otherwise each call creates a new
		// wrapper.
		IYPMPriceableEntityLineItemAttribute lineItemAttribute = null;

		YPMPricingLineItemAttribute baseLineItemAttribute = getBasePricingLineItem().getLineItemAttribute();
		if (!YFCCommon.isVoid(baseLineItemAttribute)) {
			lineItemAttribute = new YPMPriceableLineItemAttribute(baseLineItemAttribute, getLineIndex(), this.priceable);
		}
		return lineItemAttribute;
	}
}
