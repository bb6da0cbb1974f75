/*
 * Builds and reads the XML of an order's pricing result on top of YPMPricedItemImpl.
 * getRegisteredXMLAttributeMap pairs each order XML name with a property, and the list hooks write
 * AdjustmentSummary and HeaderTaxes with their own child names and read Validations back. Header
 * totals come from the rule state's cart entries unless a setter has stored a value in
 * headerValues, which then wins. Tax and modification-type lists are copied from the priceable
 * once and kept; violations and manual adjustments are read through to the priceable on each call.
 */
package com.pelmevel.ypm.business.price.order.priced;

import com.comergent.api.appservices.rulesEngine.IStateEntry;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.priced.YPMPricedCouponLine;
import com.pelmevel.shared.ypm.priced.YPMPricedManualRuleAdjustment;
import com.pelmevel.shared.ypm.priced.YPMPricedOrder;
import com.pelmevel.shared.ypm.priced.YPMPricedShipInfo;
import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMViolationStruct;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.price.item.priced.YPMPricedItemImpl;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The priced result of getOrderPrice (root Order): the OrderLines, the header totals, shipping and
 * adjustments of the rule state's cart, the AdjustmentSummary, the coupon statuses (Coupons), the
 * header manual adjustments, taxes, modification types and the violations (Validations). A header
 * total read back from a user exit's output replaces the rule state's value.
 */
public class YPMPricedOrderImpl extends YPMPricedItemImpl implements YPMPricedOrder {

	/**
	 * Static, so one map is built on the first call and then shared by every instance.
	 */
	private static Map<String, String> _orderAttrMap = null;

	/** List element name to item element name, for lists the default naming gets wrong. */
	private static final Map<String, String> customLists = new HashMap<String, String>();
	static {
		customLists.put("AdjustmentSummary", "Adjustment");
		customLists.put("HeaderTaxes", "HeaderTax");
	}

	private List<? extends OMPCommonPricedTax> taxList = null;
	private List<YPMModificationType> headerModTypeList = null;
	private YPMPricedShipInfoImpl pricedShipInfo = null;
	/**
	 * Header totals set explicitly. A key present here overrides the rule state even when its
	 * value is null.
	 */
	private final Map<String, Double> headerValues = new HashMap<String, Double>();

	public YPMPricedOrderImpl(YFSContext oCtx, IYPMPriceableEntity priceable) {
		super(oCtx, priceable);
		// The ship info wrapper exists only when the input has pricing ship info; otherwise
		// getPriced_Ship_Info returns null.
		if (priceable.getPricing_Ship_Info() != null)
			pricedShipInfo = new YPMPricedShipInfoImpl(priceable.getPricing_Ship_Info());
	}

	@Override
	protected Object createPricedLine(int lineIndex, IYPMPriceableEntityLine line) {
		return new YPMPricedOrderLineImpl(oCtx, lineIndex, line, this);
	}

	@Override
	protected String getLineListElementName() {
		return "OrderLines";
	}

	@Override
	protected synchronized Map<String, String> getRegisteredXMLAttributeMap() {
		if (_orderAttrMap == null) {
			// Copies the parent's map, so the parent's registered names are not changed; the order
			// entries are added after the inherited ones.
			Map<String, String> m = new LinkedHashMap<String, String>(super.getRegisteredXMLAttributeMap());
			// The inherited LineItems name is dropped; the lines are written under OrderLines
			// instead.
			m.remove("LineItems");
			m.put("DocumentType", "DocumentType");
			m.put("LinePriceTotal", "Line_Price_Total");
			m.put("OrderSubtotal", "Order_Subtotal");
			m.put("OrderAdjustment", "Order_Adjustment");
			m.put("ShippingAdjustment", "Shipping_Adjustment");
			m.put("ShippingChargeAdjustment", "Shipping_Charge_Adjustment");
			m.put("ShippingSurcharge", "Shipping_Surcharge");
			m.put("AdjustedShippingTotal", "Adjusted_Shipping_Total");
			m.put("OrderTotal", "Order_Total");
			m.put("Shipping", "Priced_Ship_Info");
			m.put("OrderLines", "PricedLineList");
			m.put("AdjustmentSummary", "AdjustmentSummary");
			m.put("ApplicableManualRules", "ApplicableManualRuleList");
			m.put("Coupons", "CouponList");
			m.put("ManualAdjustments", "ManualAdjustmentList");
			m.put("ManualRuleAdjustments", "PricedManualRuleAdjustmentList");
			m.put("HeaderTaxes", "HeaderTaxList");
			m.put("ModificationTypes", "HeaderModTypeList");
			m.put("Validations", "ViolationStructList");
			_orderAttrMap = m;
		}
		return _orderAttrMap;
	}

	@Override
	protected Set<String> getCustomChildAndChildListXMLPropNames() {
		return customLists.keySet();
	}

