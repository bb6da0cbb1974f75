/*
 * Describes a whole order for pricing: it extends the item input's attribute map with order flags,
 * rule-list options, header lists and the line list, and tells the XML support which object to
 * build for each child element name. Parsing fills the fields below through the setters that the
 * map's property names resolve to, with container elements becoming lists and their children the
 * typed objects. Header tax, modification type and violation lists stay null until their container
 * element appears; the other lists start empty. getTransactionViolationList flattens the parsed
 * Validation elements into transaction violations.
 */
package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.dbi.YFS_Transaction_Violation;
import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMModificationType;
import com.pelmevel.shared.ypm.pricing.YPMExternalCouponAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMManualRuleHeaderAdjustment;
import com.pelmevel.shared.ypm.pricing.YPMPaymentType;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLine;
import com.pelmevel.shared.ypm.pricing.YPMPricingOrder;
import com.pelmevel.shared.ypm.pricing.YPMPricingShipInfo;
import com.pelmevel.shared.ypm.pricing.YPMViolationStruct;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMModificationTypeImpl;
import com.pelmevel.ypm.business.price.order.priced.YPMPricedTaxImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The input of getOrderPrice (root Order): the item input's attributes, the OrderLines, and the
 * order's coupons, manual adjustments, taxes, payment types, awards, shipping and processing flags.
 * Flags default to false; the lists callers iterate default to empty lists. GetOrderRules,
 * GetShippingRules, GetCoupons and MaximumRecords serve the applicable rule list, which reads the
 * same input.
 */
public class YPMPricingOrderImpl extends YPMPricingItemImpl implements YPMPricingOrder {

	/**
	 * Built on the first call and reused by every instance after that.
	 */
	private static Map<String, String> _orderAttrMap = null;

	/**
	 * The context goes to the item input; the same context is what the element factory hands back
	 * for a Validation element.
	 */
	public YPMPricingOrderImpl(YFSContext oCtx) {
		super(oCtx);
	}

	@Override
	protected synchronized Map<String, String> getRegisteredXMLAttributeMap() {
		// Copies the parent's map instead of changing it, so the item input keeps its own
		// LineItems entry while the order drops it.
		if (_orderAttrMap == null) {
			Map<String, String> m = new LinkedHashMap<String, String>(super.getRegisteredXMLAttributeMap());
			// Lines arrive as OrderLines here, so the item input's LineItems entry is taken out of
			// the order's map.
			m.remove("LineItems");
			m.put("DocumentType", "DocumentType");
			m.put("ShipNode", "ShipNode");
			m.put("CartId", "CartId");
			// Suppress and Enable attributes are stored under Is... property names, so the XML
			// attribute SuppressAutomaticRuleExecution reaches
			// setIsAutomaticRuleExecutionSuppressed.
			m.put("SuppressAutomaticRuleExecution", "IsAutomaticRuleExecutionSuppressed");
			m.put("SuppressShippingRuleExecution", "IsShippingRuleExecutionSuppressed");
			m.put("EnableManagerOverrides", "IsManagerOverridesEnabled");
			m.put("SuggestManualRuleAdjustments", "SuggestManualRuleAdjustments");
			m.put("RunCatalogOnlyRules", "RunCatalogOnlyRules");
			m.put("ApplyOnlyItemLevelPricingRules", "ApplyOnlyItemLevelPricingRules");
			m.put("RepriceAllLines", "RepriceAllLines");
			// The Get... attributes drop their prefix as properties: GetCoupons sets the boolean
			// Coupons property, while the Coupons element below fills CouponLineList, so the two
			// share a word but not a field.
			m.put("GetOrderRules", "OrderRules");
			m.put("GetShippingRules", "ShippingRules");
			m.put("GetCoupons", "Coupons");
			m.put("MaximumRecords", "MaximumRecords");
			// The entries from here on name child elements; each value is the object or list
			// property the parsed child is stored in.
			m.put("Shipping", "Pricing_Ship_Info");
			m.put("OrderLines", "PricingLineList");
			m.put("Coupons", "CouponLineList");
			m.put("DeletedPromotions", "DeletedPromotionList");
			m.put("ManualAdjustments", "ManualAdjustmentList");
			m.put("ManualRuleAdjustments", "ManualRuleAdjustmentList");
			m.put("HeaderTaxes", "HeaderTaxList");
			m.put("PaymentTypes", "PaymentTypeList");
			m.put("ExternalCouponAdjustments", "ExternalCouponAdjustmentList");
			m.put("ModificationTypes", "HeaderModTypeList");
			m.put("Validations", "ViolationStructList");
			_orderAttrMap = m;
		}
		return _orderAttrMap;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		// Containers whose fields start null get a fresh list here; each child element name gets
		// the object type that its list or field holds.
		switch (sElementName) {
			case "OrderLines":
			case "HeaderTaxes":
			case "ModificationTypes":
			case "Validations":
				return new ArrayList<Object>();
			case "OrderLine":
				return new YPMPricingOrderLineImpl();
			case "Shipping":
				return new YPMPricingShipInfoImpl();
			// Coupon and DeletedPromotion children are the same coupon line type, so a deleted
			// promotion is read with the same CouponID and IsExternalCoupon attributes as a
			// coupon.
			case "Coupon":
			case "DeletedPromotion":
				return new YPMPricingCouponLineImpl();
			case "ManualAdjustment":
				return new YPMManualLineAdjustmentImpl();
			case "ManualRuleAdjustment":
				return new YPMPricingManualRuleAdjustmentImpl();
			case "HeaderTax":
				return new YPMPricedTaxImpl();
			case "PaymentType":
				return new YPMPaymentTypeImpl();
			case "ExternalCouponAdjustment":
				return new YPMExternalCouponAdjustmentImpl();
			case "ModificationType":
				return new YPMModificationTypeImpl();
			case "Validation":
				// the XML support turns a Validation element into a violation struct with the context
				return oCtx;
			// LineItem gets no object here, in line with LineItems being removed from this class's
			// map.
			case "LineItem":
				return null;
			// Any other element name falls back to the item input's choice.
			default:
				return super.getNewObjectForElementName(sElementName);
		}
	}

