/*
 * Applies bulk changes to the price list lines of one pricing organization with single set-based
 * SQL statements rather than row-by-row updates. Each mass manage entry point builds or receives a
 * MassManage XML document, derives a where clause over the price list line table, and runs an
 * UPDATE, DELETE or INSERT...SELECT through JDBC on the MASTER connection. It then writes one mass
 * audit row, entity-change records and one audit row per affected line, all tied together by the
 * MassAuditID. Deletes are audited before the rows disappear; updates and inserts are audited
 * afterwards by matching the MASS_AUDIT_ID stamped on the changed lines. Each of these entry
 * points resets the line cache when rows changed and raises the ON_MASS_MANAGE event. Several
 * statements branch on the numeric database type to choose key generation, casting and
 * temporary-table syntax.
 */
package com.pelmevel.ypm.business.pricelist;

import com.sterlingcommerce.woodstock.util.frame.Manager;
import com.pelmevel.shared.dbclasses.YFS_ItemDBHome;
import com.pelmevel.shared.dbclasses.YPM_Category_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Mass_AuditDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrDBHome;
import com.pelmevel.shared.dbi.YFS_Common_Code;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Mass_Audit;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycm.YCMFactory;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ysc.util.YSCEntityChangeMassManageUtil;
import com.pelmevel.shared.ysc.util.YSCSQLUtils;
import com.pelmevel.ycp.customdb.YFS_Object_LockImpl;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.datasecurity.YFCDSExtensionPointRegistry;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCExtensionPointRegistry;
import com.pelmevel.yfs.common.YFSRuleManager;
import com.pelmevel.yfs.core.YFSEventManager;
import com.pelmevel.ypm.util.YPMUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class handles the Mass Manage of Pricelist Lines
 * on a Pricing Org
 *
 */
public class YPMMassManagePricelistLine {

	/**
	 * Shared logger, also used for the named timers around statement building and execution.
	 */
	private static final YFCLogCategory _cat = YFCLogCategory
			.instance(YPMMassManagePricelistLine.class);
	
	/**
	 * The only instance, reached through getInstance; the class keeps no per-call state in fields,
	 * so all calls share it.
	 */
	private static final YPMMassManagePricelistLine _instance = new YPMMassManagePricelistLine();
	/**
	 * Evaluated once at class load: the dbclassCache property must be on (it defaults to true) and
	 * the line DB home must report caching, otherwise refreshPricelistLineCache never resets the
	 * cache.
	 */
	private static boolean isPriceListLineCached = Manager.getBooleanProperty("dbclassCache","YPM_PRICELIST_LINE.enabled", true) && YPM_Pricelist_LineDBHome.getInstance().isBeingCached();
	
	
	/**
	 * Private so that _instance stays the only object of this class.
	 */
	private YPMMassManagePricelistLine(){
		
	}
	
	public static YPMMassManagePricelistLine getInstance(){
		return _instance;
	}
	
	/**
	 * This method is the entry point to the Mass Manage process on the 
	 * Pricing Org.This method will validate input XML and call respective
	 * mass manage method to update/delete pricelist lines.
	 * @param oCtx YFSContext object.
	 * @param inDoc YFSDocument with input in below format.
	   1. When requirement is to update PL lines.
	    <MassManage OrganizationCode="" Operation="">
		   <SearchCriteria>
			   <PricelistLine>
			     <Item>	--> Optional
			       <CategoryFilter> --> Optional
			     <PricelistHeader> --> if this is not passed then update will happen on all Pricelists of the org.
			   </PricelistLine>
		   </SearchCriteria>
		   <PricelistLineUpdate AbsoluteAdjustment="" AbsoluteAdjustmentUpdType=""/>
	   </MassManage>
	   
	   2.When requirement is to delete PL lines.
	   <MassManage OrganizationCode="" Operation="">
		   <SearchCriteria>
			   <PricelistLine>
			     <PricelistHeader> --> if this is not passed then delete will happen on all Pricelists of the org.
			   </PricelistLine>
		   </SearchCriteria>
	   </MassManage>
	 * @return YFSDocument in below format.
	 * <MassManage NumberOfRecordsAffected="" OrganizationCode="" Operation="" MassAuditID="" >
	 */
	public YFCDocument massManagePricelistLine(YFSContext oCtx, YFCDocument inDoc){
		// Validation runs before the lock is requested, so malformed input fails without taking
		// the lock.
		validateInputXML(oCtx, inDoc);
		YFCElement inDocElem = inDoc.getDocumentElement();
		// The lock is keyed by the pricing org code and is taken before the where clause and SQL
		// are built, so all of the following work runs after it.
		waitForManagePricelistLineLock(oCtx, inDocElem.getAttribute("OrganizationCode"));
		// Mutates inDocElem: it may set MassAuditID and always sets NumberOfRecordsAffected, so
		// the event and the caller see those values.
		processMassManagePricelistLine(oCtx, inDocElem);
		
		// The event is raised even when zero rows were affected; only the audit and cache steps
		// depend on the count.
		raiseEventForMassManage(oCtx, inDoc);
		// The caller's own document is returned, now carrying MassAuditID and
		// NumberOfRecordsAffected.
		return inDoc;
	}
	
	/**
	 * Raises MANAGE_PRICELIST_LINE / ON_MASS_MANAGE with an empty environment map, and only when
	 * the event manager reports that the event is needed for this context.
	 */
	private void raiseEventForMassManage(YFSContext oCtx, YFCDocument inDoc){
		YFSEventManager oEventMgr = new YFSEventManager();
		if(oEventMgr.isRaiseEventReqd(oCtx, "MANAGE_PRICELIST_LINE" ,"ON_MASS_MANAGE")){
			oEventMgr.raiseEvent(oCtx, new HashMap<>(), inDoc, 
					"MANAGE_PRICELIST_LINE", "ON_MASS_MANAGE", null);
		}
	}
	
	/**
	 * This is static set of attributes which can be changed as part of mass manage.
	 * Only these few attributes of YPM_Pricelist_Line are selected for modification in mass manage.
	 */
	private static Set<String> _updatableAttrs = new HashSet<String>();
	static {
		// Only these four names are read from PricelistLineUpdate; any other attribute there is
		// ignored. HashSet iteration order is unspecified, so the order of the SET entries may
		// vary.
		_updatableAttrs.add("AbsoluteAdjustment");
		_updatableAttrs.add("PercentAdjustment");
		_updatableAttrs.add("ListPrice");
		_updatableAttrs.add("PricingStatus");
	}
	
