package com.pelmevel.ypm.business.pricetype;

import com.pelmevel.shared.dbclasses.YPM_Price_TypeDBHome;
import com.pelmevel.shared.dbclasses.YPM_Price_Type_AssociationDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Price_Type;
import com.pelmevel.shared.dbi.YPM_Price_Type_Association;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

/**
 * The price type APIs' work. Price types belong to a pricing organization; the default price type
 * (YPMConstants.YPM_DEFAULT_PRICE) is implicit and never stored.
 * <ul>
 * <li>The organization of a price type input is the pricing organization of its OrganizationCode
 * (for an item input, of OrganizationCode, else the caller's, else the item's Organization_Code),
 * else of the calling organization; an organization with no pricing organization stands for
 * itself.</li>
 * <li>A price list line's PriceTypeName must be a price type of the organization (YPM10180); with
 * the association check, of the catalog organization too (YPM10181). Item price types are those of
 * the pricing organization that the item's catalog organization also has.</li>
 * <li>A price type is found by PriceTypeKey, or OrganizationCode and PriceTypeName (YFC0002 when a
 * key finds none); Operation="Delete" removes it with its associations. Its associations are the
 * PriceTypeAssociation elements of its PriceTypeAssociationList, each found by its key and
 * removed by Operation="Delete". RefreshCache (unless "N") drops the price types the pricing cache
 * holds.</li>
 * </ul>
 */
public class YPMPriceTypeManager {

	private YPMPriceTypeManager() {
	}

	public static void getPricingOrgForCallingOrg(YFSContext ctx, YFCDocument inDoc, String apiName) {
		// Non-item input never falls back to the item's Organization_Code.
		getPricingOrgForCallingOrg(ctx, inDoc, apiName, false);
	}

	public static void getPricingOrgForCallingOrg(YFSContext ctx, YFCDocument inDoc, String apiName, boolean isItemInput) {
		YFCElement inElem = inDoc.getDocumentElement();
		String sOrg = inElem.getAttribute("OrganizationCode");
		// The order is the input's OrganizationCode, then the caller's organization, then, for
		// item input only, Organization_Code. When all are void, the input is left unchanged.
		if (YFCObject.isVoid(sOrg)) {
			sOrg = ctx.getCallingOrganizationCode();
		}
		if (YFCObject.isVoid(sOrg) && isItemInput) {
			sOrg = inElem.getAttribute("Organization_Code");
		}
		if (!YFCObject.isVoid(sOrg)) {
			// OrganizationCode on the input is overwritten with the pricing organization.
			inElem.setAttribute("OrganizationCode", getPricingOrg(ctx, sOrg));
		}
	}

	private static String getPricingOrg(YFSContext ctx, String sOrg) {
		YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(ctx, sOrg);
		// An unknown organization, or one with no pricing organization, stands for itself.
		return oOrg == null || YFCObject.isVoid(oOrg.getPricing_Organization_Code()) ? sOrg : oOrg.getPricing_Organization_Code();
	}

	private static boolean hasPriceType(YFSContext ctx, String sOrg, String sPriceTypeName) {
		// A void name and the default price always pass; neither is looked up.
		return YFCObject.isVoid(sPriceTypeName) || YPMConstants.YPM_DEFAULT_PRICE.equals(sPriceTypeName)
				|| YPMFactory.getInstance().getCache(ctx).getPriceType(ctx, null, sOrg, sPriceTypeName) != null;
	}

	public static void validatePriceTypeForPricelistLine(YFSContext ctx, String sOrgCode, YFCElement pricelistLine,
			boolean validateAssoc, String sCatOrgCode) {
		String sPriceTypeName = pricelistLine.getAttribute("PriceTypeName");
		// The association check runs only when validateAssoc is set, and only after the
		// organization check has passed.
		String sError = !hasPriceType(ctx, sOrgCode, sPriceTypeName) ? "YPM10180"
				: validateAssoc && !hasPriceType(ctx, sCatOrgCode, sPriceTypeName) ? "YPM10181" : null;
		if (sError != null) {
			YFCException yex = new YFCException(sError);
			yex.setAttribute("PriceTypeName", sPriceTypeName);
			yex.setAttribute("OrganizationCode", validateAssoc ? sCatOrgCode : sOrgCode);
			yex.setAttribute("ItemID", pricelistLine.getAttribute("ItemID"));
			throw yex;
		}
	}

