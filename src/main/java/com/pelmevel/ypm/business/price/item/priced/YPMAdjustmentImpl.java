/*
 * Holds one adjustment made by a pricing rule action, read from and written to XML through
 * YPMXMLAwareSupport. _attrMap pairs each XML attribute name with its property name.
 * getNewObjectForElementName supplies a new rule action for the AdjustmentAction child. The rule
 * is resolved lazily: getPricing_Rule takes the action's rule, or else loads the rule by the key
 * read from XML, and caches it. getPricing_Rule_Key, getPricing_Rule_Name and isManualAdjustment
 * all derive from that rule. The amounts, charge fields and status are plain fields with no logic.
 */
package com.pelmevel.ypm.business.price.item.priced;

import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Action;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMAdjustment;
import com.pelmevel.shared.ypm.priced.YPMAdjustmentOrderLineInfo;
import com.pelmevel.shared.ypm.pricing.YPMPricingCouponLineReference;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One adjustment a pricing rule action made (an Adjustment element): PricingRuleKey and the amounts,
 * with the action as the AdjustmentAction child. Read back from a user exit's output, the rule is
 * found again by its key. The rule engine's own adjustments (the adjustment matrix cells) extend
 * this class and answer the getters from the matrix.
 */
public class YPMAdjustmentImpl extends YPMXMLAwareSupport implements YPMAdjustment {

	/**
	 * Static and shared by every instance. The LinkedHashMap keeps the attributes in the order
	 * they are put. Each value matches an accessor suffix, for example AdjustmentPerUnit to
	 * get/setAdjustment_Per_Unit.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("PricingRuleKey", "Pricing_Rule_Key");
		_attrMap.put("PricingRuleName", "Pricing_Rule_Name");
		_attrMap.put("AdjustmentApplied", "Adjustment_Applied");
		_attrMap.put("AdjustmentPerUnit", "Adjustment_Per_Unit");
		_attrMap.put("AdjustmentPerLine", "Adjustment_Per_Line");
		_attrMap.put("AdjustmentQuantity", "Adjustment_Quantity");
		_attrMap.put("ChargeCategory", "Charge_Category");
		_attrMap.put("ChargeName", "Charge_Name");
		_attrMap.put("Reference", "Reference");
		_attrMap.put("StatusMsgCode", "Status_Msg_Code");
		_attrMap.put("PriceTypeName", "PriceTypeName");
		// AdjustmentAction is a child element, not an attribute; getNewObjectForElementName
		// creates its object when reading.
		_attrMap.put("AdjustmentAction", "Pricing_Rule_Action");
	}

	/**
	 * Kept for subclasses. Within this class only oCtx is read, for the rule lookup by key.
	 */
	protected YFSContext oCtx = null;
	protected IYPMPriceableEntity priceable = null;
	protected IYPMPriceableEntityLine priceableLine = null;
	private String priceTypeName = null;

	/**
	 * The key is set by XML or setPricing_Rule_Key. pricingRule caches whatever getPricing_Rule
	 * resolves, so a later key change does not replace a rule already cached.
	 */
	private String pricingRuleKey = null;
	private YPM_Pricing_Rule pricingRule = null;
	private YPM_Pricing_Rule_Action pricingRuleAction = null;
	private Double adjustmentApplied = null;
	/**
	 * Not registered in _attrMap, so it is neither read from nor written to XML through the map;
	 * it is set only through its setter.
	 */
	private Double adjustmentAvailable = null;
	private Double adjustmentPerUnit = null;
	private Double adjustmentPerLine = null;
	private Double adjustmentQuantity = null;
	private String chargeCategory = null;
	private String chargeName = null;
	private String reference = null;
	private String statusMsgCode = null;
	/**
	 * Defaults to FINAL and is not in _attrMap.
	 */
	private String exclusivityEvaluationState = "FINAL";
	private List<YPMPricingCouponLineReference> appliedReferenceList = null;

	public YPMAdjustmentImpl(YFSContext oCtx, IYPMPriceableEntity priceable, IYPMPriceableEntityLine priceableLine, String sPriceTypeName) {
		this.oCtx = oCtx;
		this.priceable = priceable;
		this.priceableLine = priceableLine;
		this.priceTypeName = sPriceTypeName;
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		// Any other element name yields null.
		return "AdjustmentAction".equals(sElementName) ? YPM_Pricing_Rule_Action.newInstance() : null;
	}