	/**
	 * This method will form the complete UPDATE/DELETE Query as per the where clause and Update details provided.
	 * It will log the query and then execute it using JDBC Api.
	 * @param oCtx
	 * @param inDocElem
	 */
	private void processMassManagePricelistLine(YFSContext oCtx, YFCElement inDocElem){
		 // Built once and reused for the data-security extensions, the SQL statement and, on
		 // delete, the entity-change and audit queries, so all of them cover the same rows.
		 PLTQueryBuilder sWhereClause = getWhereClauseForManage(oCtx, inDocElem);
		 // The extensions receive the builder before it is rendered into SQL text.
		 invokeDSExtensions(oCtx, inDocElem.getAttribute("Operation"), sWhereClause);

		 String sMassAuditID = inDocElem.getAttribute("MassAuditID");
		 // A caller-supplied MassAuditID is kept; otherwise a new key is generated. It must be set
		 // before the clause is built because the UPDATE writes it into MASS_AUDIT_ID and the
		 // later audits find rows by it.
		 if(YFCObject.isVoid(sMassAuditID)){
			 inDocElem.setAttribute("MassAuditID", YPM_Mass_AuditDBHome.getInstance().getUniqueKey(oCtx));
		 }
		 String sMassManageClause = getMassManageClause(oCtx, inDocElem, sWhereClause);
		int numOfRecs = 0;
		int nContinue = 0;
		boolean bIsDelete = YFCObject.equals(inDocElem.getAttribute("Operation"), "Delete");
		// On delete the entity changes and audits are written first, since they select the rows
		// through the where clause and those rows are gone after the DELETE.
		if(bIsDelete) {
			nContinue = recordEntityChangesAndAudits(oCtx, inDocElem, sWhereClause);
		}
		// Reads as "not a delete, or the audit step returned a positive count". If the audit
		// insert matched 0 rows, the DELETE is skipped and numOfRecs stays 0; a suppressed audit
		// returns 1, which lets the DELETE run.
		if((bIsDelete && nContinue > 0) || !bIsDelete)
			numOfRecs = executeUpdate(oCtx, sMassManageClause);
		
		// With zero affected rows there is no mass audit row, no entity-change or audit record for
		// updates, and no cache reset.
		if(numOfRecs > 0){
			recordIntoMassAudit(oCtx, inDocElem, sWhereClause);
			if(!bIsDelete) {
				// Update audits come after the UPDATE because they locate the changed rows by the
				// MASS_AUDIT_ID it just stamped.
				recordEntityChangesAndAudits(oCtx, inDocElem, sWhereClause);
			}
		}
		
		refreshPricelistLineCache(oCtx, numOfRecs);
	    inDocElem.setIntAttribute("NumberOfRecordsAffected", numOfRecs);
	}
	
	private void invokeDSExtensions(YFSContext oCtx, String sOperation, PLTQueryBuilder whereClause) {
		// Only "Delete" maps to beforeDeleteWithWhere; "Update" and the "Insert" used by the
		// header paths both go to beforeUpdateWithWhere.
		if(YFCObject.equals(sOperation, "Delete")) { 
			YFCDSExtensionPointRegistry.getInstance().invokeExtensions(oCtx, 
				"beforeDeleteWithWhere", whereClause,
				YPM_Pricelist_LineDBHome.getInstance().getTableName());
		}else {
			YFCDSExtensionPointRegistry.getInstance().invokeExtensions(oCtx, 
				"beforeUpdateWithWhere", whereClause,
				YPM_Pricelist_LineDBHome.getInstance().getTableName());			
		}
		
	}
	
	/**
	 * This method resets the pricelist line cache if it is enabled.
	 * @param oCtx
	 * @param nNumberOfRecs if this value is <= 0, No cache reset happens.
	 */
	private void refreshPricelistLineCache(YFSContext oCtx, int nNumberOfRecs){
		// Nothing changed, so neither the after-extension nor the cache reset is needed.
		if(nNumberOfRecs <= 0){
			return;
		}
	    // Runs before the cache reset and only when at least one row changed.
	    YFCExtensionPointRegistry.getInstance()
	        .invokeExtensions(oCtx, "com.pelmevel.ypm.ep.afterMassManagePricelistLine", null);

		if (_cat.isVerboseEnabled())
			_cat.verbose("Is YPM_PRICELIST_LINE cache enabled :" + isPriceListLineCached);
		
		// The flag is fixed at class load, so changing the property at runtime has no effect here.
		if(isPriceListLineCached){
			YPM_Pricelist_LineDBHome.getInstance().resetCache(oCtx);
		}
	}
	
	/**
	 * This method handles only the JDBC part of Update.
	 * @param oCtx
	 * @param sMassManageClause
	 */
	private int executeUpdate(YFSContext oCtx, String sMassManageClause){
		// Shared executor for every raw statement in this class: the mass UPDATE/DELETE,
		// temp-table creation, INSERT...SELECT and DROP TABLE. It returns the JDBC update count.
		YPM_Pricelist_LineDBHome oPLDBhome = YPM_Pricelist_LineDBHome.getInstance();
		Statement updateStmt = null;
		try {
			oPLDBhome.sqlLog(sMassManageClause);
			_cat.beginTimer("massManagePricelistLine");
			// A plain Statement on the MASTER connection runs the text exactly as built, with
			// every value already inlined.
			updateStmt = oCtx.getConnectionForTableType("MASTER").createStatement();
			int nNumberOfRecs = updateStmt.executeUpdate(sMassManageClause);
			if(_cat.isVerboseEnabled()){
				_cat.verbose("Number Of Records affected as part of mass manage are : " + nNumberOfRecs);
			}
			return nNumberOfRecs;
		} catch (SQLException ex) {
			// The SQLException is converted through the line DB home and the failing statement
			// text is attached before it is rethrown.
			YFCDBException dbex =  YPM_Pricelist_LineDBHome.getYFCException(oCtx, ex, oCtx.getDBType(oPLDBhome), oPLDBhome.getTableCode());
			dbex.setSqlStatement(sMassManageClause);
			throw dbex;
		} finally {
			// The statement is closed on both success and failure; an exception thrown while
			// closing takes the place of any exception already leaving the try block.
			try {
				if (updateStmt != null)	
					updateStmt.close();
			} catch (SQLException exception) {
				YFCDBException ex = new YFCDBException(exception);
				throw ex;
	        } 

			_cat.endTimer("massManagePricelistLine");
		}
	}
	