	private String documentType = null;
	private String shipNode = null;
	private String cartId = null;
	/**
	 * Each boolean flag stays false unless the input sets its attribute.
	 */
	private boolean isAutomaticRuleExecutionSuppressed = false;
	private boolean isShippingRuleExecutionSuppressed = false;
	private boolean isManagerOverridesEnabled = false;
	private boolean suggestManualRuleAdjustments = false;
	private boolean runCatalogOnlyRules = false;
	private boolean applyOnlyItemLevelPricingRules = false;
	private boolean repriceAllLines = false;
	private boolean orderRules = false;
	private boolean shippingRules = false;
	private boolean coupons = false;
	/**
	 * Null when MaximumRecords is absent, which is distinct from any given limit.
	 */
	private Integer maximumRecords = null;
	private YPMPricingShipInfo pricingShipInfo = null;
	/**
	 * These lists start empty so callers can iterate them without a null check when the input has
	 * no such elements.
	 */
	private List<YPMPricingCouponLine> couponLineList = new ArrayList<YPMPricingCouponLine>();
	private List<YPMPricingCouponLine> deletedPromotionList = new ArrayList<YPMPricingCouponLine>();
	private List<YPMManualHeaderAdjustment> manualAdjustmentList = new ArrayList<YPMManualHeaderAdjustment>();
	private List<YPMManualRuleHeaderAdjustment> manualRuleAdjustmentList = new ArrayList<YPMManualRuleHeaderAdjustment>();
	/**
	 * Null until a HeaderTaxes element is parsed, so unlike the lists above callers must check for
	 * null.
	 */
	private List<? extends OMPCommonPricedTax> headerTaxList = null;
	private List<YPMPaymentType> paymentTypeList = new ArrayList<YPMPaymentType>();
	private List<YPMExternalCouponAdjustment> externalCouponAdjustmentList = new ArrayList<YPMExternalCouponAdjustment>();
	/**
	 * Null until a ModificationTypes element is parsed.
	 */
	private List<YPMModificationType> headerModTypeList = null;
	/**
	 * Null until a Validations element appears; getTransactionViolationList relies on this to tell
	 * a missing Validations element from an empty one.
	 */
	private List<YPMViolationStruct> violationStructList = null;

