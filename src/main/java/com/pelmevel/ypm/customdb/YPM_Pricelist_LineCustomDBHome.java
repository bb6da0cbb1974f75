/*
 * Stores and reads pricelist lines in a Cassandra table through CQL strings built by hand, and
 * also returns PLTQueryBuilder clauses for the relational path. On write, empty optional values
 * become stored sentinels: the text "NULL" for unit of measure, seller and price type, the null
 * timestamp for a start date, the high timestamp for an end date, -1.0 for a from quantity,
 * 9.99999999E08 for a to quantity, and 0.0 for price and adjustments. The exact-match lookups in
 * selectWithKey, listQuantityTiers, delete and getWhereClauseForUpdate map empty inputs to the
 * same sentinels so that they hit the stored row. populateLineObject turns most sentinels back
 * into nulls on read. A row is found through COMPOSITE_KEY, which joins item, unit of measure and
 * header key, together with the dates, the from quantity, the price type and the seller.
 */
package com.pelmevel.ypm.customdb;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.ibm.sterling.afc.cassandra.PLTCassandraDataStore;
import com.ibm.sterling.afc.cassandra.PLTCassandraUtil;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineBase;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.ItemUOMStruct;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCDBException;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCAuditHandler;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.yfc.util.YFCExtensionPointRegistry;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton home reached through getInstance. Its overrides send selects, inserts, updates and
 * deletes to PLTCassandraDataStore instead of the relational base home.
 */
public class YPM_Pricelist_LineCustomDBHome extends YPM_Pricelist_LineDBHome {
	
	/**
	 * Shared logger. Most messages below are guarded by isVerboseEnabled, so their strings are
	 * only built when verbose logging is on.
	 */
	protected static YFCLogCategory cat = YFCLogCategory.instance(YPM_Pricelist_LineCustomDBHome.class);
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares this one object, including its cached select string.
	 */
	private static YPM_Pricelist_LineCustomDBHome instance = new YPM_Pricelist_LineCustomDBHome();
	public static YPM_Pricelist_LineCustomDBHome getInstance()
    {
        return instance;
    }
	
	/**
	 * This set contains all the Primary key columns for Pricelist Line.
	 */
	private static HashSet<String> primaryKeySet = new HashSet<String>();
	static {
		// These are Cassandra column names, spelled as the keys getInsertValues puts in the row
		// map, not as the attribute names used with getColumnName.
		primaryKeySet.add("COMPOSITE_KEY");
		primaryKeySet.add("START_DATE_ACTIVE");
		primaryKeySet.add("END_DATE_ACTIVE");
		primaryKeySet.add("FROM_QUANTITY");
		primaryKeySet.add("PRICE_TYPE_NAME");
		primaryKeySet.add("SELLER_ORGANIZATION_CODE");
	}
	
	/**
	 * Builds a parenthesized OR of header-key equalities, one per header in the set. For example,
	 * headers H1 and H2 give (key = 'H1' OR key = 'H2'). With an empty set, nothing is appended
	 * between the parentheses. oCtx is not read.
	 */
	public PLTQueryBuilder getPricelistHeaderQuery(YFSContext oCtx, Set<YPM_Pricelist_Header> headerSet) {
		String hdrKeyColumnName = getColumnName("PricelistHeaderKey");
		PLTQueryBuilder query = new PLTQueryBuilder(this, false);
		// Controls placement of OR so it goes between entries and never before the first one.
		boolean firstEntry = true;
		query.appendOpenParenthesis();
		for (YPM_Pricelist_Header currentPLHdr : headerSet) {
			if (!firstEntry) {
				query.appendOR();
			} else {
				firstEntry = false;
			}
			// getColumnName turns the attribute name PricelistHeaderKey into the table's column
			// name, so the clause follows the mapping of the home.
			query.appendString(hdrKeyColumnName, "=", currentPLHdr.getPricelist_Header_Key());
		}
		query.appendCloseParenthesis();
		return query;
	}
	
	/**
	 * Relational filter for lines in effect on one date. Both the start and the end must bracket
	 * pricingDate, with a null date counted as open-ended, and the status must be ACTIVE. When the
	 * enterprise has not enabled multiple price types, a price-type test is also added. For
	 * example, with pricingDate 10, a line from 5 with no end matches, and a line from 12 does
	 * not.
	 */
	public PLTQueryBuilder getLineWhereClause(YFSContext oCtx, String enterpriseCode, YTimestamp pricingDate) {
		PLTQueryBuilder pricelistLineQry = new PLTQueryBuilder(this, true);
		
		String startDateColumn = getColumnName("StartDateActive");
		String endDateColumn = getColumnName("EndDateActive");
		String activeColumn = getColumnName("PricingStatus");
		
		pricelistLineQry.appendOpenParenthesis();
		 pricelistLineQry.appendOpenParenthesis();
		  // A line with no start date counts as already started on any pricing date.
		  pricelistLineQry.append("START_DATE_ACTIVE IS NULL OR");
		  pricelistLineQry.appendYTimestamp(startDateColumn, "<=", pricingDate);
		 pricelistLineQry.appendCloseParenthesis();
		 pricelistLineQry.appendAND();
		 pricelistLineQry.appendOpenParenthesis(); 
		  // A line with no end date counts as never ending.
		  pricelistLineQry.append("END_DATE_ACTIVE IS NULL OR");
		  pricelistLineQry.appendYTimestamp(endDateColumn, ">=", pricingDate);
		 pricelistLineQry.appendCloseParenthesis();
		 pricelistLineQry.appendAND();
		 pricelistLineQry.appendOpenParenthesis();
		  pricelistLineQry.appendString(activeColumn, "=", "ACTIVE");
		 pricelistLineQry.appendCloseParenthesis();
		 // With multiple price types disabled, only lines that pass the void test on the price
		 // type column are eligible. With them enabled, lines of any price type pass this clause.
		 if (!YPMUtils.areMultiplePriceTypesEnabled(oCtx, enterpriseCode)) {
			 pricelistLineQry.appendAND();
			 pricelistLineQry.appendOpenParenthesis();
			  // appendVoid is given the price type column name. No value is compared here.
			  pricelistLineQry.appendVoid(this.getColumnName("PriceTypeName"));
			 pricelistLineQry.appendCloseParenthesis();
		 }
		pricelistLineQry.appendCloseParenthesis();
		return pricelistLineQry;
	}
	
	/**
	 * Range form of the filter, used to match lines that overlap start_Pricing_Date through
	 * pricing_Date. Unlike the enterprise overload, it adds the price-type void test
	 * unconditionally, and ctx is not read.
	 */
	public PLTQueryBuilder getLineWhereClause(YFSContext ctx, YTimestamp start_Pricing_Date, YTimestamp pricing_Date ) {
		PLTQueryBuilder pricelistLineQry = new PLTQueryBuilder(this, true);
		
		String startDateColumn = getColumnName("StartDateActive");
		String endDateColumn = getColumnName("EndDateActive");
		String activeColumn = getColumnName("PricingStatus");
		
		// Outer parenthesis wraps the whole clause, so a caller can join it with AND without
		// regrouping the inner ORs.
		pricelistLineQry.appendOpenParenthesis();
		//start date is null OR start date <= pricing_Date
		pricelistLineQry.appendOpenParenthesis();
		
		pricelistLineQry.appendOpenParenthesis();
		 // A missing date is open-ended. Otherwise a line matches when its range overlaps
		 // start_Pricing_Date to pricing_Date, for example a 5–10 line against 8–12.
		 pricelistLineQry.append(startDateColumn + " IS NULL");
		 pricelistLineQry.appendOR();
		 // The start is compared with the end of the range, and the end below with the start of
		 // the range. That crossing is what turns the two tests into an overlap check.
		 pricelistLineQry.appendYTimestamp(startDateColumn, "<=", pricing_Date);
		pricelistLineQry.appendCloseParenthesis();
		 
		 pricelistLineQry.appendAND();
		 
		 //AND (end date is null OR end date >= start_Pricing_Date)
		 pricelistLineQry.appendOpenParenthesis();
		  pricelistLineQry.append(endDateColumn + " IS NULL ");
		  pricelistLineQry.appendOR();
		  pricelistLineQry.appendYTimestamp(endDateColumn, ">=", start_Pricing_Date);
		 pricelistLineQry.appendCloseParenthesis();
		 
		 // Closes the group that holds the start-date and end-date tests together, so the ORs
		 // inside cannot bind to the status test.
		 pricelistLineQry.appendCloseParenthesis();
		 pricelistLineQry.appendAND();
		 
		//AND activestatus = active
		pricelistLineQry.appendOpenParenthesis();
		pricelistLineQry.appendString(activeColumn, "=", "ACTIVE");
		pricelistLineQry.appendCloseParenthesis();

		pricelistLineQry.appendAND();
		
		//price type is NULL
		pricelistLineQry.appendOpenParenthesis();
		  // Same void test as the enterprise overload, applied here with no check of whether
		  // multiple price types are enabled.
		  pricelistLineQry.appendVoid(getColumnName("PriceTypeName"));
		 pricelistLineQry.appendCloseParenthesis();

		pricelistLineQry.appendCloseParenthesis();
		return pricelistLineQry;
	}
	
