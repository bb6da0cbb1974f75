/*
 * Creates, modifies and deletes pricelist lines by filling in the hook methods of the inherited
 * entity manager, and handles each line's range-based item attributes along the way.
 * processManageOneLine stamps the organization onto the input element and hands it to the
 * inherited manageEntity, which these overridden hooks serve. getEntity resolves the header by key
 * or by name and organizations, rejects FromQuantity and secondary lines except on Delete, and
 * then processes the attribute list of the line and of each quantity tier. Attribute deletes run
 * at once; other attribute rows are checked for numeric, range and overlap rules and then written
 * in one batch. The class is a singleton whose only field is its own instance.
 */
package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMConstants;
import com.pelmevel.shared.ypm.YPMFactory;
import com.pelmevel.shared.ysc.util.YSCMultiColonyHelper;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.PLTQueryBuilderHelper;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCDataBuf;
import com.pelmevel.yfc.util.YFCDoubleUtils;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.ypm.bridge.YPMPricingBrigeUtil;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Core API class for Pricelist Line
 *
 */
public class YPMManagePricelistLine extends YPMManageEntityApi<YPM_Pricelist_Line> {
	// private static variables
	private static final YPMManagePricelistLine _instance = new YPMManagePricelistLine();
	
	/**
	 * Private so that getInstance's shared instance is the only one.
	 */
	private YPMManagePricelistLine(){
	}
	
	/**
	 * Gets the instance
	 *
	 * @return the instance
	 */
	public static YPMManagePricelistLine getInstance() {
		return _instance;
	}

	/**
	 * Processes ManagePricelistLine input and returns output document
	 * pricelistLineElem is the root element of the input doc
	 * 
	 */
	public YFCElement processManageOneLine(YFSContext ctx, YFCElement pricelistLineElem, String sOrgCode) {
		// Overwrites any OrganizationCode in the input, so getEntity, getPricelistHeader and the
		// attribute handling all read this caller-supplied organization.
		pricelistLineElem.setAttribute("OrganizationCode", sOrgCode);
		return manageEntity(ctx, pricelistLineElem).getDocumentElement();
	}
	
