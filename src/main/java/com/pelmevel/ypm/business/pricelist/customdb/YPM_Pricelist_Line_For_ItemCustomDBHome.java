/*
 * Builds and runs the listing SQL for pricelist lines seen per item. It rewrites the framework's
 * generated select for the YPM_PLL_FOR_ITEM name into a right outer join of a pricelist line query
 * and an item pricelist query. Callers must set both queries through the setters before listing,
 * since they are inlined verbatim. Rows without a matching line still come back, with line columns
 * replaced by the entity's default values, and getObjectFromRS then copies the item short
 * description onto each entity.
 */
package com.pelmevel.ypm.business.pricelist.customdb;

import com.pelmevel.shared.dbclasses.YPM_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.business.pricelist.YPMGetPricelistLineForItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class is Custom class for YPM_PRICELIST_LINE_FOR_ITEM. It is used for the database
 * related operations 
 */
public class YPM_Pricelist_Line_For_ItemCustomDBHome extends YPM_Pricelist_LineDBHome {

	/**
	 * Logging goes under the category of YPMGetPricelistLineForItem, not this class.
	 */
	private static YFCLogCategory _cat = YFCLogCategory.instance(YPMGetPricelistLineForItem.class);
	private static String sPLLForItemTableName = "YPM_PLL_FOR_ITEM";
	/**
	 * Table code and table name are the same string, which the select rewrite below relies on to
	 * find the generated alias.
	 */
	@Override
	public String getTableCode() {
		return sPLLForItemTableName;
	}
	
	@Override
	public String getTableName() {
		return sPLLForItemTableName;
	}
	
	/**
	 * Inner SQL for the YPM_PL_LINE and YPM_ITEM_PRICELIST derived tables, kept on the instance
	 * between the setter calls and the listing.
	 */
	private String sPricelistLineQry = null;
	private String sItemPricelistQry = null;

	public void setItemPricelistQry(String sItemPricelistQry) {
		this.sItemPricelistQry = sItemPricelistQry;
	}
	
	public void setPricelistLineQry(String sPricelistLineQry) {
		this.sPricelistLineQry = sPricelistLineQry;
	}
	
