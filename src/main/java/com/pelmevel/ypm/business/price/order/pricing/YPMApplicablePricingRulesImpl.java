package com.pelmevel.ypm.business.price.order.pricing;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.List;

/**
 * The input of getApplicablePricingRuleList: the order input's attributes, plus Item elements
 * (ItemID, UnitOfMeasure, Quantity defaulting to 1) directly under the root, each read as one
 * pricing line. When item lines are not validated (order or shipping rules were asked for), Item
 * elements without an ItemID are left out instead of failing. MaximumRecords defaults to no limit.
 */
public class YPMApplicablePricingRulesImpl extends YPMPricingOrderImpl {

	private boolean validateItemLineList = true;

	public YPMApplicablePricingRulesImpl(YFSContext oCtx, YFCDocument inDoc) {
		super(oCtx);
	}

	public void setValidateItemLineList(boolean validateItemLineList) {
		this.validateItemLineList = validateItemLineList;
	}

	@Override
	public void readXML(YFCElement el) {
		super.readXML(el);
		// Item lines are appended to the same list that super.readXML filled from OrderLines,
		// after those lines.
		List lines = getPricingLineList();
		for (YFCElement itemElem : el.getChildren("Item")) {
			// With validation on, every Item is kept, including one without an ItemID.
			if (!validateItemLineList && YFCObject.isVoid(itemElem.getAttribute("ItemID")))
				continue;
			YPMPricingOrderLineImpl line = new YPMPricingOrderLineImpl();
			line.setQuantityValidationRequired(false);
			line.readXML(itemElem);
			// A missing LineId becomes the line's position: with two lines already in the list,
			// the next one gets "3".
			if (YFCObject.isVoid(line.getLine_Id()))
				line.setLine_Id(String.valueOf(lines.size() + 1));
			lines.add(line);
		}
		if (getMaximumRecords() == null)
			setMaximumRecords(Integer.MAX_VALUE);
	}
}
