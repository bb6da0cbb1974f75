/*
 * Turns a priceable entity into the priced output for one item pricing call. The constructor
 * copies the order reference and builds one priced line per priceable line through the overridable
 * createPricedLine hook. The other header attributes and the rejected rules are not stored; they
 * are read from the priceable each time. Reading XML back updates the lines already built and
 * never adds or removes lines. The rule state and the headers to select are held only for the
 * caller that sets them.
 */
package com.pelmevel.ypm.business.price.item.priced;

import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.priced.YPMPricedItem;
import com.pelmevel.shared.ypm.pricing.RejectedPricingRule;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntityLine;
import com.pelmevel.ypm.business.cartPricer.bizAPI.YPMRuleEngineState;
import com.pelmevel.ypm.business.price.YPMPricedEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The priced result of getItemPrice (root ItemPrice): the input's identifying attributes and one
 * priced line per priceable line, at the same index (LineItems/LineItem). While the pricelist header
 * selection user exit runs, the headers to choose from are written as PricelistHeaders. Reading XML
 * back (a user exit's output) updates the existing priced lines, matched by LineID, else by position.
 */
public class YPMPricedItemImpl extends YPMPricedEntity implements YPMPricedItem {

	/**
	 * Keys are XML names and values are property names, matched to the getters and setters below.
	 * The map is static and shared by every instance and by subclasses that do not override
	 * getRegisteredXMLAttributeMap.
	 */
	private static Map<String, String> _attrMap = new LinkedHashMap<String, String>();
	static {
		_attrMap.put("EnterpriseCode", "Enterprise_Code");
		_attrMap.put("OrganizationCode", "Organization_Code");
		_attrMap.put("SellerOrganizationCode", "Seller_Organization_Code");
		_attrMap.put("Currency", "Currency");
		_attrMap.put("PricingDate", "Pricing_Date");
		_attrMap.put("CustomerID", "Customer_Id");
		_attrMap.put("OrderReference", "Order_Reference");
		_attrMap.put("LineItems", "PricedLineList");
		_attrMap.put("PricelistHeaders", "PriceListHeaderListToSelect");
		_attrMap.put("RejectedPricingRules", "RejectedPricingRules");
	}

	protected YFSContext oCtx = null;
	protected IYPMPriceableEntity priceable = null;
	/**
	 * Filled once, in priceable line order, so index i holds the priced form of priceable line i;
	 * the list itself is never replaced and is returned by reference.
	 */
	protected List pricedLineList = new ArrayList();
	private YPMRuleEngineState ruleState = null;
	private List<YPM_Pricelist_Header> priceListHeaderListToSelect = null;

	public YPMPricedItemImpl(YFSContext oCtx, IYPMPriceableEntity priceable) {
		this.oCtx = oCtx;
		this.priceable = priceable;
		// Only the order reference is copied; the other header getters keep reading the priceable,
		// so later changes to it show in the output.
		setOrder_Reference(priceable.getOrder_Reference());
		List<IYPMPriceableEntityLine> lines = priceable.getPricingLineList();
		// A null line list leaves the priced list empty. Because createPricedLine runs inside this
		// constructor, a subclass override runs before that subclass's own field initializers.
		for (int i = 0; lines != null && i < lines.size(); i++)
			pricedLineList.add(createPricedLine(i, lines.get(i)));
	}

	protected Object createPricedLine(int lineIndex, IYPMPriceableEntityLine line) {
		return new YPMPricedItemLineImpl(oCtx, lineIndex, line, this);
	}

	/**
	 * The name of the list element of the priced lines.
	 */
	protected String getLineListElementName() {
		return "LineItems";
	}

	@Override
	protected Map<String, String> getRegisteredXMLAttributeMap() {
		return _attrMap;
	}

	@Override
	protected boolean readChildListXMLForListElement(String sListElementName, YFCElement listElem) {
		// Lists other than the line list are not read here; the method returns true in both cases.
		if (!getLineListElementName().equals(sListElementName))
			return true;
		// The position counter advances for every child, matched by LineID or not. With lines A
		// and B and children [LineID=B, no LineID], the first child updates B and the second falls
		// back to position 1, which is B again.
		int i = 0;
		for (YFCElement lineElem : listElem.getChildren()) {
			YPMPricedItemLineImpl line = findLine(lineElem.getAttribute("LineID"), i++);
			// Children that match no line, such as an unknown LineID beyond the last position, are
			// skipped without error.
			if (line != null)
				line.readXML(lineElem);
		}
		return true;
	}

	private YPMPricedItemLineImpl findLine(String sLineID, int nPosition) {
		// An empty or null LineID skips the search; a LineID that matches nothing also falls back
		// to the position.
		if (!YFCObject.isVoid(sLineID)) {
			for (Object o : pricedLineList) {
				if (sLineID.equals(((YPMPricedItemLineImpl) o).getLine_Id()))
					return (YPMPricedItemLineImpl) o;
			}
		}
		// Returns null when there are more XML children than priced lines.
		return nPosition < pricedLineList.size() ? (YPMPricedItemLineImpl) pricedLineList.get(nPosition) : null;
	}

	@Override
	public List getPricedLineList() {
		return pricedLineList;
	}

	@Override
	public void setPriceListHeaderListToSelect(List<YPM_Pricelist_Header> priceListHeaderList) {
		this.priceListHeaderListToSelect = priceListHeaderList;
	}

	public List<YPM_Pricelist_Header> getPriceListHeaderListToSelect() {
		return priceListHeaderListToSelect;
	}

	@Override
	public YPMRuleEngineState getRuleState() {
		return ruleState;
	}

	@Override
	public void setRuleState(YPMRuleEngineState ruleState) {
		this.ruleState = ruleState;
	}

	public List<RejectedPricingRule> getRejectedPricingRules() {
		// Not copied: the priceable's own list is returned.
		return priceable.getRejectedPricingRules();
	}

	public String getEnterprise_Code() { return priceable.getEnterprise_Code(); }
	public String getOrganization_Code() { return priceable.getOrganization_Code(); }
	public String getSeller_Organization_Code() { return priceable.getSeller_Organization_Code(); }
	public String getCurrency() { return priceable.getCurrency(); }
	public YTimestamp getPricing_Date() { return priceable.getPricing_Date(); }
	public String getCustomer_Id() { return priceable.getCustomer_Id(); }
}
