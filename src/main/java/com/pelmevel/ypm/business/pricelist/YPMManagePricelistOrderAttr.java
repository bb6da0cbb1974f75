/*
 * Manages the order-attribute filter records of a price list: replacing them from an input list,
 * deleting them, copying them from one price list to another, and fetching them into an output
 * document. Replace and delete first resolve the price list header key, then delete every record
 * under it; replace then validates each input element against its attribute definition and
 * batch-inserts it. The resolved header key and organization code live in static fields that each
 * public method sets before calling its helpers. Helpers read those fields rather than taking
 * parameters, so they only work after an entry point has set them.
 */
package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YFS_AttributeDBHome;
import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Order_AttrBase;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Order_AttrDBHome;
import com.pelmevel.shared.dbi.YFS_Attribute;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Order_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.util.YFCUtils;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.customdb.YPM_Pricelist_Order_AttrImpl;

import java.util.List;
import java.util.Set;

/*************************************************************************
 * This class includes code to load, replace, delete, copy and fetch the
 * Pricelist Order Attribute records of a price list. The input document
 * carries the attributes in the following structure.
 * 	<PricelistOrderAttributeList>
 * 		<PricelistOrderAttribute/>
 * 
 *************************************************************************/
public class YPMManagePricelistOrderAttr {
	/**
	 * Element names for the attribute list and its entries; they are used when reading the input,
	 * building the output and creating copied lists.
	 */
	public final static String LIST_ELEMENT_NAME = "PricelistOrderAttributeList";
	public final static String ORDER_ATTRIBUTE = "PricelistOrderAttribute";

	/**
	 * Data type codes compared with the data type stored on the attribute definition;
	 * validateObject chooses its value rules by these.
	 */
	private final static String TEXT = "TEXT";

	private final static String BOOLEAN = "BOOLEAN";

	/**
	 * The numeric rules apply to attributes whose stored data type is DECIMAL.
	 */
	private final static String NUMERIC = "DECIMAL";

	/**
	 * Header key and organization code are kept in static fields shared by all helpers. Each
	 * public entry point sets them before any helper reads them, so helpers must only run after
	 * that point. The public entry points are synchronized on the class, so concurrent calls do
	 * not see each other's values.
	 */
	private static String sPricelistHeaderKey = "";
	private static String sOrganizationCode = "";

	/**
	 * Default domain given to an inserted record when the input element carries no domain ID.
	 */
	private static final String DOMAIN = "OrderAttribute";
	private static YFCLogCategory cat;
	static {
		cat = YFCLogCategory.instance(YPMManagePricelistOrderAttr.class);
	}

	/**
	 * Replaces or deletes the attribute records for one price list and echoes the input attribute
	 * list into outDoc. An Operation of "Delete" only removes the records; any other value removes
	 * them and then inserts the input list, so the result is always exactly the input set.
	 */
	public static synchronized YFCDocument managePricelistOrderAttr(YFSContext oCtx, YFCElement inDocElem, YFCDocument outDoc,
			String organizationCode) {
		cat.beginTimer("managePricelistOrderAttr");
		// The organization code must be set before any helper runs, because the attribute and
		// header lookups filter on it.
		sOrganizationCode = organizationCode;
		try {
			if (cat.isVerboseEnabled()) {
				cat.verbose("managePricelistOrdrAttr input");
				cat.verbose(inDocElem.getChildElement(LIST_ELEMENT_NAME).getString());
			}
			// Cleared so that a key left over from an earlier call cannot satisfy the header-key
			// check in validateObject.
			sPricelistHeaderKey = "";
			// Check the operation first as in the case of delete we want to delete the records
			// and don't bother with validation
			String sOperation = inDocElem.getAttribute("Operation");
			if (YFCObject.equals(sOperation, "Delete")) {
				manageDelete(oCtx, inDocElem);
			} else {
				// The old records are deleted before validation, so a failing element ends the
				// call after the delete has already been issued.
				beforeModify(oCtx, inDocElem);
				loadAndUpdateEntity(oCtx, inDocElem);
			}
			return afterManage(oCtx, inDocElem, outDoc);
		} catch (YFCException yex) {
			throw yex;
		} catch (Exception ex) {
			throw new YFCException(ex);
		} catch (Throwable t) {
			// Errors and other Throwables are printed and converted into a YFCException built from
			// the class name and message.
			t.printStackTrace();
			throw new YFCException(t.getClass().getName(), t.getMessage());
		} finally {
			// Ends the timer on every path, including thrown exceptions.
			cat.endTimer("managePricelistOrderAttr");
		}
	}

