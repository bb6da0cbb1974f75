package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Pricelist line. The primary line has no FromQuantity; its quantity tiers are the lines with the
 * same header, item, unit of measure, dates, seller and price type that have one. The tiers are
 * read from and written to a PricelistLineQuantityTierList child (one PricelistLineQuantityTier
 * per tier); on manage a tier is matched to a stored one by PricelistLineKey or FromQuantity, a
 * tier with Operation="Delete" is deleted, and Reset="Y" on the list deletes the stored tiers the
 * list does not name. The tiers are saved and deleted with their primary line and take its key
 * fields. The line attribute rows are managed by YPMManagePricelistLine, so readXML leaves the
 * PricelistLineAttrList alone.
 */
public class YPM_Pricelist_LineImpl extends YPM_Pricelist_Line {

	private static final String QTY_TIER_LIST = "PricelistLineQuantityTierList";
	private static final String QTY_TIER = "PricelistLineQuantityTier";

	/** Quantity tiers of this line; null until loaded or read. */
	private List<YPM_Pricelist_Line> qtyTierList = null;
	/** Stored tiers to delete when the line is saved. */
	private List<YPM_Pricelist_Line> deletedQtyTierList = new ArrayList<YPM_Pricelist_Line>();
	/** Line attribute rows to delete when the line is saved. */
	private List<YPM_Pricelist_Line_Attr> deletedAttrList = null;
	private String itemShortDescription = null;

	@Override
	public boolean isPrimaryLine() {
		// A line with no FromQuantity is the primary line; any line with one is a quantity tier of
		// some primary line.
		return getFrom_Quantity() == null;
	}

	@Override
	public List<YPM_Pricelist_Line> getPricelistLineQtyTierList() {
		// Loaded once and cached, so later reads and removals act on this same list. A new record
		// has no stored tiers, so the query is skipped.
		if (qtyTierList == null) {
			qtyTierList = new ArrayList<YPM_Pricelist_Line>();
			if (!isNewRecord()) {
				YPM_Pricelist_LineCustomDBHome.getInstance().listQuantityTiers(this, qtyTierList);
			}
		}
		return qtyTierList;
	}

	/**
	 * Reads the tiers of the element's PricelistLineQuantityTierList as they are, without the
	 * stored ones (the element describes a line already priced).
	 */
	@Override
	public void readPricelistLineQtyTierListXML(YFCElement element) {
		YFCElement listElem = element.getChildElement(QTY_TIER_LIST);
		if (listElem == null) {
			return;
		}
		// Replaces any loaded list outright; stored tiers are not merged in.
		qtyTierList = new ArrayList<YPM_Pricelist_Line>();
		for (YFCElement tierElem : listElem.getChildren()) {
			YPM_Pricelist_Line oTier = YPM_Pricelist_Line.newInstance(getDBContext());
			oTier.basicReadXML(tierElem);
			qtyTierList.add(oTier);
		}
	}

	@Override
	public void setDeletedPricelistLineAttrList(List<YPM_Pricelist_Line_Attr> deletedList) {
		// Copied, so later changes to the caller's list do not change what is deleted; a null list
		// throws NullPointerException.
		deletedAttrList = new ArrayList<YPM_Pricelist_Line_Attr>(deletedList);
	}

	@Override
	public void setItemShortDescription(String shortDescription) {
		itemShortDescription = shortDescription;
	}

	@Override
	public YPM_Pricelist_Line readXML(YFCElement element) {
		basicReadXML(element);
		YFCElement listElem = element.getChildElement(QTY_TIER_LIST);
		if (listElem != null) {
			readQtyTiers(listElem);
		}
		return this;
	}

