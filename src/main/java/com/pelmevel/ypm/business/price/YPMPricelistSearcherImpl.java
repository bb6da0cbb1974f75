package com.pelmevel.ypm.business.price;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.dblayer.YFCTransactionContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.ypm.business.price.item.priceable.YPMPriceableItem;
import com.pelmevel.ypm.business.price.item.pricing.YPMPricingItemImpl;
import com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.bizAPI.PriceListSearch;

/**
 * The price list headers assigned to a pricing input (the input of getItemPrice: organization,
 * enterprise, currency, customer, seller, pricing date): those PriceListSearch selects for it,
 * after its best match rules and the price list selection user exit, as a PricelistHeaderList
 * shaped by the getAssignedPricelistHeaderList template (every attribute without one).
 */
public class YPMPricelistSearcherImpl {

	public YFCDocument getAssignedPricelistHeaderList(YFSContext oCtx, YFCElement inElem) {
		// The context is set on the transaction context before the pricing objects are built, so
		// code reached from here that reads it gets oCtx.
		YFCTransactionContext.getInstance().set(oCtx);
		YPMPricingItemImpl pricingItem = new YPMPricingItemImpl(oCtx);
		pricingItem.readXML(inElem);
		// Selection follows the input read into pricingItem, through the item priceable.
		PriceListSearch search = new PriceListSearch(oCtx, new YPMPriceableItem(oCtx, pricingItem));

		YPM_Pricelist_HeaderDBHome home = YPM_Pricelist_HeaderDBHome.getInstance();
		YFCDocument templateDoc = YCPTemplateManager.getInstance().getAPITemplate(oCtx, "getAssignedPricelistHeaderList",
				inElem.getOwnerDocument(), null);
		// With no template, or none for the header element, headerTemplate stays null and getXML
		// is given no template.
		YFCElement headerTemplate = templateDoc == null || templateDoc.getDocumentElement() == null ? null
				: templateDoc.getDocumentElement().getChildElement(home.getXMLName());
		// The root is the header list element of the home, in the input's locale.
		YFCDocument outDoc = YFCDocument.createDocument(home.getListXMLName(), inElem.getOwnerDocument().getLocale());
		YFCElement outElem = outDoc.getDocumentElement();
		for (YPM_Pricelist_Header header : search.selectPricelistHeaderList()) {
			outElem.appendChild(header.getXML(outDoc, headerTemplate));
		}
		return outDoc;
	}
}