	/**
	 * Imports the input attribute list into outDoc. By this point, for a replace, each entry has
	 * been enriched with the attribute key, domain, group and ID taken from the database.
	 */
	private static YFCDocument afterManage(YFSContext oCtx, YFCElement inDocElem, YFCDocument outDoc) {
		// Copy the attribute list from the input element to the output document
		YFCElement outDocElem = outDoc.getDocumentElement();
		YFCElement attributeList = inDocElem.getChildElement(LIST_ELEMENT_NAME);
		YFCNode importedNode = outDocElem.importNode(attributeList);
		outDocElem.appendChild(importedNode);
		return outDoc;
	}

	/**
	 * Inserts one record per input entry under the header key resolved earlier. Each entry is
	 * validated first, and all inserts go into a single batch.
	 */
	private static void loadAndUpdateEntity(YFSContext oCtx, YFCElement inDocElem) {
		if (cat.isVerboseEnabled()) {
			cat.verbose("Loading attributes for " + sPricelistHeaderKey);
			cat.verbose("From input xml " + inDocElem.getString());
		}
		YPM_Pricelist_HeaderDBHome oPricelistHeaderDB = YPM_Pricelist_HeaderDBHome.getInstance();
		// The header row is attached to every new record along with its key.
		YPM_Pricelist_Header oPricelistHeader = oPricelistHeaderDB.selectWithPK(oCtx, sPricelistHeaderKey);

		YPM_Pricelist_Order_AttrDBHome oPricelistOrderAttrDB = YPM_Pricelist_Order_AttrDBHome.getInstance();

		YFCElement attributeList = inDocElem.getChildElement(LIST_ELEMENT_NAME);
		if (cat.isVerboseEnabled()) {
			cat.verbose("Attribute list element: \r\n" + attributeList.getString());
		}
		YFCIterable<YFCElement> iAttributes = attributeList.getChildren(ORDER_ATTRIBUTE);
		// If there are no entries, nothing is inserted and the batch is never executed.
		if (null == iAttributes)
			return;
		while (iAttributes.hasNext()) {
			YFCElement attributeElem = iAttributes.next();
			// Validation also writes the canonical attribute key, domain, group and ID onto the
			// element; setAttributes on the next lines then picks these up.
			validateObject(oCtx, attributeElem);
			YPM_Pricelist_Order_AttrBase aInputAttribute = new YPM_Pricelist_Order_AttrBase();
			aInputAttribute.setAttributes(attributeElem);
			// The resolved header key overrides any PricelistHeaderKey carried on the element.
			aInputAttribute.setPricelist_Header_Key(sPricelistHeaderKey);
			aInputAttribute.setPricelist_Header(oPricelistHeader);
			if (YFCUtils.isVoid(aInputAttribute.getOrder_Attribute_Domain_ID())) {
				aInputAttribute.setOrder_Attribute_Domain_ID(DOMAIN);
			}
			// Copies the record's identifying fields back onto the element so that the echoed
			// output shows the values actually stored.
			populateElement(attributeElem, aInputAttribute);
			if (cat.isVerboseEnabled()) {
				Double max = aInputAttribute.getOrder_Attribute_Max_Value();
				if (max == null) {
					cat.verbose("Adding " + aInputAttribute.getOrder_Attribute_ID() + " with filter "
							+ aInputAttribute.getOrder_Attribute_Text_Value()
							+ aInputAttribute.getOrder_Attribute_Number_Value()
							+ aInputAttribute.getOrder_Attribute_Boolean_Value());
				} else
					cat.verbose(aInputAttribute.getOrder_Attribute_Min_Value() + " <= value < "
							+ aInputAttribute.getOrder_Attribute_Max_Value() + ".");
			}
			// If a later element fails validation, the exception skips executeBatch below, so none
			// of the queued inserts from this call are run here.
			oPricelistOrderAttrDB.addToBatchForInsert(oCtx, aInputAttribute);
		}
		oPricelistOrderAttrDB.executeBatch(oCtx);
	}

