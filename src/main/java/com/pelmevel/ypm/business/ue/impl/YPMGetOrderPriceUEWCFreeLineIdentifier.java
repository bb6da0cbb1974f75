/*
 * Fills in missing LineID attributes on the OrderLine elements of a pricing input document, using
 * a map kept in the environment's transaction objects under "getOrderPriceInput" that links an
 * item, unit, quantity and price-lock key to candidate line IDs. Lines that already carry a LineID
 * are collected first, and their IDs seed a list of taken IDs shared by the later matching. Each
 * line without a LineID then gets the first candidate ID for its key that is not yet in that list.
 * The elements are updated in place and the input document is returned.
 */
package com.pelmevel.ypm.business.ue.impl;

import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNodeList;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfs.japi.YFSEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class YPMGetOrderPriceUEWCFreeLineIdentifier {
	/**
	 * Transaction-object key the candidate map is read from; the map must already be stored there
	 * for any line to be matched.
	 */
	private static String GETORDERPRICE_INPUT = "getOrderPriceInput";
	private static YFCLogCategory cat = YFCLogCategory.instance(YPMGetOrderPriceUEWCFreeLineIdentifier.class);

	public Document identifyExistingFreeLines(YFSEnvironment env,
			Document inXML) {
		YFCElement rootElement = YFCDocument.getDocumentFor(inXML)
				.getDocumentElement();
		YFCElement orderLinesElement = rootElement
				.getChildElement("OrderLines");
		YFCNodeList<YFCElement> orderLineList = orderLinesElement
				.getElementsByTagName("OrderLine");
		// Holds every ID already taken, so the same ID is not given to two lines.
		ArrayList<String> outputLineIDList = new ArrayList<String>();
		// check for LineID in OrderLine if lines exist without LineID then
		// we are going to use the input LineID
		ArrayList<YFCElement> linesWithoutLineIDList = new ArrayList<YFCElement>();
		// All existing IDs are gathered before any matching, so a candidate already used by a
		// later line in the document is not handed out again.
		for (YFCElement orderLine : orderLineList) {
			// Get LineID to see if the OrderLine already has one
			String sLineId = orderLine.getAttribute("LineID");
			if (!YFCObject.isVoid(sLineId)) {
				outputLineIDList.add(sLineId);
			} else {
				linesWithoutLineIDList.add(orderLine);
			}
		}

		if (linesWithoutLineIDList.size() > 0) {

			if (cat.isVerboseEnabled())
				cat.verbose("LineID missing on some Lines...");
			identifyAndUpdateLines(env, outputLineIDList, linesWithoutLineIDList);

		}

		// The same input document is returned; any LineID set during matching was set on elements
		// read from it.
		return inXML;

	}

	private void identifyAndUpdateLines(YFSEnvironment env,
			ArrayList<String> outputLineIDList,
			ArrayList<YFCElement> linesWithoutLineIDList) {
		HashMap<String, ArrayList<String>> itemQtyLineIDMap = (HashMap<String, ArrayList<String>>) env
				.getTxnObject(GETORDERPRICE_INPUT);
		// With no map, or a void one, nothing is assigned and the lines keep no LineID.
		if (!YFCObject.isVoid(itemQtyLineIDMap)) {
			if (cat.isVerboseEnabled()) {
				if (cat.isVerboseEnabled())
					cat.verbose("linesWithoutLineIDList.size(): " + linesWithoutLineIDList.size());
				if (cat.isVerboseEnabled())
					cat.verbose("itemQtyLineIDMap.size(): " + itemQtyLineIDMap.size());

			}
			boolean lineIdFound = false;
			// Lines are matched in document order, so for two lines with the same key the earlier
			// one takes the earlier unused candidate.
			for (YFCElement orderLineElement : linesWithoutLineIDList) {				
				lineIdFound = findLineIdForOrderLineWithQuantity(orderLineElement, outputLineIDList, itemQtyLineIDMap);
				if (lineIdFound) {
					continue;
				} else {
					if (cat.isVerboseEnabled()) { 					
						if (cat.isVerboseEnabled())
							cat.verbose("not matching lines in input found with Qty for orderLine: " + orderLineElement);
					}
				}			
			}
		}
	}

	private boolean findLineIdForOrderLineWithQuantity(
			YFCElement orderLineElement,
			ArrayList<String> outputLineIDList,
			HashMap<String, ArrayList<String>> itemQtyLineIDMap) {
		boolean lineIdFound = false;
		// key format: ItemID|UnitOfMeasure|Quantity|IsPriceLocked
		String itemQtyKey = orderLineElement
				.getAttribute("ItemID") + "|"
				+ orderLineElement.getAttribute("UnitOfMeasure") + "|"
				+ orderLineElement.getDoubleAttribute("Quantity")
				+ "|"
				+ orderLineElement.getAttribute(
						"IsPriceLocked");
		ArrayList<String> lineIDListWithQty = itemQtyLineIDMap.get(itemQtyKey);

		if (cat.isVerboseEnabled()) {
			if (cat.isVerboseEnabled())
				cat.verbose("itemQtyKey: " + itemQtyKey);
		}
		if (!YFCObject.isVoid(lineIDListWithQty)) {
			if (cat.isVerboseEnabled()) {
				if (cat.isVerboseEnabled())
					cat.verbose("itemQtyKey: " + itemQtyKey);
				if (cat.isVerboseEnabled())
					cat.verbose("lineIDListWithQty.size(): "
							+ lineIDListWithQty.size());
			}
		
			// The chosen ID is added to the taken list at once so later lines skip it; if every
			// candidate is taken, false is returned and the line stays unchanged.
			for (String lineID : lineIDListWithQty) {
				if (!outputLineIDList.contains(lineID)) {
					orderLineElement.setAttribute("LineID", lineID);
					outputLineIDList.add(lineID);
					if (cat.isVerboseEnabled()) {
						if (cat.isVerboseEnabled())
							cat.verbose("Found LineID for itemQtyKey: " + itemQtyKey);
						if (cat.isVerboseEnabled())
							cat.verbose("LineID: " + lineID);
					}
					lineIdFound = true;
					return lineIdFound;
				} else {
					if (cat.isVerboseEnabled()) {
						if (cat.isVerboseEnabled()) 
							cat.verbose("LineID already used : " + lineID);
					}						
					
				}
			}				
		}
		return lineIdFound;
	}

}