	/**
	 * This method will return the lines based on the specified parameters
	 * 
	 * @param ctx YFSContext
	 * @param headerSet of all/Sterling Price Header
	 * @param itemSet itemSet for which pricing needed
	 * @param pricingDate pricing date
	 * @return List of pricelist line objects
	 */
	public List<YPM_Pricelist_Line> getPricelistLines(YFSContext ctx, Set<YPM_Pricelist_Header> headerSet, 
			Set<ItemUOMStruct> itemSet, YTimestamp pricingDate) {
		// When pricelists are not kept in Cassandra, this method returns an empty list and does
		// not query at all. Callers must read lines another way in that case.
		if (!YPMUtils.isPricelistOnCassandraEnabled()) {
			return new ArrayList<YPM_Pricelist_Line>();
		}
		
		// The empty-set guards matter. With no header or no item, the IN list below would stay as
		// "IN(", and the replace step would turn its last character into ")".
		if (headerSet.size() == 0) {
			return new ArrayList<YPM_Pricelist_Line>();
		}
		
		if (itemSet.size() == 0) {
			return new ArrayList<YPM_Pricelist_Line>();
		}
		
		// The WHERE text is built as a plain string and appended to the cached select from
		// getSelectStmt.
		StringBuilder pricelistLineQry = new StringBuilder(" WHERE ");
		pricelistLineQry.append("COMPOSITE_KEY ").append("IN").append("(");
		
		if (cat.isVerboseEnabled()) cat.verbose("getPricelistLines: " + headerSet.size());
		
		// Each header and item pair adds one composite key. For example, 2 headers and 3 items put
		// 6 keys in the IN list, so the list grows with the product of the two set sizes.
		for (YPM_Pricelist_Header currentPLHdr : headerSet) {
			if (cat.isVerboseEnabled()) cat.verbose("currentPLHdr.getPricelist_Header_Key(): " + currentPLHdr.getPricelist_Header_Key());			
			for (ItemUOMStruct item : itemSet) {
				if (cat.isVerboseEnabled()) cat.verbose("item.getItemID(): " + item.getItemID());
				// Each key is quoted and escaped, then followed by a comma. For example, item O'X,
				// unit EA and header H1 give 'O''X:EA:H1',.
				pricelistLineQry.append("'").append(escapeLiteral(this.getCompositeKey(item.getItemID(), item.getUOM(), currentPLHdr.getPricelist_Header_Key()))).append("',");
			}
		}
		// Replaces the final comma with the closing parenthesis. For example, IN('a','b', becomes
		// IN('a','b') followed by a space.
		pricelistLineQry.replace(pricelistLineQry.length()-1, pricelistLineQry.length(), ")").append(" ");
		
		//End Date
		pricelistLineQry.append("AND").append(" ");
		// The end date is the only date filter sent to Cassandra. Lines stored with no end date
		// carry the high timestamp, so they pass it. The start date and the status are checked in
		// Java while the rows are read.
		pricelistLineQry.append(getColumnName("EndDateActive")).append(">=").append("'").append(pricingDate.getString()).append("' ");
		
		
		String sCassandraSQL = this.getSelectStmt(null) + pricelistLineQry.toString();
		// The data store returns Object, and it is cast to the driver's ResultSet for row
		// iteration.
		ResultSet rs = (ResultSet)PLTCassandraDataStore.getInstance().query(sCassandraSQL);
		
		// The timer covers reading and filtering the rows, not the query itself.
		cat.beginTimer("listWithWhereReadingResultSet");
		List<YPM_Pricelist_Line> lineList = new ArrayList<YPM_Pricelist_Line>();
		//Keep only active lines that have started by the pricing date
		int iRowsReturnedByCassandra = 0;
		
		Iterator<Row> iter = rs.iterator();
		while (iter.hasNext()) {
			Row currentRow = iter.next();
			//check status
			if (!"ACTIVE".equals(currentRow.getString("PRICING_STATUS"))) {
				if (cat.isVerboseEnabled()) cat.verbose("continuing because of pricing status: " + currentRow.getString("PRICING_STATUS"));
			} else {
				//check startDate
				YTimestamp startDate = YTimestamp.newTimestamp(currentRow.getDate("START_DATE_ACTIVE").getMillisSinceEpoch());			
				// Keeps rows that start on or before the pricing date. For example, with
				// pricingDate 10, starts of 5 and 10 are kept and a start of 12 is dropped. The
				// null-timestamp test also keeps lines stored with the empty-start sentinel.
				if (!startDate.after(pricingDate) || YTimestamp.getNullTimestamp().equals(startDate)) {					
					//create object to work with
					YPM_Pricelist_Line currentLine = this.populateLineObject(ctx, currentRow);					
					
					lineList.add(currentLine);
				}
				
			}

			// Counts every row read, kept or not, so the verbose log can compare it with the size
			// of lineList.
			iRowsReturnedByCassandra++;			
		}
		cat.endTimer("listWithWhereReadingResultSet");
		
		if (cat.isVerboseEnabled()) cat.verbose("Cassandra Result Count: " + iRowsReturnedByCassandra);
		if (cat.isVerboseEnabled()) cat.verbose("lineList Count: " + lineList.size());	
		return lineList;
	}
	

	/**
	 * Builds the composite key column value as itemID:uom:pricelistHeaderKey
	 * @param itemID
	 * @param uom
	 * @param pricelistHeaderKey
	 * @return
	 */
	private String getCompositeKey(String itemID, String uom, String pricelistHeaderKey) {			
		// Callers that first map an empty unit of measure to "NULL" get keys like I1:NULL:H1. A
		// Java null part would be joined as the text null.
		return itemID + ":" + uom + ":" + pricelistHeaderKey;
	}
	
	/**
	 * Doubles single quotes so the value can be placed inside a CQL string literal
	 * @param value
	 * @return
	 */
	private static String escapeLiteral(String value) {
		// Null passes through unchanged. For example, O'Brien becomes O''Brien, which CQL reads
		// back as one quote inside the literal.
		return (value == null) ? null : value.replace("'", "''");
	}
	
	/**
	 * Built on the first call to getSelectStmt and reused afterwards. Because the home is a
	 * singleton, every caller shares this string.
	 */
	private String sBasicSelect = null;
	
	/** 
	 * Returns a cached select of all columns from the Cassandra table, without a where clause
	 * */
	@Override
	public String getSelectStmt(Set columns)
    {
		//The where clause is appended by the callers.
        if(sBasicSelect == null)
        	sBasicSelect = " SELECT " + getSQLComment() + " " + getIndexHint() + "  * FROM " + PLTCassandraUtil.getKeyspaceName() + "." + getTableCode() + "    ";
        // columns is not read, so every caller gets SELECT * and appends its own WHERE text
        // straight after the trailing spaces.
        return sBasicSelect;
    }
	
	
	/**
	 * Looks a line up in one of two ways. It uses the full unique combination when both header key
	 * and item ID are given. Otherwise it uses PricelistLineKey. If neither is given, or nothing
	 * matches, it returns null. More than one matching row raises YPMCAS001, and the returned line
	 * is built from the last row read.
	 */
	@Override
	public YPM_Pricelist_Line selectWithKey(YFCDBContext ctx, YFCElement element)
	{
		
		YPM_Pricelist_Line currentLine = null;
		if (cat.isVerboseEnabled()) cat.verbose("YPM_Pricelist_LineCustomDBHome.selectWithKey input: "  + element);
		
		if (!isVoid(element.getAttribute("PricelistHeaderKey")) && !isVoid(element.getAttribute("ItemID"))) {
			//lookup by unique combo
			//format the data
			String uom = element.getAttribute("UnitOfMeasure");
			// Each empty input is mapped to the sentinel that getInsertValues writes. Otherwise
			// the equality tests below could never match a row stored with an empty value.
			uom = (isVoid(uom))?"NULL":uom;
			
			// The value is escaped before the void test. An empty seller stays empty and is then
			// replaced by "NULL".
			String seller = escapeLiteral(element.getAttribute("SellerOrganizationCode"));
			seller = (isVoid(seller))?"NULL":seller;
			
			Double fromQty = element.getDoubleAttribute("FromQuantity");
			// An empty FromQuantity becomes -1.0, the stored value for a line without quantity
			// tiers.
			fromQty = (isVoid(element.getAttribute("FromQuantity")))?new Double(-1.0):fromQty;
			
			String priceTypeName = escapeLiteral(element.getAttribute("PriceTypeName"));
			priceTypeName = (isVoid(priceTypeName))?"NULL":priceTypeName;
			
			YTimestamp startDate = element.getYTimestampAttribute("StartDateActive");
			// Missing dates become the null timestamp for the start and the high timestamp for the
			// end, which are the values getInsertValues stores.
			startDate = (isVoid(startDate))?YTimestamp.getNullTimestamp():startDate;
			
			YTimestamp endDate = element.getYTimestampAttribute("EndDateActive");
			endDate = (isVoid(endDate))?YTimestamp.getHighTimestamp():endDate;
						
			StringBuilder pricelistLineQry = new StringBuilder(" WHERE ");			
			
			//Unique Column
			pricelistLineQry.append("COMPOSITE_KEY ='").append(escapeLiteral(this.getCompositeKey(element.getAttribute("ItemID"), uom, element.getAttribute("PricelistHeaderKey")))).append("' ");
			
			//Start Date
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("StartDateActive")).append("=").append("'").append(startDate.getString()).append("' ");
			
			//End Date
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("EndDateActive")).append("=").append("'").append(endDate.getString()).append("' ");
			
