package com.pelmevel.ypm.api;

import com.pelmevel.shared.dbclasses.YPM_CouponDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.ycp.core.YCPEntityApi;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCIterable;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.dom.YFCNode;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.log.YFCLogManager;
import com.pelmevel.yfc.log.YFCLogUtil;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.ypm.business.coupon.gen.YPMCouponCodeManager;
import com.pelmevel.ypm.business.coupon.gen.YPMManageCouponCharacterSet;
import com.pelmevel.ypm.business.coupon.gen.YPMManageCouponPolicy;
import com.pelmevel.ypm.business.price.YPMGetApplicablePricingRulesImpl;
import com.pelmevel.ypm.business.price.YPMItemPricerImpl;
import com.pelmevel.ypm.business.price.YPMLowestItemPricerImpl;
import com.pelmevel.ypm.business.price.YPMOrderPricerImpl;
import com.pelmevel.ypm.business.price.YPMPricelistSearcherImpl;
import com.pelmevel.ypm.business.price.coupon.pricing.YPMValidateCoupon;
import com.pelmevel.ypm.business.pricelist.YPMCopyPricelistAssignment;
import com.pelmevel.ypm.business.pricelist.YPMDeletePricelistAssignmentList;
import com.pelmevel.ypm.business.pricelist.YPMDeletePricelistSellerAssignmentList;
import com.pelmevel.ypm.business.pricelist.YPMGetPricelistLineForItem;
import com.pelmevel.ypm.business.pricelist.YPMManagePricelistAssignment;
import com.pelmevel.ypm.business.pricelist.YPMManagePricelistLine;
import com.pelmevel.ypm.business.pricelist.YPMManagePricelistLineAttr;
import com.pelmevel.ypm.business.pricelist.YPMManagePricelistOrderAttr;
import com.pelmevel.ypm.business.pricelist.YPMManagePricelistSellerAssignment;
import com.pelmevel.ypm.business.pricelist.YPMMassManagePricelistLine;
import com.pelmevel.ypm.business.pricetype.YPMPriceTypeManager;
import com.pelmevel.ypm.business.pricingRule.YPMDeletePricingRuleAssignmentList;
import com.pelmevel.ypm.business.pricingRule.YPMDeletePricingRuleSellerAssignmentList;
import com.pelmevel.ypm.business.pricingRule.YPMManagePricingRule;
import com.pelmevel.ypm.business.pricingRule.YPMManagePricingRuleAssignment;
import com.pelmevel.ypm.business.pricingRule.YPMManagePricingRuleSellerAssignment;
import com.pelmevel.ypm.business.pricingRule.manage.YPMManagePricingRuleOrderAttr;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.Iterator;

import org.w3c.dom.Document;

/*
 * @About
 *    
 * This is the java side implementation for the apis
 *    
 */

public class YPMApiImpl {

	/**
	 * The verbose parameter log in every method is built as "Parameters:<environment>:<input
	 * document>" from these two constants.
	 */
	private static final String PARAMETERS = "Parameters";
	private static final String COLON = ":";

	// The YFCLogCategory object to be used for logging in this class
	private static YFCLogCategory cat = YFCLogCategory.instance(YPMApiImpl.class);