	/**
	 * Called just before an Insert operation. Loads the pricelist header, validates
	 * mandatory attributes and defaults the pricing status
	 */
	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Pricelist_Line pricelistLineObject, YFCElement pricelistLineElem) {
		// getEntity attaches the header only when the input has no PricelistHeaderKey, so the
		// header is looked up here when that step did not load one.
		if (!pricelistLineObject.isPricelist_HeaderLoaded()) {
			YPM_Pricelist_Header pricelistHeader = getPricelistHeader(ctx, pricelistLineElem);
			if (pricelistHeader != null)
				pricelistLineObject.setPricelist_Header(pricelistHeader);
		}
		
		// This check runs after the header lookup on purpose: getPricelistHeader writes
		// PricelistHeaderKey onto the element, so an input that named the header only by
		// PricelistName and organization still passes.
		if (YFCObject.isVoid(pricelistLineElem.getAttribute("ItemID")) || YFCObject.isVoid(pricelistLineElem.getAttribute("PricelistHeaderKey"))) {
			YFCException yex = new YFCException("YPM10024");
			yex.setAttribute("ItemID", pricelistLineElem.getAttribute("ItemID"));
			yex.setAttribute("UnitOfMeasure", pricelistLineElem.getAttribute("UnitOfMeasure"));
			yex.setAttribute("StartDateActive", pricelistLineElem.getAttribute("StartDateActive"));
			yex.setAttribute("EndDateActive", pricelistLineElem.getAttribute("EndDateActive"));
			yex.setAttribute("PricelistHeaderKey", pricelistLineElem.getAttribute("PricelistHeaderKey"));
			throw yex;
		}
		
		// An insert without PricingStatus is stored as INACTIVE, and the entity is flagged with
		// DefaultedPricingStatus=Y.
		if(YFCObject.isVoid(pricelistLineElem.getAttribute("PricingStatus"))){
			pricelistLineElem.setAttribute("PricingStatus", "INACTIVE");
			pricelistLineObject.setAttribute("DefaultedPricingStatus","Y");
		}
	}

	
	/**
	 * Called just before a Modify operation. Removes the item id and the pricelist header
	 * from the input and loads the quantity tiers of the line
	 */
	@Override
	protected void beforeModify(YFSContext ctx, YPM_Pricelist_Line pricelistLineObject, YFCElement pricelistLineElem) {
		// ItemID and the PricelistHeader child are dropped so that a modify cannot move the line
		// to another item or header when the input is read onto the stored row.
		pricelistLineElem.removeAttribute("ItemID");
		YFCElement pricelistHeaderElem = pricelistLineElem.getChildElement("PricelistHeader");
		if(pricelistHeaderElem != null)
			pricelistLineElem.removeChild(pricelistHeaderElem);
		// Load the quantity tiers of the line
		pricelistLineObject.getPricelistLineQtyTierList();
	}

	/**
	 * Called just before a Delete operation. Loads the quantity tiers of the line
	 */
	@Override
	protected void beforeDelete(YFSContext ctx, YPM_Pricelist_Line entity, YFCElement inDocElem){
		// Reads the tier list before the line is deleted, in the same way beforeModify does.
		entity.getPricelistLineQtyTierList();
	}

	/**
	 * Called after a manage operation completes. Raises the manage event and builds the template based output
	 */
	@Override
	protected YFCDocument afterManage(YFSContext ctx, String operation, YPM_Pricelist_Line entity, YFCElement inDocElem){
		// The event is raised before the output is built, so a failure while raising it stops the
		// method before any output document is made.
		raiseManageEvent(ctx, operation, entity);
		// The output document uses the locale of the input document.
		YFCDocument pricelistLineOutDoc = YFCDocument.createDocument(inDocElem.getOwnerDocument().getLocale());
		YFCDocument pricelistLineTemplDoc = YCPTemplateManager.getInstance().getAPITemplate(ctx, "managePricelistLine", inDocElem.getOwnerDocument(), null);
		// With no template the full line XML is written. With a template whose root has a
		// PricelistLine child, that child shapes the output. With a template lacking that child,
		// the document is returned with no root element.
		if(pricelistLineTemplDoc==null||pricelistLineTemplDoc.getDocumentElement().getChildElement("PricelistLine")!=null){
		YFCElement pricelistLineElem = entity.getXML(pricelistLineOutDoc,
				(pricelistLineTemplDoc==null?null:pricelistLineTemplDoc.getDocumentElement().getChildElement("PricelistLine")));
		pricelistLineOutDoc.appendChild(pricelistLineElem);
		}
		return pricelistLineOutDoc;
	}

	/**
	 * Given the input XML document, checks if a corresponding object exists in
	 * database and if so returns it. If not a new object is returned If one
	 * tries to insert a secondary line, error is thrown out
	 */
	@Override
	protected YPM_Pricelist_Line getEntity(YFSContext ctx,
			YFCElement pricelistLineElem) {
		// Operation is compared case-sensitively with "Delete" in this method.
		String operation = pricelistLineElem.getAttribute("Operation");

		// FromQuantity is only accepted on a Delete; any other operation that carries it fails
		// with YPM10093, and all input attributes are copied onto the error.
		if(!YFCObject.isVoid(pricelistLineElem.getAttribute("FromQuantity")) && !YFCObject.equals(operation,"Delete")){
			YFCException ex = new YFCException("YPM10093");
			ex.setAttributes(pricelistLineElem.getAttributes());
			throw ex;
		}
		YPM_Pricelist_Header pricelistHeader = null;	
		// The header is resolved only when no line key is given, because an existing line found by
		// key already belongs to its header.
		if(YFCObject.isVoid(pricelistLineElem.getAttribute("PricelistLineKey"))){	
			pricelistHeader = getPricelistHeader(ctx, pricelistLineElem);
		}	
		
		YPM_Pricelist_Line pricelistLine = (YPM_Pricelist_Line) YPM_Pricelist_LineDBHome
				.getInstance().selectWithKey(ctx, pricelistLineElem);
		// Throw error if primary line is not being passed in
		// prerequisite for doing this is the key is already assigned
		if (pricelistLine != null && !pricelistLine.isPrimaryLine() && !YFCObject.equals(operation, "Delete")) {
			YFCException ex = new YFCException("YPM10021");
			ex.setAttributes(pricelistLineElem.getAttributes());
			throw ex;
		}

		if (pricelistLine == null) {
			pricelistLine = YPM_Pricelist_Line.newInstance(ctx);
		}

		if (pricelistHeader != null)
			pricelistLine.setPricelist_Header(pricelistHeader);
		
		YFCElement pricelistLineAttrListElem = pricelistLineElem.getChildElement("PricelistLineAttrList");
		// The organization is taken from the input's OrganizationCode.
		// That value is the one processManageOneLine stamped onto the element.
		String pricingOrgCode = pricelistLineElem.getAttribute("OrganizationCode");
		
		invokeAndValidateManageLineItemAttr(ctx,pricingOrgCode, pricelistLineElem, pricelistLineAttrListElem, pricelistLine);
		YFCElement pricelineQtyTierListEle=	pricelistLineElem.getChildElement("PricelistLineQuantityTierList");		
		// Each tier element gets the list-level Reset value, so the overlap rules in
		// invokeAndValidateManageLineItemAttr see the same Reset for every tier. The tier
		// attributes are attached to the same line entity as the line's own attributes.
		if(!YFCCommon.isVoid(pricelineQtyTierListEle)&& pricelineQtyTierListEle.hasChildNodes()){
			String Reset=pricelineQtyTierListEle.getAttribute("Reset");
			Iterator<YFCElement> line= pricelineQtyTierListEle.getChildren().iterator();			
			while(line.hasNext()){		
				YFCElement tieredLine=line.next();			
				tieredLine.setAttribute("Reset", Reset);	
				YFCElement lineTierAttrEleList = tieredLine.getChildElement("PricelistLineAttrList");
				invokeAndValidateManageLineItemAttr(ctx,pricingOrgCode,tieredLine,lineTierAttrEleList,pricelistLine);
			}
		}
		return pricelistLine;
	}
	
	/**
	 * Resolves the header from PricelistHeaderKey, or else from the PricelistHeader child's
	 * PricelistName and SellerOrganizationCode together with the line's OrganizationCode. Returns
	 * a header or throws.
	 */
	private YPM_Pricelist_Header getPricelistHeader(YFSContext ctx, YFCElement pricelistLineElem) {
		YPM_Pricelist_Header pricelistHeader = null;
		String pricelistHeaderName = null;
		String sellerOrgCode = null;
		String pricingOrgCode = pricelistLineElem.getAttribute("OrganizationCode");
		
		// Validate PricelistHeader, pricelistName and SellerOrganizationCode
		YFCElement pricelistHeaderElem = pricelistLineElem.getChildElement(YPM_Pricelist_HeaderDBHome.getInstance().getXMLName());
		// A missing header child is treated as an empty name and an empty seller.
		pricelistHeaderName = (pricelistHeaderElem == null) ? "" : pricelistHeaderElem.getAttribute("PricelistName");
		sellerOrgCode = (pricelistHeaderElem == null) ? "" : pricelistHeaderElem.getAttribute("SellerOrganizationCode");
		// YPM10001 fires only when there is no key and the name or the pricing organization is
		// missing. For example, a key-less input with PricelistName="Retail" but no
		// OrganizationCode fails here.
		if (YFCObject.isVoid(pricelistLineElem.getAttribute("PricelistHeaderKey"))
				&& (pricelistHeaderElem == null 
						|| YFCObject.isVoid(pricelistHeaderName) || YFCObject.isVoid(pricingOrgCode))) {
			YFCException yex = new YFCException("YPM10001");
			yex.setAttribute("PricelistHeaderKey", "");
			yex.setAttribute("PricelistName", pricelistHeaderName);
			yex.setAttribute("OrganizationCode", pricingOrgCode);
			throw yex;
		}
		
		/*
		 * Empty SellerOrg means Pricing Org
		 */
		if (YFCCommon.isVoid(sellerOrgCode)) {
			sellerOrgCode = pricingOrgCode;
		}
		
		// Get header key
		pricelistHeader = YPMFactory.getInstance().getCache(ctx).getPricelistHeader(ctx, 
						pricelistLineElem.getAttribute("PricelistHeaderKey"), pricelistHeaderName, 
						pricingOrgCode, sellerOrgCode);
		
		if (pricelistHeader == null) {
			YFCException yex = new YFCException("YPM10016");
			yex.setAttribute("PricelistHeaderKey", pricelistLineElem.getAttribute("PricelistHeaderKey"));
			yex.setAttribute("PricelistName", pricelistHeaderName);
			yex.setAttribute("OrganizationCode", pricingOrgCode);
			throw yex;
		}
		// Writing the resolved key back lets later reads of the element, and a second call from
		// beforeInsert, go by key. In that second call the header child is already gone, so name
		// and seller read as empty and the seller defaults to the pricing organization.
		pricelistLineElem.setAttribute("PricelistHeaderKey", pricelistHeader.getPricelist_Header_Key());
		
		// Removing the child keeps the header element out of later readXML calls on the line.
		if (pricelistHeaderElem != null)
			pricelistLineElem.removeChild(pricelistHeaderElem);
		
		return pricelistHeader;
	}

	/**
	 * Raise output XML event if required
	 */
	private void raiseManageEvent(YFSContext ctx, String operation, YPM_Pricelist_Line pricelistLine) {
		   YFSEventManager eventManager = new YFSEventManager();
		   // Nothing is built unless an ON_SUCCESS listener is configured for
		   // MANAGE_PRICELIST_LINE.
		   if(eventManager.isRaiseEventReqd(ctx, "MANAGE_PRICELIST_LINE", "ON_SUCCESS")){
		      YFCDocument templateDoc = YPMPricingBrigeUtil.getEventTemplate(ctx, "MANAGE_PRICELIST_LINE", "ON_SUCCESS");
		      YFCDocument raiseEventDoc = YFCDocument.createDocument();
		      YFCElement eventXML = pricelistLine.getXML(raiseEventDoc, templateDoc.getDocumentElement());
		      raiseEventDoc.appendChild(eventXML);
		      // Operation is added to the event root when the template's root asks for it or has
		      // no attributes at all. A root that lists other attributes but not Operation gets
		      // none.
		      if(templateDoc.getDocumentElement().hasAttribute("Operation") || templateDoc.getDocumentElement().getAttributes().size() <=0) {
		        eventXML.setAttribute("Operation", operation);
		      }
		      eventManager.raiseEvent(ctx, new HashMap<>(), raiseEventDoc, "MANAGE_PRICELIST_LINE", "ON_SUCCESS", null);
		   }
		}
	
	/**
	 * Perform recursive deletion of pricelist lines
	 */
	@Override
	protected void deleteEntity(YPM_Pricelist_Line pricelistLine) {
		// Deletes the line through deleteRecursive rather than a single-row delete.
		pricelistLine.deleteRecursive();
	}
	
	/**
	 * Invoked if an entity already exists in database and a request is made for
	 * Insert or Modify operation which is always treated as Modify for already
	 * existing data Updates the in-memory object with data in XML doc and saves to DB
	 */
	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Pricelist_Line entity, YFCElement inDocElem) {
		// Input values are read onto the stored entity first, and only then is the whole object
		// tree written with updateRecursive.
		entity.readXML(inDocElem);
		entity.updateRecursive();
	}
	
	/**
	 * Applies the Delete, Modify and add operations of one attribute list to the given line
	 * entity. The same method is called for the line and for every quantity tier element.
	 */
	protected void invokeAndValidateManageLineItemAttr(YFSContext ctx,String pricingOrgCode, YFCElement ePricelistLine,YFCElement pricelistLineAttrList, 
			YPM_Pricelist_Line lineEntity) {			
		YFCDataBuf yDataBuf = new YFCDataBuf();
		yDataBuf.append("OrganizationCode", pricingOrgCode);

		// Line attributes are only handled when range based pricing is enabled
		if (!YPMUtils.isRangeBasedPricingEnabled(ctx, pricingOrgCode)) {
		      return;
		}

		if( null != pricelistLineAttrList && pricelistLineAttrList.hasChildNodes()){
			// An attribute list with children contradicts HasItemAttributes=N and is rejected.
			// HasItemAttributes equal to Y, or absent, lets the list be processed.
			if(YFCCommon.equals(ePricelistLine.getAttribute("HasItemAttributes"), "N")){	
				YFCException yex = new YFCException("YPM10205");
				throw yex;
			}
			if(YFCCommon.equals(ePricelistLine.getAttribute("HasItemAttributes"), "Y") ||
		    		(!ePricelistLine.hasAttribute("HasItemAttributes"))){
	
				// One attribute object is reused across the loop and may be replaced by a fetched
				// row. The batch collected on it is executed once, after the loop.
				YPM_Pricelist_Line_Attr pltAttrb = YPM_Pricelist_Line_Attr.newInstance(ctx);
				// The children are grouped by their Operation value before the loop so that
				// entries with the same operation are handled together.
				pricelistLineAttrList.sortChildren(new String[]{"Operation"},true);

				
				Iterator<YFCElement> iter=pricelistLineAttrList.getChildren().iterator();
				while(iter.hasNext()){
					YFCElement ePricelistLineAttr=iter.next();
					if(ePricelistLineAttr.hasAttribute("Operation") && YFCCommon.equals(ePricelistLineAttr.getAttribute("Operation"), "Delete")){
						
						// The element is read only to get its id. The stored row is then fetched
						// by that id and deleted at once, outside the batch.
						pltAttrb.readXML(ePricelistLineAttr);
						pltAttrb=getPricelistLineAttrById(ctx, pltAttrb.getPricelist_Line_Attr_Id());
									
						YPM_Pricelist_Line_AttrDBHome.getInstance().deleteRecursive(ctx, pltAttrb);
						
						pricelistLineAttrList.removeChild(ePricelistLineAttr);
						// The check runs after the row is deleted, so the query no longer counts
						// it.
						checkForLastAttrRemoved(ctx,lineEntity,pricelistLineAttrList);
						continue;
					}

					pltAttrb.readXML(ePricelistLineAttr);
					// A missing list price is stored as 0.0.
					if(pltAttrb.getList_Price()==null){
						pltAttrb.setList_Price(0.0);
					}
					pltAttrb.setPricelist_Line(lineEntity);
					// The returned object may be a different instance: a stored row for Modify, or
					// the same object with a fresh id for an add.
					pltAttrb = managePricelistLineItemAttr(ctx, pricingOrgCode, pltAttrb, ePricelistLineAttr);
					validateObjects(ctx,ePricelistLineAttr);


					
					// When Reset=Y, the overlap check is skipped for this attribute.
					if(ePricelistLine.hasAttribute("Reset") && ePricelistLine.getAttribute("Reset").equalsIgnoreCase("Y")){
						//No need to Validate for Overlapping with for Reset attr
						pltAttrb.addToBatch(ctx);
						continue;										
					}
					else if(!ePricelistLine.hasAttribute("Reset") || (ePricelistLine.hasAttribute("Reset") && ePricelistLine.getAttribute("Reset").equalsIgnoreCase("N"))){
						//Validation for overlapping attributes
						executeOverlapCheck(ctx, ePricelistLineAttr, lineEntity);
					}

					
					pltAttrb.addToBatch(ctx);
				}
				pltAttrb.executeBatch(ctx);
			}
		}		
		
		// Existing attributes are marked for deletion when the line no longer has item attributes
		if(!YFCCommon.isVoid(lineEntity)) {
			List<YPM_Pricelist_Line_Attr> pltAttrbList = lineEntity.getPricelistLineAttrList();
			// This can only be reached with an empty or absent attribute list, because a non-empty
			// list with HasItemAttributes=N has already thrown YPM10205.
			if(!YFCCommon.isVoid(pltAttrbList) && (pltAttrbList.size() > 0) && ePricelistLine.hasAttribute("HasItemAttributes") && (ePricelistLine.getAttribute("HasItemAttributes").equalsIgnoreCase("N"))) {				
				lineEntity.setDeletedPricelistLineAttrList(pltAttrbList);
			}
		}
	}

	// Resets the item attributes flag of the line once its last attribute is removed
	private void checkForLastAttrRemoved(YFSContext ctx,YPM_Pricelist_Line oPLline,YFCElement pricelistLineAttrListEle) {
		// Counts the stored attributes of the line, reading up to 1000 rows, and clears
		// Has_Item_Attributes only when the count is zero and the flag is Y.
		PLTQueryBuilder pltLineQryBuilder=new PLTQueryBuilder();
		YPM_Pricelist_Line_AttrDBHome attDBHome=YPM_Pricelist_Line_AttrDBHome.getInstance();		
		String lineKeyField=attDBHome.getColumnName("PricelistLineKey");
		pltLineQryBuilder.appendString(lineKeyField, "=", oPLline.getPricelist_Line_Key());
		
		List<YPM_Pricelist_Line_Attr> lAttrList=attDBHome.listWithWhere(ctx, pltLineQryBuilder, 1000);		
		if(lAttrList.size()==0 && YFCCommon.equals(oPLline.getHas_Item_Attributes(), "Y")){
			oPLline.setHas_Item_Attributes("N");
			oPLline.update();
		}		
	}

	private void validateAttribute(YPM_Pricelist_Line_Attr pltAttrb) {
		// currently there are no validations
	}	

	/**
	 * Modify, in any letter case, with a PricelistLineAttrId replaces the object with the stored
	 * row, reads the input onto it, and marks it Modify. Modify without an id returns the object
	 * unchanged, with no DB action set. Any other operation, or none, is treated as an add marked
	 * Manage.
	 */
	protected YPM_Pricelist_Line_Attr managePricelistLineItemAttr(YFSContext ctx, String pricingOrgCode, YPM_Pricelist_Line_Attr ePLAttr,
			YFCElement ePricelistLineAttr) {
		if (ePricelistLineAttr.hasAttribute("Operation")
				&& ePricelistLineAttr.getAttribute("Operation").equalsIgnoreCase("Modify")) {
			// if att id is present
			// call get by id
			// and set db action attr
			if(!YFCObject.isVoid(ePricelistLineAttr.getAttribute("PricelistLineAttrId"))){
				ePLAttr = getPricelistLineAttrById(ctx, 
						ePricelistLineAttr.getAttribute("PricelistLineAttrId"));
				// The input values are read onto the stored row, so the update writes them
				ePLAttr.readXML(ePricelistLineAttr);
				ePLAttr.setDBAction("Modify");
			}
		} else {
			// populate attribute id -when add
			// populate att id
			// set db action attr
			YFCElement elem = populatePricelistLineAttrId(ctx, pricingOrgCode, ePricelistLineAttr, ePLAttr);
			// The id is read back from the element, where populatePricelistLineAttrId has either
			// kept the given id or written a new one.
			ePLAttr.setPricelist_Line_Attr_Id(elem.getAttribute("PricelistLineAttrId"));
			ePLAttr.setDBAction("Manage");
		}
		return ePLAttr;

	}
	private YPM_Pricelist_Line_Attr getPricelistLineAttrById(YFSContext ctx, String sPLLAttrId) {
		// An empty id gives null without touching the database.
		if(YFCCommon.isVoid(sPLLAttrId)) {
			return null;
		}
		PLTQueryBuilder queryBldr = PLTQueryBuilderHelper.createPLTQueryBuilder();
		queryBldr.appendString(YPM_Pricelist_Line_AttrDBHome.getInstance().getColumnName("PricelistLineAttrId"), "=", sPLLAttrId);
		return (YPM_Pricelist_Line_Attr) YPM_Pricelist_Line_AttrDBHome.getInstance().selectWithWhere(ctx, queryBldr);
	}


	private YFCElement populatePricelistLineAttrId(YFSContext ctx, String pricingOrgCode,
			YFCElement ePricelistLineAttr, YPM_Pricelist_Line_Attr entity) {

		// Only a missing attribute triggers a new id. An attribute that is present keeps its
		// value, even when that value is empty.
		if (!(ePricelistLineAttr.hasAttribute("PricelistLineAttrId")))
			ePricelistLineAttr.setAttribute("PricelistLineAttrId",
					generatePricelistLineAttrId(ctx,pricingOrgCode));
		
		// The list price of a line with attributes is carried by its attributes
		entity.getPricelist_Line().setList_Price(YPMConstants.YPM_ZERO_LISTPRICE);

		return ePricelistLineAttr;

	}

	/**
	 * Method to generate pricelist line attribute id
	 */
	
	private String generatePricelistLineAttrId(YFSContext oEnv, String sOrgCode) {
		// Gets the next value of the SEQ_YPM_PRICELISTLINE_ATTRID sequence for the organization
		// and returns it as a decimal string.
		long lPricelistLineAttrId = YSCMultiColonyHelper.getNextDBSeqNo(
				oEnv, "SEQ_YPM_PRICELISTLINE_ATTRID", sOrgCode);
		return String.valueOf(lPricelistLineAttrId);
	}
	
	private void validateObjects(YFSContext ctx, YFCElement ePricelistLineAttr) {
		// Index i holds DecimalAttr(i+1), MinAttr(i+1) and MaxAttr(i+1). An attribute that is
		// absent stays null.
		Double dDecimal[] = new Double [5];
		Double dMin[] = new Double [5];
		Double dMax[] = new Double [5];
		dDecimal[0] = ePricelistLineAttr.hasAttribute("DecimalAttr1") ? ePricelistLineAttr.getDoubleAttribute("DecimalAttr1") : null;
		dDecimal[1] = ePricelistLineAttr.hasAttribute("DecimalAttr2") ? ePricelistLineAttr.getDoubleAttribute("DecimalAttr2") : null;
		dDecimal[2] = ePricelistLineAttr.hasAttribute("DecimalAttr3") ? ePricelistLineAttr.getDoubleAttribute("DecimalAttr3") : null;
		dDecimal[3] = ePricelistLineAttr.hasAttribute("DecimalAttr4") ? ePricelistLineAttr.getDoubleAttribute("DecimalAttr4") : null;
		dDecimal[4] = ePricelistLineAttr.hasAttribute("DecimalAttr5") ? ePricelistLineAttr.getDoubleAttribute("DecimalAttr5") : null;
		dMin[0] = ePricelistLineAttr.hasAttribute("MinAttr1") ? ePricelistLineAttr.getDoubleAttribute("MinAttr1") : null;
		dMax[0] = ePricelistLineAttr.hasAttribute("MaxAttr1") ? ePricelistLineAttr.getDoubleAttribute("MaxAttr1") : null;
		dMin[1] = ePricelistLineAttr.hasAttribute("MinAttr2") ? ePricelistLineAttr.getDoubleAttribute("MinAttr2") : null;
		dMax[1] = ePricelistLineAttr.hasAttribute("MaxAttr2") ? ePricelistLineAttr.getDoubleAttribute("MaxAttr2") : null;
		dMin[2] = ePricelistLineAttr.hasAttribute("MinAttr3") ? ePricelistLineAttr.getDoubleAttribute("MinAttr3") : null;
		dMax[2] = ePricelistLineAttr.hasAttribute("MaxAttr3") ? ePricelistLineAttr.getDoubleAttribute("MaxAttr3") : null;
		dMin[3] = ePricelistLineAttr.hasAttribute("MinAttr4") ? ePricelistLineAttr.getDoubleAttribute("MinAttr4") : null;
		dMax[3] = ePricelistLineAttr.hasAttribute("MaxAttr4") ? ePricelistLineAttr.getDoubleAttribute("MaxAttr4") : null;
		dMin[4] = ePricelistLineAttr.hasAttribute("MinAttr5") ? ePricelistLineAttr.getDoubleAttribute("MinAttr5") : null;
		dMax[4] = ePricelistLineAttr.hasAttribute("MaxAttr5") ? ePricelistLineAttr.getDoubleAttribute("MaxAttr5") : null;
		
		// The slots are checked in order 1 to 5, and the first failure throws. Each slot checks,
		// in turn: a decimal that is NaN or infinite (YPM10207), a bound of a full pair that is
		// NaN or infinite (YPM10207 with the value "NAN"), max below min (YPM10202), and a half
		// pair (YPM10202).
		for( int i = 0; i < dDecimal.length; i++) {
			if(!YFCCommon.isVoid(dDecimal[i]) && (dDecimal[i].isNaN() || dDecimal[i].isInfinite())) {
				YFCException e = new YFCException("YPM10207");
				e.setAttribute("DecimalAttribute"+(i+1), dDecimal[i].toString());
				throw e;
			} 
			if(!YFCCommon.isVoid(dMin[i]) && !YFCCommon.isVoid(dMax[i])) {
				if(dMin[i].isNaN() || dMin[i].isInfinite()) {
					YFCException e = new YFCException("YPM10207");
					e.setAttribute("MinAttribute"+(i+1), "NAN");
					throw e;
				}
				if(dMax[i].isNaN() || dMax[i].isInfinite()) {
					YFCException e = new YFCException("YPM10207");
					e.setAttribute("MaxAttribute"+(i+1), "NAN");
					throw e;
				}
				validRangeCheck(dMin[i], dMax[i]);
			}
			// A bound without its partner is rejected. For example, MinAttr2=10 with no MaxAttr2
			// throws YPM10202 with MinAttribute2="10.0" and an empty MaxAttribute2.
			if(!YFCCommon.isVoid(dMin[i]) && YFCCommon.isVoid(dMax[i])) {
				YFCException e = new YFCException("YPM10202");
				e.setAttribute("MinAttribute"+(i+1), dMin[i].toString());
				e.setAttribute("MaxAttribute"+(i+1), "");
				throw e;
			}
			if(YFCCommon.isVoid(dMin[i]) && !YFCCommon.isVoid(dMax[i])) {
				YFCException e = new YFCException("YPM10202");
				e.setAttribute("MinAttribute"+(i+1), "");
				e.setAttribute("MaxAttribute"+(i+1), dMax[i].toString());
				throw e;
			}
		}
	}
	
	/**
	 * Two ranges overlap only if the new max is greater than the stored min and the new min is
	 * less than the stored max. Stored [10,20] against new [20,30] gives 20<20 false, so the
	 * ranges only touch and pass. New [15,25] gives 25>10 and 15<20, so YPM10203 is thrown.
	 */
	private void checkForOverlap(Double dbMinAttr, double dMinAttr, 
			Double dbMaxAttr, double dMaxAttr ) {
		if( YFCDoubleUtils.greaterThan(dMaxAttr, dbMinAttr) &&
				YFCDoubleUtils.lessThan(dMinAttr, dbMaxAttr)) {
			YFCException yex = new YFCException("YPM10203");
			throw yex;
		}
	}
	
	private void validRangeCheck(Double dMinAttr, Double dMaxAttr) {
		// Equal bounds, such as min 5 and max 5, pass; only a max below the min fails.
		if(YFCDoubleUtils.lessThan(dMaxAttr, dMinAttr)) {
			YFCException yex = new YFCException("YPM10202");
			throw yex;
		}
	}
	
	
	private void executeOverlapCheck(YFSContext ctx, YFCElement ePricelistLineAttr, YPM_Pricelist_Line lineEntity) {
		// These are read as primitive doubles for comparison with the line's stored attribute
		// rows.
		double dMinAttr1 = ePricelistLineAttr.getDoubleAttribute("MinAttr1");
		double dMaxAttr1 = ePricelistLineAttr.getDoubleAttribute("MaxAttr1");
		double dMinAttr2 = ePricelistLineAttr.getDoubleAttribute("MinAttr2");
		double dMaxAttr2 = ePricelistLineAttr.getDoubleAttribute("MaxAttr2");
		double dMinAttr3 = ePricelistLineAttr.getDoubleAttribute("MinAttr3");
		double dMaxAttr3 = ePricelistLineAttr.getDoubleAttribute("MaxAttr3");
		double dMinAttr4 = ePricelistLineAttr.getDoubleAttribute("MinAttr4");
		double dMaxAttr4 = ePricelistLineAttr.getDoubleAttribute("MaxAttr4");
		double dMinAttr5 = ePricelistLineAttr.getDoubleAttribute("MinAttr5");
		double dMaxAttr5 = ePricelistLineAttr.getDoubleAttribute("MaxAttr5");
		
		// Compare the new ranges with the ranges of the existing attributes of the line
		Iterator<YPM_Pricelist_Line_Attr> oAttrIter = lineEntity.getPricelistLineAttrList().iterator();		
		
		// Every stored attribute of the line is compared with the new one, dimension by dimension.
		// An overlap in any single dimension throws, even when the other dimensions are disjoint.
		while(oAttrIter.hasNext()) {
			YPM_Pricelist_Line_Attr oAttr = oAttrIter.next();
			// The stored row of the attribute being modified is not compared with itself
			if("Modify".equalsIgnoreCase(ePricelistLineAttr.getAttribute("Operation"))
					&& YFCCommon.equals(oAttr.getPricelist_Line_Attr_Id(), ePricelistLineAttr.getAttribute("PricelistLineAttrId"))) {
				continue;
			}
			// A dimension is compared only when both new bounds and both stored bounds pass the
			// isVoid test.
			if(!YFCCommon.isVoid(dMinAttr1) && !YFCCommon.isVoid(dMaxAttr1))  {
				if(!YFCCommon.isVoid(oAttr.getMin_Attr1()) && !YFCCommon.isVoid(oAttr.getMax_Attr1())) {
					checkForOverlap(oAttr.getMin_Attr1(), dMinAttr1, 
							oAttr.getMax_Attr1(), dMaxAttr1);
				}
			}
			if(!YFCCommon.isVoid(dMinAttr2) && !YFCCommon.isVoid(dMaxAttr2)) {
				if(!YFCCommon.isVoid(oAttr.getMin_Attr2()) && !YFCCommon.isVoid(oAttr.getMax_Attr2())) {
					checkForOverlap(oAttr.getMin_Attr2(), dMinAttr2, 
							oAttr.getMax_Attr2(), dMaxAttr2);				
				}
			}
			if(!YFCCommon.isVoid(dMinAttr3) && !YFCCommon.isVoid(dMaxAttr3)) {
				if(!YFCCommon.isVoid(oAttr.getMin_Attr3()) && !YFCCommon.isVoid(oAttr.getMax_Attr3())) {
					checkForOverlap(oAttr.getMin_Attr3(), dMinAttr3, 
							oAttr.getMax_Attr3(), dMaxAttr3);				
				}
			}
			if(!YFCCommon.isVoid(dMinAttr4) && !YFCCommon.isVoid(dMaxAttr4)) {
				if(!YFCCommon.isVoid(oAttr.getMin_Attr4()) && !YFCCommon.isVoid(oAttr.getMax_Attr4())) {
					checkForOverlap(oAttr.getMin_Attr4(), dMinAttr4, 
							oAttr.getMax_Attr4(), dMaxAttr4);				
				}
			}
			if(!YFCCommon.isVoid(dMinAttr5) && !YFCCommon.isVoid(dMaxAttr5)) {
				if(!YFCCommon.isVoid(oAttr.getMin_Attr5()) && !YFCCommon.isVoid(oAttr.getMax_Attr5())) {
					checkForOverlap(oAttr.getMin_Attr5(), dMinAttr5, 
							oAttr.getMax_Attr5(), dMaxAttr5);				
				}
			}
		}	
	}
}
