/*
 * Describes one order line for pricing: it extends the item line's attribute map with price,
 * locking, split, gift and shipping attributes plus child lists, and picks the object to build for
 * each child element. The XML support then fills the fields through the setters that the map's
 * property names resolve to. Tax and modification type lists stay null until their containers
 * appear; the other lists start empty. Awards and external coupon adjustments are parsed as the
 * same adjustment type but kept in separate lists.
 */
package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleLineAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPricingAddnlLinePrice;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrderLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingAddnlLinePriceImpl;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemLineImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMModificationTypeImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedTaxImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An OrderLine of the getOrderPrice input. Besides the item line attributes it carries the price
 * already on the line (UnitPrice, ListPrice), whether it is locked or must be repriced, and the
 * line's additional prices, manual adjustments, taxes, awards and shipping. The XML names are those
 * the priced order line writes, so a priced output can be read back as input.
 */
public class YPMPricingOrderLineImpl extends YPMPricingItemLineImpl implements YPMPricingOrderLine {

	/**
	 * Built once on the first call and shared by all order lines; the parent's map is copied, not
	 * changed.
	 */
	private static Map<String, String> _orderLineAttrMap = null;

	@Override
	public synchronized Map<String, String> getRegisteredXMLAttributeMap() {
		if (_orderLineAttrMap == null) {
			Map<String, String> m = new LinkedHashMap<String, String>(super.getRegisteredXMLAttributeMap());
			m.put("UnitPrice", "Unit_Price");
			m.put("ListPrice", "List_Price");
			m.put("DeliveryMethod", "Delivery_Method");
			m.put("IsPriceLocked", "IsPriceLocked");
			m.put("RepriceLine", "RepriceLine");
			m.put("IsLinePriceForInformationOnly", "IsLinePriceForInformationOnly");
			// The attribute EligibleForShippingDiscount is stored as the
			// IsEligibleForShippingDiscount property.
			m.put("EligibleForShippingDiscount", "IsEligibleForShippingDiscount");
			// The line's ShipNode is its own field, separate from the order's ShipNode; this class
			// stores it without relating the two.
			m.put("ShipNode", "ShipNode");
			// IsFreeGiftLine is read as given; setQuantityForFreeGiftLine below sets the quantity
			// of such a line.
			m.put("IsFreeGiftLine", "IsFreeGiftLine");
			m.put("IsLineSplit", "IsLineSplit");
			m.put("SplitFromLineID", "SplitFromLineID");
			m.put("Shipping", "Pricing_Ship_Info");
			// The remaining entries name child elements and the list or object property each one
			// fills.
			m.put("AdditionalLinePrices", "AdditionalLinePriceList");
			m.put("ManualAdjustments", "ManualAdjustmentList");
			m.put("ManualRuleAdjustments", "ManualRuleAdjustmentList");
			m.put("ExternalCouponAdjustments", "ExternalCouponAdjustmentList");
			m.put("Awards", "AwardAdjustmentList");
			m.put("LineTaxes", "LineTaxesList");
			m.put("ModificationTypes", "LineModTypeList");
			_orderLineAttrMap = m;
		}
		return _orderLineAttrMap;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		// Each child element name gets the object type that its field or list holds; other names
		// fall back to the item line's choice.
		switch (sElementName) {
			case "Shipping":
				return new YPMPricingShipInfoImpl();
			case "AdditionalLinePrice":
				return new YPMPricingAddnlLinePriceImpl();
			case "ManualAdjustment":
				return new YPMManualLineAdjustmentImpl();
			case "ManualRuleAdjustment":
				return new YPMPricingManualRuleAdjustmentImpl();
			case "ExternalCouponAdjustment":
			// Award children are built as external coupon adjustments, the same type as
			// ExternalCouponAdjustment children, yet the map stores them in AwardAdjustmentList.
			case "Award":
				return new YPMExternalCouponAdjustmentImpl();
			case "LineTax":
				return new YPMPricedTaxImpl();
			case "ModificationType":
				return new YPMModificationTypeImpl();
			// These two containers get a fresh list here, matching their fields that start null.
			case "LineTaxes":
			case "ModificationTypes":
				return new ArrayList<Object>();
			default:
				return super.getNewObjectForElementName(sElementName);
		}
	}

	/**
	 * Null when the attribute is absent, so a line without UnitPrice is told apart from one priced
	 * at zero.
	 */
	private Double unitPrice = null;
	private Double listPrice = null;
	private String deliveryMethod = null;
	/**
	 * Each boolean defaults to false when its attribute is absent.
	 */
	private boolean isPriceLocked = false;
	private boolean repriceLine = false;
	private boolean isLinePriceForInformationOnly = false;
	private boolean isEligibleForShippingDiscount = false;
	private String shipNode = null;
	private boolean isFreeGiftLine = false;
	private boolean isLineSplit = false;
	private String splitFromLineID = null;
	private YPMPricingShipInfo pricingShipInfo = null;
	/**
	 * These lists start empty so callers can iterate them without a null check.
	 */
	private List<YPMPricingAddnlLinePrice> additionalLinePriceList = new ArrayList<YPMPricingAddnlLinePrice>();
	private List<YPMManualLineAdjustment> manualAdjustmentList = new ArrayList<YPMManualLineAdjustment>();
	private List<YPMManualRuleLineAdjustment> manualRuleAdjustmentList = new ArrayList<YPMManualRuleLineAdjustment>();
	private List<YPMExternalCouponAdjustment> externalCouponAdjustmentList = new ArrayList<YPMExternalCouponAdjustment>();
	private List<YPMExternalCouponAdjustment> awardAdjustmentList = new ArrayList<YPMExternalCouponAdjustment>();
	/**
	 * Null until a LineTaxes element is parsed, so callers must check for null.
	 */
	private List<? extends OMPCommonPricedTax> lineTaxesList = null;
	private List<YPMModificationType> lineModTypeList = null;