    @Override
    @SuppressWarnings("rawtypes")
	public void listEntitiesWithSelectPS(YFCDBContext ctx, String select,
            List aList, int startRow, int numRecords, Object[] arr) {
        if(_cat.isVerboseEnabled()) _cat.verbose(" SQL Query before modifying : \n" + select);

        // The generated text has the form CODE.* FROM CODE CODE, and that whole run is cut so the
        // select list and FROM can be rebuilt; any other CODE.* is masked as *.CODE so the next
        // step, which strips every CODE. prefix, leaves it intact, and the last replace restores
        // it.
        select = select.replaceFirst(getTableCode() + "\\.\\*\\sFROM\\s" + getTableCode() + "\\s" + getTableCode()," ");
		select = select.replaceAll(getTableCode() + "\\.\\*", "*."+getTableCode());
		select = select.replaceAll(getTableCode() + "\\.","");
		// Key and description columns are qualified with the item side, which holds them for every
		// row of the outer join.
		select = select.replaceAll("PRICELIST_HDR_KEY", "YPM_ITEM_PRICELIST.PRICELIST_HDR_KEY");
		select = select.replaceAll("ITEM_ID", "YPM_ITEM_PRICELIST.ITEM_ID");
		select = select.replaceAll("UOM", "YPM_ITEM_PRICELIST.UOM");
		select = select.replaceAll("SHORT_DESCRIPTION", "YPM_ITEM_PRICELIST.SHORT_DESCRIPTION");
		select = select.replaceAll("\\*\\."+getTableCode(), getTableCode()+".*");

		
		// The select must contain this marker, since without it indexOf returns -1 and substring
		// throws; everything before it is the select head, and the marker plus what follows are
		// kept as the where clause.
		int wherepos = select.indexOf("/*PLACEHOLDER*/ WHERE");
        String sSelectClause = select.substring(0, wherepos);
        String sWhereClause = select.substring(wherepos);		
		
        StringBuffer sqlQuery = new StringBuffer(sSelectClause);
    
        // A fresh line given the framework defaults supplies the fallback literals used in the
        // COALESCE expressions below.
        YPM_Pricelist_Line aDummyLineForDefaultValue = YPM_Pricelist_Line.newInstance(ctx);
        YPM_Pricelist_LineDBHome pricelistLineDBHome = YPM_Pricelist_LineDBHome.getInstance();
        setAttributeDefaults(ctx, aDummyLineForDefaultValue);
        
        sqlQuery.append(" YPM_ITEM_PRICELIST.PRICELIST_HDR_KEY, YPM_ITEM_PRICELIST.ITEM_ID, ")
        		.append(" YPM_ITEM_PRICELIST.UOM, YPM_ITEM_PRICELIST.SHORT_DESCRIPTION");
	  
        List<Attribute> attrList = new ArrayList<Attribute>(pricelistLineDBHome.getAttributes());
        Iterator<Attribute> iter = attrList.iterator();
        while (iter.hasNext()) {
        	Attribute oAttribute = iter.next(); 
        	// The three join keys are skipped because the item side already supplies them;
        	// ListPrice falls back to 0, so an item with no line reads as price 0.
        	if (YFCObject.equals(oAttribute.getColumnName(), pricelistLineDBHome.getColumnName("ItemID"))) {
        		//skipping and not appending this column
        	} else if (YFCObject.equals(oAttribute.getColumnName(), pricelistLineDBHome.getColumnName("UnitOfMeasure"))) {
        		//skipping and not appending this column
        	} else if (YFCObject.equals(oAttribute.getColumnName(), pricelistLineDBHome.getColumnName("PricelistHeaderKey"))) {
        		//skipping and not appending this column
        	} else if (YFCObject.equals(oAttribute.getColumnName(), pricelistLineDBHome.getColumnName("ListPrice"))) {
        		sqlQuery.append(", COALESCE(")
				    	.append("YPM_PL_LINE").append(".").append(oAttribute.getColumnName())
				    	.append(", 0) AS ")
				    	.append(oAttribute.getColumnName());
        	} else {
        		
				// Attributes with a default fall back to it as a literal, with strings quoted,
				// dates formatted as timestamps and numbers written as doubles (5 becomes 5.0);
				// attributes without a default are selected raw and are null on unmatched rows.
				if (aDummyLineForDefaultValue.getAttrForXMLName(oAttribute.getName()) != null) {
					sqlQuery.append(", COALESCE(")
					    	.append("YPM_PL_LINE").append(".").append(oAttribute.getColumnName())
					    	.append(", ");
	
					Object value = aDummyLineForDefaultValue.getAttrForXMLName(oAttribute.getName());
					StringBuffer sDefaultValue = new StringBuffer();
					if(value instanceof String) {
						sDefaultValue.append("'").append(value).append("'");
					} else if (value instanceof java.util.Date) {
						String sDateInStringWithQuote = YFCEntityDBHome.formatTimestamp((Date)value); 
						sDefaultValue.append(sDateInStringWithQuote);
					} else if (value instanceof Number) {
						sDefaultValue.append(String.valueOf(((Number)value).doubleValue()));
					}
					
					sqlQuery.append(sDefaultValue).append(") AS ").append(oAttribute.getColumnName());
					
				} else {
					sqlQuery.append(", YPM_PL_LINE")
				    	.append(".").append(oAttribute.getColumnName());
				}
				
        	}
        }
        
        // The right outer join keeps every item pricelist row, matched to a line on item ID, UOM
        // and header key.
        sqlQuery.append(" FROM ( ( ").append(sPricelistLineQry).append(" ) YPM_PL_LINE ")
        		.append(" RIGHT OUTER JOIN ( ").append(sItemPricelistQry).append(" ) YPM_ITEM_PRICELIST ")
        		.append(" ON YPM_ITEM_PRICELIST.ITEM_ID = YPM_PL_LINE.ITEM_ID AND ")
        		.append(" YPM_ITEM_PRICELIST.UOM = YPM_PL_LINE.UOM ")
        		.append(" AND YPM_ITEM_PRICELIST.PRICELIST_HDR_KEY = YPM_PL_LINE.PRICELIST_HDR_KEY ) ");

		sqlQuery.append(sWhereClause);
		
		if(_cat.isVerboseEnabled()) _cat.verbose(" SQL Query after With Clause is : \n" + sqlQuery);
		if(_cat.isVerboseEnabled()) _cat.verbose(" arr size: "+(arr==null?"null":arr.length));
        super.listEntitiesWithSelectPS(ctx, sqlQuery.toString(), aList, startRow, numRecords, arr);
    }
    
      @Override
      public void getObjectFromRS(YFCDBContext ctx, ResultSet rs, YFCEntity o)
    		throws SQLException {

    	// After the standard mapping, the column whose upper-cased name equals the item view's
    	// ShortDescription column is trimmed and stored as the item short description.
    	super.getObjectFromRS(ctx, rs, o);
    
    	YPM_Pricelist_Line retVal = (YPM_Pricelist_Line)o;

    	ResultSetMetaData rsmd = rs.getMetaData();

    	for (int i = 1; i <= rsmd.getColumnCount(); i++) {
    		String colName = rsmd.getColumnName(i);
    		colName = (colName == null ? null : colName.toUpperCase().intern());
    
    		if (YFCObject.equals(YPM_Item_VwDBHome.getInstance().getColumnName("ShortDescription"), colName)) {
    			String sShortDescr = rs.getString(i).trim();
    			retVal.setItemShortDescription(sShortDescr);
    		}
    	}
      }
	

    /**
     * Applies the general, string and number defaults in that order.
     */
    protected void setAttributeDefaults(YFCDBContext ctx, YPM_Pricelist_Line obj) {
        super.setDefaults(ctx, obj);
        super.setStringDefaults(obj);
        super.setNumberDefaults(obj);
    }

}