	private static YPM_Price_Type getPriceType(YFSContext ctx, YFCElement inElem) {
		YPM_Price_TypeDBHome home = YPM_Price_TypeDBHome.getInstance();
		// A key that finds nothing fails; it does not fall back to lookup by name.
		if (!YFCObject.isVoid(inElem.getAttribute("PriceTypeKey"))) {
			YPM_Price_Type oPriceType = home.selectWithPK(ctx, inElem.getAttribute("PriceTypeKey"));
			if (oPriceType == null) {
				YFCException yex = new YFCException("YFC0002");
				yex.setAttribute("PriceTypeKey", inElem.getAttribute("PriceTypeKey"));
				throw yex;
			}
			return oPriceType;
		}
		return home.selectWithKey(ctx, inElem);
	}

	private static List<YPM_Price_Type_Association> getAssociations(YFSContext ctx, String sPriceTypeKey) {
		YPM_Price_Type_AssociationDBHome home = YPM_Price_Type_AssociationDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		qry.appendString(home.getColumnName("PriceTypeKey"), "=", sPriceTypeKey);
		// Integer.MAX_VALUE leaves the number of rows unlimited.
		return home.listWithWhere(ctx, qry, Integer.MAX_VALUE);
	}

	public static YFCDocument managePriceType(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx, inElem.getAttribute("RefreshCache"));
		YPM_Price_Type oPriceType = getPriceType(ctx, inElem);
		if ("Delete".equals(inElem.getAttribute("Operation"))) {
			YFCDocument outDoc = YFCDocument.createDocument(inDoc.getLocale());
			if (oPriceType != null) {
				// The associations are deleted before the price type they reference.
				for (YPM_Price_Type_Association oAssoc : getAssociations(ctx, (String) oPriceType.getAttrForXMLName("PriceTypeKey"))) {
					oAssoc.deleteRecursive();
				}
				oPriceType.deleteRecursive();
				outDoc.appendChild(oPriceType.getXML(outDoc, null));
			} else {
				// Deleting a price type that does not exist is not an error: the input is echoed
				// back.
				outDoc.appendChild(outDoc.importNode(inElem, true));
			}
			return outDoc;
		}
		if (oPriceType == null) {
			oPriceType = YPM_Price_TypeDBHome.getInstance().newEntity(ctx);
		} else {
			// An existing price type keeps its organization whatever the input says.
			inElem.setAttribute("OrganizationCode", (String) oPriceType.getAttrForXMLName("OrganizationCode"));
		}
		// Its associations are managed below, so only the price type's own attributes are read.
		oPriceType.basicReadXML(inElem);
		// The type is saved before its associations so that its key exists for them to reference.
		oPriceType.updateRecursive();
		return manageAssociations(ctx, oPriceType, inElem);
	}

	public static YFCDocument managePriceTypeAssociation(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx, inElem.getAttribute("RefreshCache"));
		YPM_Price_Type oPriceType = getPriceType(ctx, inElem);
		// Unlike managePriceType, this API never creates the price type.
		if (oPriceType == null) {
			YFCException yex = new YFCException("YFC0002");
			yex.setAttribute("PriceTypeName", inElem.getAttribute("PriceTypeName"));
			yex.setAttribute("OrganizationCode", inElem.getAttribute("OrganizationCode"));
			throw yex;
		}
		return manageAssociations(ctx, oPriceType, inElem);
	}

	/**
	 * @return The price type with its associations.
	 */
	private static YFCDocument manageAssociations(YFSContext ctx, YPM_Price_Type oPriceType, YFCElement inElem) {
		YPM_Price_Type_AssociationDBHome home = YPM_Price_Type_AssociationDBHome.getInstance();
		YFCElement listElem = inElem.getChildElement(home.getListXMLName());
		if (listElem != null) {
			for (YFCElement assocElem : listElem.getChildren(home.getXMLName())) {
				String sKey = assocElem.getAttribute("PriceTypeAssociationKey");
				// A void key, or a key that finds nothing, yields a new association rather than an
				// error.
				YPM_Price_Type_Association oAssoc = YFCObject.isVoid(sKey) ? null : home.selectWithPK(ctx, sKey);
				if ("Delete".equals(assocElem.getAttribute("Operation"))) {
					if (oAssoc != null) {
						oAssoc.deleteRecursive();
					}
					// A Delete for an association that is not found is skipped silently.
					continue;
				}
				if (oAssoc == null) {
					oAssoc = home.newEntity(ctx);
				}
				oAssoc.readXML(assocElem);
				// The key is set after readXML, so the input cannot move an association to another
				// price type.
				oAssoc.setAttrForXMLName("PriceTypeKey", (String) oPriceType.getAttrForXMLName("PriceTypeKey"));
				oAssoc.updateRecursive();
			}
		}
		YFCDocument outDoc = YFCDocument.createDocument(inElem.getOwnerDocument().getLocale());
		YFCElement outElem = oPriceType.getXML(outDoc, null);
		outDoc.appendChild(outElem);
		YFCElement outListElem = outElem.createChild(home.getListXMLName());
		// The output is read back from the database, so it lists the type's associations that were
		// not in the input and leaves out the deleted ones.
		for (YPM_Price_Type_Association oAssoc : getAssociations(ctx, (String) oPriceType.getAttrForXMLName("PriceTypeKey"))) {
			outListElem.appendChild(oAssoc.getXML(outDoc, null));
		}
		return outDoc;
	}

	/**
	 * Input &lt;Item ItemID Organization_Code UnitOfMeasure OrganizationCode/&gt;, OrganizationCode
	 * being the pricing organization.
	 */
	public static YFCDocument getItemPriceTypeList(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		String sOrg = inElem.getAttribute("OrganizationCode");
		String sCatOrg = inElem.getAttribute("Organization_Code");
		// The catalog organization is replaced by its own Catalog_Organization_Code when it has
		// one.
		if (!YFCObject.isVoid(sCatOrg)) {
			YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(ctx, sCatOrg);
			if (oOrg != null && !YFCObject.isVoid(oOrg.getCatalog_Organization_Code())) {
				sCatOrg = oOrg.getCatalog_Organization_Code();
			}
		}
		YPM_Price_TypeDBHome home = YPM_Price_TypeDBHome.getInstance();
		YFCDocument outDoc = YFCDocument.createDocument(home.getListXMLName(), inDoc.getLocale());
		YFCElement outElem = outDoc.getDocumentElement();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		qry.appendString(home.getColumnName("OrganizationCode"), "=", sOrg);
		qry.appendOrderBy(home.getColumnName("PriceTypeName"));
		for (YPM_Price_Type oPriceType : home.listWithWhere(ctx, qry, Integer.MAX_VALUE)) {
			// With no catalog organization, or one equal to the pricing organization, every type
			// is returned. Otherwise only the types the catalog organization also has are
			// returned.
			if (YFCObject.isVoid(sCatOrg) || YFCObject.equals(sCatOrg, sOrg) || hasPriceType(ctx, sCatOrg, (String) oPriceType.getAttrForXMLName("PriceTypeName"))) {
				outElem.appendChild(oPriceType.getXML(outDoc, null));
			}
		}
		return outDoc;
	}

	public static void appendDefaultPriceTypeToOutput(YFCElement listRoot) {
		// The default price type is never stored, so callers append it to list output here. Its
		// Description is its name.
		YFCElement defaultElem = listRoot.createChild(YPM_Price_TypeDBHome.getInstance().getXMLName());
		defaultElem.setAttribute("PriceTypeName", YPMConstants.YPM_DEFAULT_PRICE);
		defaultElem.setAttribute("Description", YPMConstants.YPM_DEFAULT_PRICE);
	}
}