	public Double getUnit_Price() { return unitPrice; }
	public void setUnit_Price(Double d) { unitPrice = d; }
	public Double getList_Price() { return listPrice; }
	public void setList_Price(Double d) { listPrice = d; }
	public String getDelivery_Method() { return deliveryMethod; }
	public void setDelivery_Method(String s) { deliveryMethod = s; }
	/**
	 * The is-form and the get/set pair read and write one field; the get/set names are what the
	 * map's property name resolves to.
	 */
	public boolean isPriceLocked() { return isPriceLocked; }
	public boolean getIsPriceLocked() { return isPriceLocked; }
	public void setIsPriceLocked(boolean b) { isPriceLocked = b; }
	/** The RepriceLine flag as given; the priceable line adds the derived reasons to reprice. */
	public boolean repriceLine() { return repriceLine; }
	/**
	 * Returns the same field as repriceLine().
	 */
	public boolean repriceLineFlag() { return repriceLine; }
	public boolean getRepriceLine() { return repriceLine; }
	public void setRepriceLine(boolean b) { repriceLine = b; }
	public boolean isLinePriceForInformationOnly() { return isLinePriceForInformationOnly; }
	public boolean getIsLinePriceForInformationOnly() { return isLinePriceForInformationOnly; }
	public void setIsLinePriceForInformationOnly(boolean b) { isLinePriceForInformationOnly = b; }
	public boolean isEligibleForShippingDiscount() { return isEligibleForShippingDiscount; }
	public boolean getIsEligibleForShippingDiscount() { return isEligibleForShippingDiscount; }
	public void setIsEligibleForShippingDiscount(boolean b) { isEligibleForShippingDiscount = b; }
	public String getShipNode() { return shipNode; }
	public void setShipNode(String s) { shipNode = s; }
	public boolean isFreeGiftLine() { return isFreeGiftLine; }
	public boolean getIsFreeGiftLine() { return isFreeGiftLine; }
	public void setIsFreeGiftLine(boolean b) { isFreeGiftLine = b; }
	/**
	 * Goes through the item line's setQuantity, so a free gift line's quantity is kept in the same
	 * place as any other line's.
	 */
	public void setQuantityForFreeGiftLine(double quantity) { setQuantity(quantity); }
	public boolean getIsLineSplit() { return isLineSplit; }
	public void setIsLineSplit(boolean b) { isLineSplit = b; }
	public String getSplitFromLineID() { return splitFromLineID; }
	public void setSplitFromLineID(String s) { splitFromLineID = s; }
	public YPMPricingShipInfo getPricing_Ship_Info() { return pricingShipInfo; }
	public void setPricing_Ship_Info(YPMPricingShipInfo si) { pricingShipInfo = si; }
	public List<YPMPricingAddnlLinePrice> getAdditionalLinePriceList() { return additionalLinePriceList; }
	/**
	 * Setters replace the list object, so passing null makes the getter return null despite the
	 * empty default.
	 */
	public void setAdditionalLinePriceList(List<YPMPricingAddnlLinePrice> l) { additionalLinePriceList = l; }
	public List<YPMManualLineAdjustment> getManualAdjustmentList() { return manualAdjustmentList; }
	public void setManualAdjustmentList(List<YPMManualLineAdjustment> l) { manualAdjustmentList = l; }
	public List<YPMManualRuleLineAdjustment> getManualRuleAdjustmentList() { return manualRuleAdjustmentList; }
	public void setManualRuleAdjustmentList(List<YPMManualRuleLineAdjustment> l) { manualRuleAdjustmentList = l; }
	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList() { return externalCouponAdjustmentList; }
	public void setExternalCouponAdjustmentList(List<YPMExternalCouponAdjustment> l) { externalCouponAdjustmentList = l; }
	public List<YPMExternalCouponAdjustment> getAwardAdjustmentList() { return awardAdjustmentList; }
	public void setAwardAdjustmentList(List<YPMExternalCouponAdjustment> l) { awardAdjustmentList = l; }
	public List<? extends OMPCommonPricedTax> getLineTaxesList() { return lineTaxesList; }
	public void setLineTaxesList(List<? extends OMPCommonPricedTax> l) { lineTaxesList = l; }
	public List<YPMModificationType> getLineModTypeList() { return lineModTypeList; }
	public void setLineModTypeList(List<YPMModificationType> l) { lineModTypeList = l; }
}