	private static void populateElement(YFCElement attributeElem, YPM_Pricelist_Order_AttrBase aInputAttribute) {
		attributeElem.setAttribute("AttributeKey", aInputAttribute.getAttribute_Key());
		attributeElem.setAttribute("OrderAttributeGroupID", aInputAttribute.getOrder_Attribute_Group_ID());
		attributeElem.setAttribute("OrderAttributeDomainID", aInputAttribute.getOrder_Attribute_Domain_ID());
		attributeElem.setAttribute("OrderAttributeID", aInputAttribute.getOrder_Attribute_ID());
	}

	/**
	 * Checks the required identifiers, looks up the attribute definition, then applies the value
	 * rules for its data type. Within each group of checks, a later failure replaces the earlier
	 * exception, so the thrown error names the last missing field found.
	 */
	private static void validateObject(YFSContext oCtx, YFCElement aInputAttribute) {
		YFCException ex = null;
		// The header key may come either from the element or from the key resolved earlier; only
		// both being void is an error.
		if (YFCCommon.isVoid(aInputAttribute.getAttribute("PricelistHeaderKey")))
			if (YFCCommon.isVoid(sPricelistHeaderKey)) {
				ex = new YFCException("YPM10000");
				ex.setAttribute("PricelistHeaderKey", null);
			}
		if (YFCCommon.isVoid(aInputAttribute.getAttribute("GroupId"))) {
			ex = new YFCException("YPM10000");
			ex.setAttribute("GroupId", null);
		}

		// With an AttributeKey, the definition is fetched by primary key, so domain, ID and group
		// are only required when no key is given.
		if (YFCCommon.isVoid(aInputAttribute.getAttribute("AttributeKey"))) {
			if (YFCCommon.isVoid(aInputAttribute.getAttribute("OrderAttributeDomainID"))) {
				ex = new YFCException("YPM10000");
				ex.setAttribute("OrderAttributeDomainID", null);
			}
			if (YFCCommon.isVoid(aInputAttribute.getAttribute("OrderAttributeID"))) {
				ex = new YFCException("YPM10000");
				ex.setAttribute("OrderAttributeID", null);
			}
			if (YFCCommon.isVoid(aInputAttribute.getAttribute("OrderAttributeGroupID"))) {
				ex = new YFCException("YPM10000");
				ex.setAttribute("OrderAttributeGroupID", null);
			}
		}

		if (null != ex) {
			cat.log(ex.getLastErrorCode(), ex);
			throw ex;
		}
		// Throws YFS10001 when no definition matches; otherwise it returns the stored data type.
		String attributeType = getAttributeType(oCtx, aInputAttribute);

		String attributeId = aInputAttribute.getAttribute("OrderAttributeID");
		String textValue = aInputAttribute.getAttribute("OrderAttributeTextValue");
		String booleanValue = aInputAttribute.getAttribute("OrderAttributeBooleanValue");
		Double numberValue = aInputAttribute.hasAttribute("OrderAttributeNumberValue")
				? aInputAttribute.getDoubleAttribute("OrderAttributeNumberValue")
				: null;
		Double minValue = aInputAttribute.hasAttribute("OrderAttributeMinValue")
				? aInputAttribute.getDoubleAttribute("OrderAttributeMinValue")
				: null;
		Double maxValue = aInputAttribute.hasAttribute("OrderAttributeMaxValue")
				? aInputAttribute.getDoubleAttribute("OrderAttributeMaxValue")
				: null;
		if (ex == null) {
			// Example: a TEXT attribute with OrderAttributeTextValue="Gold" passes; adding
			// OrderAttributeBooleanValue="Y" gives YPM10207; giving no text value gives YPM10000.
			switch (attributeType) {
			case TEXT:
				if (!YFCCommon.isVoid(booleanValue) || !YFCCommon.isVoid(numberValue) || !YFCCommon.isVoid(minValue)
						|| !YFCCommon.isVoid(maxValue)) {
					ex = new YFCException("YPM10207");
					ex.setAttribute("OrderAttributeID", attributeId);
				} else if (YFCCommon.isVoid(textValue)) {
					ex = new YFCException("YPM10000");
					ex.setAttribute("OrderAttributeID", attributeId);
				}
				break;
			case BOOLEAN:
				if (!YFCCommon.isVoid(textValue) || !YFCCommon.isVoid(numberValue) || !YFCCommon.isVoid(minValue)
						|| !YFCCommon.isVoid(maxValue)) {
					ex = new YFCException("YPM10207");
					ex.setAttribute("OrderAttributeID", attributeId);
				} else if (YFCCommon.isVoid(booleanValue)) {
					ex = new YFCException("YPM10000");
					ex.setAttribute("OrderAttributeID", attributeId);
				} else if (!YFCCommon.equalsIgnoreCase("Y", booleanValue)
						&& !YFCCommon.equalsIgnoreCase("N", booleanValue)) {
					ex = new YFCException("YPM10207");
					ex.setAttribute("OrderAttributeID", attributeId);
				}
				break;
			case NUMERIC:
				if (!YFCCommon.isVoid(booleanValue) || !YFCCommon.isVoid(textValue)) {
					ex = new YFCException("YPM10207");
					ex.setAttribute("OrderAttributeID", attributeId);
				} else if (!YFCCommon.isVoid(numberValue)) {
					if (!YFCCommon.isVoid(minValue) || !YFCCommon.isVoid(maxValue)) {
						ex = new YFCException("YPM10206");
						ex.setAttribute("OrderAttributeID", attributeId);
						ex.setAttribute("OrderAttributeNumberValue", String.valueOf(numberValue));
						ex.setAttribute("OrderAttributeMinValue", String.valueOf(minValue));
						ex.setAttribute("OrderAttributeMaxValue", String.valueOf(maxValue));
					}
				} else if (!YFCCommon.isVoid(minValue) && !YFCCommon.isVoid(maxValue)) {
					if (!YFCCommon.isVoid(minValue) && !YFCCommon.isVoid(maxValue)) {
						// The range must be non-empty. Min=10 with Max=5, or Min=5 with Max=5,
						// gives YPM10202, while Min=5 with Max=10 passes.
						if (minValue >= maxValue) {
							ex = new YFCException("YPM10202");
							ex.setAttribute("OrderAttributeMinValue", String.valueOf(minValue));
							ex.setAttribute("OrderAttributeMaxValue", String.valueOf(maxValue));
						}
					} else {
						ex = new YFCException("YPM10206");
						ex.setAttribute("OrderAttributeID", attributeId);
					}
				} else {
					// Without a number value both range bounds are required
					ex = new YFCException("YPM10206");
					ex.setAttribute("OrderAttributeID", attributeId);
					ex.setAttribute("OrderAttributeNumberValue", "");
					ex.setAttribute("OrderAttributeMinValue", String.valueOf(minValue));
					ex.setAttribute("OrderAttributeMaxValue", String.valueOf(maxValue));
				}

				break;
			// Any other stored data type is rejected, and the exception reports that type.
			default:
				ex = new YFCException("YPM10207");
				ex.setAttribute("OrderAttributeID", attributeId);
				ex.setAttribute("DataType", attributeType);
			}
		}
		if (null != ex) {
			cat.log(ex.getLastErrorCode(), ex);
			throw ex;
		}
	}