			//From Quantity
			pricelistLineQry.append("AND ");
			// The Double is appended unquoted in its Java form, for example 5.0 or -1.0, as a
			// numeric CQL value.
			pricelistLineQry.append(getColumnName("FromQuantity")).append("=").append(fromQty).append(" ");
			
			//Price Type Name
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("PriceTypeName")).append("=").append("'").append(priceTypeName).append("' ");
			
			//Seller
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("SellerOrganizationCode")).append("=").append("'").append(seller).append("' ");
			
			// The select prefix is inserted at the front of the WHERE text already built.
			String sCassandraSQL = pricelistLineQry.insert(0, this.getSelectStmt(null)).toString(); 
			
			if(cat.isVerboseEnabled()) cat.verbose("#################executing : " + sCassandraSQL);
	
			//Execute read
			
			ResultSet rs = (ResultSet)PLTCassandraDataStore.getInstance().query(sCassandraSQL);
			
			if (rs != null) {
				// getAvailableWithoutFetching counts only the rows already fetched in the current
				// page, so the duplicate check below sees that page.
				if(cat.isVerboseEnabled()) cat.verbose("number of rows fetched: " + rs.getAvailableWithoutFetching());
				
				if (rs.getAvailableWithoutFetching() > 1) {
					//Throw exception as multiple entries for the unique combination are not supported.
					YFCException ex = new YFCException("YPMCAS001");
					ex.setAttributes(element.getAttributes());
					ex.setErrorDescription("Multiple records fetched for the unique key attributes provided.");
					throw ex;
				}
				
				cat.beginTimer("selectWithKeyReadingResultSet");
				// The loop overwrites currentLine for each row. With at most one row, the result
				// is that row.
				for (Row currentRow : rs) {
					currentLine = this.populateLineObject(ctx, currentRow);
				}
				cat.endTimer("selectWithKeyReadingResultSet");
			} else if (cat.isVerboseEnabled()) {			
				cat.verbose("did not find anything for: " + sCassandraSQL);
			}
		} else if (!isVoid(element.getAttribute("PricelistLineKey"))) {
			//Lookup by unique reference
			PLTQueryBuilder pricelistLineQry = new PLTQueryBuilder(true);		
			
			//Pricelist Line Key
			pricelistLineQry.append(getColumnName("PricelistLineKey")).append("=").append("'").append(escapeLiteral(element.getAttribute("PricelistLineKey"))).append("' ");				
					
			String sCassandraSQL = this.getSelectStmt(null) + pricelistLineQry.getReadableWhereClause(true); 
	
			//Execute read
			if(cat.isVerboseEnabled()) cat.verbose("#################executing : " + sCassandraSQL);
			
			ResultSet rs = (ResultSet)PLTCassandraDataStore.getInstance().query(sCassandraSQL);
			
			if (rs != null) {
				if(cat.isVerboseEnabled()) cat.verbose("number of rows fetched: " + rs.getAvailableWithoutFetching());
				
				// Duplicates found by line key are rejected in the same way as duplicates found by
				// the unique combination.
				if (rs.getAvailableWithoutFetching() > 1) {
					//Throw exception as multiple entries for the unique combination are not supported.
					YFCException ex = new YFCException("YPMCAS001");
					ex.setAttributes(element.getAttributes());
					ex.setErrorDescription("Multiple records fetched for the unique key attributes provided.");
					throw ex;
				}
				
				cat.beginTimer("selectWithKeyReadingResultSet");
				for (Row currentRow : rs) {
					currentLine = this.populateLineObject(ctx, currentRow);
				}
				cat.endTimer("selectWithKeyReadingResultSet");
			} else if (cat.isVerboseEnabled()) {			
				cat.verbose("did not find anything for: " + sCassandraSQL);
			}
		}		
		// Null when no lookup path applied or no row came back.
		return currentLine;		
	}

	
	/**
	 * Take in the row and populate the object
	 * @param ctx
	 * @param currentRow
	 * @return
	 */
	private YPM_Pricelist_Line populateLineObject(YFCDBContext ctx, Row currentRow) {
		// Reverses the write-side sentinels. For example, UOM "NULL" becomes null, FROM_QUANTITY
		// -1.0 becomes null, TO_QUANTITY 9.99999999E08 becomes null, and the high end timestamp
		// becomes null. LIST_PRICE is copied as read.
		String uom = currentRow.getString("UOM");
		uom = "NULL".equals(uom)?null:uom;
		
		Double fromQty = currentRow.getDouble("FROM_QUANTITY");
		fromQty = (fromQty.doubleValue() == -1.0)?null:fromQty;
		
		Double toQty = currentRow.getDouble("TO_QUANTITY");
		toQty = (toQty.doubleValue() == 9.99999999E08)?null:toQty;
		
		Double absAdj = currentRow.getDouble("ABSOLUTE_ADJUSTMENT");
		// A stored adjustment of 0.0 always reads back as null, so a genuine zero adjustment
		// cannot be told apart from an empty one.
		absAdj = (absAdj.doubleValue() == 0.00)?null:absAdj;
		
		Double percentAdj = currentRow.getDouble("PERCENT_ADJUSTMENT");
		percentAdj = (percentAdj.doubleValue() == 0.00)?null:percentAdj;
		
		// END_DATE_ACTIVE is read as a driver date and converted through its epoch millis, so the
		// comparison with the high timestamp is made on YTimestamp values.
		YTimestamp endDate = YTimestamp.newTimestamp(currentRow.getDate("END_DATE_ACTIVE").getMillisSinceEpoch());
		if (YTimestamp.getHighTimestamp().equals(endDate)) {
			endDate = null;
		}
		
		YTimestamp startDate =  YTimestamp.newTimestamp(currentRow.getDate("START_DATE_ACTIVE").getMillisSinceEpoch());
		if (YTimestamp.getNullTimestamp().equals(startDate)) {
			startDate = null;
		}
		
		String priceTypeName = currentRow.getString("PRICE_TYPE_NAME");
		priceTypeName = "NULL".equals(priceTypeName)?null:priceTypeName;
		
		String seller = currentRow.getString("SELLER_ORGANIZATION_CODE");
		seller = "NULL".equals(seller)?null:seller;
		
		YPM_Pricelist_Line currentLine = YPM_Pricelist_Line.newInstance(ctx);						
		currentLine.setAbsolute_Adjustment(absAdj);
		currentLine.setPercent_Adjustment(percentAdj);
		currentLine.setList_Price(currentRow.getDouble("LIST_PRICE"));
		currentLine.setTo_Quantity(toQty);
		currentLine.setFrom_Quantity(fromQty);//FROM_QUANTITY
		currentLine.setEnd_Date_Active(endDate);//END_DATE_ACTIVE
		currentLine.setStart_Date_Active(startDate);//START_DATE_ACTIVE
		currentLine.setUnit_Of_Measure(uom);
		currentLine.setItem_ID(currentRow.getString("ITEM_ID"));
		currentLine.setPrice_Type_Name(priceTypeName);//PRICE_TYPE_NAME
		currentLine.setPricing_Status(currentRow.getString("PRICING_STATUS"));
		currentLine.setSeller_Organization_Code(seller);//SELLER_ORGANIZATION_CODE
		currentLine.setPricelist_Header_Key(currentRow.getString("PRICELIST_HDR_KEY"));//PRICELIST_HDR_KEY
		currentLine.setPricelist_Line_Key(currentRow.getString("PRICELIST_LINE_KEY"));
		// The line is marked as existing and fully loaded, because it came from a stored row
		// rather than from caller input.
		currentLine.setNewRecord(false);
		//mark flags as read
		currentLine.setLoadedFlags(true);
		return currentLine;
	}

	/**
	 * This method returns where clause to get all qty tiers when one of the
	 * quantity tiers is passed in
	 * @param priceListLine
	 * @return
	 */
	public PLTQueryBuilder getPricelistLineQtyTierListWhereClause(
			YPM_Pricelist_Line priceListLine) {

		// Relational filter for every quantity tier that shares this line's header, item, unit of
		// measure, dates, seller and price type. An empty date or seller becomes an IS NULL test.
		// For example, a line with no seller adds SELLER... IS NULL instead of an equality.
		// listQuantityTiers uses it when Cassandra storage is off.
		PLTQueryBuilder qtyTierWhereClause = new PLTQueryBuilder(this, true);
		qtyTierWhereClause.appendString(
				this.getColumnName("PricelistHeaderKey"), "=",
				priceListLine.getPricelist_Header_Key());
		qtyTierWhereClause.appendAND();

		// Item ID needs to be matched
		qtyTierWhereClause.appendString(this.getColumnName("ItemID"), "=",
				priceListLine.getItem_ID());
		qtyTierWhereClause.appendAND();

		// UOM needs to be matched
		qtyTierWhereClause.appendString(this.getColumnName("UnitOfMeasure"),
				"=", priceListLine.getUnit_Of_Measure());
		qtyTierWhereClause.appendAND();

		// Start date
		if (!this.isVoid(priceListLine.getStart_Date_Active())) {
			qtyTierWhereClause.appendYTimestamp(
					this.getColumnName("StartDateActive"), "=",
					priceListLine.getStart_Date_Active());
		} else {
			qtyTierWhereClause.append(this.getColumnName("StartDateActive"))
					.append(" IS NULL");
		}
		qtyTierWhereClause.appendAND();

		// End Date needs to be compared
		if (!this.isVoid(priceListLine.getEnd_Date_Active())) {
			qtyTierWhereClause.appendYTimestamp(
					this.getColumnName("EndDateActive"), "=",
					priceListLine.getEnd_Date_Active());
		} else {
			qtyTierWhereClause.append(this.getColumnName("EndDateActive"))
					.append(" IS NULL");
		}
		qtyTierWhereClause.appendAND();

		// Seller needs to be matched
		if (!this.isVoid(priceListLine.getSeller_Organization_Code())) {
			qtyTierWhereClause.appendString(
					this.getColumnName("SellerOrganizationCode"), "=",
					priceListLine.getSeller_Organization_Code());
		} else {
			qtyTierWhereClause.append(
					this.getColumnName("SellerOrganizationCode")).append(
					" IS NULL");
		}
		qtyTierWhereClause.appendAND();

		// Price Type needs to be matched
		if (!this.isVoid(priceListLine.getPrice_Type_Name())) {
			qtyTierWhereClause.appendString(
					this.getColumnName("PriceTypeName"), "=",
					priceListLine.getPrice_Type_Name());
		} else {
			// An empty price type uses the builder's void test rather than the literal IS NULL
			// used for the dates and the seller.
			qtyTierWhereClause.appendVoid(this.getColumnName("PriceTypeName"));
		}

		qtyTierWhereClause.appendAND();
		// Only rows that have a from quantity are tiers, so lines without tiers are left out.
		qtyTierWhereClause.append(this.getColumnName("FromQuantity")).append(
				" IS NOT NULL");

		return qtyTierWhereClause;
	}

	/**
	 * Take the line passed and fill out the list with the quantity tiers in
	 * Sorted order
	 * @param priceListLine
	 * @param pricelistLineQtyTierList
	 */
	public void listQuantityTiers(YPM_Pricelist_Line priceListLine,
			List<YPM_Pricelist_Line> pricelistLineQtyTierList) {

		// On the relational path, the base home lists the tiers with ORDER BY FROM_QUANTITY and no
		// row cap. The list belongs to the caller and is appended to, not cleared.
		if (!YPMUtils.isPricelistOnCassandraEnabled()) {
			YPM_Pricelist_LineDBHome.getInstance().listWithWhere(
					priceListLine.getDBContext(),
					getPricelistLineQtyTierListWhereClause(priceListLine),
					"ORDER BY FROM_QUANTITY", pricelistLineQtyTierList,
					Integer.MAX_VALUE);
		} else {
			//Format the data
			String uom = priceListLine.getUnit_Of_Measure();
			// Empty values are mapped to the stored sentinels so that the Cassandra equality tests
			// match the row as it was written.
			uom = (isVoid(uom))?"NULL":uom;
			
			String seller = escapeLiteral(priceListLine.getSeller_Organization_Code());
			seller = (isVoid(seller))?"NULL":seller;
			
			String priceTypeName = escapeLiteral(priceListLine.getPrice_Type_Name());
			priceTypeName = (isVoid(priceTypeName))?"NULL":priceTypeName;
			
			YTimestamp startDate = priceListLine.getStart_Date_Active();
			startDate = (isVoid(startDate))?YTimestamp.getNullTimestamp():startDate;
			
			YTimestamp endDate = priceListLine.getEnd_Date_Active();
			endDate = (isVoid(endDate))?YTimestamp.getHighTimestamp():endDate;
			
			StringBuilder pricelistLineQry = new StringBuilder(" WHERE ");			
			
			//Unique Column
			pricelistLineQry.append("COMPOSITE_KEY ='").append(escapeLiteral(this.getCompositeKey(priceListLine.getItem_ID(), uom, priceListLine.getPricelist_Header_Key()))).append("' ");
			
			//Start Date
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("StartDateActive")).append("=").append("'").append(startDate.getString()).append("' ");
			
			//End Date
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("EndDateActive")).append("=").append("'").append(endDate.getString()).append("' ");
			
			//From Quantity
			pricelistLineQry.append("AND ");
			// FROM_QUANTITY > 0 excludes the -1.0 sentinel of lines without tiers. For example,
			// tiers at 1, 10 and 100 are all returned.
			pricelistLineQry.append(getColumnName("FromQuantity")).append(">").append(0).append(" ");
			
			//Price Type Name
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("PriceTypeName")).append("=").append("'").append(priceTypeName).append("' ");
			
			//Seller
			pricelistLineQry.append("AND ");
			pricelistLineQry.append(getColumnName("SellerOrganizationCode")).append("=").append("'").append(seller).append("' ");
		
			String sCassandraSQL = pricelistLineQry.insert(0, this.getSelectStmt(null)).toString(); 
			
			ResultSet rs = (ResultSet)PLTCassandraDataStore.getInstance().query(sCassandraSQL);
			
			if (rs != null) {
				cat.beginTimer("listQuantityTiersReadingResultSet");
				// Each row is appended to the caller's list. The whole list is then sorted by
				// pricelistLineQtyTierAsc, so any entries it held before are reordered too.
				for (Row currentRow : rs) {
					YPM_Pricelist_Line currentLine = this.populateLineObject(priceListLine.getDBContext(), currentRow);
					pricelistLineQtyTierList.add(currentLine);
				}
				cat.endTimer("listQuantityTiersReadingResultSet");				
				//sort based on from quantity
				Collections.sort(pricelistLineQtyTierList, pricelistLineQtyTierAsc);
				
			} else if (cat.isVerboseEnabled()) {			
				cat.verbose("did not find anything for: " + sCassandraSQL);
			}
		}
	}

	/**
	 * Deletes one row matched by the full unique combination. It first checks suppressHistory,
	 * then runs the before extensions, the CQL DELETE, the audit and the after extensions, in that
	 * order.
	 */
	public void delete(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject, boolean bDeleteHangoff)
    {
        StringBuilder deleteStmt = new StringBuilder("DELETE ");		
		deleteStmt.append(this.getSQLComment()).append("  FROM ").append(getTableName()).append(" WHERE ");
		
        // This check runs before any extension or statement, so a refused delete changes nothing.
        if(suppressHistory(ctx, "delete"))
        {
            throw new YFCException("YCP0442");
        }
        if(!DISABLE_EXTENSIONS)
            YFCExtensionPointRegistry.getInstance().invokeExtensions(ctx, "dbclasses.YPM_Pricelist_LineDBHome.BEFORE_DB_DELETE", aDBObject);
        
        //Get the data and format it to make it ready for delete
        //Else we can't match similar records and properly delete data
        
		String uom = aDBObject.getUnit_Of_Measure();
		uom = (isVoid(uom))?"NULL":uom;
		
		String seller = aDBObject.getSeller_Organization_Code();
		seller = (isVoid(seller))?"NULL":seller;
		
		String priceTypeName = aDBObject.getPrice_Type_Name();
		priceTypeName = (isVoid(priceTypeName))?"NULL":priceTypeName;
		
		YTimestamp startDate = aDBObject.getStart_Date_Active();
		startDate = (isVoid(startDate))?YTimestamp.getNullTimestamp():startDate;
		
		YTimestamp endDate = aDBObject.getEnd_Date_Active();
		endDate = (isVoid(endDate))?YTimestamp.getHighTimestamp():endDate;
		
		Double fromQty = aDBObject.getFrom_Quantity();
		fromQty = (isVoid(fromQty))?new Double(-1.0):fromQty;
     
        //Unique Column
		deleteStmt.append("COMPOSITE_KEY = '").append(escapeLiteral(getCompositeKey(aDBObject.getItem_ID(), uom, aDBObject.getPricelist_Header_Key()))).append("' ");
		
		//Start Date
		deleteStmt.append("AND ");
		deleteStmt.append(getColumnName("StartDateActive")).append("=").append("'").append(startDate.getString()).append("' ");
		
		//End Date
		deleteStmt.append("AND ");
		deleteStmt.append(getColumnName("EndDateActive")).append("=").append("'").append(endDate.getString()).append("' ");
		
		//From Quantity
		deleteStmt.append("AND ");
		// An empty from quantity is sent as -1.0, unquoted, the same value insert stores.
		deleteStmt.append(getColumnName("FromQuantity")).append("=").append(fromQty).append(" ");
		
		//Price Type Name
		deleteStmt.append("AND ");
		deleteStmt.append(getColumnName("PriceTypeName")).append("=").append("'").append(escapeLiteral(priceTypeName)).append("' ");
		
		//Seller
		deleteStmt.append("AND ");
		deleteStmt.append(getColumnName("SellerOrganizationCode")).append("=").append("'").append(escapeLiteral(seller)).append("' ");   
		
		if(cat.isVerboseEnabled()) cat.verbose("DELETING: " + deleteStmt.toString());
        
        // The finally block closes the timer even when the query throws. The audit below runs only
        // after the query returns.
        try
        {
        	startTimer("YPM_Pricelist_LineCustomDBHome.delete");
        	PLTCassandraDataStore.getInstance().query(deleteStmt.toString());
        }
        finally
        {
        	endTimer("YPM_Pricelist_LineCustomDBHome.delete", deleteStmt.toString());
        }
        try
        {
            YFCAuditHandler oAuditHandler = YFCAuditHandler.getInstance();
            // The audit is written after the row is gone. A failure here is rethrown as
            // YFCException, and the row stays deleted.
            oAuditHandler.createAuditForDeletedRecord(ctx, aDBObject, getTableCode());
        }
        catch(Exception e)
        {
            throw new YFCException(e);
        }
        if(!DISABLE_EXTENSIONS)
            YFCExtensionPointRegistry.getInstance().invokeExtensions(ctx, "dbclasses.YPM_Pricelist_LineDBHome.AFTER_DB_DELETE", aDBObject);
        return;
    }

	
    /**
     * Insert order is: the suppressHistory check, preInsert to fill housekeeping fields and
     * defaults, the before extensions, the datastore insert of the column map, the flag reset,
     * postInsert, and then the after extensions. getInsertValues generates a line key when the
     * object has none.
     */
    public void insertNoKeyGen(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject)
        throws YFCDBException
    {
        if(suppressHistory(ctx, "insert"))
        {
            throw new YFCException("YCP0440");
        }
        preInsert(ctx, aDBObject);
        if(!DISABLE_EXTENSIONS)
            YFCExtensionPointRegistry.getInstance().invokeExtensions(ctx, "dbclasses.YPM_Pricelist_LineDBHome.BEFORE_DB_INSERT", aDBObject);
        try
        {        		
				cat.beginTimer("YPM_Pricelist_LineCustomDBHome.insert");
				// The row is written from the map built by getInsertValues, which holds a value or
				// sentinel for every key column.
				PLTCassandraDataStore.getInstance().insert(this.getTableName(), this.getInsertValues(ctx, aDBObject));
				//resetting flags
				resetFlagsPostInsert(aDBObject);
			// postInsert runs inside the try, so the timer closed in finally also covers it.
			postInsert(ctx, aDBObject);
        }
        finally
        {
        	cat.endTimer("YPM_Pricelist_LineCustomDBHome.insert");
        }
        if(!DISABLE_EXTENSIONS)
            YFCExtensionPointRegistry.getInstance().invokeExtensions(ctx, "dbclasses.YPM_Pricelist_LineDBHome.AFTER_DB_INSERT", aDBObject);
    }

    /**
     * Sets the house keeping fields and defaults before insert
     * @param ctx
     * @param aDBObject
     */
    private void preInsert(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject){		
		// Housekeeping fields are set first, then the general, string and number defaults are
		// applied to the object.
		setDBHouseKeepingFieldsForInsert(ctx,aDBObject);
        setDefaults(ctx, aDBObject);
        setStringDefaults(aDBObject);
        setNumberDefaults(aDBObject);
	}
    
    /**
     * Fills the user and program ids only when they are empty, so values the caller supplied are
     * kept. The lock id always starts at 0 for a new row.
     */
    private void setDBHouseKeepingFieldsForInsert(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject)
    {
        if (YFCCommon.isVoid(aDBObject.getModifyuserid())){
        	aDBObject.setModifyuserid(ctx.getUserID());
        }

        if (YFCCommon.isVoid(aDBObject.getCreateuserid())){
        	aDBObject.setCreateuserid(ctx.getUserID());
        }

        if (YFCCommon.isVoid(aDBObject.getModifyprogid())){
        	aDBObject.setModifyprogid(ctx.getProgID());
        }

        if (YFCCommon.isVoid(aDBObject.getCreateprogid())){
        	aDBObject.setCreateprogid(ctx.getProgID());
        }
        
        aDBObject.setLockid(0L);

    }
    
    
    /**
     * Builds the column map for one row. Empty values are replaced by sentinels, and empty price
     * and adjustments are written as 0.0. For example, a line with no unit, seller, dates or
     * quantities is stored with UOM "NULL", the null start timestamp, the high end timestamp,
     * FROM_QUANTITY -1.0 and TO_QUANTITY 9.99999999E08.
     */
    private Map<String, ?> getInsertValues(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject) {
		Map<String, Object> rowMap = new HashMap<String, Object>();
		
		String uom = aDBObject.getUnit_Of_Measure();
		uom = (isVoid(uom))?"NULL":uom;
		
		String seller = aDBObject.getSeller_Organization_Code();
		seller = (isVoid(seller))?"NULL":seller;
		
		String priceTypeName = aDBObject.getPrice_Type_Name();
		priceTypeName = (isVoid(priceTypeName))?"NULL":priceTypeName;
		
		YTimestamp startDate = aDBObject.getStart_Date_Active();
		startDate = (isVoid(startDate))?YTimestamp.getNullTimestamp():startDate;
		
		YTimestamp endDate = aDBObject.getEnd_Date_Active();
		endDate = (isVoid(endDate))?YTimestamp.getHighTimestamp():endDate;
		
		Double fromQty = aDBObject.getFrom_Quantity();
		fromQty = (isVoid(fromQty))?new Double(-1.0):fromQty;
		
		Double toQty = aDBObject.getTo_Quantity();
		toQty = (isVoid(toQty))?new Double(9.99999999E08):toQty;
		
		Double listPrice = aDBObject.getList_Price();
		listPrice = (isVoid(listPrice))?new Double(0.0):listPrice;
		
		Double percentAdjustment = aDBObject.getPercent_Adjustment();
		percentAdjustment = (isVoid(percentAdjustment))?new Double(0.0):percentAdjustment;
		
		Double absoluteAdjustment = aDBObject.getAbsolute_Adjustment();
		absoluteAdjustment = (isVoid(absoluteAdjustment))?new Double(0.0):absoluteAdjustment;
		
		String pricelistLineKey = aDBObject.getPricelist_Line_Key();
		// A new unique key is generated when the object has no line key. It goes into the map
		// only, and the object is not updated with it.
		pricelistLineKey = (isVoid(pricelistLineKey))?this.getUniqueKey(ctx):pricelistLineKey;							
		
		//Setting Composite Key
		rowMap.put("COMPOSITE_KEY", this.getCompositeKey(aDBObject.getItem_ID(), uom, aDBObject.getPricelist_Header_Key()));
		rowMap.put("PRICELIST_HDR_KEY", aDBObject.getPricelist_Header_Key());
		rowMap.put("SELLER_ORGANIZATION_CODE", seller);
		rowMap.put("PRICING_STATUS", aDBObject.getPricing_Status());
		rowMap.put("PRICE_TYPE_NAME", priceTypeName);
		rowMap.put("ITEM_ID", aDBObject.getItem_ID());
		rowMap.put("UOM", uom);
		rowMap.put("START_DATE_ACTIVE", startDate);
		rowMap.put("END_DATE_ACTIVE", endDate);
		rowMap.put("FROM_QUANTITY", fromQty);
		rowMap.put("TO_QUANTITY", toQty);
		rowMap.put("LIST_PRICE", listPrice);
		rowMap.put("PERCENT_ADJUSTMENT", percentAdjustment);
		rowMap.put("ABSOLUTE_ADJUSTMENT", absoluteAdjustment);
		rowMap.put("MASS_AUDIT_ID", aDBObject.getMass_Audit_ID());
		rowMap.put("PRICELIST_LINE_KEY", pricelistLineKey);
		
		//Setting the Common database columns
		rowMap.put("LOCKID", aDBObject.getLockid());
		// The timestamps are written as the object holds them after preInsert. This method does
		// not set them.
		rowMap.put("CREATETS", aDBObject.getCreatets());
		rowMap.put("MODIFYTS", aDBObject.getModifyts());
		rowMap.put("CREATEUSERID", aDBObject.getCreateuserid());
		rowMap.put("MODIFYUSERID", aDBObject.getModifyuserid());
		rowMap.put("CREATEPROGID", aDBObject.getCreateprogid());
		rowMap.put("MODIFYPROGID", aDBObject.getModifyprogid());
		
		if (cat.isVerboseEnabled()) { 
			for (String key : rowMap.keySet()) {
				if (cat.isVerboseEnabled()) {
					// Void values are logged as the text NULL, so the log shows which columns were
					// empty in the map.
					cat.verbose(key + " : " + (isVoid(rowMap.get(key))?"NULL":rowMap.get(key).toString())); 
				}
			}
		}
		return rowMap;
	}
    
    /*
     * Updates the changed columns of the record identified by its unique
     * combination, incrementing the lock id
     * */
    public void update(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject)
		throws YFCDBException {

		// Flow: the context is attached, suppressHistory is checked, hangoffs are updated, and
		// then the changed attributes are written only if the object has changed. The WHERE clause
		// uses the old values of changed key columns. The lock id is incremented, the statement
		// executed, and the audit and extensions follow. If no WHERE clause can be built, the
		// method returns without writing anything.
		if (aDBObject.getDBContext() == null)
			aDBObject.setDBContext(ctx);

		if(suppressHistory(ctx, "update"))
			throw new YFCException("YCP0441");
	
		  // Update the hangoffs
		updateHangoffRecursive(ctx, aDBObject);
	
		// Hangoffs are updated before this test, so they are saved even when this line itself has
		// not changed.
		if (aDBObject != null && aDBObject.hasChanged()) {
			
			// set modified columns
			aDBObject.setModifyprogid(ctx.getProgID());
			aDBObject.setModifyuserid(ctx.getUserID());
			aDBObject.setModifyts(YTimestamp.newTimestamp(ctx.getDBDate().getTime()));
			
			String seller = aDBObject.getSeller_Organization_Code();
			// The seller is mapped to "NULL" so the SET value matches the stored form of an empty
			// seller.
			seller = (isVoid(seller))?"NULL":seller;			
			
			StringBuilder updclause = new StringBuilder();			
			
			// Records which key attributes changed, so that getWhereClauseForUpdate finds the
			// stored row through their old values rather than their new ones.
			HashSet<String> changedPrimaryKeyColumns = new HashSet<String>();
			// Builds the changed column assignments separated by comma
			for (String attributeName : aDBObject.getChangedAttributes()) {
				// A separator is added before every assignment except the first, and taken back
				// when the attribute has no column to assign.
				int separatorStart = updclause.length();
				if (!isVoid(updclause.toString()))
					updclause.append(", ");
				
				// ItemID is part of the composite key, so its change is recorded as a key change.
				if ("ItemID".equals(attributeName)) {
					if(cat.isVerboseEnabled()) cat.verbose("ItemID has changed : " + aDBObject.getOldValue(attributeName) + " : " + aDBObject.getItem_ID());
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getItem_ID()))
							.append("' ");	
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("SellerOrganizationCode".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(seller))
							.append("' ");
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("PricingStatus".equals(attributeName) ) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getPricing_Status()))
							.append("' ");
				} else if ("PriceTypeName".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getPrice_Type_Name()))
							.append("' ");
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("UnitOfMeasure".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getUnit_Of_Measure()))
							.append("' ");
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("StartDateActive".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(aDBObject.getStart_Date_Active())
							.append("' ");					
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("EndDateActive".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(aDBObject.getEnd_Date_Active())
							.append("' ");
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("FromQuantity".equals(attributeName)) {
					// The new from quantity is written unquoted in its Java form, for example
					// 10.0.
					updclause.append(getColumnName(attributeName))
							.append("=").append(" ").append(aDBObject.getFrom_Quantity())
							.append(" ");
					changedPrimaryKeyColumns.add(attributeName);
				} else if ("ToQuantity".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" ").append(aDBObject.getTo_Quantity())
							.append(" ");
				} else if ("ListPrice".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" ").append(aDBObject.getList_Price())
							.append(" ");
				} else if ("PercentAdjustment".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" ").append(aDBObject.getPercent_Adjustment())
							.append(" ");
				} else if ("AbsoluteAdjustment".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" ").append(aDBObject.getAbsolute_Adjustment())
							.append(" ");
				} else if ("MassAuditID".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getMass_Audit_ID()))
							.append("' ");
				} else if ("PricelistLineKey".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getPricelist_Line_Key()))
							.append("' ");
				} else if ("Modifyts".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(aDBObject.getModifyts())
							.append("' ");
				} else if ("Modifyuserid".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getModifyuserid()))
							.append("' ");
				} else if ("Modifyprogid".equals(attributeName)) {
					updclause.append(getColumnName(attributeName))
							.append("=").append(" '").append(escapeLiteral(aDBObject.getModifyprogid()))
							.append("' ");
				} else {
					updclause.setLength(separatorStart);
				}
			}
			// Nothing is executed, audited or extended when no changed attribute maps to a column.
			if (!this.isVoid(updclause) && updclause.length() > 0) {

				String whereCaluse = this.getWhereClauseForUpdate(ctx, aDBObject, changedPrimaryKeyColumns);
				// Returns silently when the old header key or item ID is empty. No update, audit
				// or extension runs.
				if (isVoid(whereCaluse)) {
					return;
				}
				if (!DISABLE_EXTENSIONS) {
					invokeDataSecurityExtensions(ctx, "beforeUpdate",
							aDBObject);
					YFCExtensionPointRegistry.getInstance().invokeExtensions(
							ctx,
							"dbclasses.YPM_Pricelist_LineDBHome.BEFORE_DB_UPDATE",
							aDBObject);
				}

				// increment lockid always irrespective of no of attribs updated
				long lock = getNextLockId(aDBObject.getLockid());
				// LOCKID is appended after all the changed columns, so it is always the last SET
				// assignment. For example, a lock id of 3 is written as 4.
				updclause.append(", ").append("LOCKID").append("=").append(" ")
						.append(lock).append(" ");

				// Add update and where clause
				updclause.insert(0,
						"update " + this.getSQLComment() + " "
								+ this.getTableName() + "  set ");
				updclause.append(" WHERE ");
				updclause.append(whereCaluse);

				startTimer("YPM_Pricelist_LineDBHome.update");
				try {

					// The statement is sent through execute, whereas reads and deletes go through
					// query.
					PLTCassandraDataStore.getInstance().execute(updclause.toString());
										
					// The new lock id is stored on the object only after execute returns. A failed
					// statement leaves it unchanged.
					aDBObject.setLockid(lock);

				} finally {
					cat.endTimer("YPM_Pricelist_LineDBHome.update");
				}
				try {
					YFCAuditHandler oAuditHandler = YFCAuditHandler.getInstance();
					oAuditHandler.createAuditForUpdatedRecord(ctx, aDBObject,
							getTableCode());
				} catch (Exception e) {
					// The update has already run when the audit fails, so this exception does not
					// undo it.
					throw new YFCException(e);
				}
				if (!DISABLE_EXTENSIONS) {
					YFCExtensionPointRegistry.getInstance().invokeExtensions(
							ctx, "dbclasses.YPM_Pricelist_LineDBHome.AFTER_DB_UPDATE",
							aDBObject);
				}
			}
		}
	}
    
    /**
     * Locates the stored row by its key values from before this change. For example, if
     * FromQuantity changed from 5 to 10, the WHERE clause uses FROM_QUANTITY=5.0 while the SET
     * clause writes 10.0. Key attributes not in changedPrimaryKeyColumns use their current values.
     * Returns null when the header key or item ID is empty.
     */
    private String getWhereClauseForUpdate(YFCDBContext ctx, YPM_Pricelist_LineBase aDBObject, HashSet<String> changedPrimaryKeyColumns) {
		/*
		 * The where clause will be same as the unique combination.
		 * should look at old values for the unique combination and use them to make the select statement
		 * */

		String headerKey = aDBObject.getPricelist_Header_Key();
		if (changedPrimaryKeyColumns.contains("PricelistHeaderKey")) {
			// Old values come back as Object and are cast to the type of each column.
			headerKey = (String)aDBObject.getOldValue("PricelistHeaderKey");
		}
		
		String itemId = aDBObject.getItem_ID();
		if (changedPrimaryKeyColumns.contains("ItemID")) {
			itemId = (String)aDBObject.getOldValue("ItemID");
		}
		
		String uom = aDBObject.getUnit_Of_Measure();
		if (changedPrimaryKeyColumns.contains("UnitOfMeasure")) {
			uom = (String)aDBObject.getOldValue("UnitOfMeasure");
		}
		
		YTimestamp startDate = aDBObject.getStart_Date_Active();
		if (changedPrimaryKeyColumns.contains("StartDateActive")) {
			startDate = (YTimestamp)aDBObject.getOldValue("StartDateActive");
		}
		
		YTimestamp endDate = aDBObject.getEnd_Date_Active();
		if (changedPrimaryKeyColumns.contains("EndDateActive")) {
			endDate = (YTimestamp)aDBObject.getOldValue("EndDateActive");
		}
		
		Double fromQty = aDBObject.getFrom_Quantity();
		if (changedPrimaryKeyColumns.contains("FromQuantity")) {
			fromQty = (Double)aDBObject.getOldValue("FromQuantity");
		}
		
		String priceTypeName = aDBObject.getPrice_Type_Name();
		if (changedPrimaryKeyColumns.contains("PriceTypeName")) {
			priceTypeName = (String)aDBObject.getOldValue("PriceTypeName");
		}
		
		String seller = aDBObject.getSeller_Organization_Code();
		if (changedPrimaryKeyColumns.contains("SellerOrganizationCode")) {
			seller = (String)aDBObject.getOldValue("SellerOrganizationCode");
		}
		
		if (!this.isVoid(headerKey) && !this.isVoid(itemId)) {
			// Empty values are matched by the sentinels they were written with.
			uom = isVoid(uom) ? "NULL" : uom;
			seller = isVoid(seller) ? "NULL" : seller;
			priceTypeName = isVoid(priceTypeName) ? "NULL" : priceTypeName;
			startDate = isVoid(startDate) ? YTimestamp.getNullTimestamp() : startDate;
			endDate = isVoid(endDate) ? YTimestamp.getHighTimestamp() : endDate;
			fromQty = isVoid(fromQty) ? new Double(-1.0) : fromQty;
			StringBuilder whereClause = new StringBuilder();			
			
			//Unique Column
			whereClause.append("COMPOSITE_KEY ='").append(escapeLiteral(this.getCompositeKey(itemId, uom, headerKey))).append("' ");
			
			//Start Date
			whereClause.append("AND ");
			whereClause.append(getColumnName("StartDateActive")).append("=").append("'").append(startDate.getString()).append("' ");
			
			//End Date
			whereClause.append("AND ");
			whereClause.append(getColumnName("EndDateActive")).append("=").append("'").append(endDate.getString()).append("' ");
			
			//From Quantity
			whereClause.append("AND ");
			// The from quantity is unquoted, and -1.0 when it was empty, the same as insert and
			// delete.
			whereClause.append(getColumnName("FromQuantity")).append("=").append(fromQty).append(" ");
			
			//Price Type Name
			whereClause.append("AND ");
			whereClause.append(getColumnName("PriceTypeName")).append("=").append("'").append(escapeLiteral(priceTypeName)).append("' ");
			
			//Seller
			whereClause.append("AND ");
			whereClause.append(getColumnName("SellerOrganizationCode")).append("=").append("'").append(escapeLiteral(seller)).append("' ");
			
			return whereClause.toString();
		}
		// update treats this null as "nothing to update" and returns without error.
		return null;
	}
    
  //DEFAULT comparator ascending list of qty tiers
	private static Comparator<YPM_Pricelist_Line> pricelistLineQtyTierAsc = new Comparator<YPM_Pricelist_Line> () {		
		
		// Orders tiers by from quantity, lowest first, and returns 0 for equal quantities.
		// Unboxing a null from quantity would throw NullPointerException. For example, 10 against
		// 1 returns 1.
		@Override
		public int compare(YPM_Pricelist_Line o1, YPM_Pricelist_Line o2) {
			if (o1.getFrom_Quantity() < o2.getFrom_Quantity())
				return -1;
			else if (o1.getFrom_Quantity() > o2.getFrom_Quantity())
				return 1;
			return 0;
		}
	};
	
	/**
	 * This override does not query Cassandra and does not touch aList.
	 */
	public void listWithWhere(YFCDBContext ctx, String aWhereClause, String sOrderBy, 
			List aList, int aMaxRows, Set columns) throws YFCDBException {
		
		String orderBy = sOrderBy;
		
		if (isVoid(orderBy)) {
			orderBy = DEFAULT_ORDER_BY;
		}
		//Where clauses are not read for Cassandra; the list stays unchanged
		if (cat.isDebugEnabled()) cat.debug("input whereclause: " + aWhereClause, new YFCException("Should have converted before this point for cassandra."));
	}
	
	/**
	 * This function returns the pricelist lines based on the parameters passed
	 */
	public void list(YFCDBContext ctx, YFCElement input, YFCElement template, String additionalWhereClause, int maxRecords, List<YFCEntity> l) {
		// Builds a CQL query with ALLOW FILTERING from the attributes present on the input and
		// appends one line per returned row to l. Header lookup goes through getPriceListHeader.
		// Without a header, at least one of seller, item or price type is required. More than one
		// matching header is rejected.
		PLTQueryBuilder query = new PLTQueryBuilder(false);
		// Returns an empty list when the input has no PricelistHeader child element.
		List<YPM_Pricelist_Header> pricelistHeaderList = getPriceListHeader(ctx, input.getChildElement("PricelistHeader"));
		if (isVoid(pricelistHeaderList)) {
			if (isVoid(input.getAttribute("SellerOrganizationCode")) && isVoid(input.getAttribute("ItemID")) && isVoid(input.getAttribute("PriceTypeName"))) {
				YFCException yex = new YFCException("YCP0353");				
				yex.setAttributes(input.getAttributes());		
				// The missing-criteria error is YCP0353, carried inside an
				// UnsupportedOperationException and holding the input attributes.
				throw new UnsupportedOperationException(yex);
			}
		} else {
			//Need to see if multiple entries exist
			if (pricelistHeaderList.size() > 1) {
				throw new UnsupportedOperationException("getPricelistLineList resulting in lines from multiple price list headers not supported in Cassandra.");
			}
			if (pricelistHeaderList.size() == 1) {
				YPM_Pricelist_Header header = pricelistHeaderList.get(0);
				
				// The single header's key becomes the first condition of the query.
				query.appendString(getColumnName("PricelistHeaderKey"), "=", header.getPricelist_Header_Key());
				query.appendAND();				
			}
		}
		
		// Every condition is followed by AND. The trailing AND is stripped after the last
		// condition is added.
		if (!isVoid(input.getAttribute("EndDateActive"))) {
			query.appendYTimestamp(getColumnName("EndDateActive"), "=", input.getYTimestampAttribute("EndDateActive"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("StartDateActive"))) {
			query.appendYTimestamp(getColumnName("StartDateActive"), "=", input.getYTimestampAttribute("StartDateActive"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("PriceTypeName"))) {
			query.appendString(getColumnName("PriceTypeName"), "=", input.getAttribute("PriceTypeName"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("SellerOrganizationCode"))) {
			query.appendString(getColumnName("SellerOrganizationCode"), "=", input.getAttribute("SellerOrganizationCode"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("FromQuantity"))) {
			query.appendDouble(getColumnName("FromQuantity"), "=", input.getDoubleAttribute("FromQuantity"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("ItemID"))) {
			query.appendString(getColumnName("ItemID"), "=", input.getAttribute("ItemID"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("UnitOfMeasure"))) {
			query.appendString(getColumnName("UnitOfMeasure"), "=", input.getAttribute("UnitOfMeasure"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("PricelistLineKey"))) {
			query.appendString(getColumnName("PricelistLineKey"), "=", input.getAttribute("PricelistLineKey"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("PricingStatus"))) {
			query.appendString(getColumnName("PricingStatus"), "=", input.getAttribute("PricingStatus"));
			query.appendAND();
		}		
		
		if (!isVoid(input.getAttribute("ToQuantity"))) {
			query.appendDouble(getColumnName("ToQuantity"), "=", input.getDoubleAttribute("ToQuantity"));
			query.appendAND();
		}
		
		StringBuilder queryString = new StringBuilder(query.getReadableWhereClause(true));
		if (cat.isVerboseEnabled()) cat.verbose("queryString: " + queryString.toString() + " : " + queryString.lastIndexOf("AND") + " : " + queryString.length());
		
		//Replace the trailing AND with ALLOW FILTERING
		if (queryString.indexOf("AND") >= 0) {
			// Replaces the last AND and the character before it with ALLOW FILTERING, then
			// prefixes WHERE. For example, "... ITEM_ID = 'I1' AND " becomes "... ITEM_ID = 'I1'
			// ALLOW FILTERING ".
			queryString.replace(queryString.lastIndexOf("AND") - 1, queryString.length(), "ALLOW FILTERING ");
			queryString.insert(0, "WHERE");
		}
		
		// Integer.MAX_VALUE means no limit. Any smaller value adds a LIMIT before ALLOW FILTERING,
		// as CQL requires. For example, 50 gives "LIMIT 50 ALLOW FILTERING ".
		if (maxRecords < Integer.MAX_VALUE) {
			String limit = 	" LIMIT " + maxRecords + " ";
			
			if (queryString.lastIndexOf("ALLOW FILTERING ") >= 0) {
				queryString.insert(queryString.lastIndexOf("ALLOW FILTERING "), limit); 
			} else {
				queryString.append(limit);
			}
		}
		
		String sCassandraSQL = queryString.insert(0, this.getSelectStmt(null)).toString(); 
		ResultSet rs = (ResultSet)PLTCassandraDataStore.getInstance().query(sCassandraSQL);
		
		if (rs != null) {
			cat.beginTimer("listReadingResultSet");
			// Each row passes through populateLineObject, so the caller gets nulls in place of the
			// stored sentinels.
			for (Row currentRow : rs) {
				YPM_Pricelist_Line currentLine = this.populateLineObject(ctx, currentRow);
				l.add(currentLine);
			}
			cat.endTimer("listReadingResultSet");				
			
		} else if (cat.isVerboseEnabled()) {			
			cat.verbose("did not find anything for: " + sCassandraSQL);
		}
		cat.endTimer("listWithWhereReadingResultSet");
		
		if (cat.isVerboseEnabled()) cat.verbose("outList Count: " + l.size());
	}

	/**
	 * Reads the pricelist headers matching the header element
	 * @param ctx
	 * @param headerElement
	 * @return
	 */
	private List<YPM_Pricelist_Header> getPriceListHeader(YFCDBContext ctx,
			YFCElement headerElement) {
		
		// Returns an empty list when there is no header element. list and count then depend on the
		// other criteria.
		if (isVoid(headerElement)) {
			return new ArrayList<YPM_Pricelist_Header>();
		}
		
		// Both OrganizationCode and PricelistHeaderKey must be present. If either is missing,
		// YPM10001 is thrown with the name, organization and key that were given.
		if (!isVoid(headerElement.getAttribute("OrganizationCode")) && 
				!isVoid(headerElement.getAttribute("PricelistHeaderKey"))) {
			YFCQueryBuilder.EntityNode newNode =
				        YPM_Pricelist_HeaderDBHome.getInstance().getWhereClauseNodePS(ctx, headerElement);
				    
				    //Lets get a PL Tool Where Clause now
				    YFCQueryBuilder qb = new YFCQueryBuilder();
				    // The header element becomes a query node, and the node becomes a PLT where
				    // clause. The headers are then listed through the header home with no row cap.
				    PLTQueryBuilder qryBuilder = qb.getWhereClausePS(newNode);
				    
				    //Finally, load the list
				    return YPM_Pricelist_HeaderDBHome.getInstance().listWithWhere(ctx, qryBuilder, Integer.MAX_VALUE);
		} else {
			YFCException yex = new YFCException("YPM10001");				
			yex.setAttribute("PricelistName", headerElement.getAttribute("PricelistName"));
			yex.setAttribute("OrganizationCode", headerElement.getAttribute("OrganizationCode"));
			yex.setAttribute("PricelistHeaderKey", headerElement.getAttribute("PricelistHeaderKey"));
			
			throw yex;				
		}		
	}
	
	/**
	 * This function returns the count of pricelist lines based on the parameters passed
	 */
	public int count(YFCDBContext ctx, YFCElement input) {
		// Uses the same header checks, conditions and trailing-AND replacement as list, but
		// selects count(*) and never adds a LIMIT.
		PLTQueryBuilder query = new PLTQueryBuilder(false);
		List<YPM_Pricelist_Header> pricelistHeaderList = getPriceListHeader(ctx, input.getChildElement("PricelistHeader"));
		if (isVoid(pricelistHeaderList)) {
			if (isVoid(input.getAttribute("SellerOrganizationCode")) && isVoid(input.getAttribute("ItemID")) && isVoid(input.getAttribute("PriceTypeName"))) {
				YFCException yex = new YFCException("YCP0353");				
				yex.setAttributes(input.getAttributes());		
				throw new UnsupportedOperationException(yex);
			}
		} else {
			//Need to see if multiple entries exist
			if (pricelistHeaderList.size() > 1) {
				throw new UnsupportedOperationException("getPricelistLineList resulting in lines from multiple price list headers not supported in Cassandra.");
			}
			if (pricelistHeaderList.size() == 1) {
				YPM_Pricelist_Header header = pricelistHeaderList.get(0);
				
				query.appendString(getColumnName("PricelistHeaderKey"), "=", header.getPricelist_Header_Key());
				query.appendAND();				
			}
		}
		
		if (!isVoid(input.getAttribute("EndDateActive"))) {
			query.appendYTimestamp(getColumnName("EndDateActive"), "=", input.getYTimestampAttribute("EndDateActive"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("StartDateActive"))) {
			query.appendYTimestamp(getColumnName("StartDateActive"), "=", input.getYTimestampAttribute("StartDateActive"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("PriceTypeName"))) {
			query.appendString(getColumnName("PriceTypeName"), "=", input.getAttribute("PriceTypeName"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("SellerOrganizationCode"))) {
			query.appendString(getColumnName("SellerOrganizationCode"), "=", input.getAttribute("SellerOrganizationCode"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("FromQuantity"))) {
			query.appendDouble(getColumnName("FromQuantity"), "=", input.getDoubleAttribute("FromQuantity"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("ItemID"))) {
			query.appendString(getColumnName("ItemID"), "=", input.getAttribute("ItemID"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("UnitOfMeasure"))) {
			query.appendString(getColumnName("UnitOfMeasure"), "=", input.getAttribute("UnitOfMeasure"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("PricelistLineKey"))) {
			query.appendString(getColumnName("PricelistLineKey"), "=", input.getAttribute("PricelistLineKey"));
			query.appendAND();
		}
		
		if (!isVoid(input.getAttribute("PricingStatus"))) {
			query.appendString(getColumnName("PricingStatus"), "=", input.getAttribute("PricingStatus"));
			query.appendAND();
		}	
		
		if (!isVoid(input.getAttribute("ToQuantity"))) {
			query.appendDouble(getColumnName("ToQuantity"), "=", input.getDoubleAttribute("ToQuantity"));
			query.appendAND();
		}
		
		StringBuilder queryString = new StringBuilder(query.getReadableWhereClause(true));
		if (cat.isVerboseEnabled()) cat.verbose("queryString: " + queryString.toString() + " : " + queryString.lastIndexOf("AND") + " : " + queryString.length());
		
		//Replace the trailing AND with ALLOW FILTERING
		if (queryString.indexOf("AND") >= 0) {
			queryString.replace(queryString.lastIndexOf("AND") - 1, queryString.length(), "ALLOW FILTERING ");
			queryString.insert(0, "WHERE");
		}		
		
		// Names the table as keyspace.tableCode, the same form getSelectStmt uses.
		String countSelect = "SELECT " + getSQLComment() + " count(*) from " + PLTCassandraUtil.getKeyspaceName() + "." + getTableCode() + " ";
		String sCassandraSQL = queryString.insert(0, countSelect).toString(); 
		ResultSet rs = (ResultSet)PLTCassandraDataStore.getInstance().query(sCassandraSQL);
		int count = 0;
		if (rs != null) {
			cat.beginTimer("listReadingResultSet");
			for (Row currentRow : rs) {
				// A count(*) query returns one row, of type bigint, so the value read last is the
				// result. It stays 0 when nothing comes back.
				count = (int) currentRow.getLong("count");
			}
			cat.endTimer("listReadingResultSet");				
		} else if (cat.isVerboseEnabled()) {			
			cat.verbose("did not find anything for: " + sCassandraSQL);
		}
		cat.endTimer("listWithWhereReadingResultSet");
		
		if (cat.isVerboseEnabled()) cat.verbose("countwithwhere Count: " + count);
		// The result is 0 when the query returned no result set.
		return count;
	}
}