	/**
	 * This method formulates the Mass Manage SQL - update or delete clause.
	 * @param oCtx YFSContext
	 * @param inDocElem mass manage inputDocElement
	 * @param sWhereClause- where clause formed from below method call. <getWhereClauseForManage> 
	 * @return the readable UPDATE or DELETE statement.
	 */
	private String getMassManageClause(YFSContext oCtx, YFCElement inDocElem,
			PLTQueryBuilder sWhereClause) {
	    // Paired with the endTimer call just before the return.
	    _cat.beginTimer("getMassManageClause");
	    String sOperation = inDocElem.getAttribute("Operation");
	    
	    PLTQueryBuilder sUpdateClause = new PLTQueryBuilder(false);
	    
	    // A delete uses the where clause unchanged; no update attributes are read or checked.
	    if(YFCObject.equals(sOperation, "Delete")) {//means user wants to delete the ones captured by whereclause.
	    	sUpdateClause.append(" DELETE ")
	    		.append(" /* YANTRA */ ")
	    		.append(" FROM ")
	    		.append(YPM_Pricelist_LineDBHome.getInstance().getTableName())
	    		.append(" ")
	    		.appendQueryBuilder(sWhereClause);
	    }else {
		    // Falls back to the program id when the context has no user id, so Modifyuserid is
		    // never written from a void value.
		    String userId = YFCCommon.isVoid(oCtx.getUserID()) ? oCtx.getProgID() : oCtx.getUserID();
		    if (_cat.isVerboseEnabled()) {
		      _cat.verbose("UserID: " + oCtx.getUserID());
		      _cat.verbose("UserId: " + oCtx.getUserId());
		      _cat.verbose("ProgID: " + oCtx.getProgID());
		      _cat.verbose("ProgId: " + oCtx.getProgId());
		    }
		    
		    sUpdateClause.append(" UPDATE ")
		      .append(" /* YANTRA */ ")
		      .append(YPM_Pricelist_LineDBHome.getInstance().getTableName())
		      .append(" SET ");
		    
		    YPM_Pricelist_LineDBHome lineDBHome = YPM_Pricelist_LineDBHome.getInstance();
		    YFCElement pricelistLineElem = inDocElem.getChildElement("PricelistLineUpdate");
		    // The SET list always starts with MassAuditID, Lockid incremented from its current
		    // value (4 becomes 5), and the modify prog, user and timestamp, so each attribute
		    // added later begins with ", ".
		    sUpdateClause.appendString(lineDBHome.getColumnName("MassAuditID"), "=", inDocElem.getAttribute("MassAuditID"))
		    	.append(", ").append(lineDBHome.getColumnName("Lockid")).append(" = ")
							     .append(lineDBHome.getColumnName("Lockid")).append(" + 1, ")
							     .append(lineDBHome.getColumnName("Modifyprogid")).append(" = ")
							     .append("'").append(oCtx.getProgID()).append("', ")
							     .append(lineDBHome.getColumnName("Modifyuserid")).append(" = ")
							     .append("'").append(userId).append("', ")
							     .append(lineDBHome.getColumnName("Modifyts")).append(" = ")
							     .append(YFCCommon.formatTimestampForSQL(oCtx, oCtx.getDBDate()));
							     
							     
							     
		    // Counts only the four updatable attributes; the audit columns above do not count as
		    // an update.
		    boolean bHasUpdates = false;
		    if((pricelistLineElem != null) && (pricelistLineElem.getAttributes().size() > 0) ) {
			    // The attribute type reported by YPM_Pricelist_Line picks the branch; a type that
			    // is neither Double nor String adds nothing.
			    Iterator<String> iter = _updatableAttrs.iterator();
			    while(iter.hasNext()) {
			    	String sAttrName = iter.next();
			    	// The companion attribute holding the update type, for example
			    	// "ListPriceUpdType" for "ListPrice".
			    	String sAttrUpdType = new String(sAttrName + "UpdType");
			    	String sAttrUpdTypeValue = pricelistLineElem.getAttribute(sAttrUpdType);
			    	if(YFCObject.equals(YPM_Pricelist_Line.getAttributeType(sAttrName), Double.class)) { //double values
				    	// A double attribute is applied only when it has a value and its update
				    	// type is void, ADD or PERCENT. ListPrice="10" with
				    	// ListPriceUpdType="MULTIPLY" is skipped and does not set bHasUpdates.
				    	if(!YFCObject.isVoid(pricelistLineElem.getAttribute(sAttrName))
				    			&& (( YFCObject.isVoid(sAttrUpdTypeValue))
				    							|| (YFCObject.equals(sAttrUpdTypeValue, "ADD") || (YFCObject.equals(sAttrUpdTypeValue, "PERCENT"))))) {
				    		double dAdjustment = pricelistLineElem.getDoubleAttribute(sAttrName);
		    				sUpdateClause.append(", ");
		    				bHasUpdates = true;
		    				// The separator is appended before addCondition writes "column =
		    				// expression".
		    				addCondition(oCtx, sUpdateClause, lineDBHome.getColumnName(sAttrName), sAttrUpdTypeValue, dAdjustment, lineDBHome);
				    	}
			    	}else if (YFCObject.equals(YPM_Pricelist_Line.getAttributeType(sAttrName), String.class)) { //String values
			    		// String attributes have no update type; a non-void value is written as
			    		// given.
			    		if(!YFCObject.isVoid(pricelistLineElem.getAttribute(sAttrName))) {
			    			bHasUpdates = true;
			    			// PricingStatus must exist as a PRICING_STATUS common code for the
			    			// org, checked before it is written.
			    			if(YFCObject.equals("PricingStatus", sAttrName)) {
			        			validatePricingStatus(oCtx,inDocElem.getAttribute("OrganizationCode"),  pricelistLineElem.getAttribute(sAttrName));
			        		}
				    		sUpdateClause.append(", ").appendString(lineDBHome.getColumnName(sAttrName), "=", pricelistLineElem.getAttribute(sAttrName));
			    		}
			    	}
			    }
		    }
		    // An Update whose PricelistLineUpdate supplies none of the four attributes fails with
		    // YPM10077 instead of running a statement that would only restamp audit columns.
		    if(!bHasUpdates) {
		    	YFCException yex = new YFCException("YPM10077");
		    	// validateInputXML ensures PricelistLineUpdate exists for Update, and only Update
		    	// reaches this branch, so the first lookup is not null. The error carries the
		    	// attributes of a nested line element if one exists.
		    	YFCElement updateLineELem = inDocElem.getChildElement("PricelistLineUpdate").getChildElement(YPM_Pricelist_LineDBHome.getInstance().getXMLName());
		    	if(updateLineELem != null)
		    		yex.setAttributes(updateLineELem.getAttributes());
		    	else
		    		yex.setAttribute("PricelistLineUpdate", "");
		    	throw yex;
		    }
		    // The where clause goes last, after the complete SET list.
		    sUpdateClause.appendQueryBuilder(sWhereClause);
	    }
	    _cat.endTimer("getMassManageClause");
		// Rendered as readable text because executeUpdate runs it through a plain Statement rather
		// than a prepared one.
		return sUpdateClause.getReadableWhereClause(true);
	}
	
	private void validatePricingStatus(YFSContext oCtx, String sOrgCode, String sPricingStatus){
	    // An unknown status for this org makes the lookup return void, which raises YPM10012 with
	    // the rejected value.
	    YFS_Common_Code oCode = YFSRuleManager.getCommonCode(oCtx, "PRICING_STATUS", sPricingStatus, null, sOrgCode);
	    if(YFCObject.isVoid(oCode)){
	    	YFCException yex = new YFCException("YPM10012");
        	yex.setAttribute("PricingStatus", sPricingStatus);
        	throw yex;
	    }
	}

