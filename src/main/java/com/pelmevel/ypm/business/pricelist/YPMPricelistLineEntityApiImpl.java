/*
 * Lists pricelist lines as XML. It reads them from a custom store when the Cassandra switch is on,
 * and otherwise through the relational DB home with optional pagination, ordering and a record
 * cap. The public list method resolves facts and shapes the output root and template. It then
 * fills a shared entity list, turns each entity into an element under the root, optionally adds a
 * total count and restores the caller's template. getWhereClausePS builds the SQL filter from the
 * input and, when an Item filter carries an organization code, adds an EXISTS subquery against the
 * item view built by getItemQry.
 */
package com.pelmevel.ypm.business.pricelist;

import com.sterlingcommerce.woodstock.util.frame.colony.util.FactResolverFactory;
import com.pelmevel.shared.dbclasses.YPM_Category_Item_VwDBHome;
import com.pelmevel.shared.dbclasses.YPM_Item_VwDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCQueryBuilder;
import com.pelmevel.yfc.dblayer.page.YFCDBPageManager;
import com.pelmevel.yfc.dblayer.page.YFCPageData;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.entityapi.YFCEntityApiImpl;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.ypm.customdb.YPM_Pricelist_LineCustomDBHome;
import com.pelmevel.ypm.util.YPMUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class YPMPricelistLineEntityApiImpl extends YFCEntityApiImpl {

	private static final YFCLogCategory _cat = YFCLogCategory.instance(YPMPricelistLineEntityApiImpl.class);

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public YPMPricelistLineEntityApiImpl(YFCEntityDBHome home, Class cls_) throws NoSuchMethodException {
        super(home, cls_);
    }    

    
    /**
     * Delegates to the five-argument list with an empty extra where clause.
     */
    public YFCElement list(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc) {
        return list(ctx, input, template, outDoc, "");
    }
    
    @SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	public YFCElement list(YFCDBContext ctx, YFCElement input, YFCElement template, YFCDocument outDoc, String additionalWhereClause) {
        FactResolverFactory.getInstance().getFactResolver().resolveFactsForEntity(ctx.getPoolResolver(), getDBHome().getEntityName(),
                                                                                  input);
        // in case certain facts are coming from overrides
        //
        listPreProcess(input, template);
        String listXMLName = getDBHome().getListXMLName();

        // implicit document case
        //
        if (outDoc.getDocumentElement() == null)
            outDoc.appendChild(outDoc.createElement(listXMLName));
        YFCElement retVal = outDoc.getDocumentElement();

        // With no MaximumRecords attribute, or a blank one, the cap stays at Integer.MAX_VALUE, so
        // every matching record is read.
        int maxRecords = Integer.MAX_VALUE;
        boolean getTotalRecords = false;
        String xmlName = getDBHome().getXMLName();
        YFCElement listTemplate = null, savedElement = null;
        String savedValue = null;

        if (input.hasAttribute("MaximumRecords") && !"".equals(input.getAttribute("MaximumRecords").trim()))
            maxRecords = input.getIntAttribute("MaximumRecords");

        // A total count is requested by a TotalNumberOfRecords attribute on either the input or
        // the template; the template's attribute is removed so it is not rendered into each
        // record, and its value is held in savedElement and savedValue to be put back before
        // returning.
        if (input.hasAttribute("TotalNumberOfRecords") ||
            ((template != null) && template.hasAttribute("TotalNumberOfRecords"))) {
            getTotalRecords = true;
            if (template != null) {
                if (template.hasAttribute("TotalNumberOfRecords")){
                    savedElement = template;
                    savedValue = template.getAttribute("TotalNumberOfRecords");
                }
                template.removeAttribute("TotalNumberOfRecords");
            }
        }

        // A template whose tag is the list XML name is a wrapper, and its child with the
        // single-record XML name becomes the per-record template; if that child is absent,
        // template becomes null and the relational path below reads nothing.
        if ((template != null) && template.getTagName().equals(listXMLName)) {
            listTemplate = template;
            template = listTemplate.getChildElement(xmlName);
        }

        PLTQueryBuilder qryBuilder = null;
        List l = new ArrayList();
        YFCPageData page = null;
        // Pricelist lines kept in Cassandra are read through the custom DB home.
        if (YPMUtils.isPricelistOnCassandraEnabled()) {
        	// The custom store receives the list wrapper template, not the per-record one, and
        	// fills l with at most maxRecords entities.
        	YPM_Pricelist_LineCustomDBHome.getInstance().list(ctx, input, listTemplate, additionalWhereClause, maxRecords, l);
        	
        	for (Iterator i = l.iterator(); i.hasNext();) {
        		YFCEntity entity = (YFCEntity) i.next();
        		YFCElement el = entity.getXML(outDoc, getTemplate(template, "list"));

        		retVal.appendChild(el);
        	}
        	
        	// On this path the total is always set and getTotalRecords is cleared, so the shared
        	// count step below never runs; fewer rows than the cap means all were read (cap 50 and
        	// 12 rows gives 12), while a full result needs a separate count query.
        	if(l.size() < maxRecords) {
        		getTotalRecords = false;
        		retVal.setAttribute("TotalNumberOfRecords", l.size());
        	}else {
        		getTotalRecords = false;
        		int totalCount = YPM_Pricelist_LineCustomDBHome.getInstance().count(ctx, input);
        		retVal.setAttribute("TotalNumberOfRecords", totalCount);
        	}
        	
        }else {
        	if (input.getChildElement("Paginate") != null) {
        		// The page manager runs the query itself and fills l; the returned page is used at
        		// the end to wrap the output.
        		page = YFCDBPageManager.getPage(ctx, getDBHome(), l, getWhereClausePS(ctx, input), input.getChildElement("Paginate"), input.getChildElement("OrderBy"), null);
        		for (Iterator i = l.iterator(); i.hasNext();) {
        			YFCEntity entity = (YFCEntity) i.next();
        			YFCElement el = entity.getXML(outDoc, getTemplate(template, "list"));

        			retVal.appendChild(el);
        		}
        	} else {
        		String orderBy = getDBHome().getOrderByClause(input);

        		// The extra where clause goes into the same builder that the count step reuses, so
        		// the list and the count share one filter.
        		qryBuilder = getWhereClausePS(ctx, input);
    			if(_cat.isVerboseEnabled())_cat.verbose(" WhereClausePS NODE PLTQueryBuilder " + qryBuilder.getWhereClause());
    			if(_cat.isVerboseEnabled())_cat.verbose(" WhereClausePS NODE PLTQueryBuilder " + qryBuilder.getReadableWhereClause());
    			if (!YFCObject.isVoid(additionalWhereClause)){
    				qryBuilder.append(additionalWhereClause);
    			}

    			if(_cat.isVerboseEnabled())_cat.verbose("list WhereClause PLTQueryBuilder "+qryBuilder.getWhereClause());
    			if(_cat.isVerboseEnabled())_cat.verbose("list getReadableWhereClause  PLTQueryBuilder "+qryBuilder.getReadableWhereClause()); 
    			       
        		// Records are read when there is no template at all or when a per-record template
        		// exists; a list wrapper without a record child yields no records.
        		if ( ((listTemplate == null) && (template == null)) || (template != null) ) {
        			
        			// IgnoreOrdering drops the ORDER BY clause from the query.
        			if (input.getBooleanAttribute("IgnoreOrdering")) {
        				getDBHome().listWithWhere(ctx, qryBuilder, l, maxRecords);
        			} else {
        				getDBHome().listWithWhere(ctx, qryBuilder, orderBy, l, maxRecords);
        			}


        			for (Iterator i = l.iterator(); i.hasNext();) {
        				YFCEntity entity = (YFCEntity) i.next();
        				YFCElement el = entity.getXML(outDoc, getTemplate(template, "list"));

        				retVal.appendChild(el);
        			}
        		}
        	}
        }

        // Only the paginated path reaches here with no builder, so a fresh filter is built and
        // given its default WHERE before counting.
        if (getTotalRecords) {
            if (qryBuilder == null){
            	qryBuilder = getWhereClausePS(ctx, input);
                qryBuilder.appendWhereByDefault();
				if(_cat.isVerboseEnabled())_cat.verbose("Getting count where PLTQueryBuilder object ="+qryBuilder.getWhereClause());
            }
            int totalCount = getDBHome().countWithWhere(ctx, qryBuilder);
            retVal.setAttribute("TotalNumberOfRecords", totalCount);
        }
        
        // Restores the TotalNumberOfRecords attribute that was removed from the caller's template
        // earlier.
        if(savedElement != null){
            savedElement.setAttribute("TotalNumberOfRecords", savedValue);
        }

        listPostProcess(l, retVal);

        if (page != null)
            return YFCDBPageManager.formPageOutput(ctx, page, retVal.getOwnerDocument(), retVal);

        return retVal;
    }

    /**
     * Builds the prepared-statement filter from the input's attributes through the DB home, then
     * narrows it by the Item filter.
     */
    private PLTQueryBuilder getWhereClausePS(YFCDBContext ctx, YFCElement input) {
    	YFCQueryBuilder.EntityNode newNode = getDBHome().getWhereClauseNodePS(ctx, input);
    	
    	YFCQueryBuilder qb = new YFCQueryBuilder();
    	PLTQueryBuilder qryBuilder = qb.getWhereClausePS(newNode);

	// Restricts the lines to items matching the Item filter.

	if (input.getChildElement("Item") != null &&
	    !YFCObject.isVoid(input.getChildElement("Item").getAttribute("OrganizationCode"))) {
		// The Item filter applies only when it has a non-blank OrganizationCode; that code is
		// overwritten on the input element with the organization's catalog organization code, so
		// item matching runs against the catalog owner and any later call sees the catalog code.
		YFCElement itemElem = input.getChildElement("Item");
		
		// from org code router to catalog org code
		YFS_Organization oOrg = YCPFactory.getInstance()
				.getOrganization((YFSContext)ctx, itemElem.getAttribute("OrganizationCode"));
		String sCatalogOrgCode = oOrg.getCatalog_Organization_Code();
		itemElem.setAttribute("OrganizationCode", sCatalogOrgCode);		
		
		// The subquery keeps a line only if the item view has a row that passes the Item filter
		// and has the same ItemID and UnitOfMeasure as the line, correlated through the two table
		// codes.
		PLTQueryBuilder sItemQry = getItemQry((YFSContext)ctx, itemElem);
		YPM_Item_VwDBHome itemDBHome = YPM_Item_VwDBHome.getInstance();
		qryBuilder.append(" AND EXISTS ( SELECT '1' FROM ").append(itemDBHome.getTableName()).appendQueryBuilder(sItemQry)
		          .appendAND().append(itemDBHome.getTableCode()).append(".").append(itemDBHome.getColumnName("ItemID"))
		          .append(" = ").append(getDBHome().getTableCode()).append(".").append(getDBHome().getColumnName("ItemID"))
		          .appendAND().append(itemDBHome.getTableCode()).append(".").append(itemDBHome.getColumnName("UnitOfMeasure"))
		          .append(" = ").append(getDBHome().getTableCode()).append(".").append(getDBHome().getColumnName("UnitOfMeasure"))
		          .append(" ) ");
	}

	if(_cat.isVerboseEnabled()) _cat.verbose("Where clause after considering item element is: " + qryBuilder.getReadableWhereClause());

	return qryBuilder;
    }

    /**
     * Builds the item view filter from the Item element. A CategoryFilter child is moved under a
     * new child named after the category item view's list and renamed to that view's record name,
     * so the item view's clause builder treats it as a nested category filter; this edits the
     * element in place.
     */
    private PLTQueryBuilder getItemQry(YFSContext oCtx, YFCElement itemElem) {
	YPM_Item_VwDBHome itemDBHome = YPM_Item_VwDBHome.getInstance();

	YFCElement categoryElem = itemElem.getChildElement("CategoryFilter");
		
	if (categoryElem != null) {
		itemElem.removeChild(categoryElem);
		
		YFCElement categoryListElem = itemElem.createChild(YPM_Category_Item_VwDBHome.getInstance().getListXMLName());
		categoryListElem.appendChild(categoryElem);
		categoryListElem.renameChildElement(categoryElem, YPM_Category_Item_VwDBHome.getInstance().getXMLName());
	}

	YFCQueryBuilder.EntityNode qryNode = itemDBHome.getWhereClauseNodePS(oCtx, itemElem);
	Set<String> columns = new HashSet<String>();
	columns.add("ItemID");
	columns.add("UnitOfMeasure");

	return new YFCQueryBuilder().getWhereClausePS(qryNode); 
	
    }

}