	@Override
	protected boolean appendChildListXMLForListElement(String sListElementName, YFCElement retVal, YFCElement template) {
		// Any name other than HeaderTaxes gets the adjustment summary, so only the two names in
		// customLists are expected here.
		Collection list = "HeaderTaxes".equals(sListElementName) ? getHeaderTaxList() : getAdjustmentSummary();
		// A null list, e.g. the adjustment summary before any rule state exists, creates no list
		// element and returns false.
		if (list == null)
			return false;
		String sChildName = customLists.get(sListElementName);
		// Each item is written with the template's child of the item name, e.g. Adjustment under
		// AdjustmentSummary, or with no template when none is given.
		YFCElement childTemplate = template == null ? null : template.getChildElement(sChildName);
		YFCElement listElem = retVal.createChild(sListElementName);
		for (Object o : list)
			listElem.appendChild(((YPMXMLAwareSupport) o).getXML(retVal.getOwnerDocument(), childTemplate, sChildName));
		return true;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		// Only Shipping gets a new object to read into; every other name gives null.
		return "Shipping".equals(sElementName) ? new YPMPricedShipInfoImpl() : null;
	}

	/**
	 * Lines are updated in place; Validation elements replace the order's violations.
	 */
	@Override
	protected boolean readChildListXMLForListElement(String sListElementName, YFCElement listElem) {
		if (!"Validations".equals(sListElementName))
			return super.readChildListXMLForListElement(sListElementName, listElem);
		// The result replaces any earlier violations rather than merging with them; an empty
		// Validations element gives an empty list.
		List<YPMViolationStruct> list = new ArrayList<YPMViolationStruct>();
		for (YFCElement child : listElem.getChildren())
			list.add(YPMViolationStruct.createStructFromXML(oCtx, child));
		setViolationStructList(list);
		return true;
	}

	/**
	 * The output of the override user exit is read like any other priced order.
	 */
	@Override
	public void readXML(YFCElement el, boolean overrideUE) {
		// The overrideUE flag has no effect here.
		readXML(el);
	}

	/**
	 * A LineID that no line of the order has yet: one more than the highest numeric LineID.
	 */
	public String getNewLineIdForOrder() {
		// Example: three lines with LineIDs "1", "7" and "X" start max at 3, raise it to 7, skip
		// "X", and return "8". Starting from the line count keeps the result above the count even
		// when no LineID is numeric.
		long max = pricedLineList.size();
		for (Object o : pricedLineList) {
			String sLineID = ((YPMPricedOrderLineImpl) o).getLine_Id();
			try {
				// A non-numeric or null LineID makes parseLong throw NumberFormatException, so
				// that line is skipped.
				max = Math.max(max, Long.parseLong(sLineID));
			} catch (NumberFormatException ex) {
				// a LineID that is not a number cannot collide with a numeric one
			}
		}
		return String.valueOf(max + 1);
	}

	public void addFreeGiftLineToPricedLineList(YPMPricedOrderLineImpl line) {
		pricedLineList.add(line);
	}

	public void removeFreeGiftLine(int lineIndex) {
		// Removes by position (int index); later lines shift down one index.
		pricedLineList.remove(lineIndex);
	}

	/**
	 * Drops the taxes held for output, the header's and every line's.
	 */
	public void clearTaxList() {
		// The header list is emptied in place and stays non-null, so getHeaderTaxList does not
		// rebuild it from the priceable afterwards.
		if (taxList != null)
			taxList.clear();
		for (Object o : pricedLineList)
			((YPMPricedOrderLineImpl) o).clearLineTaxList();
	}

	private Double getHeaderValue(String sXMLName, String sStateName) {
		if (headerValues.containsKey(sXMLName))
			return headerValues.get(sXMLName);
		// Before a rule state exists, an unset total is null.
		if (getRuleState() == null)
			return null;
		IStateEntry entry = getRuleState().getStateEntry("cart", sStateName);
		// Reads the "cart" entry of the rule state. A missing entry or property gives null; any
		// other value must be a Double, or the cast throws.
		return entry == null || entry.getProperty() == null ? null : (Double) entry.getProperty().getValue();
	}