	private void readQtyTiers(YFCElement listElem) {
		// Copied first, so adding to and removing from qtyTierList in the loop does not change the
		// match candidates. The call also ensures qtyTierList is non-null below.
		List<YPM_Pricelist_Line> stored = new ArrayList<YPM_Pricelist_Line>(getPricelistLineQtyTierList());
		List<YPM_Pricelist_Line> named = new ArrayList<YPM_Pricelist_Line>();
		for (YFCElement tierElem : listElem.getChildren()) {
			YPM_Pricelist_Line oTier = null;
			// No break: when several stored tiers match, the last one wins. FromQuantity is
			// compared as a double only when the element has no PricelistLineKey.
			for (YPM_Pricelist_Line oStored : stored) {
				if (equals(tierElem.getAttribute("PricelistLineKey"), oStored.getPricelist_Line_Key())
						|| (isVoid(tierElem.getAttribute("PricelistLineKey")) && !isVoid(tierElem.getAttribute("FromQuantity"))
								&& oStored.getFrom_Quantity() != null
								&& tierElem.getDoubleAttribute("FromQuantity") == oStored.getFrom_Quantity().doubleValue())) {
					oTier = oStored;
				}
			}
			// A Delete that matches no stored tier is ignored. The element is never added to
			// named, so a Reset also drops the matched tier.
			if (equals(tierElem.getAttribute("Operation"), "Delete")) {
				if (oTier != null) {
					qtyTierList.remove(oTier);
					deletedQtyTierList.add(oTier);
				}
				continue;
			}
			// New tiers are not in stored, so a Reset never removes them.
			if (oTier == null) {
				oTier = YPM_Pricelist_Line.newInstance(getDBContext());
				qtyTierList.add(oTier);
			}
			oTier.basicReadXML(tierElem);
			named.add(oTier);
		}
		// remove() returns false for a tier already dropped by an explicit Delete, so it is not
		// queued for deletion twice.
		if (equals(listElem.getAttribute("Reset"), "Y")) {
			for (YPM_Pricelist_Line oStored : stored) {
				if (!named.contains(oStored) && qtyTierList.remove(oStored)) {
					deletedQtyTierList.add(oStored);
				}
			}
		}
	}

	/**
	 * Saves the line, then its tiers (with the line's key fields); first deletes the attribute rows
	 * and tiers that were dropped.
	 */
	@Override
	public void updateRecursive() {
		// Nulled after use, so a second save does not delete the same attribute rows again.
		if (deletedAttrList != null) {
			for (YPM_Pricelist_Line_Attr oAttr : deletedAttrList) {
				oAttr.deleteRecursive();
			}
			getPricelistLineAttrList().removeAll(deletedAttrList);
			deletedAttrList = null;
		}
		for (YPM_Pricelist_Line oTier : deletedQtyTierList) {
			oTier.deleteRecursive();
		}
		// Cleared, so the next save does not delete these tiers again.
		deletedQtyTierList.clear();
		super.updateRecursive();
		// Tiers are written after the line. Only a primary line pushes its key fields, keeping
		// each tier grouped with it. A tier keeps its own pricing status when it has one.
		if (qtyTierList != null && isPrimaryLine()) {
			for (YPM_Pricelist_Line oTier : qtyTierList) {
				oTier.setPricelist_Header_Key(getPricelist_Header_Key());
				oTier.setItem_ID(getItem_ID());
				oTier.setUnit_Of_Measure(getUnit_Of_Measure());
				oTier.setStart_Date_Active(getStart_Date_Active());
				oTier.setEnd_Date_Active(getEnd_Date_Active());
				oTier.setSeller_Organization_Code(getSeller_Organization_Code());
				oTier.setPrice_Type_Name(getPrice_Type_Name());
				if (isVoid(oTier.getPricing_Status())) {
					oTier.setPricing_Status(getPricing_Status());
				}
				oTier.updateRecursive();
			}
		}
	}

	@Override
	public void deleteRecursive() {
		// Tiers go before the line. Only a list already loaded or read is walked, and new tiers
		// have no stored row to delete.
		if (qtyTierList != null && isPrimaryLine()) {
			for (YPM_Pricelist_Line oTier : qtyTierList) {
				if (!oTier.isNewRecord()) {
					oTier.deleteRecursive();
				}
			}
		}
		super.deleteRecursive();
	}

	/**
	 * Adds the quantity tiers and the item's short description when the template asks for them
	 * (a PricelistLineQuantityTierList or an Item child).
	 */
	@Override
	public YFCElement getXML(YFCDocument doc, YFCElement template, String elementName) {
		YFCElement element = super.getXML(doc, template, elementName);
		// A null template writes no tier list; a missing tier template is passed on as null.
		YFCElement tierListTmpl = template == null ? null : template.getChildElement(QTY_TIER_LIST);
		if (tierListTmpl != null) {
			YFCElement listElem = element.createChild(QTY_TIER_LIST);
			// May load the stored tiers on first use.
			for (YPM_Pricelist_Line oTier : getPricelistLineQtyTierList()) {
				listElem.appendChild(oTier.getXML(doc, tierListTmpl.getChildElement(QTY_TIER), QTY_TIER));
			}
		}
		// Written when a description was set and the template is null or has an Item child. ItemID
		// and UnitOfMeasure come from the line.
		if (itemShortDescription != null && (template == null || template.getChildElement("Item") != null)) {
			YFCElement itemElem = element.createChild("Item");
			itemElem.setAttribute("ItemID", getItem_ID());
			itemElem.setAttribute("UnitOfMeasure", getUnit_Of_Measure());
			itemElem.setAttribute("ShortDescription", itemShortDescription);
		}
		return element;
	}
}
