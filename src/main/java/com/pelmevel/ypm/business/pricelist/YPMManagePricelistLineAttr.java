/*
 * Copies per-line attribute rows from a source pricelist onto the matching lines of a destination
 * pricelist. copyPricelistAttributes first resolves the source header key from the
 * CopyFromPricelistHeader child of the input element. That key is either given directly or found
 * by pricelist name and organization codes. It then loads the source lines and, for lines flagged
 * "Y", their attribute rows, and loads the destination lines through the header whose key sits on
 * outDoc's root. Each source line is paired with a destination line, and each of its attribute
 * rows is copied, repointed at that line and queued, so one executeBatch call writes them
 * together.
 */
package com.pelmevel.ypm.business.pricelist;

import com.pelmevel.shared.dbclasses.YFS_OrganizationDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_HeaderDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_LineDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrDBHome;
import com.pelmevel.shared.dbi.YPM_Pricelist_Header;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line;
import com.pelmevel.shared.dbi.YPM_Pricelist_Line_Attr;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.customdb.YPM_Pricelist_Line_AttrImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YPMManagePricelistLineAttr {

    // -----------------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------------
    	public static String LIST_ELEMENT_NAME = "PricelistLineAttrList";
    	/**
    	 * Name of the root element that populateAttributeElement builds for each attribute row.
    	 */
    	public static String ATTRIBUTE_ELEMENT = "PricelistLineAttr";
	
	  // Line attributes ignored when matching a source line to a destination line
	  private static Set<String> HOUSEKEEPING = new HashSet<String>(Arrays.asList(new String[] {
			    "Createprogid", "Createuserid", "Modifyprogid", "Modifyuserid", "Createts", "Modifyts", "Lockid",
			    "PricelistLineKey", "PricelistHeaderKey","MassAuditID"}));

    // -----------------------------------------------------------------------------------------------
    // Main method
    // -----------------------------------------------------------------------------------------------
    /**
     * Copies the line attributes of the source pricelist to the matching lines of the pricelist in outDoc.
     */
    public static void copyPricelistAttributes(YFSContext ctx, YFCElement copyPL, YFCDocument outDoc) {
    	// Keys are only source lines whose Has_Item_Attributes is "Y"; each value is the list of
    	// attribute rows stored under that line's key.
    	Map<YPM_Pricelist_Line,List<YPM_Pricelist_Line_Attr>> mSourceAttributes = getAttributesForPriceList(ctx, copyPL);
    	YPM_Pricelist_Line_AttrDBHome pricelistLineAttrDBHome = YPM_Pricelist_Line_AttrDBHome.getInstance();
    	
    	// An empty map means no source line carries attributes, so the method returns before any
    	// destination lookup and executeBatch is never reached.
    	if (mSourceAttributes.size() < 1) {
    		return;
    	}
    	
        Set<YPM_Pricelist_Line> sourceLineSet = mSourceAttributes.keySet();
        // The destination header must already exist, since its lines are read through the header
        // row selected by the key on outDoc's root.
        List<YPM_Pricelist_Line> pricelistLineList = getPricelistLineList(ctx ,outDoc);
        // With no destination lines the loop is skipped and no rows are queued here, though
        // executeBatch below still runs.
        if(pricelistLineList!=null && pricelistLineList.size()>0)
        {       
	        for (YPM_Pricelist_Line sourceLine : sourceLineSet) {
	            // Example: with one destination line every source line maps to it; with three, the
	            // first flagged destination line whose compared attributes all equal the source
	            // line's is used.
	            YPM_Pricelist_Line destLine = getDestinationLine(ctx, sourceLine, pricelistLineList);
	            if (destLine == null) {
	                // A source line with no destination match ends the call with an exception
	                // before executeBatch, so rows queued for earlier source lines are not written
	                // by this call.
	                throw new NullPointerException();
	            }
	            for (YPM_Pricelist_Line_Attr sourceAttr : mSourceAttributes.get(sourceLine)){
    			    
    			    // The copied row is repointed at the destination line's key before queuing;
    			    // nothing is inserted until executeBatch.
    			    YPM_Pricelist_Line_Attr destAttr = YPM_Pricelist_Line_AttrImpl.copyAttribute( ctx, sourceAttr);  
    			    destAttr.setPricelist_Line_Key(destLine.getPricelist_Line_Key());
                     pricelistLineAttrDBHome.addToBatchForInsert(ctx, destAttr);
    		    }
	        }
        }
	    // One batch execution writes every row queued by the loop above.
	    pricelistLineAttrDBHome.executeBatch(ctx);
    }
    
    private static List<YPM_Pricelist_Line> getPricelistLineList(YFSContext ctx,
          YFCDocument outDoc) {
        // The destination header key is taken only from the root element of outDoc.
        String destPLHKey =outDoc.getDocumentElement().getAttribute("PricelistHeaderKey");
        PLTQueryBuilder lineClause;
        lineClause = new PLTQueryBuilder();
        YPM_Pricelist_HeaderDBHome pricelistHeaderDBHome = YPM_Pricelist_HeaderDBHome.getInstance();
        YPM_Pricelist_Header destHeader = pricelistHeaderDBHome.selectWithPK(ctx, (destPLHKey));
        return destHeader.getPricelistLineList();
    }
  
    /**
     * Builds a fresh PricelistLineAttr element holding, for each attribute name on template, the
     * row's value as a string, and skips names whose value is null. A NullPointerException raised
     * in the loop makes the method return null instead of a partial element.
     */
    private static YFCElement populateAttributeElement(YPM_Pricelist_Line_Attr destAttr, YFCElement template) {
    	YFCElement attribute = YFCDocument.createDocument(ATTRIBUTE_ELEMENT).getDocumentElement();
    		try{
		    	// Only the attribute names on template are used; their values are ignored.
		    	Set<String> xmlNames = template.getAttributes(false).keySet();
	        	for (String name : xmlNames) {
		        	if(destAttr.getAttrForXMLName(name) !=null)
		        		 attribute.setAttribute(name, String.valueOf(destAttr.getAttrForXMLName(name)));
	        	}
        } catch (NullPointerException e) {
        	return null;
        }
    	return attribute;
    }

    // -----------------------------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static YPM_Pricelist_Line getDestinationLine(YFSContext ctx, YPM_Pricelist_Line sourceLine,
            List<YPM_Pricelist_Line> pricelistLineList) {
        // With a single destination line no comparison runs, so that line is returned even if it
        // is flagged "N" or its attributes differ.
        if (pricelistLineList.size() == 1) {
            return pricelistLineList.iterator().next();
        }

        // The comparison covers every XML attribute the line type exposes except the HOUSEKEEPING
        // names, which hold keys, audit and timestamp values that differ between the two
        // pricelists.
        Set<String> attributes = YPM_Pricelist_Line.getXMLAttributeNames();
        for (YPM_Pricelist_Line pll : pricelistLineList) {
            boolean isMatch = true;
            // Lines flagged "N" are never candidates when there are several destination lines,
            // matching the fact that only "Y" source lines reach this method.
            if (YFCCommon.equals(pll.getHas_Item_Attributes(), "N")) {
                continue;
            }
            for (String attrName : attributes) {
                if (HOUSEKEEPING.contains(attrName)) {
                    continue;
                }
                Object sourceValue = sourceLine.getAttrForXMLName(attrName);
                Object destinationValue = pll.getAttrForXMLName(attrName);
                // The first differing value rejects this candidate and moves on to the next
                // destination line.
                if (!YFCCommon.equals(sourceValue, destinationValue)) {
                    isMatch = false;
                    break;
                }
            }
            if (isMatch) {
                return pll;
            }
        }
        // Reached when no flagged destination line matches on every compared attribute.
        return null;
    }

    private static Map<YPM_Pricelist_Line,List<YPM_Pricelist_Line_Attr>> getAttributesForPriceList(YFSContext ctx, YFCElement copyPL) {
        // Source lines with a flag other than "Y" never become keys, so their attributes are not
        // copied.
        Map<YPM_Pricelist_Line,List<YPM_Pricelist_Line_Attr>> mSourceAttributes = new HashMap<YPM_Pricelist_Line,List<YPM_Pricelist_Line_Attr>>();
        PLTQueryBuilder pltHdr = new PLTQueryBuilder();
        
        // The resolved source key is kept in a local, so concurrent calls keep their own key.
        String sSourceKey = getPricelistHeaderKey(copyPL.getChildElement("CopyFromPricelistHeader"), ctx);
        YPM_Pricelist_LineDBHome plLDB = YPM_Pricelist_LineDBHome.getInstance();        
        // Selects every line belonging to the resolved source header.
        pltHdr.appendString(plLDB.getColumnName("PricelistHeaderKey"), "=", sSourceKey);
        List<YPM_Pricelist_Line> sourceLines = plLDB.listWithWhere(ctx, pltHdr, 1000);
        for (YPM_Pricelist_Line sourceLine : sourceLines) {
       	 if ( YFCCommon.equals(sourceLine.getHas_Item_Attributes(), "Y")){
       		YPM_Pricelist_Line_AttrDBHome lineAttrDB = YPM_Pricelist_Line_AttrDBHome.getInstance();
       		PLTQueryBuilder plt = new PLTQueryBuilder();
       		// Attribute rows are fetched with one query per flagged source line, keyed on that
       		// line's PricelistLineKey.
       		plt.appendString(lineAttrDB.getColumnName("PricelistLineKey"), "=", sourceLine.getPricelist_Line_Key());
       		List<YPM_Pricelist_Line_Attr> attrlist = lineAttrDB.listWithWhere(ctx, plt, 1000);       		
       		mSourceAttributes.put(sourceLine, attrlist);       		
       	 }
       	 
        }     
        
        return mSourceAttributes;
        
    }
    


	/*******************************************************************
     * <p>Returns the source pricelist header key from the element, looking it up by name and organization if it is not given.</p>
     *******************************************************************/
    private static String getPricelistHeaderKey(YFCElement inDocElem, YFSContext oCtx)
    {
        // A non-void key on the element is returned as is; the name and organization lookup runs
        // only when it is void.
        String sPricelistHeaderKey = inDocElem.getAttribute("PricelistHeaderKey");

        if (YFCCommon.isVoid(sPricelistHeaderKey))
        {
            String sPricelistName = inDocElem.getAttribute("PricelistName");
            String sOrganizationCode = inDocElem.getAttribute("OrganizationCode");
            String sSellerOrganizationCode = inDocElem.getAttribute("SellerOrganizationCode");

            sPricelistHeaderKey = getPricelistHeaderKey(oCtx, sPricelistName,
                    sOrganizationCode, sSellerOrganizationCode);
        }
        return sPricelistHeaderKey;
    }
	 /**
	     * This method gets a pricelist header key 
	     * 
	     * 
	     * @param oCtx
	     *            - A YFCContext object that gives access to database context information
	     * @param sPricelistName
	     *            - The name of the pricelist.
	     * @param sOrganizationCode 
	     *            - The name of the organization defining the pricelist. OrganizationCode is used first.            
	     * @param sSellerOrganizationCode 
	     *            - The name of the seller organization. Used as organization code if OrganizationCode is not available.  
	     *             If not available, it is looked up from the organization.
	     * 
	     * @return the pricelist header key
	     *******************************************************************/
	    private static String getPricelistHeaderKey(YFSContext oCtx, String sPricelistName,
	    		String sOrganizationCode, String sSellerOrganizationCode) {
	          
	        // Retrieve the pricelist header
	        PLTQueryBuilder plt = new PLTQueryBuilder();
	        // Builds a query on OrganizationCode, PricelistName and SellerOrganizationCode, joined
	        // with AND, and returns the key of the selected header.
	        YPM_Pricelist_HeaderDBHome oPricelistHeaderDB = YPM_Pricelist_HeaderDBHome.getInstance();
	       
	        // If OrganizationCode is void, then use SellerOrganizationCode
	        if (YFCCommon.isVoid(sOrganizationCode)) {
	        	// Example: OrganizationCode "" and SellerOrganizationCode "S1" give a query with
	        	// S1 in both the OrganizationCode and SellerOrganizationCode conditions.
	        	sOrganizationCode = sSellerOrganizationCode;
	        }
	        
	        // Set the OrganizationCode in the query
	        plt.appendString(oPricelistHeaderDB.getColumnName("OrganizationCode"), "=", sOrganizationCode);
	        // The trailing AND joins this condition to the pricelist name condition that follows.
	        plt.appendAND();
	        
	        // Add the pricelist name to the where clause
	        plt.appendString(oPricelistHeaderDB.getColumnName("PricelistName"), "=", sPricelistName);
	        // This AND joins the name condition to the seller condition appended below.
	        plt.appendAND();
	        
	        // If the SellerOrganizationCode is void, look up the seller organization code for organization code.
	        if (YFCCommon.isVoid(sSellerOrganizationCode)) {
	        	// Only reached when no seller code was passed, so OrganizationCode is non-void
	        	// here unless both codes were void.
	        	sSellerOrganizationCode = getSellerOrganizationCode(oCtx, sOrganizationCode); 
	        }
	        // The seller condition is always appended, whether the code came from the element or
	        // from the organization lookup.
	        plt.appendString(oPricelistHeaderDB.getColumnName("SellerOrganizationCode"), "=", sSellerOrganizationCode);
	        
	        // Run the query and return the results
	        return  (oPricelistHeaderDB.selectWithWhere(oCtx, plt)).getPricelist_Header_Key();
	    }

	    /**
	     * Maps an organization code to the pricing organization code stored on its organization
	     * row.
	     */
	    private static String getSellerOrganizationCode(YFSContext oCtx,
				String sOrganizationCode) {
			YFS_OrganizationDBHome oOrganizationDBHome = YFS_OrganizationDBHome.getInstance();
			PLTQueryBuilder plt = new PLTQueryBuilder();
	        plt.appendString(oOrganizationDBHome.getColumnName("OrganizationCode"), "=", sOrganizationCode);
	        	     		
			// The matching organization's pricing organization code is used as the seller
			// organization in the header query.
			return oOrganizationDBHome.selectWithWhere(oCtx, plt).getPricing_Organization_Code();
		}
}