	public String getDocumentType() { return documentType; }
	public void setDocumentType(String s) { documentType = s; }
	public String getShipNode() { return shipNode; }
	public void setShipNode(String s) { shipNode = s; }
	public String getCartId() { return cartId; }
	public void setCartId(String s) { cartId = s; }
	/**
	 * The is-form serves callers and the get/set pair matches the property name in the attribute
	 * map; both read the same field.
	 */
	public boolean isAutomaticRuleExecutionSuppressed() { return isAutomaticRuleExecutionSuppressed; }
	public boolean getIsAutomaticRuleExecutionSuppressed() { return isAutomaticRuleExecutionSuppressed; }
	public void setIsAutomaticRuleExecutionSuppressed(boolean b) { isAutomaticRuleExecutionSuppressed = b; }
	public boolean isShippingRuleExecutionSuppressed() { return isShippingRuleExecutionSuppressed; }
	public boolean getIsShippingRuleExecutionSuppressed() { return isShippingRuleExecutionSuppressed; }
	public void setIsShippingRuleExecutionSuppressed(boolean b) { isShippingRuleExecutionSuppressed = b; }
	public boolean isManagerOverridesEnabled() { return isManagerOverridesEnabled; }
	public boolean getIsManagerOverridesEnabled() { return isManagerOverridesEnabled; }
	public void setIsManagerOverridesEnabled(boolean b) { isManagerOverridesEnabled = b; }
	public boolean suggestManualRuleAdjustments() { return suggestManualRuleAdjustments; }
	public boolean getSuggestManualRuleAdjustments() { return suggestManualRuleAdjustments; }
	public void setSuggestManualRuleAdjustments(boolean b) { suggestManualRuleAdjustments = b; }
	public boolean runCatalogOnlyRules() { return runCatalogOnlyRules; }
	public boolean getRunCatalogOnlyRules() { return runCatalogOnlyRules; }
	public void setRunCatalogOnlyRules(boolean b) { runCatalogOnlyRules = b; }
	public boolean applyOnlyItemLevelPricingRules() { return applyOnlyItemLevelPricingRules; }
	public boolean getApplyOnlyItemLevelPricingRules() { return applyOnlyItemLevelPricingRules; }
	public void setApplyOnlyItemLevelPricingRules(boolean b) { applyOnlyItemLevelPricingRules = b; }
	public boolean repriceAllLines() { return repriceAllLines; }
	public boolean getRepriceAllLines() { return repriceAllLines; }
	public void setRepriceAllLines(boolean b) { repriceAllLines = b; }
	/**
	 * Unlike the flags above, these have only get/set forms, matching their property names in the
	 * map.
	 */
	public boolean getOrderRules() { return orderRules; }
	public void setOrderRules(boolean b) { orderRules = b; }
	public boolean getShippingRules() { return shippingRules; }
	public void setShippingRules(boolean b) { shippingRules = b; }
	public boolean getCoupons() { return coupons; }
	public void setCoupons(boolean b) { coupons = b; }
	public Integer getMaximumRecords() { return maximumRecords; }
	public void setMaximumRecords(Integer i) { maximumRecords = i; }
	public YPMPricingShipInfo getPricing_Ship_Info() { return pricingShipInfo; }
	public void setPricing_Ship_Info(YPMPricingShipInfo si) { pricingShipInfo = si; }
	/**
	 * The setters replace the list object itself, so a setter given null makes the getter return
	 * null despite the empty default.
	 */
	public List<YPMPricingCouponLine> getCouponLineList() { return couponLineList; }
	public void setCouponLineList(List<YPMPricingCouponLine> l) { couponLineList = l; }
	public List<YPMPricingCouponLine> getDeletedPromotionList() { return deletedPromotionList; }
	public void setDeletedPromotionList(List<YPMPricingCouponLine> l) { deletedPromotionList = l; }
	public List<YPMManualHeaderAdjustment> getManualAdjustmentList() { return manualAdjustmentList; }
	public void setManualAdjustmentList(List<YPMManualHeaderAdjustment> l) { manualAdjustmentList = l; }
	public List<YPMManualRuleHeaderAdjustment> getManualRuleAdjustmentList() { return manualRuleAdjustmentList; }
	public void setManualRuleAdjustmentList(List<YPMManualRuleHeaderAdjustment> l) { manualRuleAdjustmentList = l; }
	public List<? extends OMPCommonPricedTax> getHeaderTaxList() { return headerTaxList; }
	public void setHeaderTaxList(List<? extends OMPCommonPricedTax> l) { headerTaxList = l; }
	public List<YPMPaymentType> getPaymentTypeList() { return paymentTypeList; }
	public void setPaymentTypeList(List<YPMPaymentType> l) { paymentTypeList = l; }
	public List<YPMExternalCouponAdjustment> getExternalCouponAdjustmentList() { return externalCouponAdjustmentList; }
	public void setExternalCouponAdjustmentList(List<YPMExternalCouponAdjustment> l) { externalCouponAdjustmentList = l; }
	public List<YPMModificationType> getHeaderModTypeList() { return headerModTypeList; }
	public void setHeaderModTypeList(List<YPMModificationType> l) { headerModTypeList = l; }
	public List<YPMViolationStruct> getViolationStructList() { return violationStructList; }
	public void setViolationStructList(List<YPMViolationStruct> l) { violationStructList = l; }

	/**
	 * The transaction violations of the Validation elements passed in, or null when none were.
	 */
	public List<YFS_Transaction_Violation> getTransactionViolationList() {
		// No Validations element gives null rather than an empty list, which keeps "not given"
		// apart from "given with no violations".
		if (violationStructList == null)
			return null;
		// Concatenates each struct's violations in list order, e.g. structs holding two and one
		// violations give a list of three.
		List<YFS_Transaction_Violation> ret = new ArrayList<YFS_Transaction_Violation>();
		for (YPMViolationStruct vs : violationStructList)
			ret.addAll(vs.getTransactionViolations());
		return ret;
	}
}