	/**
	 * This method will be used to manage pricelist header.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document managePricelistHeader(YFSEnvironment oEnv, Document docInput) {
		// The timer started here is ended in the finally block, so it is closed on every path out,
		// including validation exceptions.
		cat.beginTimer("managePricelistHeader");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			// The environment passed in must be a YFSContext; any other implementation fails here
			// with a ClassCastException before any input is read.
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// The root element must be named with the pricelist header XML name. A null document,
			// a missing root or any other root name is rejected with YCP0073 before anything else
			// happens.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_HeaderDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCElement inDocElem = inDoc.getDocumentElement();

			// A header with no PricelistHeaderKey must carry both PricelistName and
			// OrganizationCode to be identified. If either is void, YPM10001 is thrown with all
			// three values attached, so the caller sees which one was missing.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))) {
				if (YFCObject.isVoid(inDocElem.getAttribute("PricelistName")) ||
					YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))){
					YFCException yex = new YFCException("YPM10001");
					yex.setAttribute("PricelistName", inDocElem.getAttribute("PricelistName"));
					yex.setAttribute("OrganizationCode", inDocElem.getAttribute("OrganizationCode"));
					yex.setAttribute("PricelistHeaderKey", inDocElem.getAttribute("PricelistHeaderKey"));
					throw(yex);
				}
			}
			
			// This runs only after the check above has passed. For a keyless header,
			// OrganizationCode is then known to be present, and a void SellerOrganizationCode
			// defaults to it. For example, OrganizationCode="A" with no seller gives
			// SellerOrganizationCode="A". A header given by key keeps its seller value as sent.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))){
				if (YFCObject.isVoid(inDocElem.getAttribute("SellerOrganizationCode"))){
					inDocElem.setAttribute("SellerOrganizationCode", inDocElem.getAttribute("OrganizationCode"));
				}
			}

			// The RefreshCache attribute from the input is applied to the pricing cache before the
			// entity call, so the write below runs under the requested refresh setting.
			YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx,
					inDoc.getDocumentElement().getAttribute("RefreshCache"));
			YCPTemplateManager.getInstance()
					.setEntityTemplate(ctx, "managePricelistHeader", inDoc,
							"managePricelistHeader");
			// A null element is passed as the template, so the output shape comes from the entity
			// template registered just above.
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"managePricelistHeader", inDoc, (YFCElement) null);
			
			YFCDataBuf yDataBuf = new YFCDataBuf();
			
			// The organization that decides the order-attribute rule is resolved in a fixed order,
			// and the first non-void value wins. The order is: the context organization, the input
			// OrganizationCode, the output OrganizationCode, the input SellerOrganizationCode, the
			// output SellerOrganizationCode, and finally the stored header's organization looked
			// up by key. Moving a step changes which organization's rules apply.
			String sOrganizationCode = ctx.getOrganizationCode();
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("SellerOrganizationCode");
			}
			// This is the last resort, a database read by PricelistHeaderKey. If no row is found,
			// the code stays void and the rule lookup below runs with a void
			// CallingOrganizationCode.
			if(YFCCommon.isVoid(sOrganizationCode)) {
				YPM_Pricelist_Header plH = YPM_Pricelist_HeaderDBHome.getInstance().selectWithPK(ctx, inDocElem.getAttribute("PricelistHeaderKey"));
				if(null != plH){
					sOrganizationCode = plH.getOrganization_Code();
				}
			}
			
			yDataBuf.append("CallingOrganizationCode", sOrganizationCode);
			
			// Order-attribute filters are processed only when the PRICING rule
			// USE_ORDER_ATTR_FILTERS equals "Y", compared case-insensitively, for the resolved
			// organization. The input must also carry a PricelistOrderAttributeList. Otherwise the
			// output of the header call is returned unchanged.
			if(YFCCommon.equals(YFSRuleManager.getSystemRules(ctx, yDataBuf,
					"PRICING", "USE_ORDER_ATTR_FILTERS"), "Y", true)){ //Check the order Attribute rule
				YFCElement listElement= inDocElem.getChildElement("PricelistOrderAttributeList");
				if(null !=listElement){
					// The order-attribute step may replace outDoc, so the returned document is the
					// one it hands back.
					outDoc = YPMManagePricelistOrderAttr.managePricelistOrderAttr(ctx, inDocElem, outDoc, sOrganizationCode);
				}
			}

			
			// A void output document gives a null result instead of an exception.
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePricelistHeader");
		}
	}

	/**
	 * This method will be used to retrieve pricelist header details.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricelistHeaderDetails(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block, so it closes even when validation throws.
		cat.beginTimer("getPricelistHeaderDetails");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// The root must be named with the pricelist header XML name; anything else is rejected
			// with YCP0073.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_HeaderDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCElement inDocElem = inDoc.getDocumentElement();

			// The identification rule is the same as in managePricelistHeader. Without a key, both
			// PricelistName and OrganizationCode are required, or YPM10001 is thrown.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))) {
				if (YFCObject.isVoid(inDocElem.getAttribute("PricelistName")) ||
					YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))){
					YFCException yex = new YFCException("YPM10001");
					yex.setAttribute("PricelistName", inDocElem.getAttribute("PricelistName"));
					yex.setAttribute("OrganizationCode", inDocElem.getAttribute("OrganizationCode"));
					yex.setAttribute("PricelistHeaderKey", inDocElem.getAttribute("PricelistHeaderKey"));
					throw(yex);
				}
			}
			
			// For a keyless lookup, a void SellerOrganizationCode is filled from OrganizationCode
			// before the read, so the lookup matches on the same seller the header was created
			// with by default.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))){
				if (YFCObject.isVoid(inDocElem.getAttribute("SellerOrganizationCode"))){
					inDocElem.setAttribute("SellerOrganizationCode", inDocElem.getAttribute("OrganizationCode"));
				}
			}	

			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricelistHeaderDetails", inDoc, "getPricelistHeader");
			// The API template is fetched separately from the entity template because its
			// PricelistOrderAttributeList part is needed below to decide whether order attributes
			// are fetched at all.
			YFCDocument templateDoc = YCPTemplateManager.getInstance()
					.getAPITemplate(ctx, "getPricelistHeaderDetails", inDoc,
							null);
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"getPricelistHeader", inDoc, (YFCElement) null);

			// A missing header is reported as YFC0002 with the input XML attached, never as a null
			// result.
			if (outDoc == null) {
				throw new YFCException("YFC0002", inDocElem.getString());
			}
			
			YFCDataBuf yDataBuf = new YFCDataBuf();
			
			// The order-attribute template stays null unless the API template has a
			// PricelistOrderAttributeList with a PricelistOrderAttribute child.
			YFCElement orderAttributeTemplate= null;
			YFCElement tempElem = templateDoc == null ? null : templateDoc.getDocumentElement();
			if(null != tempElem){
				YFCElement listElem = tempElem.getChildElement("PricelistOrderAttributeList");
				if(null != listElem){
					orderAttributeTemplate = listElem.getChildElement("PricelistOrderAttribute");
				}
			}
			
			// The organization is resolved in the same order as in managePricelistHeader: context,
			// input, output, input seller, output seller, then the stored header by key.
			String sOrganizationCode = ctx.getOrganizationCode();
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				YPM_Pricelist_Header plH = YPM_Pricelist_HeaderDBHome.getInstance().selectWithPK(ctx, inDocElem.getAttribute("PricelistHeaderKey"));
				if(null != plH){
					sOrganizationCode = plH.getOrganization_Code();
				}
			}
			
			yDataBuf.append("CallingOrganizationCode", sOrganizationCode);
			
			// Attributes are fetched only when the rule is "Y" (case-insensitive) and the caller's
			// template asks for PricelistOrderAttribute. A template without that element skips the
			// extra work even when the rule is on.
			if (YFCCommon.equals(YFSRuleManager.getSystemRules(ctx, yDataBuf,
					"PRICING", "USE_ORDER_ATTR_FILTERS"), "Y", true) && orderAttributeTemplate != null ) { // Check the order Attribute rule
				
				outDoc = YPMManagePricelistOrderAttr.fetchAttributes(ctx, inDocElem, outDoc, orderAttributeTemplate, sOrganizationCode);
				  
			}

			
			// outDoc is known to be non-null here because of the check above.
			return outDoc.getDocument();
		} finally {
			cat.endTimer("getPricelistHeaderDetails");
		}
	}

	/**
	 * This method will be used to get pricelist header list.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricelistHeaderList(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricelistHeaderList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// The root must be named with the pricelist header XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_HeaderDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricelistHeaderList", inDoc, "listPricelistHeader");
			// The list entity template set just above decides the output shape, since a null
			// template element is passed here.
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"listPricelistHeader", inDoc, (YFCElement) null);
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricelistHeaderList");
		}
	}

	/**
	 * This method will be used to manage pricelist assignment.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document managePricelistAssignment(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePricelistAssignment");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricelist assignment XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// The cache refresh flag from the input is applied before the assignment is written.
			YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx,
					inDoc.getDocumentElement().getAttribute("RefreshCache"));
			YFCDocument outDoc = YPMManagePricelistAssignment.getInstance()
					.manageEntity(ctx, inDoc.getDocumentElement());

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePricelistAssignment");
		}
	}

	/**
	 * This method is used to manage pricelist assignment for seller organizations.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document managePricelistSellerAssignment(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePricelistSellerAssignment");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricelist seller assignment XML name, or YCP0073 is
			// thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_Seller_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// The cache refresh flag is applied before the seller assignment is written.
			YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx,
					inDoc.getDocumentElement().getAttribute("RefreshCache"));
			YFCDocument outDoc = YPMManagePricelistSellerAssignment
					.getInstance().manageEntity(ctx, inDoc.getDocumentElement());

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePricelistSellerAssignment");
		}
	}

	/**
	 * Gets a list of pricelist assignment.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricelistAssignmentList(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricelistAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			
			YFCElement header = inDoc.getDocumentElement().getChildElement("PricelistHeader");

			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// When the nested PricelistHeader filter gives OrganizationCode but no
			// SellerOrganizationCode, the seller is set to that organization. This matches the
			// default applied when headers are created. If OrganizationCode is void too, nothing
			// is filled.
			if(!YFCObject.isVoid(header)) {
				if(YFCObject.isVoid(header.getAttribute("SellerOrganizationCode")) && !YFCObject.isVoid(header.getAttribute("OrganizationCode"))) {
					header.setAttribute("SellerOrganizationCode", header.getAttribute("OrganizationCode"));
				}
			}
			
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricelistAssignmentList", inDoc,
					"listPricelistAssignment");
			// The output shape comes from the list entity template registered just above.
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"listPricelistAssignment", inDoc, (YFCElement) null);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricelistAssignmentList");
		}
	}

	/**
	 * Gets a list of pricelist assignment for seller organizations.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricelistSellerAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricelistSellerAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			
			YFCElement header = inDoc.getDocumentElement().getChildElement("PricelistHeader");

			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_Seller_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// The same seller default as in getPricelistAssignmentList applies to the nested
			// PricelistHeader filter. It is filled only when OrganizationCode is present.
			if(!YFCObject.isVoid(header)) {
				if(YFCObject.isVoid(header.getAttribute("SellerOrganizationCode")) && !YFCObject.isVoid(header.getAttribute("OrganizationCode"))) {
					header.setAttribute("SellerOrganizationCode", header.getAttribute("OrganizationCode"));
				}
			}
			
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricelistSellerAssignmentList", inDoc,
					"listPricelistSellerAssignment");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"listPricelistSellerAssignment", inDoc, (YFCElement) null);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricelistSellerAssignmentList");
		}
	}

	/**
	 * Deletes assignment for pricelist assignment.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document deletePricelistAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("deletePricelistAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricelist assignment XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCDocument outDoc = YPMDeletePricelistAssignmentList
					.getInstance().execute(ctx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("deletePricelistAssignmentList");
		}
	}

	/**
	 * Deletes assignment for pricelist assignment list for seller organizations.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document deletePricelistSellerAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("deletePricelistSellerAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricelist seller assignment XML name, or YCP0073 is
			// thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_Seller_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCDocument outDoc = YPMDeletePricelistSellerAssignmentList
					.getInstance().execute(ctx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("deletePricelistSellerAssignmentList");
		}
	}

	/**
	 * Manages pricelist line.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document managePricelistLine(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePricelistLine");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// This API takes the list form. The root must use the pricelist line list XML name,
			// not the single line name.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_LineDBHome.getInstance().getListXMLName())))
				throw new YFCException("YCP0073");
			YFCElement inDocElem = inDoc.getDocumentElement();
            // All lines in one call share the root OrganizationCode. A void value throws YPM10000
            // before any line is touched.
            String sOrgCode = inDocElem.getAttribute("OrganizationCode");
            if (YFCObject.isVoid(sOrgCode)) {
                YFCException yex = new YFCException("YPM10000");
                yex.setAttribute("OrganizationCode", "");
                throw(yex);
            }
            YFS_Organization org = YCPFactory.getInstance().getOrganization(ctx, sOrgCode);
			// The output list is created with the input document's locale and gets one processed
			// line per input PricelistLine, in input order.
			YFCDocument outDoc = YFCDocument.createDocument(YPM_Pricelist_LineDBHome.getInstance()
					.getListXMLName(), inDocElem.getOwnerDocument().getLocale());
			YFCElement outDocElem = outDoc.getDocumentElement();
			YFCElement tempLineDocElem;
			YFCElement pricelistLineElem;
			YFCElement lineDocElem;
			YFCIterable children;
			// The association check is on only for an exact "Y". Any other value, including
			// lowercase "y", leaves it off.
			boolean validatePriceTypeAssoc = "Y".equals(inDocElem.getAttribute("ValidatePriceTypeAssociation"));
			// When the check is on, the catalog organization of the root organization is used,
			// falling back to OrganizationCode itself if that is void. For example, a catalog
			// organization "C" on organization "A" gives "C", and a void one gives "A". When the
			// check is off, the value is null.
			String sCatOrgCode = validatePriceTypeAssoc ? (!YFCCommon.isVoid(org.getCatalog_Organization_Code()) ? org.getCatalog_Organization_Code() : sOrgCode) : null;
			for (children = inDocElem.getChildren("PricelistLine"); ((Iterator) children)
					.hasNext();) {
				pricelistLineElem = (YFCElement) ((Iterator) children).next();
				// Each line's price type is validated before that line is processed. A failing
				// line throws before it is written, and lines already processed in this call are
				// not reverted by this method.
				YPMPriceTypeManager.validatePriceTypeForPricelistLine(ctx,
						sOrgCode, pricelistLineElem,
						validatePriceTypeAssoc, sCatOrgCode);
				tempLineDocElem = YPMManagePricelistLine.getInstance()
						.processManageOneLine(ctx, pricelistLineElem, sOrgCode);
				if (outDocElem != null) {
					// The processed line belongs to another document, so it is imported into the
					// output document before being appended.
					lineDocElem = outDoc.importNode(tempLineDocElem, true);
					outDocElem.appendChild(lineDocElem);
				}
			}
			return outDoc.getDocument();
		} finally {
			cat.endTimer("managePricelistLine");
		}
	}

	/**
	 * Gets pricelist line list.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricelistLineList(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricelistLineList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			YFCElement header = inDoc.getDocumentElement().getChildElement("PricelistHeader");
			// The root must be named with the single pricelist line XML name, not the list name
			// used by managePricelistLine.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_LineDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// A nested PricelistHeader filter with OrganizationCode but no seller gets the seller
			// set to that organization before the list call.
			if(null != header){
				if(YFCObject.isVoid(header.getAttribute("SellerOrganizationCode")) && !YFCObject.isVoid(header.getAttribute("OrganizationCode"))) {
					header.setAttribute("SellerOrganizationCode", header.getAttribute("OrganizationCode"));
				}
			}
			
			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricelistLineList", inDoc, "listPricelistLine");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"listPricelistLine", inDoc, (YFCElement) null);
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricelistLineList");
		}
	}

	/**
	 * This method is used to get pricelist line list for inventory item.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricelistLineListForItem(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricelistLineListForItem");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// The root must be named with the pricelist line XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_LineDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCElement inDocElem = inDoc.getDocumentElement();
            // OrganizationCode is required here, and a void value throws YPM10000.
            if (YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))) {
                YFCException yex = new YFCException("YPM10000");
                yex.setAttribute("OrganizationCode", inDocElem.getAttribute("OrganizationCode"));
                throw(yex);
            }
			YFCDocument outDoc = YPMGetPricelistLineForItem.getInstance().getPricelistLineListForItem(ctx, inDoc);
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricelistLineListForItem");
		}
	}

	/**
	 * Manages mass set of pricelist and lines.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document massManagePricelistLine(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("massManagePricelistLine");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			// No root-name or required-field check is made in this method; the input is handed as
			// is to the mass-manage logic.
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			YFCDocument outDoc = YPMMassManagePricelistLine.getInstance()
					.massManagePricelistLine(ctx, inDoc);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("massManagePricelistLine");
		}
	}

	/**
	 * Copies pricelist assignment.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document copyPricelistAssignment(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("copyPricelistAssignment");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// The root must be named with the pricelist header XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_HeaderDBHome.getInstance().getXMLName())))
				throw new YFCException("YCP0073");

			YFCElement inDocElem = inDoc.getDocumentElement();
            // EnterpriseCode is required, and a void value throws YPM10030 with an empty
            // EnterpriseCode attribute.
            if (YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode"))) {
                YFCException yex = new YFCException("YPM10030");
                yex.setAttribute("EnterpriseCode", "");
                throw(yex);
            }
            
			// Unlike the header APIs, a keyless target here needs only PricelistName;
			// OrganizationCode is not checked.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))) {
				if (YFCObject.isVoid(inDocElem.getAttribute("PricelistName"))){
					YFCException yex = new YFCException("YPM10001");
					yex.setAttribute("PricelistName", inDocElem.getAttribute("PricelistName"));
					yex.setAttribute("PricelistHeaderKey", inDocElem.getAttribute("PricelistHeaderKey"));
					throw(yex);
				}
			}
			

			// A CopyFromPricelistHeader child must exist and carry a PricelistName or a
			// PricelistHeaderKey. Otherwise YPM10068 is thrown.
			if((inDocElem.getChildElement("CopyFromPricelistHeader")  == null ) || 
					(
						YFCObject.isVoid(inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistName")) && 
						YFCObject.isVoid(inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistHeaderKey"))
					)
				){
				YFCException yex = new YFCException("YPM10068");

				// The attributes put on the YPM10068 error depend on the failure. A missing source
				// element is flagged as CopyFromPricelistHeader, and a source with neither
				// identifier reports both void values.
				if( inDocElem.getChildElement("CopyFromPricelistHeader")  == null ){
					yex.setAttribute("CopyFromPricelistHeader", "");
				}
				else {
					yex.setAttribute("PricelistName", inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistName"));
					yex.setAttribute("PricelistHeaderKey", inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistHeaderKey"));
				}

				throw(yex);
			}
			
			YFCDocument outDoc = YPMCopyPricelistAssignment.getInstance()
					.copyPricelistAssignment(ctx, inDoc);
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
			
			
		} finally {
			cat.endTimer("copyPricelistAssignment");
		}
	}

	/**
	 * Copies pricelist.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document copyPricelist(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("copyPricelist");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// The root must be named with the pricelist header XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricelist_HeaderDBHome.getInstance().getXMLName())))
				throw new YFCException("YCP0073");

			YFCElement inDocElem = inDoc.getDocumentElement();
			// Without a target key, both PricelistName and OrganizationCode are required, or
			// YPM10001 is thrown.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))) {
				if (YFCObject.isVoid(inDocElem.getAttribute("PricelistName")) ||
					YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))){
					YFCException yex = new YFCException("YPM10001");
					yex.setAttribute("PricelistName", inDocElem.getAttribute("PricelistName"));
					yex.setAttribute("OrganizationCode", inDocElem.getAttribute("OrganizationCode"));
					yex.setAttribute("PricelistHeaderKey", inDocElem.getAttribute("PricelistHeaderKey"));
					throw(yex);
				}
			}
			
			// A keyless target with a void seller gets SellerOrganizationCode from its own
			// OrganizationCode.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricelistHeaderKey"))){
				if (YFCObject.isVoid(inDocElem.getAttribute("SellerOrganizationCode"))){
					inDocElem.setAttribute("SellerOrganizationCode", inDocElem.getAttribute("OrganizationCode"));
				}
			}
			

			// The source must exist and carry a PricelistName or a PricelistHeaderKey, or YPM10068
			// is thrown.
			if((inDocElem.getChildElement("CopyFromPricelistHeader")  == null ) || 
					(
						YFCObject.isVoid(inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistName")) && 
						YFCObject.isVoid(inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistHeaderKey"))
					)
				){
				YFCException yex = new YFCException("YPM10068");

				if( inDocElem.getChildElement("CopyFromPricelistHeader")  == null ){
					yex.setAttribute("CopyFromPricelistHeader", "");
				}
				else {
					yex.setAttribute("PricelistName", inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistName"));
					yex.setAttribute("PricelistHeaderKey", inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistHeaderKey"));
				}

				throw(yex);
			}
			
			// A source given by name with no seller gets the target's OrganizationCode as its
			// seller. For example, target OrganizationCode="A" and source PricelistName="P"
			// resolve the source as P sold by "A". A source given by key is left as sent.
			if(YFCObject.isVoid(inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("PricelistHeaderKey"))){
				if (YFCObject.isVoid(inDocElem.getChildElement("CopyFromPricelistHeader").getAttribute("SellerOrganizationCode"))){
					((YFCElement)inDocElem.getChildElement("CopyFromPricelistHeader")).setAttribute("SellerOrganizationCode", inDocElem.getAttribute("OrganizationCode"));
				}
			}
			
			// The API template may be null, in which case the header call gets a null template
			// element.
			YFCDocument templateDoc = YCPTemplateManager.getInstance()
					.getAPITemplate(ctx, "copyPricelist", inDoc, null);
			// The copy is carried out through the managePricelistHeader entity call on the same
			// input that holds the CopyFromPricelistHeader element.
			YFCDocument outDoc =  YCPEntityApi.getInstance().invoke(ctx,
					"managePricelistHeader", inDoc,
					templateDoc == null ? null : templateDoc.getDocumentElement());
			
			
			// Line attributes are copied only when range-based pricing is enabled for the target's
			// OrganizationCode.
			if(YPMUtils.isRangeBasedPricingEnabled(ctx, inDocElem.getAttribute("OrganizationCode"))) {
				YPMManagePricelistLineAttr.copyPricelistAttributes(ctx, inDoc.getDocumentElement(), outDoc);
			}
			
			// This resolution starts from the calling organization code, not from the context
			// organization code used by the header APIs. The fallback order after it is the same:
			// input, output, input seller, output seller, then the stored header by key.
			String sOrganizationCode = ctx.getCallingOrganizationCode();
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				YPM_Pricelist_Header plH = YPM_Pricelist_HeaderDBHome.getInstance().selectWithPK(ctx, inDocElem.getAttribute("PricelistHeaderKey"));
				if(null != plH){
					sOrganizationCode = plH.getOrganization_Code();
				}
			}
				
			YFCDataBuf yDataBuf = new YFCDataBuf();
			yDataBuf.append("CallingOrganizationCode", sOrganizationCode);
			
			// Order attributes are copied only when USE_ORDER_ATTR_FILTERS is "Y"
			// (case-insensitive) for the resolved organization.
			if(YFCCommon.equals(YFSRuleManager.getSystemRules(ctx, yDataBuf,
					"PRICING", "USE_ORDER_ATTR_FILTERS"), "Y", true)) {
				// A null order-attribute template is passed on when the API template has no
				// PricelistOrderAttributeList/PricelistOrderAttribute.
				YFCElement orderAttributeTemplate = null;
				YFCElement tempElem = templateDoc == null ? null : templateDoc.getDocumentElement();
				if (null != tempElem) {
					YFCElement listElem = tempElem.getChildElement("PricelistOrderAttributeList");
					if(null != listElem){
						orderAttributeTemplate = listElem.getChildElement("PricelistOrderAttribute");
					}
				}
				
				
				YFCElement attributeList = YPMManagePricelistOrderAttr.copyPricelistAttributes(ctx, inDoc.getDocumentElement(), outDoc, orderAttributeTemplate, sOrganizationCode);
				// The copied attribute list belongs to another document, so it is imported before
				// being appended to the output root. A null result adds nothing.
				if(attributeList != null){
					YFCElement outDocElem = outDoc.getDocumentElement();
					YFCNode importedNode = outDocElem.importNode(attributeList);
					outDocElem.appendChild(importedNode);						
				}
			}
			
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
			
		} finally {
			cat.endTimer("copyPricelist");
		}
	}

	/**
	 * <p>
	 * Manages pricing rule.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p><b>Example Template</b>
	 * 	<p><blockquote><pre>{@code
	 * <PricingRule CouponAlphaCharSet="" CouponDigitCharSet="" CouponLength="" CouponList="" CouponPattern=""
	 *		CouponSpecialCharSet="" CouponUniquenessCheckRequired="" Description="" EffectiveFromDate=""
	 *		EffectiveToDate="" IncludeCategory="" IncludeItem="" IncludePricelist="" IncludeProduct=""
	 *		IsActive="" IsCouponBased="" IsInternalCall="" IsTemplate="" Locale="" OrganizationCode="" Position=""
	 *		PricingRuleKey="" PricingRuleName="" RefreshCache="">
	 *	<Conditions AndOr="" Formula="" Refresh="">
	 *		<Condition Attribute="" BooleanValue="" DimensionalAttribute="" DimensionalOperator="" DimensionalUOM=""
	 *			DimensionalValue="" InclusiveExclusiveFlag="" IntegerOperator="" IntegerValue="" NumericOperator=""
	 *			NumericValue="" Operator="">
	 *			<ComplexQuery Operator="">
	 *				<And />
	 *				<Exp Name="" Value="" />
	 *				<ComplexQuery>
	 *				</ComplexQuery>
	 *				<Or />
	 *				<Exp />
	 *			</ComplexQuery>
	 *		</Condition>
	 *	</Conditions>
	 *	<CustomObject>
	 *		<ConfiguratorName ApplyTo="" ConfiguratorName="" />
	 *	</CustomObject>
	 *	<PrimeItemAttributes  InclusiveExclusiveFlag="" Operator="" Attribute=""  BooleanValue="" 
	 *		DimensionalAttribute="" DimensionalOperator="" DimensionalUOM="" DimensionalValue=""
	 *		 IntegerOperator="" IntegerValue="" NumericOperator="" NumericValue="" >
	 *	</PrimeItemAttributes>
	 *	<Rules RulePrecedenceKey="" DiscountAmount="" DiscountPercentage=""
	 *		DollarFixedDiscountPerUnit="" DollarPerUnitDiscountPerUnit="" FixedPrice="" IncludeExclude=""
	 *		IncrementOnDiscountAmount="" IncrementOnDiscountPercentage="" NoFurtherDiscount=""
	 *		PriceType="" RuleSetValue="" ScaleType=""  ShippingFixedPriceForRule="" >
	 *		<Conditions Formula="">
	 *			<Condition Attribute="" BooleanValue="" DimensionalOperator="" DimensionalValue=""
	 *				DollarFixedDiscountPerUnit="" DollarPerUnitDiscountPerUnit="" IntegerOperator=""
	 *				IntegerValue="" NumericOperator="" NumericValue="" IntegerOperator="" Operator="" 
	 *				BooleanOperator="" ProductClass="" >
	 *			   <RuleChain AndOr="" AndOrKey=""  />
	 *			</Condition>
	 *			<Condition Attribute="" Operator=""  
	 *				ProductClass="" />
	 *		</Conditions>
	 *	</Rules>
	 * 	<Rules RulePrecedenceKey="" DiscountAmount="" IncrementOnDiscountAmount=""  DiscountPercentage=""  IncrementOnDiscountPercentage="" Disabled="" >
	 *		<TargetItem>
	 *			<ComplexQuery Operator="">
	 *				<And />
	 *				<Exp Name="" Value="" />
	 *				<Or />
	 *				<Exp />
	 *			</ComplexQuery>
	 *		</TargetItem>
	 *		<ShippingRule FixedPriceForRule="" IncrementOnPriceForOtherQuantities="" ProductClass="" ShippingQuantity="" />
	 *	</Rules>
	 *	<Rules RulePrecedenceKey="" RuleSetValue="" NoFurtherDiscount="" RuleType=""
	 *		DiscountPercentage="" IncrementOnDiscountPercentage="" Components=""
	 *		IsComponent="" DiscountAmount="" IncrementOnDiscountAmount="" >
	 *		<Attribute >
	 *			<Rules>
	 *				<TargetCoupon>
	 *					<ComplexQuery Operator="">
	 *						<And />
	 *						<Exp  Name="" Value="" />
	 *						<ComplexQuery Operator="">
	 *						</ComplexQuery>
	 *						<Or />
	 *						<Exp  />
	 *					</ComplexQuery>
	 *				</TargetCoupon>
	 *				<CombineDiscounts CouponRuleValueKey="" Description="" NoFurtherDiscount="" PreviousRuleValueKey="" />
	 *			</Rules>
	 *		</Attribute>
	 *	</Rules>
	 *  <PricingRuleOrderAttributeList>
	 *		<PricingRuleOrderAttribute AttributeGroupId="" AvailabilityDate="" AvailabilityDateQryType="" BuyerUserId="" BuyerUserIdQryType=""
	 *			CarrierServiceCode="" CarrierServiceCodeQryType="" CountryCode="" CountryCodeQryType="" CurrencyCode="" CurrencyCodeQryType=""
	 *			DraftOrderFlag="" DraftOrderFlagQryType="" EnterpriseCode="" EnterpriseCodeQryType="" FirstVersionNum="" FreightTerms=""
	 *			FreightTermsQryType="" IsHistory="" IsHistoryQryType="" LastVersionNum="" LegacyIndicator="" LegacyIndicatorQryType=""
	 *			MaximumVersionNum="" MinimumVersionNum="" OrderCode="" OrderCodeQryType="" OrderCreationFromDate="" OrderCreationToDate=""
	 *			OrderDate="" OrderDateQryType="" OrderName="" OrderNameQryType="" OrderType="" OrderTypeQryType="" OrganizationCode=""
	 *			OrganizationCodeQryType="" PriceConfNumber="" PriceConfNumberQryType="" PriceConfRev="" PriceConfRevQryType=""
	 *			PricingRuleOrderAttrKey="" ReceivingNode="" ReceivingNodeQryType="" RefreshCache="" RequestedDeliveryDate=""
	 *			RequestedDeliveryDateQryType="" RequestedShipDate="" RequestedShipDateQryType="" SellerOrganizationCode=""
	 *			SellerOrganizationCodeQryType=""/>
	 *	</PricingRuleOrderAttributeList>	
	 * </PricingRule>
	 * 	}</pre></blockquote></p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param docInput
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document managePricingRule(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePricingRule");

		// Only the global verbose flag is checked here, not the category level that most other
		// methods also check.
		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule XML name, or YCP0073 is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_RuleDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			
			YFCElement inDocElem = inDoc.getDocumentElement();

			// An IsCustomRule attribute that is present but blank is normalized to "N". An absent
			// attribute is left absent.
			if( (inDocElem.hasAttribute("IsCustomRule")) && YFCObject.isVoid(inDocElem.getAttribute("IsCustomRule")) ) {
				inDocElem.setAttribute("IsCustomRule", "N");
			}
			
			String sCouponXMLName = YPM_CouponDBHome.getInstance().getXMLName();
			// Identification rule: a rule key or a coupon key is enough on its own. Without
			// either, the check below throws YPM10052 when OrganizationCode is void, or when
			// PricingRuleName and CouponID are both void. Since && binds tighter than ||,
			// OrganizationCode is always required in that case. For example, OrganizationCode="A"
			// with only CouponID passes, and the same input without OrganizationCode fails.
			if(YFCObject.isVoid(inDocElem.getAttribute("PricingRuleKey"))) {
				if ((null == inDocElem.getChildElement(sCouponXMLName)) || YFCObject.isVoid(inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponKey"))){
					if (YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode")) ||
						YFCObject.isVoid(inDocElem.getAttribute("PricingRuleName")) &&
						((null == inDocElem.getChildElement(sCouponXMLName)) || YFCObject.isVoid(inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponID")))) {
						YFCException yex = new YFCException("YPM10052");
						yex.setAttribute("PricingRuleKey", inDocElem.getAttribute("PricingRuleKey"));
						yex.setAttribute("PricingRuleName", inDocElem.getAttribute("PricingRuleName"));
						yex.setAttribute("OrganizationCode", inDocElem.getAttribute("OrganizationCode"));
						// Coupon identifiers are added to the error only when a coupon child was
						// sent.
						if(null != inDocElem.getChildElement(sCouponXMLName)){
							yex.setAttribute("CouponID", inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponID"));
							yex.setAttribute("CouponKey", inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponKey"));
						}
						throw(yex);
					}
				}
			}

			// The cache refresh flag is applied before the rule is written.
			YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx,
					inDocElem.getAttribute("RefreshCache"));

			YFCDocument outDoc = YPMManagePricingRule.getInstance()
					.manageEntity(ctx, inDocElem);
			
			if(YPMUtils.isRangeBasedPricingEnabled(ctx, inDocElem.getAttribute("OrganizationCode"))) {
			}
			
			// The organization is resolved from the calling organization, then input, output,
			// input seller, output seller, and finally the stored rule's organization by
			// PricingRuleKey.
			String sOrganizationCode = ctx.getCallingOrganizationCode();
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				// If no rule row is found for the key, the organization stays void for the rule
				// lookup below.
				YPM_Pricing_Rule pR = YPM_Pricing_RuleDBHome.getInstance().selectWithPK(ctx, inDocElem.getAttribute("PricingRuleKey"));
				if(null != pR){
					sOrganizationCode = pR.getOrganization_Code();
				}
			}
			
			YFCDataBuf yDataBuf = new YFCDataBuf();
			yDataBuf.append("CallingOrganizationCode", sOrganizationCode);
			
			// Order attributes are managed only when the rule is "Y" (case-insensitive) and a
			// PricingRuleOrderAttributeList was sent. The returned document then replaces outDoc.
			if(YFCCommon.equals(YFSRuleManager.getSystemRules(ctx, yDataBuf,
					"PRICING", "USE_ORDER_ATTR_FILTERS"), "Y", true)){ //Check the order Attribute rule
				
				YFCElement listElement= inDocElem.getChildElement("PricingRuleOrderAttributeList");
				if(null !=listElement){
					outDoc = YPMManagePricingRuleOrderAttr.managePricingRuleOrderAttr(ctx, inDocElem, outDoc, sOrganizationCode);
				}
			}
			
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePricingRule");
		}
	}

	/**
	 * Gets resulting list for pricing rule information.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	inpDoc	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricingRuleList(YFSEnvironment oEnv, Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricingRuleList");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inpDoc));
		
		try {

			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			String entityXMLName = YPM_Pricing_RuleDBHome.getInstance().getXMLName();
			// A root element with any tag other than the pricing rule XML name is rejected with
			// YCP0073.
			if ((inDoc == null) || (inDoc == null)
					|| !inDoc.getDocumentElement().getTagName().equals(
							entityXMLName)) {
				throw new YFCException("YCP0073");
			}

			YFCElement ruleElem = inDoc.getDocumentElement();
			String isCustomRule = ruleElem.getAttribute("IsCustomRule");
			// A filter of IsCustomRule "N" or "false", case-insensitive, is rewritten to
			// "IsCustomRule NE Y". The list then returns every rule not marked "Y", rather than
			// only rows that store "N". Other values, including "Y", are passed through unchanged.
			if (!YFCObject.isVoid(isCustomRule)
					&& ("N".equalsIgnoreCase(isCustomRule)
							|| "false".equalsIgnoreCase(isCustomRule))) {
				ruleElem.setAttribute("IsCustomRule", "Y");
				ruleElem.setAttribute("IsCustomRuleQryType", "NE");
			}

			YFSContext ctx = (YFSContext) oEnv;

			String apiName = "getPricingRuleList";
			// The entity API name is derived from the XML name; an XML name of "PricingRule" gives
			// "listPricingRule".
			String entApiName = "list" + entityXMLName;

			YFCElement templateElem = YCPTemplateManager.getInstance().setEntityTemplate(
					ctx, apiName, inDoc, entApiName);

			// templateElem is optional
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					entApiName, inDoc, templateElem);

			// A null output gives a null result.
			return (outDoc == null) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricingRuleList");
		}
	}

	/**
	 * Get pricing rule details.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * <p><b>Example Template</b>
	 * <p><blockquote><pre>{@code
	 * <PricingRule CouponAlphaCharSet="" CouponDigitCharSet="" CouponLength="" CouponList="" CouponPattern=""
	 *		CouponSpecialCharSet="" CouponUniquenessCheckRequired="" Description="" EffectiveFromDate=""
	 *		EffectiveToDate="" IncludeCategory="" IncludeItem="" IncludePricelist="" IncludeProduct=""
	 *		IsActive="" IsCouponBased="" IsInternalCall="" IsTemplate="" Locale="" OrganizationCode="" Position=""
	 *		PricingRuleKey="" PricingRuleName="" RefreshCache="">
	 *	<TargetItem>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetItem>
	 *	<TargetCategory>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetCategory>
	 *	<TargetPricelist>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetPricelist>
	 *	<TargetProduct>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetProduct>
	 *	<PricingRuleAssignedOrganizationList>
	 *		<PricingRuleAssignedOrganization ApplicableQty="" AssignedOrganizationCode="" BuyerContactKey=""
	 *			BuyerContactKeyQryType="" BuyerOrganizationCode="" BuyerOrganizationCodeQryType=""
	 *			IsActive="" OwnerShipKey="" OwnerShipKeyQryType="">
	 *		</PricingRuleAssignedOrganization>
	 *	</PricingRuleAssignedOrganizationList>
	 *	<Conditions AndOr="" Formula="" Refresh="">
	 *		<Condition Attribute="" BooleanValue="" DimensionalAttribute="" DimensionalOperator="" DimensionalUOM=""
	 *			DimensionalValue="" InclusiveExclusiveFlag="" IntegerOperator="" IntegerValue="" NumericOperator=""
	 *			NumericValue="" Operator="">
	 *			<ComplexQuery Operator="">
	 *				<And />
	 *				<Exp Name="" Value="" />
	 *				<ComplexQuery>
	 *				</ComplexQuery>
	 *				<Or />
	 *				<Exp />
	 *			</ComplexQuery>
	 *		</Condition>
	 *	</Conditions>
	 *	<CustomObject>
	 *		<ConfiguratorName ApplyTo="" ConfiguratorName="" />
	 *	</CustomObject>
	 *	<Rules RulePrecedenceKey="" DiscountAmount="" DiscountPercentage="" DollarFixedDiscountPerUnit=""
	 *		DollarPerUnitDiscountPerUnit="" FixedPrice="" IncludeExclude="" IncrementOnDiscountAmount=""
	 *		IncrementOnDiscountPercentage="" NoFurtherDiscount="" PriceType="" RuleSetValue="" ScaleType=""
	 *		ShippingFixedPriceForRule="">
	 *		<Conditions Formula="">
	 *			<Condition Attribute="" BooleanValue="" DimensionalOperator="" DimensionalValue=""
	 *				DollarFixedDiscountPerUnit="" DollarPerUnitDiscountPerUnit="" IntegerOperator=""
	 *				IntegerValue="" NumericOperator="" NumericValue="" IntegerOperator="" Operator="" 
	 *				BooleanOperator="" ProductClass="">
	 *			  <RuleChain AndOr="" AndOrKey=""  />
	 *			</Condition>
	 *			<Condition Attribute="" Operator=""  
	 *				ProductClass="" />
	 *		</Conditions>
	 *	</Rules>
	 * 	<Rules RulePrecedenceKey="" DiscountAmount="" IncrementOnDiscountAmount=""  DiscountPercentage=""  IncrementOnDiscountPercentage="" Disabled="" >
	 *		<TargetItem>
	 *			<ComplexQuery Operator="">
	 *				<And />
	 *				<Exp Name="" Value="" />
	 *				<Or />
	 *				<Exp />
	 *			</ComplexQuery>
	 *		</TargetItem>
	 *		<ShippingRule FixedPriceForRule="" IncrementOnPriceForOtherQuantities="" ProductClass="" ShippingQuantity="" />
	 *	</Rules>
	 *	<Rules RulePrecedenceKey="" RuleSetValue="" NoFurtherDiscount="" RuleType=""
	 *		DiscountPercentage="" IncrementOnDiscountPercentage="" Components=""
	 *		IsComponent="" DiscountAmount="" IncrementOnDiscountAmount="" >
	 *		<Attribute >
	 *			<Rules>
	 *				<TargetCoupon>
	 *					<ComplexQuery Operator="">
	 *						<And />
	 *						<Exp  Name="" Value="" />
	 *						<ComplexQuery Operator="">
	 *						</ComplexQuery>
	 *						<Or />
	 *						<Exp  />
	 *					</ComplexQuery>
	 *				</TargetCoupon>
	 *				<CombineDiscounts CouponRuleValueKey="" Description="" NoFurtherDiscount="" PreviousRuleValueKey="" />
	 *			</Rules>
	 *		</Attribute>
	 *	</Rules>
	 *	<PricingRuleOrderAttributeList>
	 *		<PricingRuleOrderAttribute AttributeGroupId="" AvailabilityDate="" AvailabilityDateQryType="" BuyerUserId="" BuyerUserIdQryType=""
	 *			CarrierServiceCode="" CarrierServiceCodeQryType="" CountryCode="" CountryCodeQryType="" CurrencyCode="" CurrencyCodeQryType=""
	 *			DraftOrderFlag="" DraftOrderFlagQryType="" EnterpriseCode="" EnterpriseCodeQryType="" FirstVersionNum="" FreightTerms=""
	 *			FreightTermsQryType="" IsHistory="" IsHistoryQryType="" LastVersionNum="" LegacyIndicator="" LegacyIndicatorQryType=""
	 *			MaximumVersionNum="" MinimumVersionNum="" OrderCode="" OrderCodeQryType="" OrderCreationFromDate="" OrderCreationToDate=""
	 *			OrderDate="" OrderDateQryType="" OrderName="" OrderNameQryType="" OrderType="" OrderTypeQryType="" OrganizationCode=""
	 *			OrganizationCodeQryType="" PriceConfNumber="" PriceConfNumberQryType="" PriceConfRev="" PriceConfRevQryType=""
	 *			PricingRuleOrderAttrKey="" ReceivingNode="" ReceivingNodeQryType="" RefreshCache="" RequestedDeliveryDate=""
	 *			RequestedDeliveryDateQryType="" RequestedShipDate="" RequestedShipDateQryType="" SellerOrganizationCode=""
	 *			SellerOrganizationCodeQryType=""/>
	 *	</PricingRuleOrderAttributeList>			
	 * </PricingRule>
	 * 	}</pre></blockquote></p>
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricingRuleDetails(YFSEnvironment oEnv, Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricingRuleDetails");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			YFSContext ctx = (YFSContext) oEnv;
			String entityXMLName = YPM_Pricing_RuleDBHome.getInstance().getXMLName();
			// A root element with any tag other than the pricing rule XML name is rejected with
			// YCP0073.
			if ((inDoc == null) || (inDoc == null)
					|| !inDoc.getDocumentElement().getTagName().equals(
							entityXMLName)) {
				throw new YFCException("YCP0073");
			}
			YFCElement inDocElem = inDoc.getDocumentElement();
			String sCouponXMLName = YPM_CouponDBHome.getInstance().getXMLName();

			// The identification rule is the same as in managePricingRule: a rule or coupon key,
			// or else OrganizationCode together with a PricingRuleName or CouponID. Otherwise
			// YPM10052 is thrown.
			if (YFCObject.isVoid(inDocElem.getAttribute("PricingRuleKey"))) {
				if ((null == inDocElem.getChildElement(sCouponXMLName)) || YFCObject.isVoid(inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponKey"))){
					if (YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode")) ||
						YFCObject.isVoid(inDocElem.getAttribute("PricingRuleName")) &&
						((null == inDocElem.getChildElement(sCouponXMLName)) || YFCObject.isVoid(inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponID")))) {
						YFCException yex = new YFCException("YPM10052");
						yex.setAttribute("PricingRuleKey", inDocElem.getAttribute("PricingRuleKey"));
						yex.setAttribute("PricingRuleName", inDocElem.getAttribute("PricingRuleName"));
						yex.setAttribute("OrganizationCode", inDocElem.getAttribute("OrganizationCode"));
						if(null != inDocElem.getChildElement(sCouponXMLName)){
							yex.setAttribute("CouponID", inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponID"));
							yex.setAttribute("CouponKey", inDocElem.getChildElement(sCouponXMLName).getAttribute("CouponKey"));
						}
						throw(yex);
					}
				}
			}
			
			YFCDocument template = YCPTemplateManager.getInstance()
							.getAPITemplate(ctx, "getPricingRuleDetails", inDoc, null);

			// Details are read through the pricing cache, not the entity API, using the caller's
			// API template.
			YFCDocument outDoc = YPMFactory.getInstance().getCache(ctx)
					.getPricingRuleDetails(ctx, inDoc, template == null ? null : template.getDocumentElement());

			// A missing rule is reported as YFC0002 with the input XML attached.
			if (YFCCommon.isVoid(outDoc)) {
				throw new YFCException("YFC0002", inDocElem.getString());
			}
			
			// The organization is resolved in the same order as in managePricingRule, ending with
			// the stored rule's organization by key.
			String sOrganizationCode = ctx.getCallingOrganizationCode();
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("OrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				sOrganizationCode = outDoc.getDocumentElement().getAttribute("SellerOrganizationCode");
			}
			if(YFCCommon.isVoid(sOrganizationCode)) {
				YPM_Pricing_Rule pR = YPM_Pricing_RuleDBHome.getInstance().selectWithPK(ctx, inDocElem.getAttribute("PricingRuleKey"));
				if(null != pR){
					sOrganizationCode = pR.getOrganization_Code();
				}
			}
			
			YFCDataBuf yDataBuf = new YFCDataBuf();
			yDataBuf.append("CallingOrganizationCode", sOrganizationCode);
			
			// The order-attribute template stays null unless the API template has
			// PricingRuleOrderAttributeList/PricingRuleOrderAttribute.
			YFCElement orderAttributeTemplate= null;
			YFCElement tempElem = template == null ? null : template.getDocumentElement();
			if(null != tempElem){
				YFCElement listElem = tempElem.getChildElement("PricingRuleOrderAttributeList");
				if(null != listElem){
					orderAttributeTemplate = listElem.getChildElement("PricingRuleOrderAttribute");
				}
			}

			// Attributes are fetched only when the rule is "Y" and the template asks for them, so
			// templates without that element skip the extra read.
			if (YFCCommon.equals(YFSRuleManager.getSystemRules(ctx, yDataBuf,
					"PRICING", "USE_ORDER_ATTR_FILTERS"), "Y", true) && orderAttributeTemplate != null) { // Check the order Attribute rule
				outDoc = YPMManagePricingRuleOrderAttr.fetchAttributes(ctx, inDocElem, outDoc, orderAttributeTemplate, sOrganizationCode);
			}

			return outDoc.getDocument();
		} finally {
			cat.endTimer("getPricingRuleDetails");
		}
	}

	/**
	 * <p>
	 * Manages Pricing rule assignment.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code
	 * <PricingRuleAssignment Description="" EffectiveFromDate="" EffectiveToDate="" IncludeCategory=""
	 *		IncludeItem="" IncludePricelist="" IncludeProduct="" IsActive="" IsCouponApplicable=""
	 *		IsInternalCall="" IsTemplate="" OrganizationCode="" Position="" PricingRuleAssignmentKey=""
	 *		PricingRuleKey="" PricingRuleName="" RefreshCache="">
	 *	<TargetItem>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetItem>
	 *	<TargetCategory>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetCategory>
	 *	<TargetPricelist>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetPricelist>
	 *	<TargetProduct>
	 *		<ComplexQuery Operator="">
	 *		</ComplexQuery>
	 *	</TargetProduct>
	 * </PricingRuleAssignment>
	 * 	}</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param docInput
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document managePricingRuleAssignment(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePricingRuleAssignment");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule assignment XML name, or YCP0073 is
			// thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// The cache refresh flag is applied before the assignment is written.
			YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx,
					inDoc.getDocumentElement().getAttribute("RefreshCache"));
			YFCDocument outDoc = YPMManagePricingRuleAssignment.getInstance()
					.manageEntity(ctx, inDoc.getDocumentElement());

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePricingRuleAssignment");
		}
	}

	/**
	 * This method is used to manage pricing rule assignment for seller organizations.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * <p>
	 * <b>Example Template</b>
	 * <p><blockquote><pre>
	 * &lt;PricingRuleSellerAssignment PricingRuleSellerAssignmentKey="" SellerOrganizationCode="" IsSellerIncluded="">
	 *	&lt;PricingRuleAssignment Description="" EffectiveFromDate="" EffectiveToDate="" IncludeCategory=""
	 *		IncludeItem="" IncludePricelist="" IncludeProduct="" IsActive="" IsCouponApplicable=""
	 *		IsInternalCall="" IsTemplate="" OrganizationCode="" Position="" PricingRuleAssignmentKey=""
	 *		PricingRuleKey="" PricingRuleName="" RefreshCache="">
	 *	&lt;TargetItem>
	 *		&lt;ComplexQuery Operator="">
	 *		&lt;/ComplexQuery>
	 *	&lt;/TargetItem>
	 *	&lt;TargetCategory>
	 *		&lt;ComplexQuery Operator="">
	 *		&lt;/ComplexQuery>
	 *	&lt;/TargetCategory>
	 *	&lt;TargetPricelist>
	 *		&lt;ComplexQuery Operator="">
	 *		&lt;/ComplexQuery>
	 *	&lt;/TargetPricelist>
	 *	&lt;TargetProduct>
	 *		&lt;ComplexQuery Operator="">
	 *		&lt;/ComplexQuery>
	 *	&lt;/TargetProduct>
	 *  &lt;/PricingRuleAssignment>
	 * &lt;/PricingRuleSellerAssignment>
	 * 	</pre></blockquote></p>
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document managePricingRuleSellerAssignment(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePricingRuleSellerAssignment");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule seller assignment XML name, or YCP0073
			// is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			// The cache refresh flag is applied before the seller assignment is written.
			YPMFactory.getInstance().getCache(ctx).updateRefreshCache(ctx,
					inDoc.getDocumentElement().getAttribute("RefreshCache"));
			YFCDocument outDoc = YPMManagePricingRuleSellerAssignment
					.getInstance().manageEntity(ctx, inDoc.getDocumentElement());

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePricingRuleSellerAssignment");
		}
	}

	/**
	 * Gets a list of pricing rule assignment.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricingRuleAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricingRuleAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule assignment XML name, or YCP0073 is
			// thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricingRuleAssignmentList", inDoc,
					"listPricingRuleAssignment");
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"listPricingRuleAssignment", inDoc, (YFCElement) null);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricingRuleAssignmentList");
		}
	}

	/**
	 * Gets a list of pricing rule assignment for seller organizations.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getPricingRuleSellerAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPricingRuleSellerAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule seller assignment XML name, or YCP0073
			// is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}

			YCPTemplateManager.getInstance().setEntityTemplate(ctx,
					"getPricingRuleSellerAssignmentList", inDoc,
					"listPricingRuleSellerAssignment");
			YFCDocument outDoc = YCPEntityApi
					.getInstance()
					.invoke(ctx, "listPricingRuleSellerAssignment", inDoc, (YFCElement) null);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getPricingRuleSellerAssignmentList");
		}
	}

	/**
	 * Deletes assignment for pricing rule assignment list.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document deletePricingRuleAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("deletePricingRuleAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule assignment XML name, or YCP0073 is
			// thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCDocument outDoc = YPMDeletePricingRuleAssignmentList
					.getInstance().execute(ctx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("deletePricingRuleAssignmentList");
		}
	}

	/**
	 * Deletes assignment for pricing rule assignment list for seller
	 * organizations.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document deletePricingRuleSellerAssignmentList(YFSEnvironment oEnv,
			Document docInput) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("deletePricingRuleSellerAssignmentList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));

		try {
			YFSContext ctx = (YFSContext) oEnv;

			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);

			// The root must be named with the pricing rule seller assignment XML name, or YCP0073
			// is thrown.
			if ((inDoc == null) || (inDoc.getDocumentElement() == null) || 
                !(YFCObject.equals(inDoc.getDocumentElement().getNodeName(), YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getXMLName()))) {
				throw new YFCException("YCP0073");
			}
			YFCDocument outDoc = YPMDeletePricingRuleSellerAssignmentList
					.getInstance().execute(ctx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("deletePricingRuleSellerAssignmentList");
		}
	}

	/**
	 * Gets item price.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getItemPrice(YFSEnvironment oEnv, Document docInput) {
		cat.beginTimer("getItemPrice");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext oCtx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// A new pricer is created per call, so no pricing state is shared between requests
			// through this class.
			YPMItemPricerImpl itemPricer = new YPMItemPricerImpl();
			YFCDocument outDoc = itemPricer.price(oCtx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("getItemPrice");
		}
	}

	/**
	 * Gets lowest item price.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getLowestItemPrice(YFSEnvironment oEnv, Document docInput) {
		cat.beginTimer("getLowestItemPrice");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext oCtx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// A new lowest-price pricer is created per call.
			YPMLowestItemPricerImpl itemPricer = new YPMLowestItemPricerImpl();
			YFCDocument outDoc = itemPricer.price(oCtx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("getLowestItemPrice");
		}
	}

	/**
	 * Gets order price.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	docInput	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getOrderPrice(YFSEnvironment oEnv, Document docInput) {
		cat.beginTimer("getOrderPrice");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(docInput));
		
		try {
			YFSContext oCtx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(docInput);
			// A new order pricer is created per call.
			YPMOrderPricerImpl orderPricer = new YPMOrderPricerImpl();
			YFCDocument outDoc = orderPricer.price(oCtx, inDoc);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("getOrderPrice");
		}
	}

	/**
	 * Validates coupons.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	inDoc	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document validateCoupon(YFSEnvironment oEnv, Document inDoc) {
		// Both the start and the end of the timer are guarded by the same isTimerEnabled check, so
		// they stay paired.
		if (YFCLogUtil.isTimerEnabled())
			cat.beginTimer("validateCoupon");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inDoc));

		try {
			YFSContext oCtx = (YFSContext) oEnv;
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YFCElement inpDocElem = null;
			if (inpDoc != null) {
				inpDocElem = inpDoc.getDocumentElement();
			}
			// A null document or a missing root throws YPM10014 here, not the YCP0073 used
			// elsewhere. No root-name check is made.
			if ((inpDoc == null) || (inpDocElem == null)) {
				throw new YFCException("YPM10014");
			}

			// The validator is built per call around the current context.
			YPMValidateCoupon couponPricer = new YPMValidateCoupon(oCtx);
			YFCDocument outDoc = couponPricer.validateCoupon(inpDocElem);
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			if (YFCLogUtil.isTimerEnabled())
				cat.endTimer("validateCoupon");
		}
	}

	/**
	 * Gets assigned pricelist header list.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	inDoc	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getAssignedPricelistHeaderList(YFSEnvironment oEnv,
			Document inDoc) {
		// Start and end of the timer share the same isTimerEnabled guard.
		if (YFCLogUtil.isTimerEnabled())
			cat.beginTimer("getAssignedPricelistHeaderList");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inDoc));
		
		try {
			YFSContext oCtx = (YFSContext) oEnv;
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);
			YFCElement inpDocElem = null;
			if (inpDoc != null) {
				inpDocElem = inpDoc.getDocumentElement();
			}
			// A null document or a missing root throws YPM10014, and the root name is not checked.
			if ((inpDoc == null) || (inpDocElem == null)) {
				throw new YFCException("YPM10014");
			}

			YPMPricelistSearcherImpl plSearcher = new YPMPricelistSearcherImpl();
			YFCDocument outDoc = plSearcher.getAssignedPricelistHeaderList(
					oCtx, inpDocElem);
			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			if (YFCLogUtil.isTimerEnabled())
				cat.endTimer("getAssignedPricelistHeaderList");
		}
	}

	/**
	 * Gets applicable pricing rule list.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	inpDoc	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document getApplicablePricingRuleList(YFSEnvironment oEnv,
			Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getApplicablePricingRuleList");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inpDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}

			// A new rules finder is created per call and is given the context cast from the
			// environment.
			YPMGetApplicablePricingRulesImpl obj = new YPMGetApplicablePricingRulesImpl();

			YFCDocument outDoc = obj.getApplicablePricingRulesList(
					(YFSContext) oEnv, inDoc);
			return (outDoc == null) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getApplicablePricingRuleList");
		}
	}

	/**
	 * Manages shipping charge policy.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	inDoc	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document manageShippingChargePolicy(YFSEnvironment oEnv, Document inDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("manageShippingChargePolicy");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inDoc));
		
		try {
			YFSContext ctx = (YFSContext) oEnv;
			// No root-name check is made; the entity template decides the output shape.
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);

			YCPTemplateManager.getInstance().setEntityTemplate(
					ctx, "manageShippingChargePolicy", inpDoc, "manageShippingChargePolicy");
			
			// return template is optional
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"manageShippingChargePolicy", inpDoc, (YFCElement) null);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("manageShippingChargePolicy");
		}
	}

	/**
	 * Manages shipping charge rule.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * 
	 * @param	oEnv	The environment object to which the instance of YFSContext is typecasted.
	 * @param	inDoc	Document to store input information.
	 * @return	Template that describes output structure for this api invoked.  
	 */
	public Document manageShippingChargeRule(YFSEnvironment oEnv, Document inDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("manageShippingChargeRule");

		if (YFCLogManager.verboseEnabled && cat.isVerboseEnabled())
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inDoc));
		
		try {
			YFSContext ctx = (YFSContext) oEnv;
			// No root-name check is made; the entity template decides the output shape.
			YFCDocument inpDoc = YFCDocument.getDocumentFor(inDoc);

			YCPTemplateManager.getInstance().setEntityTemplate(
					ctx, "manageShippingChargeRule", inpDoc, "manageShippingChargeRule");
			
			// return template is optional
			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(ctx,
					"manageShippingChargeRule", inpDoc, (YFCElement) null);
			return outDoc.getDocument();
		} finally {
			cat.endTimer("manageShippingChargeRule");
		}
	}

	/**
	 * <p>
	 * Manages Coupon Policy.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code
	 * <CouponPolicy AllowWildcard="" CharacterList="" IsInternalCall="" IsTemplate=""  
	 * 		OrganizationCode="" ParentCouponPolicyName="" Position=""  RefreshCache="">
	 *	 <CouponGenerationRules Beginning=""  End="" MaxNumberOfCodes=""  Size=""  Suffix="" 
	 * 		Type=""
	 *   </CouponGenerationRules> 
	 * </CouponPolicy>
	 * 	}</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inputDoc
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document manageCouponPolicy(YFSEnvironment oEnv, Document inputDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("manageCouponPolicy");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inputDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inputDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}

			// The root element is passed on without a name check.
			YFCDocument outDoc = YPMManageCouponPolicy.getInstance()
					.manageEntity((YFSContext) oEnv, inDoc.getDocumentElement());

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("manageCouponPolicy");
		}
	}
	
	/**
	 * <p> 
	 * Creates character set for a coupon policy.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code
	 * <CouponCharacterSet IsDigit="" IsLetter=""  IsSpecial="" Value="">
	 * 
	 * </CouponCharacterSet>
	 * }</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inputDoc
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document manageCouponCharacterSet(YFSEnvironment oEnv, Document inputDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("manageCouponCharacterSet");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil
				.toString(oEnv) + COLON + YFCLogUtil
				.toString(inputDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inputDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}

			YFCDocument outDoc = YPMManageCouponCharacterSet.getInstance()
					.manageEntity((YFSContext) oEnv, inDoc.getDocumentElement());

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("manageCouponCharacterSet");
		}
	}
	

	/**
	 * <p> 
	 * Export a coupon code.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code<ExportCoupon CouponPolicyName="" NumberOfCoupons="">
	 * <Coupon CouponID="" CouponKey="" IsUsed="">
	 * </Coupon>
	 * </ExportCoupon>
	 * }</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inputDoc
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document exportCouponCode(YFSEnvironment oEnv, Document inputDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("exportCouponCode");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil
				.toString(oEnv) + COLON + YFCLogUtil
				.toString(inputDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inputDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}
			
			YFCDocument outDoc = YPMCouponCodeManager.getInstance()
					.exportCouponCode((YFSContext) oEnv, inDoc);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("exportCouponCode");
		}
	}
	
	/**
	 * <p> 
	 * Assign a coupon code.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code<Coupon Assign="" AssignedToCustomerKey=""
	 *			CouponID="">
	 *</Coupon>
	 * }</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inputDoc
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document assignCouponCode(YFSEnvironment oEnv, Document inputDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("assignCouponCode");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inputDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inputDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}
			
			YFCDocument outDoc = YPMCouponCodeManager.getInstance()
					.assignCouponCode((YFSContext) oEnv, inDoc);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("assignCouponCode");
		}
	}
	
	/**
	 * <p> 
	 * Get a list of Coupon Code Audits.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code
<CouponExportAudit AuditType="" Exportedby="" NumberOfCoupons=""> 
	<CouponPolicy Applicability="" CouponPolicyKey="" Description=""  Position=""> 
		<AttributeList> 
			<Attribute Attribute="" Conjunction="" IsActive="" Operator="" Position="" Range="" Value="" ValueMax="" ValueMin=""> 
			</Attribute> 
		</AttributeList> 
	</CouponPolicy> 
	<PricingRule ActiveFromDate="" ActiveToDate="" Description="" OrganizationCode="" PricingRuleKey="" PricingRuleName=""> 
	</PricingRule> 
</CouponExportAudit> 
	}</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inputDoc
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document getCouponCodeExportAuditList(YFSEnvironment oEnv, Document inputDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getCouponCodeExportAuditList");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inputDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inputDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}
			YFCDocument outDoc = YPMCouponCodeManager.getInstance()
					.getCouponCodeExportAuditList((YFSContext) oEnv, inDoc);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("getCouponCodeExportAuditList");
		}
	}

	/**
	 * Creates , updates or deletes {@link com.pelmevel.shared.dbi.YPM_PriceType}
	 * records.
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inpDoc
	 *            Document to store input information. The format of the
	 *            document should match example template
	 * @return Template that describes output structure for this api invoked.
	 * 
	 * <p>
	 * <b>Example Template</b> 
	 * <p><blockquote><pre>{@code
	 * <PriceType Description="" IsActive=""  Legacy="" Locale=""  
	 * OrganizationCode="" PriceTypeKey=""  PriceTypeName="" RefreshCache="">
	 *		<PriceTypeAssociationList>
	 *			<PriceTypeAssociation PriceTypeAssociationKey=""  AssociatedPriceType=""  IsActive=""/>
	 *		</PriceTypeAssociationList>
	 * </PriceType>
	 * 	}</pre></blockquote></p>
	 */
	public Document managePriceType(YFSEnvironment oEnv, Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePriceType");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil.toString(oEnv)
					+ COLON + YFCLogUtil.toString(inpDoc));

		try {
			YFSContext ctx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			if (inDoc == null)
				throw new YFCException("YCP0073");

			YFCElement inElem = inDoc.getDocumentElement();
			
			// The pricing organization for the caller is resolved before the required-field check,
			// so any organization it places on the input is seen by that check.
			YPMPriceTypeManager.getPricingOrgForCallingOrg(ctx, inDoc, "managePriceType");

			// A price type is identified either by PriceTypeKey alone, or by both PriceTypeName
			// and OrganizationCode. For example, a name with no organization and no key throws
			// YPM10000.
			if ((YFCCommon.isVoid(inElem.getAttribute("PriceTypeName")) || YFCCommon
					.isVoid(inElem.getAttribute("OrganizationCode")))
					&& YFCCommon.isVoid(inElem.getAttribute("PriceTypeKey"))) {
				YFCException ex = new YFCException("YPM10000");
				ex.setAttribute("PriceTypeName", inElem
						.getAttribute("PriceTypeName"));
				ex.setAttribute("OrganizationCode", inElem
						.getAttribute("OrganizationCode"));
				throw ex;
			}

			YFCDocument outDoc = YPMPriceTypeManager.managePriceType(ctx, inDoc);

			return outDoc == null ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePriceType");
		}
	}

	/**
	 * Creates , updates or deletes {@link com.pelmevel.shared.dbi.YPM_PriceTypeAssociation}
	 * records.
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inpDoc
	 *            Document to store input information. The format of the
	 *            document should match example template
	 * @return Template that describes output structure for this api invoked.
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code <PriceType OrganizationCode="">
	 *	 	<PriceTypeAssociationList>
	 *			<PriceTypeAssociation PriceTypeAssociationKey=""  AssociatedPriceType=""  IsActive=""/>
	 *		</PriceTypeAssociationList>
	 * </PriceType>
	 * 	}</pre></blockquote></p>
	 */
	public Document managePriceTypeAssociation(YFSEnvironment oEnv, Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("managePriceTypeAssociation");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil.toString(oEnv)
					+ COLON + YFCLogUtil.toString(inpDoc));

		try {
			YFSContext ctx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			if (inDoc == null)
				throw new YFCException("YCP0073");

			YFCElement inElem = inDoc.getDocumentElement();
			
			// The pricing organization is resolved before the check below, so the check sees any
			// organization it sets.
			YPMPriceTypeManager.getPricingOrgForCallingOrg(ctx, inDoc, "managePriceTypeAssociation");

			// The rule is the same as in managePriceType: a key, or both a name and an
			// organization.
			if ((YFCCommon.isVoid(inElem.getAttribute("PriceTypeName")) || YFCCommon
					.isVoid(inElem.getAttribute("OrganizationCode")))
					&& YFCCommon.isVoid(inElem.getAttribute("PriceTypeKey"))) {
				YFCException ex = new YFCException("YPM10000");
				ex.setAttribute("PriceTypeName", inElem
						.getAttribute("PriceTypeName"));
				ex.setAttribute("OrganizationCode", inElem
						.getAttribute("OrganizationCode"));
				throw ex;
			}

			YFCDocument outDoc = YPMPriceTypeManager.managePriceTypeAssociation(ctx, inDoc);

			return outDoc == null ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("managePriceTypeAssociation");
		}
	}

	/**
	 * Invokes corresponding {@link com.pelmevel.shared.dbi.YPM_PriceType}
	 * lists.
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inpDoc
	 *            Document to store input information. The format of the
	 *            document should match example template
	 * @return Template that describes output structure for this api invoked.
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code <PriceType OrganizationCode=""/>}</pre></blockquote></p>
	 */
	public Document getPriceTypeList(YFSEnvironment oEnv, Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPriceTypeList");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil.toString(oEnv)
					+ COLON + YFCLogUtil.toString(inpDoc));

		try {
			YFSContext ctx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			if (inDoc == null) {
				throw new YFCException("YCP0073");
			}
			
			// The pricing organization is resolved before the list call, so the query runs against
			// the resolved organization.
			YPMPriceTypeManager.getPricingOrgForCallingOrg(ctx, inDoc, "getPriceTypeList");

			YFCDocument template = YCPTemplateManager.getInstance()
							.getAPITemplate(ctx, "getPriceTypeList", inDoc, null);
			YFCDocument outDoc =  YCPEntityApi.getInstance().invoke(ctx,
					"listPriceType", inDoc,
					template == null ? null : template.getDocumentElement());

			// The default price type is appended only when IncludeDefaultPriceType is true. The
			// attribute defaults to false, and nothing is appended to a null result.
			if(outDoc != null && inDoc.getDocumentElement().getBooleanAttribute("IncludeDefaultPriceType", false)){
				YPMPriceTypeManager.appendDefaultPriceTypeToOutput(outDoc.getDocumentElement());
			}
			return (outDoc == null) ? null : outDoc.getDocument();
			
		} finally {
			cat.endTimer("getPriceTypeList");
		}
	}
	
	/**
	 * Response is obtained by invoking corresponding {@link com.pelmevel.shared.dbi.YPM_PriceType}
	 * lists and checking for the Item level association.
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inpDoc
	 *            Document to store input information. The format of the
	 *            document should match example template
	 * @return Template that describes output structure for this api invoked.
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code <Item ItemID="" Organization_Code="" UnitOfMeasure=""/>}</pre></blockquote></p>
	 */
	public Document getItemPriceTypeList(YFSEnvironment oEnv, Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getItemPriceTypeList");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil.toString(oEnv)
					+ COLON + YFCLogUtil.toString(inpDoc));

		try {
			YFSContext ctx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			if (inDoc == null) {
				throw new YFCException("YCP0073");
			}
			
			// The extra true argument is what separates this call from the three-argument form
			// used by the other price type APIs.
			YPMPriceTypeManager.getPricingOrgForCallingOrg(ctx, inDoc, "getItemPriceTypeList", true);

			YFCDocument outDoc =  YPMPriceTypeManager.getItemPriceTypeList(ctx, inDoc);

			// The default price type is appended only on request, and only to a non-null result.
			if(outDoc != null && inDoc.getDocumentElement().getBooleanAttribute("IncludeDefaultPriceType", false)){
				YPMPriceTypeManager.appendDefaultPriceTypeToOutput(outDoc.getDocumentElement());
			}
			return (outDoc == null) ? null : outDoc.getDocument();
			
		} finally {
			cat.endTimer("getItemPriceTypeList");
		}
	}
	
	/**
	 * Invokes corresponding {@link com.pelmevel.shared.dbi.YPM_PriceType}
	 * records.
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inpDoc
	 *            Document to store input information. The format of the
	 *            document should match example template
	 * @return Template that describes output structure for this api invoked.
	 * 
	 * <p>
	 * <b>Example Template</b> 
	 * <p><blockquote><pre>{@code 
	 * <PriceType OrganizationCode="" PriceTypeKey=""  PriceTypeName=""/>}</pre></blockquote></p>
	 * <p>
	 *  Return Template
	 * <p><blockquote><pre>{@code 
	 * <PriceType Description="" IsActive=""  Legacy="" Locale=""  
	 * OrganizationCode="" PriceTypeKey=""  PriceTypeName="">
	 *		<PriceTypeAssociationList>
	 *			<PriceTypeAssociation AssociationPriceTypeKey=""  IsActive="" PriceTypeKey=""/>
	 *		</PriceTypeAssociationList>
	 * </PriceType>
	 * 	}</pre></blockquote></p>
	 */
	public Document getPriceTypeDetails(YFSEnvironment oEnv, Document inpDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("getPriceTypeDetails");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON + YFCLogUtil.toString(oEnv)
					+ COLON + YFCLogUtil.toString(inpDoc));

		try {
			YFSContext ctx = (YFSContext) oEnv;
			YFCDocument inDoc = YFCDocument.getDocumentFor(inpDoc);
			if (inDoc == null) {
				throw new YFCException("YCP0073");
			}

			// The pricing organization is resolved before the detail read.
			YPMPriceTypeManager.getPricingOrgForCallingOrg(ctx, inDoc, "getPriceTypeDetails");
			
			YFCDocument template = YCPTemplateManager.getInstance()
					.getAPITemplate(ctx, "getPriceTypeDetails", inDoc, null);

			YFCDocument outDoc = YCPEntityApi.getInstance().invoke(
					ctx, "getPriceType", inDoc,
					template == null ? null : template.getDocumentElement());
			// A missing price type throws YCP0045 with the input XML, never a null result.
			if (outDoc == null) {
				YFCException ex = new YFCException("YCP0045");
				ex.setAttribute("Input XML", inDoc.getString());
				throw ex;
			}
			return outDoc.getDocument();
		} finally {
			cat.endTimer("getPriceTypeDetails");
		}
	}
	
	/**
	 * <p> 
	 * Add a order to the audit table.
	 * </p>
	 * 
	 * <p>
	 * This method is invokable at the Yantra application server.
	 * </p>
	 * 
	 * <p>
	 * <b>Example Template</b> <p><blockquote><pre>{@code<CouponUsageAudit 
	 * AllowMultipleUsage=""
	 * CouponID=""  NumberOfUsages="" PricingRuleKey=""/>
	 * }</pre></blockquote>
	 * </p>
	 * 
	 * @param oEnv
	 *            The environment object to which the instance of YFSContext is
	 *            typecasted.
	 * @param inputDoc
	 *            Document to store input information.
	 * @return Template that describes output structure for this api invoked.
	 */
	public Document confirmPromotionUsage(YFSEnvironment oEnv, Document inputDoc) {
		// The timer is ended in the finally block on every exit path.
		cat.beginTimer("confirmPromotionUsage");

		if (YFCLogManager.verboseEnabled)
			cat.verbose(PARAMETERS + COLON
								+ YFCLogUtil
										.toString(oEnv)
					+ COLON
								+ YFCLogUtil
										.toString(inputDoc));
		
		try {
			YFCDocument inDoc = YFCDocument.getDocumentFor(inputDoc);
			if ((inDoc == null) || (inDoc == null)) {
				throw new YFCException("YCP0073");
			}
			
			// The input is handed to the coupon manager without a root-name check.
			YFCDocument outDoc = YPMCouponCodeManager.getInstance()
					.confirmPromotionUsage((YFSContext) oEnv, inDoc);

			return YFCCommon.isVoid(outDoc) ? null : outDoc.getDocument();
		} finally {
			cat.endTimer("confirmPromotionUsage");
		}
	}

}