	public String getPriceTypeName() { return priceTypeName; }

	/**
	 * The rule of the action, or else the rule loaded by the key read from XML.
	 */
	public YPM_Pricing_Rule getPricing_Rule() {
		// The action's rule is tried before the key. If neither finds a rule, null is returned and
		// both lookups run again on the next call, including the database select.
		if (pricingRule == null && getPricing_Rule_Action() != null)
			pricingRule = getPricing_Rule_Action().getPricingRule();
		if (pricingRule == null && !YFCObject.isVoid(pricingRuleKey))
			pricingRule = YPM_Pricing_RuleDBHome.getInstance().selectWithPK(oCtx, pricingRuleKey);
		return pricingRule;
	}

	public void setPricing_Rule(YPM_Pricing_Rule rule) { pricingRule = rule; }

	public String getPricing_Rule_Key() {
		// A key set explicitly wins over the rule's own key. For example, a key K1 read from XML
		// is returned without any rule lookup.
		if (pricingRuleKey != null)
			return pricingRuleKey;
		YPM_Pricing_Rule rule = getPricing_Rule();
		return rule == null ? null : rule.getPricing_Rule_Key();
	}

	public void setPricing_Rule_Key(String s) { pricingRuleKey = s; }

	public String getPricing_Rule_Name() {
		YPM_Pricing_Rule rule = getPricing_Rule();
		return rule == null ? null : rule.getPricing_Rule_Name();
	}

	public YPM_Pricing_Rule_Action getPricing_Rule_Action() { return pricingRuleAction; }
	public void setPricing_Rule_Action(YPM_Pricing_Rule_Action action) { pricingRuleAction = action; }

	/**
	 * Manual adjustments ride on a rule built for them, which has no key.
	 */
	public boolean isManualAdjustment() {
		// A rule whose key is blank marks a manual adjustment. When there is no rule at all, the
		// result is false.
		YPM_Pricing_Rule rule = getPricing_Rule();
		return rule != null && YFCObject.isVoid(rule.getPricing_Rule_Key());
	}

	/**
	 * An adjustment read from XML carries no breakdown over the lines.
	 */
	public List<YPMAdjustmentOrderLineInfo> getAdjustmentOrderLineInfoList() { return new ArrayList<YPMAdjustmentOrderLineInfo>(); }

	/**
	 * These amounts have no defaults; null means the value was never set.
	 */
	public Double getAdjustment_Applied() { return adjustmentApplied; }
	public void setAdjustment_Applied(Double d) { adjustmentApplied = d; }
	public Double getAdjustment_Available() { return adjustmentAvailable; }
	public void setAdjustment_Available(Double d) { adjustmentAvailable = d; }
	public Double getAdjustment_Per_Unit() { return adjustmentPerUnit; }
	public void setAdjustment_Per_Unit(Double d) { adjustmentPerUnit = d; }
	public Double getAdjustment_Per_Line() { return adjustmentPerLine; }
	public void setAdjustment_Per_Line(Double d) { adjustmentPerLine = d; }
	public Double getAdjustment_Quantity() { return adjustmentQuantity; }
	public void setAdjustment_Quantity(Double d) { adjustmentQuantity = d; }
	public String getCharge_Category() { return chargeCategory; }
	public void setCharge_Category(String s) { chargeCategory = s; }
	public String getCharge_Name() { return chargeName; }
	public void setCharge_Name(String s) { chargeName = s; }
	public String getReference() { return reference; }
	public void setReference(String s) { reference = s; }
	public String getStatus_Msg_Code() { return statusMsgCode; }
	public void setStatus_Msg_Code(String s) { statusMsgCode = s; }
	public String getExclusivityEvaluationState() { return exclusivityEvaluationState; }
	public void setExclusivityEvaluationState(String s) { exclusivityEvaluationState = s; }
	/**
	 * Null until set, not an empty list.
	 */
	public List<YPMPricingCouponLineReference> getApplied_Reference_List() { return appliedReferenceList; }
	public void setApplied_Reference_List(List<YPMPricingCouponLineReference> l) { appliedReferenceList = l; }
}