	/**
	 * Finds the attribute definition by AttributeKey when the element has one. Otherwise it
	 * matches attribute ID, group ID, domain ID and the current organization code. It then
	 * overwrites the element's identifying fields with the stored values.
	 */
	private static String getAttributeType(YFSContext oCtx, YFCElement aInputAttribute) {
		YFS_Attribute attribute = null;
		// The check uses hasAttribute, so an AttributeKey present but empty still takes the
		// primary-key branch.
		if (!aInputAttribute.hasAttribute("AttributeKey")) {
			YFS_AttributeDBHome attributeDB = YFS_AttributeDBHome.getInstance();

			PLTQueryBuilder plt = new PLTQueryBuilder();
			plt.appendString(YFS_AttributeDBHome.getInstance().getColumnName("AttributeID"), "=",
					aInputAttribute.getAttribute("OrderAttributeID"));
			plt.appendAND().appendString(YFS_AttributeDBHome.getInstance().getColumnName("AttributeGroupID"), "=",
					aInputAttribute.getAttribute("OrderAttributeGroupID"));
			plt.appendAND().appendString(YFS_AttributeDBHome.getInstance().getColumnName("AttributeDomainID"), "=",
					aInputAttribute.getAttribute("OrderAttributeDomainID"));
			plt.appendAND().appendString(YFS_AttributeDBHome.getInstance().getColumnName("OrganizationCode"), "=",
					sOrganizationCode);
			attribute = attributeDB.selectWithWhere(oCtx, plt);
		} else
			attribute = YFS_AttributeDBHome.getInstance().selectWithPK(oCtx,
					aInputAttribute.getAttribute("AttributeKey"));
		if (attribute != null) {
			aInputAttribute.setAttribute("AttributeKey", attribute.getAttribute_Key());
			aInputAttribute.setAttribute("OrderAttributeDomainID", attribute.getAttribute_Domain_ID());
			aInputAttribute.setAttribute("OrderAttributeGroupID", attribute.getAttribute_Group_ID());
			aInputAttribute.setAttribute("OrderAttributeID", attribute.getAttribute_ID());
			return attribute.getData_Type();
		} else {
			YFCException ex = new YFCException("YFS10001");
			ex.setAttribute("AttributeID", aInputAttribute.getAttribute("OrderAttributeID"));
			throw ex;
		}
	}