	public Double getLine_Price_Total() { return getHeaderValue("LinePriceTotal", "linePriceTotal"); }
	public void setLine_Price_Total(Double d) { headerValues.put("LinePriceTotal", d); }
	public Double getOrder_Subtotal() { return getHeaderValue("OrderSubtotal", "orderSubTotal"); }
	public void setOrder_Subtotal(Double d) { headerValues.put("OrderSubtotal", d); }
	public Double getOrder_Adjustment() { return getHeaderValue("OrderAdjustment", "orderAdjustment"); }
	public void setOrder_Adjustment(Double d) { headerValues.put("OrderAdjustment", d); }
	public Double getShipping_Adjustment() { return getHeaderValue("ShippingAdjustment", "shippingAdjustment"); }
	public void setShipping_Adjustment(Double d) { headerValues.put("ShippingAdjustment", d); }
	public Double getShipping_Charge_Adjustment() { return getHeaderValue("ShippingChargeAdjustment", "shippingChargeAdjustment"); }
	public void setShipping_Charge_Adjustment(Double d) { headerValues.put("ShippingChargeAdjustment", d); }
	public Double getShipping_Surcharge() { return getHeaderValue("ShippingSurcharge", "shippingSurcharge"); }
	public void setShipping_Surcharge(Double d) { headerValues.put("ShippingSurcharge", d); }
	public Double getAdjusted_Shipping_Total() { return getHeaderValue("AdjustedShippingTotal", "adjustedShippingTotal"); }
	public void setAdjusted_Shipping_Total(Double d) { headerValues.put("AdjustedShippingTotal", d); }
	public Double getOrder_Total() { return getHeaderValue("OrderTotal", "orderTotal"); }
	public void setOrder_Total(Double d) { headerValues.put("OrderTotal", d); }

	public String getDocumentType() {
		return priceable.getDocumentType();
	}

	/**
	 * The order's Shipping with the cart's shipping adjustments.
	 */
	public YPMPricedShipInfo getPriced_Ship_Info() {
		// The three shipping amounts are copied into the ship info on every call, so they follow
		// the current header values; without a rule state the ship info is returned unchanged.
		if (pricedShipInfo != null && getRuleState() != null) {
			pricedShipInfo.setShipping_Adjustment(getShipping_Adjustment());
			pricedShipInfo.setShipping_Charge_Adjustment(getShipping_Charge_Adjustment());
			pricedShipInfo.setShipping_Surcharge(getShipping_Surcharge());
		}
		return pricedShipInfo;
	}

	public void setPriced_Ship_Info(YPMPricedShipInfo shipInfo) {
		pricedShipInfo = (YPMPricedShipInfoImpl) shipInfo;
	}

	public List<YPMAdjustment> getAdjustmentSummary() {
		// Null until a rule state exists, which makes appendChildListXMLForListElement skip the
		// AdjustmentSummary list.
		return getRuleState() == null ? null : getRuleState().getAdjustmentSummary();
	}

	public List<YPMAdjustment> getApplicableManualRuleList() {
		return getRuleState() == null ? null : getRuleState().getApplicableManualRuleList(null, true, YPMConstants.YPM_DEFAULT_PRICE);
	}

	public List<YPMPricedCouponLine> getCouponList() {
		return getRuleState() == null ? null : getRuleState().getCouponExecutionStatusList();
	}

	public List<YPMManualHeaderAdjustment> getManualAdjustmentList() {
		return priceable.getManualAdjustmentList();
	}

	/**
	 * The rule state's statuses of the header manual rule adjustments; before rules run, the ones
	 * passed in.
	 */
	public List<YPMPricedManualRuleAdjustment> getPricedManualRuleAdjustmentList() {
		if (getRuleState() != null)
			return getRuleState().getManualRuleExecutionStatusList(null, true, YPMConstants.YPM_DEFAULT_PRICE);
		List<YPMPricedManualRuleAdjustment> ret = new ArrayList<YPMPricedManualRuleAdjustment>();
		List<YPMManualRuleHeaderAdjustment> inList = priceable.getManualRuleAdjustmentList();
		for (int i = 0; inList != null && i < inList.size(); i++)
			ret.add(new YPMPricedManualRuleAdjustmentImpl(inList.get(i)));
		return ret;
	}

	/**
	 * The header taxes passed in, as priced taxes; read once and kept.
	 */
	public List<? extends OMPCommonPricedTax> getHeaderTaxList() {
		// Built once from the priceable's header taxes, wrapping each as a YPMPricedTaxImpl; later
		// calls return the same list even if the priceable's list changes.
		if (taxList == null) {
			List<YPMPricedTaxImpl> l = new ArrayList<YPMPricedTaxImpl>();
			List<? extends OMPCommonPricedTax> inList = priceable.getHeaderTaxList();
			for (int i = 0; inList != null && i < inList.size(); i++)
				l.add(new YPMPricedTaxImpl(inList.get(i)));
			taxList = l;
		}
		return taxList;
	}

	public List<YPMModificationType> getHeaderModTypeList() {
		// Copied once like the taxes; a null input list gives an empty list, not null.
		if (headerModTypeList == null) {
			headerModTypeList = new ArrayList<YPMModificationType>();
			List<YPMModificationType> inList = priceable.getHeaderModTypeList();
			for (int i = 0; inList != null && i < inList.size(); i++)
				headerModTypeList.add(new YPMModificationTypeImpl(inList.get(i)));
		}
		return headerModTypeList;
	}

	public List<YPMViolationStruct> getViolationStructList() {
		// Not held here: both the getter and setViolationStructList go through to the priceable,
		// so what is kept depends on its setter.
		return priceable.getViolationStructList();
	}

	public void setViolationStructList(List<YPMViolationStruct> l) {
		priceable.setViolationStructList(l);
	}
}
