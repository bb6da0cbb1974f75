/*
 * Holds the input of an item pricing call, filled from XML by the superclass through the attribute
 * map. getNewObjectForElementName supplies the containers for the LineItems list, each LineItem
 * and SelectionCriteria. readXML then fills the gaps the input left, so the pricing date and line
 * list are set once it returns. The organization code falls back to the enterprise code when it
 * was not given.
 */
package com.pelmevel.ypm.business.price.item.pricing;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.pricing.YPMPricingItem;
import com.pelmevel.shared.ypm.pricing.YPMSelectionCriteria;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.util.YPMXMLAwareSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The input of getItemPrice (root ItemPrice): who buys, from whom, when and in which currency, and
 * the LineItems to price. A missing PricingDate means now.
 */
public class YPMPricingItemImpl extends YPMXMLAwareSupport implements YPMPricingItem {

	protected YFSContext oCtx = null;

	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("OrderReference", "Order_Reference");
		_attrMap.put("PricingDate", "Pricing_Date");
		_attrMap.put("Currency", "Currency");
		// The property name maps onto getIsRuleExecutionSuppressed and
		// setIsRuleExecutionSuppressed; isRuleExecutionSuppressed reads the same field.
		_attrMap.put("SuppressRuleExecution", "IsRuleExecutionSuppressed");
		_attrMap.put("EnterpriseCode", "Enterprise_Code");
		_attrMap.put("OrganizationCode", "Organization_Code");
		_attrMap.put("SellerOrganizationCode", "Seller_Organization_Code");
		_attrMap.put("CustomerID", "Customer_Id");
		_attrMap.put("CustomerContactID", "Customer_Contact_Id");
		_attrMap.put("BuyerUserId", "Buyer_User_Id");
		_attrMap.put("SelectionCriteria", "Selection_Criteria");
		_attrMap.put("LineItems", "PricingLineList");
	}

	public YPMPricingItemImpl(YFSContext oCtx) {
		this.oCtx = oCtx;
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	@Override
	protected Object getNewObjectForElementName(String sElementName) {
		// LineItems gets an empty list and each LineItem a new line; any other name gets null.
		if ("LineItems".equals(sElementName))
			return new ArrayList<YPMPricingItemLineImpl>();
		if ("LineItem".equals(sElementName))
			return new YPMPricingItemLineImpl();
		if ("SelectionCriteria".equals(sElementName))
			return new YPMSelectionCriteriaImpl();
		return null;
	}

	@Override
	public void readXML(YFCElement el) {
		// The defaults run after the superclass read, so they only fill values the input left
		// null.
		super.readXML(el);
		// The default is the time of reading, not of pricing. Before readXML runs, getPricing_Date
		// can still return null.
		if (pricingDate == null)
			pricingDate = YTimestamp.newTimestamp(System.currentTimeMillis());
		// Callers can iterate or append to the line list without a null check once readXML has
		// run.
		if (pricingLineList == null)
			pricingLineList = new ArrayList();
	}

	private String orderReference = null;
	private YTimestamp pricingDate = null;
	private String currency = null;
	/**
	 * False unless the input sets SuppressRuleExecution.
	 */
	private boolean isRuleExecutionSuppressed = false;
	private String enterpriseCode = null;
	private String organizationCode = null;
	private String sellerOrganizationCode = null;
	private String customerId = null;
	private String customerContactId = null;
	private String buyerUserId = null;
	private YPMSelectionCriteria selectionCriteria = null;
	private List pricingLineList = null;

	public String getOrder_Reference() { return orderReference; }
	public void setOrder_Reference(String s) { orderReference = s; }
	public YTimestamp getPricing_Date() { return pricingDate; }
	public void setPricing_Date(YTimestamp ts) { pricingDate = ts; }
	public String getCurrency() { return currency; }
	public void setCurrency(String s) { currency = s; }
	public boolean isRuleExecutionSuppressed() { return isRuleExecutionSuppressed; }
	public boolean getIsRuleExecutionSuppressed() { return isRuleExecutionSuppressed; }
	public void setIsRuleExecutionSuppressed(boolean b) { isRuleExecutionSuppressed = b; }
	/** OrganizationCode defaults to the enterprise when it is not given. */
	public String getEnterprise_Code() { return enterpriseCode; }
	public void setEnterprise_Code(String s) { enterpriseCode = s; }
	/**
	 * isVoid treats null and empty alike. For example, EnterpriseCode "E1" with no
	 * OrganizationCode gives "E1", while the setter still stores the raw value.
	 */
	public String getOrganization_Code() { return YFCObject.isVoid(organizationCode) ? enterpriseCode : organizationCode; }
	public void setOrganization_Code(String s) { organizationCode = s; }
	public String getSeller_Organization_Code() { return sellerOrganizationCode; }
	public void setSeller_Organization_Code(String s) { sellerOrganizationCode = s; }
	public String getCustomer_Id() { return customerId; }
	public void setCustomer_Id(String s) { customerId = s; }
	public String getCustomer_Contact_Id() { return customerContactId; }
	public void setCustomer_Contact_Id(String s) { customerContactId = s; }
	public String getBuyer_User_Id() { return buyerUserId; }
	public void setBuyer_User_Id(String s) { buyerUserId = s; }
	public YPMSelectionCriteria getSelection_Criteria() { return selectionCriteria; }
	public void setSelection_Criteria(YPMSelectionCriteria sc) { selectionCriteria = sc; }
	public List getPricingLineList() { return pricingLineList; }
	public void setPricingLineList(List l) { pricingLineList = l; }
}