	/**
	 * There are some things we need to do at the point of entry to the loading attribute list
	 * 
	 * @param oCtx
	 * @param inDocElem
	 */
	private static void beforeModify(YFSContext oCtx, YFCElement inDocElem) {
		resetPriceListFilters(oCtx, inDocElem);
	}

	private static void manageDelete(YFSContext oCtx, YFCElement inDocElem) {
		resetPriceListFilters(oCtx, inDocElem);
	}

	/**
	 * We need to delete all Pricelist Order Attributes for the Price List before loading
	 * 
	 * @param oCtx
	 * @param inDocElem
	 */
	private static void resetPriceListFilters(YFSContext oCtx, YFCElement inDocElem) {
		getPricelistHeaderKey(inDocElem, oCtx);
		YPM_Pricelist_Order_AttrDBHome oPricelistOrderAttrDB = YPM_Pricelist_Order_AttrDBHome.getInstance();
		PLTQueryBuilder plt = new PLTQueryBuilder();
		cat.verbose("Removing records for Price List Header Key " + sPricelistHeaderKey);
		plt.appendString(oPricelistOrderAttrDB.getColumnName("PricelistHeaderKey"), "=", sPricelistHeaderKey);

		oPricelistOrderAttrDB.deleteWithWhere(oCtx, plt);
	}

	/**
	 * Looks up a header key by organization code (from the shared field), price list name and
	 * seller. When no seller is given, it uses the organization's pricing organization code.
	 */
	private static String getPricelistHeaderKey(YFSContext oCtx, String sPricelistName, String sSellerOrganizationCode) {
		PLTQueryBuilder plt = new PLTQueryBuilder();
		YPM_Pricelist_HeaderDBHome oPricelistHeaderDB = YPM_Pricelist_HeaderDBHome.getInstance();
		plt.appendString(oPricelistHeaderDB.getColumnName("OrganizationCode"), "=", sOrganizationCode);
		plt.appendAND();
		plt.appendString(oPricelistHeaderDB.getColumnName("PricelistName"), "=", sPricelistName);
		plt.appendAND();
		if (YFCCommon.isVoid(sSellerOrganizationCode))
			sSellerOrganizationCode = getSellerOrganizationCode(oCtx);

		plt.appendString(oPricelistHeaderDB.getColumnName("SellerOrganizationCode"), "=", sSellerOrganizationCode);

		return oPricelistHeaderDB.selectWithWhere(oCtx, plt).getPricelist_Header_Key();
	}