	/**
	 * This method forms the query part of attribute value updated. 
	 * 1. Ie.
	 * Let set of rows = (1,1,1) 
	 * Update Value = ADD, 1
	 * Then the updated would be  -> (COALESCE(COLUMN , 0) + 1).
	 * 2. 
	 * Let set of rows = (1,1,1)
	 * Update Value = Replace, 5
	 * Then the update would be ->  (5)
	 * @param sColumnName
	 * @param sUpdType
	 * @param dVal
	 * @return
	 */
	private boolean addCondition(YFSContext oCtx, PLTQueryBuilder query, String sColumnName, String sUpdType, double dVal, YFCEntityDBHome dbHome) {
		// Only the ListPrice column is kept from going below zero; adjustments may be negative.
		boolean bNonNegativeColumn = YFCObject.equals(sColumnName, dbHome.getColumnName("ListPrice"));
		StringBuffer sNewVal = null;
		// A void update type means replace. ListPrice -3 becomes "LIST_PRICE = 0.0", while
		// AbsoluteAdjustment -3 is written as -3.0.
		if(YFCObject.isVoid(sUpdType)) {
			if(bNonNegativeColumn && dVal <= 0)
				dVal = 0.0;
			sNewVal = new StringBuffer(Double.toString(dVal));
			query.append(sColumnName).append(" = ").append(sNewVal);
			return true;
		}
		
		
		StringBuffer sCoalesceCol = null;
		// Null handling depends on the DB type. Type 3 casts the column to DOUBLE inside COALESCE,
		// type 8 uses the bare column so a null stays null in the arithmetic, and other types use
		// COALESCE(column, 0), so a null counts as 0.
		if(oCtx.getDBType(dbHome) == 3) {
			sCoalesceCol = new StringBuffer(" COALESCE(DOUBLE(").append(sColumnName).append("), 0) ");
			
		}else if(oCtx.getDBType(dbHome) == 8) {
			sCoalesceCol = new StringBuffer(" " + sColumnName + " ");
		}
		else
		{
			sCoalesceCol = new StringBuffer(" COALESCE(").append(sColumnName).append(", 0) ");
		}
		// ADD with 2.5 gives " ( COALESCE(col, 0)  + 2.5) ", where col is the column name.
		if(YFCObject.equals(sUpdType, "ADD") ) {
			sNewVal = new StringBuffer(" (" +sCoalesceCol + " + "+ dVal+") ");
		}else if(YFCObject.equals(sUpdType, "PERCENT")) {
			// PERCENT turns the value into a multiplier: 10 gives 1.1, -20 gives 0.8, and 100
			// doubles the value.
			double dValue = ((1 + ( dVal /100)));
			sNewVal = new StringBuffer(" (").append(sCoalesceCol).append(" * " + dValue +" )");
		}
		
		
		// The caller passes only void, ADD or PERCENT, so from getMassManageClause the false
		// return is not reached.
		if(sNewVal != null) {
			query.append(sColumnName).append(" = ");
			// The expression is written twice inside the CASE. LIST_PRICE 5 with ADD -8 evaluates
			// to -3, so 0 is stored.
			if(bNonNegativeColumn) {
				query.append(" CASE WHEN ")
				 .append(sNewVal).append(" > 0 THEN ")
				 .append(sNewVal).append(" ELSE 0 END ");
			}else {
				query.append(sNewVal);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This method returns a PLTQueryBuilder which would be used as where clause for any  operation (UPDATE/DELETE).
	 * @param oCtx
	 * @param inDocElem
	 * @return
	 */
	private PLTQueryBuilder getWhereClauseForManage(YFSContext oCtx, YFCElement inDocElem) {
		//This is the pricing org all PL lines belongs to.
		String sOrgCode = inDocElem.getAttribute("OrganizationCode");
		
		//There are 3 parts to any where clause. 1st is criteria on PL lines, 2nd is Item and 3rd is Price list.
	    YFCElement searchElem = inDocElem.getChildElement("SearchCriteria", true);
	    // The line element under SearchCriteria holds the line-level criteria and may hold Item
	    // and price list header children, which are handled below.
	    YFCElement pricelistLineElem = searchElem.getChildElement(YPM_Pricelist_LineDBHome.getInstance().getXMLName(), true);
	    YFCElement itemElem = pricelistLineElem.getChildElement("Item");
	    PLTQueryBuilder sItemQry = null;
	    
	    //if there is item specified, we just need to find out the Item_IDs, in this case, item
	    //table would be in Catalog org, so setting orgCode as CatalogOrg.
	    if(itemElem != null){
		    // The item criteria are placed in a separate document before being edited, and
		    // OrganizationCode is replaced with the pricing org's catalog org, because items are
		    // searched under the catalog org.
		    YFCDocument itemDoc = YFCDocument.createDocument();
		    itemElem = itemDoc.importNode(itemElem, true);
		    itemDoc.appendChild(itemElem);
		    YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oCtx, sOrgCode);
		    String sCatOrgCode = oOrg.getCatalog_Organization_Code();
		    itemElem.setAttribute("OrganizationCode", sCatOrgCode);
		    sItemQry = getItemQry(oCtx, itemElem);
	    }
	    //price lists are restricted to the pricing org.
	    YFCElement pricelistElem = pricelistLineElem.getChildElement(YPM_Pricelist_HeaderDBHome.getInstance().getXMLName(), true);
	    // The header criterion is forced to the pricing org, overriding any code the caller sent.
	    // This edits the input document, so the search XML stored in the mass audit shows it.
	    pricelistElem.setAttribute("OrganizationCode", sOrgCode);
	    YPM_Pricelist_LineDBHome plLDBHome = YPM_Pricelist_LineDBHome.getInstance();
	    // Line-level and header criteria become a prepared-statement where clause over the line
	    // table.
	    PLTQueryBuilder sWhereClause = new YFCQueryBuilder().getWhereClausePS(plLDBHome.getWhereClauseNodePS(oCtx, pricelistLineElem));
	    
	    // EXISTS keeps each line at most once, however many item view rows match the item
	    // criteria.
	    if(sItemQry != null){
	    	YPM_Item_VwDBHome itemDBHome = YPM_Item_VwDBHome.getInstance();
	    	//Only lines whose item and unit of measure exist in the item view matching the item criteria.
	    	sWhereClause.append(" AND EXISTS ( SELECT '1' FROM ")
		    	.append(itemDBHome.getTableName())
		    	.appendQueryBuilder(sItemQry)
		    	.appendAND().append(itemDBHome.getTableCode()).append(".").append(itemDBHome.getColumnName("ItemID"))
	    		.append(" = ").append(plLDBHome.getTableCode()).append(".").append(plLDBHome.getColumnName("ItemID"))
			    .appendAND().append(itemDBHome.getTableCode()).append(".").append(itemDBHome.getColumnName("UnitOfMeasure"))
			    .append(" = ").append(plLDBHome.getTableCode()).append(".").append(plLDBHome.getColumnName("UnitOfMeasure"))
	    		.append(" ) ");
	    }
		if (_cat.isVerboseEnabled())
			_cat.verbose("Mass manage Where clause is: " + sWhereClause.getReadableWhereClause());
		return sWhereClause;
	}
	
	/**
	 * A CategoryFilter under Item is moved into a list element named by the category item view's
	 * list XML name and renamed to that view's element name before the where clause node is built.
	 */
	private PLTQueryBuilder getItemQry(YFSContext oCtx, YFCElement itemElem){
		YPM_Item_VwDBHome itemDBHome = YPM_Item_VwDBHome.getInstance();
		YFCElement categoryElem = itemElem.getChildElement("CategoryFilter");	
		if (categoryElem != null){
			 itemElem.removeChild (categoryElem);
			 YFCElement categoryListElem = itemElem.createChild(YPM_Category_Item_VwDBHome.getInstance().getListXMLName());
			 categoryListElem.appendChild(categoryElem);
			 categoryListElem.renameChildElement (categoryElem, YPM_Category_Item_VwDBHome.getInstance().getXMLName());
		}
		
		 
		YFCQueryBuilder.EntityNode qryNode = itemDBHome.getWhereClauseNodePS(oCtx, itemElem);
		
		Set<String> columns = new HashSet<String>();
		columns.add("ItemID");
		columns.add("UnitOfMeasure");
		
		// The item view where clause is appended inside the EXISTS subquery by
		// getWhereClauseForManage.
		return new YFCQueryBuilder().getWhereClausePS(qryNode);
	}
	
	private void validateInputXML(YFSContext oCtx, YFCDocument inDoc) {
		// A null document, a missing root or a root not named MassManage fails with YPM10014.
		if(inDoc == null ||( inDoc.getDocumentElement() == null || !YFCObject.equals(inDoc.getDocumentElement().getNodeName(), "MassManage"))) {
			throw new YFCException("YPM10014");
		}
		YFCElement inDocElem = inDoc.getDocumentElement();
		String sOrgCode = inDocElem.getAttribute("OrganizationCode");
		// A void OrganizationCode fails with YCP0046.
		if(YFCObject.isVoid(sOrgCode)) {
			YFCException yex = new YFCException("YCP0046");
        	yex.setAttribute("OrganizationCode", sOrgCode);
        	throw yex;
		}
		YCPFactory.getInstance().getOrganization(oCtx, sOrgCode);
		String sOperation = inDocElem.getAttribute("Operation");
		// Only Update and Delete are accepted on this path; the Insert operation is set only by
		// the header paths, which skip this validation.
		if(YFCObject.isVoid(sOperation)) {
			YFCException yex = new YFCException("YCP0046");
        	yex.setAttribute("Operation", sOperation);
        	throw yex;
		}else if(!YFCObject.equals(sOperation, "Update") && !YFCObject.equals(sOperation, "Delete")) {
			YFCException yex = new YFCException("YPM10076");
        	yex.setAttribute("Operation", sOperation);
        	throw yex;
		}else if(YFCObject.equals(sOperation, "Update") && inDocElem.getChildElement("PricelistLineUpdate") == null ) {
			YFCException yex = new YFCException("YPM10015");
        	yex.setAttribute("PricelistLineUpdate", "");
        	throw yex;
		}
		
	}
	
	/**
	 * Writes one YPM_Mass_Audit row per run with the org, table, MassAuditID, operation and the
	 * search criteria XML.
	 */
	private void recordIntoMassAudit(YFSContext oCtx, YFCElement inDocElem, PLTQueryBuilder sWhereClause){
		YPM_Mass_Audit anAudit = YPM_Mass_Audit.newInstance(oCtx);
		anAudit.setOrganization_Code(inDocElem.getAttribute("OrganizationCode"));
		anAudit.setTable_Name(YPM_Pricelist_LineDBHome.getInstance().getTableName());
		String sMassAuditID = inDocElem.getAttribute("MassAuditID");
		String sOperation = inDocElem.getAttribute("Operation");
		anAudit.setMass_Audit_ID(sMassAuditID);
		anAudit.setOperation(sOperation);
		YFCElement searchCriteriaElem = inDocElem.getChildElement("SearchCriteria").getChildElement("PricelistLine");
		anAudit.setSearch_Criteria_XML(searchCriteriaElem.toString());
		YFCElement updateElem = inDocElem.getChildElement("PricelistLineUpdate");
		// Only Update stores the update XML; Insert and Delete leave it unset.
		if(YFCObject.equals(sOperation, "Update"))
			anAudit.setUpdate_XML(updateElem.toString());
		YPM_Mass_AuditDBHome.getInstance().insert(oCtx, anAudit);
	}
	
	/**
	 * Entity changes are recorded first; the result is the count from recordAudits, which the
	 * delete paths use to decide whether to delete.
	 */
	private int recordEntityChangesAndAudits(YFSContext oCtx, YFCElement inDocElem, PLTQueryBuilder sWhereClause){
		recordEntityChanges(oCtx, inDocElem, sWhereClause);
		return recordAudits(oCtx, inDocElem, sWhereClause);
	}
	private void recordEntityChanges(YFSContext oCtx, YFCElement inDocElem, PLTQueryBuilder sWhereClause){
		String sOperation = inDocElem.getAttribute("Operation");
		
	    // Any other operation maps to an empty string.
	    String dbOperation = YFCObject.equals(sOperation, "Insert") ? "INSERT"
	    		:( YFCObject.equals(sOperation, "Update") ? "UPDATE" :
	    			( YFCObject.equals(sOperation, "Delete") ? "DELETE" : ""));
	    
		// Delete selects the rows through a copy of the search clause while they still exist.
		// Update and Insert select them by the MASS_AUDIT_ID their statement just wrote.
		PLTQueryBuilder where = new PLTQueryBuilder(true);
		if(YFCObject.equals(sOperation, "Delete")) {
			where = new PLTQueryBuilder(sWhereClause);
		}else {
			String sMassAuditID = inDocElem.getAttribute("MassAuditID");
			where.appendString("MASS_AUDIT_ID", "=", sMassAuditID);
		}
		// The table name is passed as a literal.
		YSCEntityChangeMassManageUtil.massManageEntityChange(oCtx, "YPM_PRICELIST_LINE", where, dbOperation);
	}
	
	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String escapeSQLLiteral(String sValue){
		// O'Neil becomes O''Neil; null stays null.
		return sValue == null ? null : sValue.replace("'", "''");
	}
	
	/**
	 * Returns 1 when auditing is suppressed or not required, so callers can treat a positive
	 * result as "go on"; otherwise returns the number of audit rows inserted.
	 */
	private int recordAudits(YFSContext oCtx, YFCElement inDocElem, PLTQueryBuilder sWhereClause){
		String sOperation = inDocElem.getAttribute("Operation");
		StringBuffer insertQry = new StringBuffer();
		String sOrgCode = inDocElem.getAttribute("OrganizationCode");
		String sMassAuditID = inDocElem.getAttribute("MassAuditID");

	    // SuppressAudit="Y" skips all per-line audit rows; entity changes were already recorded by
	    // the caller.
	    boolean auditFlag = inDocElem.getBooleanAttribute("SuppressAudit", false);
	    if (auditFlag) {//suppress audit if the flag comes in as true.
	      return 1;
	    }

	    // Audits run only when the context requires transaction audit and the audit.required
	    // system property is either unset or "true" in any case.
	    String auditReq = System.getProperty("audit.required");
	    if (oCtx.isTranAuditRequired() && (auditReq == null || "true".equalsIgnoreCase(auditReq))){
			PLTQueryBuilder pllWhereClause = null;
			if(YFCObject.equals(sOperation, "Delete")) {
				pllWhereClause = new PLTQueryBuilder(sWhereClause);
			}else {
				pllWhereClause = new PLTQueryBuilder(true);
				pllWhereClause.appendString("MASS_AUDIT_ID", "=", sMassAuditID);
			}
		    // One AuditDetail XML is shared by every audit row and embedded as an escaped literal.
		    YFCElement auditDtlElem = YFCDocument.createDocument("AuditDetail").getDocumentElement();
		    auditDtlElem.setAttribute("AuditType", "PricelistLine");
		    auditDtlElem.setAttribute("MassAuditID", sMassAuditID);
			// Temp table name unique per transaction id, used only for DB type 2.
			String tempTableName = "#YFS_AUDIT" + oCtx.getTxnID();
			int nNumberOfRecs = 1;
			
			// INSERT...SELECT creates one audit row per matched line. AUDIT_TRAN_KEY gets the
			// MassAuditID, AUDIT_CONTEXT_ID the transaction id, REFERENCE_1 to 6 the header key,
			// item, UOM, start date, end date and from quantity, and TABLE_KEY the line key.
			insertQry.append(" INSERT INTO YFS_AUDIT (AUDIT_KEY, AUDIT_TRAN_KEY, AUDIT_CONTEXT_ID, REFERENCE_1, REFERENCE_2, ")
		    .append("REFERENCE_3, REFERENCE_4, REFERENCE_5, REFERENCE_6, TABLE_NAME, TABLE_KEY, AUDIT_XML, OPERATION, ")
		    .append(" CREATEUSERID, MODIFYUSERID, CREATEPROGID, MODIFYPROGID) ");
			
		    YPM_Pricelist_LineDBHome oPLDBhome = YPM_Pricelist_LineDBHome.getInstance();
		    // Types 1, 3 and 8 generate AUDIT_KEY inline in the SELECT, one key per row.
		    if(oCtx.getDBType(oPLDBhome) == 1) {
		    	insertQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "", oPLDBhome)).append(", ");
		    }
		    else if(oCtx.getDBType(oPLDBhome) == 8) {
		    	insertQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "", oPLDBhome)).append(", ");
		    }
		    else if(oCtx.getDBType(oPLDBhome) == 3) {
		    	insertQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "", oPLDBhome)).append(", ");
		    }
		    else if(oCtx.getDBType(oPLDBhome) == 2) {
		    	// Type 2 first copies the matched lines into a temp table with an IDENTITY column
		    	// starting at the next sequence value. With start 1000 and three lines, AUDIT_KEY
		    	// becomes 1000, 1001 and 1002, which the key generator then reads.
		    	long startWith = oCtx.getNextDBSeqNo("SEQ_YFS_TABLE_KEY");
		    	StringBuffer tmpInsertQry = new StringBuffer(" SELECT IDENTITY(INT,").append(Long.toString(startWith)).append(", 1) AS AUDIT_KEY, PRICELIST_HDR_KEY, ITEM_ID, UOM, ")
						.append(" START_DATE_ACTIVE, END_DATE_ACTIVE, FROM_QUANTITY, PRICELIST_LINE_KEY INTO ")
						.append(tempTableName).append(" FROM ")
						.append("YPM_PRICELIST_LINE ")
						.append(pllWhereClause.getReadableWhereClause(true));
		    	executeUpdate(oCtx, tmpInsertQry.toString());
		    	insertQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "AUDIT_KEY", oPLDBhome)).append(", ");
		    }else {
		        // For any other type no key expression is appended; the rest of the statement is
		        // still built and run.
		        _cat.warn("Could not figure out the DB type! ID: " + oCtx.getDBType(oPLDBhome));
		    }
		    insertQry.append("'").append(escapeSQLLiteral(sMassAuditID)).append("'");
		    insertQry.append(", '").append(oCtx.getTxnID()).append("', PRICELIST_HDR_KEY, ITEM_ID, COALESCE(UOM, 'null'), ");
		    // Null values are written as the string 'null'. Types 1, 3 and 8 format dates
		    // differently, and type 2 uses CONVERT style 120 below.
		    if(oCtx.getDBType(oPLDBhome) == 1) {
				insertQry.append(" COALESCE(TO_CHAR(START_DATE_ACTIVE, 'yyyyMMddHHmmss'), 'null'), ")
				.append("COALESCE(TO_CHAR(END_DATE_ACTIVE, 'yyyyMMddHHmmss'), 'null'), ")
				.append("COALESCE(TO_CHAR(FROM_QUANTITY), 'null'), ");
			}else if(oCtx.getDBType(oPLDBhome) == 3) {
				insertQry.append(" COALESCE(TO_CHAR(START_DATE_ACTIVE, 'yyyy-MM-dd HH:mm:ss'), 'null'), ")
				.append("COALESCE(TO_CHAR(END_DATE_ACTIVE, 'yyyy-MM-dd HH:mm:ss'), 'null'), ")
				.append("COALESCE(CHAR(FROM_QUANTITY), 'null'), ");
			}
			else if(oCtx.getDBType(oPLDBhome) == 8) {
				insertQry.append(" COALESCE(CAST(START_DATE_ACTIVE AS VARCHAR(40)), 'null'), ")
				.append("COALESCE(CAST(END_DATE_ACTIVE AS VARCHAR(40)), 'null'), ")
				.append("COALESCE(CHAR(FROM_QUANTITY), 'null'), ");
			}
		    if(oCtx.getDBType(oPLDBhome) == 2) {
		    	insertQry.append(" COALESCE(CONVERT(NVARCHAR(40), START_DATE_ACTIVE, 120), 'null'), ")
			    .append("COALESCE(CONVERT(NVARCHAR(40), END_DATE_ACTIVE, 120), 'null'), ")
			    .append("COALESCE(CAST(FROM_QUANTITY AS NVARCHAR(40)), 'null'), ");
			}
		    // TABLE_NAME is fixed, and OPERATION stores the operation text as received, for
		    // example "Delete".
		    insertQry.append("'YPM_PRICELIST_LINE', PRICELIST_LINE_KEY, ").append("'").append(escapeSQLLiteral(auditDtlElem.getOwnerDocument().getString())).append("', '")
	    	.append(sOperation).append("', ")
	    	.append("'").append(oCtx.getUserID()).append("', '").append(oCtx.getUserID()).append("', '")
	    	.append(oCtx.getProgID()).append("', '").append(oCtx.getProgID()).append("' FROM ");
		    
		    // Type 2 reads from the temp table filled above; other types read the line table
		    // through the where clause.
		    if(oCtx.getDBType(oPLDBhome) == 2) {
		    	insertQry.append(tempTableName);
		    }else {
		    	insertQry.append(" YPM_PRICELIST_LINE ")
						.append(pllWhereClause.getReadableWhereClause(true));
		    }
		    
		    // With range-based pricing on a delete, any grandchild of the root with
		    // HasItemAttributes="Y" triggers deletion of the matching line attribute rows. This
		    // happens before the audit insert and before the lines themselves are deleted.
		    if (YPMUtils.isRangeBasedPricingEnabled(oCtx,sOrgCode) && YFCCommon.equals(sOperation,"Delete")) {
				Iterator<YFCElement> iter =inDocElem.getChildren().iterator();
				while (iter.hasNext()) {
					YFCElement eSearchCriteria = iter.next();
					Iterator<YFCElement> iterSearchCr = eSearchCriteria.getChildren().iterator(); 
					while(iterSearchCr.hasNext()){
						YFCElement ePLL = iterSearchCr.next();
						if (ePLL.hasAttribute("HasItemAttributes")) {
						
							String sHasItemAttr = ePLL.getAttribute("HasItemAttributes");
							if (sHasItemAttr.equalsIgnoreCase("Y")) {
								massDeletePricelistLineAttrRecords(oCtx, pllWhereClause);
							} 
						}
					}
				}
			}	
		    // This count is what the delete paths check. Zero audit rows means the lines are not
		    // deleted.
		    nNumberOfRecs = executeUpdate(oCtx, insertQry.toString());
		    
		    // The per-transaction temp table is dropped after the insert, so a later call in the
		    // same transaction can create it again.
		    if(oCtx.getDBType(oPLDBhome) == 2) {
		    	String dropTable = "DROP TABLE " + tempTableName;
		    	executeUpdate(oCtx, dropTable);
		    } 
			return nNumberOfRecs;
	    }
	    
		return 1;
	}
	
	/**
	 * Deletes attribute rows whose line matches the where clause and has HAS_ITEM_ATTRIBUTES =
	 * 'Y'. The where clause is rendered with the false flag so the extra AND condition can follow
	 * it.
	 */
	private void massDeletePricelistLineAttrRecords(YFSContext ctx,PLTQueryBuilder qryBldr ){
		StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM YPM_PRICELIST_LINE_ATTR WHERE  PRICELIST_LINE_KEY IN (SELECT PRICELIST_LINE_KEY FROM YPM_PRICELIST_LINE ");
			sb.append(qryBldr.getReadableWhereClause(false)).append(" AND HAS_ITEM_ATTRIBUTES = 'Y'");
			sb.append(")");
		
		 YPM_Pricelist_Line_AttrDBHome oPLLAttrDBHome = YPM_Pricelist_Line_AttrDBHome.getInstance();
		 Statement updateStmt = null;
		try {
			oPLLAttrDBHome.sqlLog(sb.toString());
			updateStmt = ctx.getConnectionForTableType("MASTER").createStatement();
			int nNumberOfRecs = updateStmt.executeUpdate(sb.toString());
			if(_cat.isDebugEnabled()){
				_cat.debug("Number Of records affected as a part of mass PricelistLineAttr delete are :: " + nNumberOfRecs);
			}
		}catch(SQLException ex) {
			YFCDBException dbex =  YPM_Pricelist_Line_AttrDBHome.getYFCException(ctx, ex, ctx.getDBType(oPLLAttrDBHome), oPLLAttrDBHome.getTableCode());
			// The exception carries the where clause text rather than the whole DELETE statement.
			dbex.setSqlStatement(qryBldr.getReadableWhereClause());
			throw dbex;
		}
		finally{
			try {
				if (updateStmt != null)	
					updateStmt.close();
			} catch (SQLException exception) {
				YFCDBException ex = new YFCDBException(exception);
				throw ex;
	        } 
			}
 
		_cat.endTimer("massDeletePricelistLineAttrRecords");
	}
	
	/**
	 * This method handles Mass Manage on Pricelist Header creation or deletion.
	 * @param oCtx
	 * @param oPLH
	 * @param bCreate - true if the PL has been created, false indicates delete PL.
	 */
	public void massManagePricelistLine(YFSContext oCtx, YPM_Pricelist_Header oPLH, boolean bCreate){
		int nNumberOfRecs = 0;
		// Each header create or delete gets its own mass audit id, which is stamped on the
		// inserted lines and used by the audits.
		String sMassAuditID = YPM_Mass_AuditDBHome.getInstance().getUniqueKey(oCtx);
		YFCDocument inDoc = getInputDocForMassManage(oCtx, oPLH, null,  bCreate, sMassAuditID);
		// Every line of the header is in scope; no item or line criteria apply on this path.
		PLTQueryBuilder sWhereClause = new PLTQueryBuilder(true).appendString("PRICELIST_HDR_KEY", "=", oPLH.getPricelist_Header_Key());
		// Insert reaches the beforeUpdateWithWhere extension point.
		invokeDSExtensions(oCtx, bCreate ? "Insert": "Delete", sWhereClause);
		
		if(bCreate) {
			YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(oCtx, oPLH.getOrganization_Code());
			String sCatOrgCode = oOrg.getCatalog_Organization_Code();
			if (_cat.isVerboseEnabled())
				_cat.verbose("Searching items from pricing org's : " + oPLH.getOrganization_Code() + " catalog org: " + sCatOrgCode);
			
			// One INACTIVE line with list price 0 is created per item the pricing org may sell, or
			// per catalog item.
			nNumberOfRecs = insertPLLinesFromCatalog(oCtx, oPLH, sCatOrgCode, sMassAuditID);
			if(nNumberOfRecs > 0) {
				recordIntoMassAudit(oCtx, inDoc.getDocumentElement(), sWhereClause);
				// Run after the insert, so the audits find the new lines by MASS_AUDIT_ID.
				recordEntityChangesAndAudits(oCtx, inDoc.getDocumentElement(), sWhereClause);
			}
		}else {
			// Lines are audited before deletion; a zero result skips the delete and leaves
			// nNumberOfRecs at 0.
			int nContinue = recordEntityChangesAndAudits(oCtx, inDoc.getDocumentElement(), sWhereClause);
			if(nContinue > 0) {
				// The delete goes through the DB home's deleteWithWhere rather than executeUpdate.
				nNumberOfRecs = YPM_Pricelist_LineDBHome.getInstance().deleteWithWhere(oCtx, sWhereClause);
				if( nNumberOfRecs > 0 )
					recordIntoMassAudit(oCtx, inDoc.getDocumentElement(), sWhereClause);
			}
		}
		
		refreshPricelistLineCache(oCtx, nNumberOfRecs);
	    inDoc.getDocumentElement().setIntAttribute("NumberOfRecordsAffected", nNumberOfRecs);
		// The generated document, now carrying NumberOfRecordsAffected, is the event payload, just
		// as on the XML path.
		raiseEventForMassManage(oCtx, inDoc);
		
		
	}
	
	public void massManageCopyPricelistLine(YFSContext oCtx, YPM_Pricelist_Header oPLH, YPM_Pricelist_Header oCopyFromPLH){
		int nNumberOfRecs = 0;
		// Follows the same sequence as header creation, but the lines come from an existing price
		// list instead of the catalog.
		String sMassAuditID = YPM_Mass_AuditDBHome.getInstance().getUniqueKey(oCtx);
		YFCDocument inDoc = getInputDocForMassManage(oCtx, oPLH, oCopyFromPLH, true, sMassAuditID);
		PLTQueryBuilder sWhereClause = new PLTQueryBuilder(true).appendString("PRICELIST_HDR_KEY", "=", oPLH.getPricelist_Header_Key());
		invokeDSExtensions(oCtx, "Insert", sWhereClause);
		// Copies every line of the source header under the new header key with fresh keys and
		// audit columns.
		nNumberOfRecs = insertPLLinesFromAnotherPricelist(oCtx, oPLH, oCopyFromPLH, sMassAuditID);
		if(nNumberOfRecs > 0) {
			recordIntoMassAudit(oCtx, inDoc.getDocumentElement(), sWhereClause);
			recordEntityChangesAndAudits(oCtx, inDoc.getDocumentElement(), sWhereClause);
		}
		
		refreshPricelistLineCache(oCtx, nNumberOfRecs);
	    inDoc.getDocumentElement().setIntAttribute("NumberOfRecordsAffected", nNumberOfRecs);
	    raiseEventForMassManage(oCtx, inDoc);
		
		
	}
	
	/**
	 * Builds the mass manage input document for a price list header.
	 * @param oCtx
	 * @param oPLH
	 * @param bCreate
	 * @return
	 */
	private YFCDocument getInputDocForMassManage(YFSContext oCtx, YPM_Pricelist_Header oPLH, YPM_Pricelist_Header oCopyFromPLH, boolean bCreate, String sMassAuditID ){
		// Builds a document shaped like the XML path's input so recordIntoMassAudit, the audits
		// and the event can be reused; Operation is Insert or Delete.
		YFCElement inDocElem = YFCDocument.createDocument("MassManage").getDocumentElement();
		inDocElem.setAttribute("OrganizationCode", oPLH.getOrganization_Code());
		inDocElem.setAttribute("MassAuditID", sMassAuditID); 
		inDocElem.setAttribute("Operation", bCreate ? "Insert": "Delete");
		YFCElement plhElem = inDocElem.createChild("SearchCriteria").createChild(YPM_Pricelist_LineDBHome.getInstance().getXMLName())
										.createChild(YPM_Pricelist_HeaderDBHome.getInstance().getXMLName());
		plhElem.setAttribute("PricelistHeaderKey", oPLH.getPricelist_Header_Key());
		plhElem.setAttribute("PricelistName", oPLH.getPricelist_Name());
		
		// For a copy, the source header is recorded next to the target header in the search
		// criteria.
		if(oCopyFromPLH != null) {
			YFCElement sourcePLHElem = inDocElem.getChildElement("SearchCriteria").
						getChildElement(YPM_Pricelist_LineDBHome.getInstance().getXMLName()).createChild("CopyFromPricelistHeader");
			sourcePLHElem.setAttribute("PricelistHeaderKey", oCopyFromPLH.getPricelist_Header_Key());
			sourcePLHElem.setAttribute("PricelistName", oCopyFromPLH.getPricelist_Name());
			
		}
		return inDocElem.getOwnerDocument();
	}

	private int insertPLLinesFromCatalog(YFSContext oCtx, YPM_Pricelist_Header obj, String sCatOrgCode, String sMassAuditID){
		 String userId = oCtx.getUserID();
		 String progId = oCtx.getProgID();
		 int nNumberOfRecs = 1;

			YPM_Pricelist_LineDBHome oPLDBhome = YPM_Pricelist_LineDBHome.getInstance();
			String tempTableName = "#YPM_PRICELIST_LINE" + oCtx.getTxnID();
			// Selling entitlement of the pricing org, expressed over YFS_ITEM.
			PLTQueryBuilder sellingEntClause = YCMFactory.getInstance().getItemFactory().getEntitlementWhereClause(oCtx, null, obj.getOrganization_Code(), "SELLING", 
				 					YFS_ItemDBHome.getInstance().getTableName(), true); //selling entitlement of the pricing org
			StringBuffer sWhereClause = new StringBuffer(" WHERE ");
			// Without an entitlement clause, every item of the catalog org is taken.
			if(sellingEntClause != null) {
 				sWhereClause.append(sellingEntClause.getReadableWhereClause(true));
			}else {
				sWhereClause.append(" ORGANIZATION_CODE = '"+ sCatOrgCode + "' ");
			}
			if (_cat.isVerboseEnabled())
			    _cat.verbose("where clause is: " + sWhereClause);
			StringBuffer insertQry = new StringBuffer(" INSERT INTO YPM_PRICELIST_LINE ( PRICELIST_LINE_KEY, PRICELIST_HDR_KEY, ITEM_ID, UOM, ").append(" MASS_AUDIT_ID, LIST_PRICE, PRICING_STATUS, CREATEUSERID, MODIFYUSERID, CREATEPROGID, MODIFYPROGID ) ");
			// New lines start INACTIVE with LIST_PRICE 0.
			String pricingStatus = "INACTIVE"; //inserted as inactive in the beginning, price list line at least needs to be set with some pricing status.
			// Types 1, 3 and 8 generate PRICELIST_LINE_KEY inline in the SELECT.
			if(oCtx.getDBType(oPLDBhome) == 1 || oCtx.getDBType(oPLDBhome) == 3
					|| oCtx.getDBType(oPLDBhome) == 8) {
				insertQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "", oPLDBhome)).append(", ");
			}else if(oCtx.getDBType(oPLDBhome) == 2) {
				long startWith = oCtx.getNextDBSeqNo("SEQ_YFS_TABLE_KEY");
				// Type 2 stages ITEM_ID and UOM with an IDENTITY key in a temp table, and the key
				// generator then reads PRICELIST_LINE_KEY from it.
				StringBuffer tmpInsertQry = new StringBuffer(" SELECT IDENTITY(INT, ").append(Long.toString(startWith)).append(", 1) AS PRICELIST_LINE_KEY, ITEM_ID, UOM INTO ").append(tempTableName)
										.append(" FROM ").append("YFS_ITEM ").append(sWhereClause);
				executeUpdate(oCtx, tmpInsertQry.toString());
				insertQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "PRICELIST_LINE_KEY", oPLDBhome)).append(", ");
			}
			// The values follow the column list: header key, ITEM_ID, UOM, MassAuditID, 0, status,
			// and then the user id and prog id twice each.
			insertQry.append("'").append(obj.getPricelist_Header_Key()).append("',").append(" ITEM_ID, UOM, '")
				.append( sMassAuditID).append("', ").append("0, '").append(pricingStatus).append("'").append(", ")
				.append("'").append(userId).append("', '").append(userId).append("', ")
				.append("'").append(progId).append("', '").append(progId).append(" '")
				.append(" FROM ");
			if(oCtx.getDBType(oPLDBhome) == 2) {
				insertQry.append(tempTableName);
			}else {
				insertQry.append(" YFS_ITEM ").append(sWhereClause);
			}
			
			// The initial 1 is always replaced by the JDBC count of inserted lines.
			nNumberOfRecs = executeUpdate(oCtx, insertQry.toString());
			if(oCtx.getDBType(oPLDBhome) == 2) {
				String dropTable = "DROP TABLE " + tempTableName;
				executeUpdate(oCtx, dropTable);
			}
		return nNumberOfRecs;
	}
	
	/**
	 * Copyable columns are every XML attribute except the keys, create/modify audit columns and
	 * MassAuditID, which the copy supplies itself.
	 */
	private HashSet<String> getPricelistLineAttributes(){
		HashSet<String> attrNames  = new HashSet<String>(YPM_Pricelist_Line.getXMLAttributeNames());
		attrNames.remove("PricelistHeaderKey");
		attrNames.remove("PricelistLineKey");
		attrNames.remove("Modifyprogid");
		attrNames.remove("Createprogid");
		attrNames.remove("Modifyuserid");
		attrNames.remove("Createuserid");
		attrNames.remove("Modifyts");
		attrNames.remove("Createts");
		attrNames.remove("MassAuditID");
		return attrNames;
	}
	
	private int insertPLLinesFromAnotherPricelist(YFSContext oCtx, YPM_Pricelist_Header obj, YPM_Pricelist_Header oCopyFromPLH, String sMassAuditID){
		int nNumberOfRecs = 1;
		String tempTableName = "#YPM_PRICELIST_LINE" + oCtx.getTxnID();
		// The source header key is inlined as a literal in the where clause.
		String sWhereClause = " WHERE PRICELIST_HDR_KEY = '"+ oCopyFromPLH.getPricelist_Header_Key() + "' ";
		HashSet<String> attrNames = getPricelistLineAttributes();
		YPM_Pricelist_LineDBHome lineDBHome = YPM_Pricelist_LineDBHome.getInstance();
		StringBuffer insertQry = new StringBuffer(" INSERT INTO YPM_PRICELIST_LINE ( PRICELIST_LINE_KEY");
		StringBuffer selectQry = new StringBuffer();
		StringBuffer attributeQry = new StringBuffer();
		boolean bSQLServer = false;
		
		// Type 2 stages rows in a temp table with an IDENTITY key; types 1, 3 and 8 generate the
		// key inline.
		if(oCtx.getDBType(lineDBHome) == 2) {
			bSQLServer = true;
	    	long startWith = oCtx.getNextDBSeqNo("SEQ_YFS_TABLE_KEY");
	    	selectQry.append(" SELECT IDENTITY(INT, ").append(Long.toString(startWith)).append(" , 1) AS PRICELIST_LINE_KEY");
	    }else if(oCtx.getDBType(lineDBHome) == 1 || oCtx.getDBType(lineDBHome) == 8){
	    	selectQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "", lineDBHome));
	    } else if(oCtx.getDBType(lineDBHome) == 3) {
	    	selectQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "", lineDBHome));
	    }
	    // One loop fills both the INSERT column list and the SELECT list, so the columns line up
	    // whatever order the HashSet gives.
	    Iterator<String> iter  = attrNames.iterator();
	    while(iter.hasNext()) {
	    	String attrName = iter.next();
	    	insertQry.append(", ").append(lineDBHome.getColumnName(attrName));
	    	attributeQry.append(", ").append(lineDBHome.getColumnName(attrName));
	    }
	    // For type 2 the SELECT...INTO fills the temp table, and selectQry is then reset to the
	    // key generator over its PRICELIST_LINE_KEY column.
	    if(bSQLServer) {
	    	selectQry.append(attributeQry).append(" INTO ").append(tempTableName).append(" FROM ").append(lineDBHome.getTableCode()).append(" ").append(sWhereClause);
	    	executeUpdate(oCtx, selectQry.toString());
	    	
	    	selectQry.delete(0, selectQry.length());
	    	selectQry.append(YSCSQLUtils.getPrimaryKeyGeneratorSQL(oCtx, "PRICELIST_LINE_KEY", lineDBHome));
	    }
		// The trailing columns give the new header key, MassAuditID and this context's prog and
		// user ids.
		insertQry.append(", PRICELIST_HDR_KEY, MASS_AUDIT_ID, MODIFYPROGID, CREATEPROGID, MODIFYUSERID, CREATEUSERID ) ")
				.append(selectQry).append(" ").append(attributeQry)
				.append(", '").append(obj.getPricelist_Header_Key()).append("'")
				.append(", '").append(sMassAuditID).append("'")
				.append(", '").append(oCtx.getProgID()).append("'")
				.append(", '").append(oCtx.getProgID()).append("'")
				.append(", '").append(oCtx.getUserID()).append("'")
				.append(", '").append(oCtx.getUserID()).append("'").append(" FROM ");
		if(bSQLServer) {
			insertQry.append(tempTableName);
		}else {
			insertQry.append(lineDBHome.getTableCode()).append(" ").append(sWhereClause);
		}
		
		// Returns the number of lines copied; zero skips the audits and the cache reset.
		nNumberOfRecs = executeUpdate(oCtx, insertQry.toString());
		
		 if(oCtx.getDBType(lineDBHome) == 2) {
		    	String dropTable = "DROP TABLE " + tempTableName;
		    	executeUpdate(oCtx, dropTable);
		    } 
		return nNumberOfRecs;
	}
	
	/**
	 * Public and static so other code can take the same per-org lock on MANAGE_PRICELIST_LINE
	 * before changing lines.
	 */
	public static void waitForManagePricelistLineLock(YFSContext oCtx, String sPricingOrg ){
		YFS_Object_LockImpl.lockRecord(oCtx, "MANAGE_PRICELIST_LINE", 
												YPM_Pricelist_LineDBHome.getInstance().getTableCode(), sPricingOrg, true);
	}
}