	/**
	 * Reads the pricing organization code of the organization in sOrganizationCode.
	 */
	private static String getSellerOrganizationCode(YFSContext oCtx) {
		YFS_OrganizationDBHome oOrganizationDBHome = YFS_OrganizationDBHome.getInstance();
		PLTQueryBuilder plt = new PLTQueryBuilder();
		plt.appendString(oOrganizationDBHome.getColumnName("OrganizationCode"), "=", sOrganizationCode);

		return oOrganizationDBHome.selectWithWhere(oCtx, plt).getPricing_Organization_Code();
	}

	/**
	 * Copies every order attribute of the source price list to the destination whose key is on
	 * outDoc's root element, inserting them in one batch. When a template is given, it also
	 * returns a list element holding one entry per copy, showing the template's attributes.
	 */
	public static synchronized YFCElement copyPricelistAttributes(YFSContext oCtx, YFCElement copyPL, YFCDocument outDoc,
			YFCElement template, String organizationCode) {

		// The destination header must already exist with its key on outDoc's root, because each
		// copy is re-pointed to that key.
		String sDestinationPricelistKey = outDoc.getDocumentElement()
				.getAttribute("PricelistHeaderKey");
		sOrganizationCode = organizationCode;

		List<YPM_Pricelist_Order_Attr> lSourceAttributes = getAttributesForPriceList(oCtx, copyPL);
		YPM_Pricelist_Order_AttrDBHome pricelistOrderAttrDBHome = YPM_Pricelist_Order_AttrDBHome.getInstance();
		YFCElement attributeList = null;
		// The list element is only created when there is something to copy; with no source records
		// the method returns null.
		if (lSourceAttributes.size() > 0)
			attributeList = YFCDocument.createDocument(LIST_ELEMENT_NAME).getDocumentElement();

		for (YPM_Pricelist_Order_Attr sourceAttr : lSourceAttributes) {
			// Each copy is re-pointed to the destination header before it is queued, so the source
			// price list's rows are left as they are.
			YPM_Pricelist_Order_Attr destAttr = YPM_Pricelist_Order_AttrImpl.copyAttribute(oCtx, sourceAttr);
			destAttr.setPricelist_Header_Key(sDestinationPricelistKey);
			pricelistOrderAttrDBHome.addToBatchForInsert(oCtx, destAttr);
			if (template != null) {
				YFCElement populated = YPMManagePricelistOrderAttr.populateAttributeElement(destAttr, template);
				YFCNode importedNode = attributeList.importNode(populated);
				attributeList.appendChild(importedNode);
			}
		}
		pricelistOrderAttrDBHome.executeBatch(oCtx);
		return attributeList;
	}

	/**
	 * Builds a PricelistOrderAttribute element holding only the attribute names listed on the
	 * template, each set to the record's value for that XML name. Names whose value is null are
	 * left out, and a NullPointerException makes the method return null.
	 */
	private static YFCElement populateAttributeElement(YPM_Pricelist_Order_Attr sourceAttr, YFCElement templateElem) {
		YFCElement attribute = YFCDocument.createDocument(ORDER_ATTRIBUTE).getDocumentElement();
		try {
			Set<String> xmlNames = templateElem.getAttributes(false).keySet();
			for (String name : xmlNames) {
				if (sourceAttr.getAttrForXMLName(name) != null) {
					// The cast to Object picks String.valueOf(Object), so numbers and other values
					// are written in their toString form.
					attribute.setAttribute(name, String.valueOf((Object) sourceAttr.getAttrForXMLName(name)));
				}
			}
		} catch (NullPointerException e) {
			return null;
		}
		return attribute;
	}

	/**
	 * Lists the order attributes of the price list named under CopyFromPricelistHeader. The key is
	 * used if present; otherwise the header is found by name and the seller code on the outer
	 * element.
	 */
	public static synchronized List<YPM_Pricelist_Order_Attr> getAttributesForPriceList(YFSContext oCtx, YFCElement copyFromPL) {
		String fromPricelistHeaderKey = copyFromPL.getChildElement("CopyFromPricelistHeader")
				.getAttribute("PricelistHeaderKey");
		if (YFCUtils.isVoid(fromPricelistHeaderKey)) {
			String name = copyFromPL.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistName");
			String seller = copyFromPL.getAttribute("SellerOrganizationCode");
			// This lookup filters on sOrganizationCode, so callers must set that field first, as
			// copyPricelistAttributes does.
			fromPricelistHeaderKey = getPricelistHeaderKey(oCtx, name, seller);
		}
		PLTQueryBuilder plt = new PLTQueryBuilder();
		plt.appendString(YPM_Pricelist_Order_AttrDBHome.getInstance().getColumnName("PricelistHeaderKey"), "=",
				fromPricelistHeaderKey);
		return YPM_Pricelist_Order_AttrDBHome.getInstance().listWithWhere(oCtx, plt,
				1000);
	}

	/**
	 * Fetches the stored attributes of a price list and, when a template is given and records
	 * exist, appends them to outDoc as a PricelistOrderAttributeList. Otherwise outDoc is returned
	 * unchanged.
	 */
	public static synchronized YFCDocument fetchAttributes(YFSContext ctx, YFCElement inDocElem, YFCDocument outDoc,
			YFCElement template, String organizationCode) {

		sOrganizationCode = organizationCode;
		// A header key already on outDoc's root takes priority over any key or name in the input.
		sPricelistHeaderKey = outDoc.getDocumentElement().getAttribute("PricelistHeaderKey");
		if (YFCUtils.isVoid(sPricelistHeaderKey)) {
			// This fallback may replace sOrganizationCode with the input's OrganizationCode when
			// the input names the price list instead of giving its key.
			getPricelistHeaderKey(inDocElem, ctx);
		}
		List<YPM_Pricelist_Order_Attr> orderAttributes = getAttributesForPricelist(ctx);
		if (template != null && orderAttributes != null && orderAttributes.size() > 0) {
			YFCElement attributeList = outDoc.createElement(LIST_ELEMENT_NAME);
			for (YPM_Pricelist_Order_Attr orderAttribute : orderAttributes) {
				YFCElement attribute = YPMManagePricelistOrderAttr.populateAttributeElement(orderAttribute, template);
				YFCNode importedNode = attributeList.importNode(attribute);
				attributeList.appendChild(importedNode);
			}
			YFCElement outDocElem = outDoc.getDocumentElement();
			YFCNode importedNode = outDocElem.importNode(attributeList);
			outDocElem.appendChild(importedNode);
		}
		return outDoc;
	}

	/**
	 * Sets sPricelistHeaderKey from the input element's key. Failing that, it resolves the key by
	 * name, taking the organization code from the input, which overwrites the shared organization
	 * code for the rest of the call.
	 */
	private static void getPricelistHeaderKey(YFCElement inDocElem, YFSContext oCtx) {
		sPricelistHeaderKey = inDocElem.getAttribute("PricelistHeaderKey");
		if (YFCCommon.isVoid(sPricelistHeaderKey)) {
			String sPricelistName = inDocElem.getAttribute("PricelistName");
			sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
			String sSellerOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
			sPricelistHeaderKey = getPricelistHeaderKey(oCtx, sPricelistName, sSellerOrganizationCode);
		}
	}

	/**
	 * Lists the order-attribute records for the header key held in the shared field;
	 * fetchAttributes sets that field before calling this.
	 */
	private static List<YPM_Pricelist_Order_Attr> getAttributesForPricelist(YFSContext ctx) {
		YPM_Pricelist_Order_AttrDBHome attrDBHome = YPM_Pricelist_Order_AttrDBHome.getInstance();
		PLTQueryBuilder plt = new PLTQueryBuilder();
		plt.appendString(attrDBHome.getColumnName("PricelistHeaderKey"), "=", sPricelistHeaderKey);
		return attrDBHome.listWithWhere(ctx, plt, 1000);
	}
}
