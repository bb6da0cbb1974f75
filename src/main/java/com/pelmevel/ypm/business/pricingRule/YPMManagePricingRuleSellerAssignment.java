/*
 * Handles create, change and delete of pricing-rule seller assignments through hooks of the
 * generic entity API, with one shared instance. getEntity finds the assignment by AssignmentID,
 * then by key, then by a match on seller, rule, enterprise and region, and otherwise starts a new
 * one. setPricingRuleKey resolves the rule from nested PricingRule or Coupon elements, writes
 * PricingRuleKey back onto the input and strips those children. loadAndUpdateEntity reads the
 * input, checks the seller and region rules against the rule, assigns a sequence-based ID, saves,
 * and can add a global customer assignment.
 */
package com.pelmevel.ypm.business.pricingRule;

import com.pelmevel.shared.dbclasses.YPM_CouponDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Seller_AssignmentDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.YPMDynamicAttributeUtils;
import com.pelmevel.shared.ysc.util.YSCMultiColonyHelper;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.PLTQueryBuilderHelper;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.pricelist.YPMManageEntityApi;
import com.pelmevel.ypm.business.pricingRule.customdb.YPM_Pricing_RuleCustomDBHomeImpl;
import com.pelmevel.ypm.util.YPMUtils;

public class YPMManagePricingRuleSellerAssignment extends YPMManageEntityApi<YPM_Pricing_Rule_Seller_Assignment>{

	/**
	 * Built once with the private constructor; all fields are static final, so callers share this
	 * object through getInstance.
	 */
	private static final YPMManagePricingRuleSellerAssignment _instance = new YPMManagePricingRuleSellerAssignment();  
  private static final YFCLogCategory _cat=YFCLogCategory.instance(YPMManagePricingRuleSellerAssignment.class);
  
	private YPMManagePricingRuleSellerAssignment(){
	}

	public static YPMManagePricingRuleSellerAssignment getInstance(){
		return _instance;
	}
	
	/**
	 * Rejects a missing EnterpriseCode (YPM10030), an organization that is not an enterprise
	 * (YFS10113) and, when a seller is given, one whose Is_Seller is not "Y" (YFS10369), before
	 * any rule lookup runs.
	 */
	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Pricing_Rule_Seller_Assignment entity,YFCElement inDocElem){

	if(YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode")))
	{
	  YFCException yex = new YFCException("YPM10030");
	  yex.setAttribute("EnterpriseCode", "");
	  throw yex;
	}
	
	YFS_Organization oOrg = YCPFactory.getInstance().getOrganization(ctx,inDocElem.getAttribute("EnterpriseCode"));
	if(!oOrg.isEnterprise())
	{
	  YFCException yex = new YFCException("YFS10113");
	  yex.setAttribute("EnterpriseCode", inDocElem.getAttribute("EnterpriseCode"));
	  throw yex;
	}
	
	if(!YFCCommon.isVoid(inDocElem.getAttribute("SellerOrganizationCode")))
	{
	  YFS_Organization oSLROrg = YCPFactory.getInstance().getOrganization(ctx,inDocElem.getAttribute("SellerOrganizationCode"));
	  if(!YFCCommon.equals(oSLROrg.getIs_Seller(), "Y"))
	  {
	    YFCException yex = new YFCException("YFS10369");
	    yex.setAttribute("SellerOrganizationCode", inDocElem.getAttribute("SellerOrganizationCode"));
	    throw yex;
	  }
	}
		
		// Only resolves a rule when the entity carries none; setPricingRuleKey returns null when
		// the input already has PricingRuleKey, so the entity is left untouched here in that case.
		if(!entity.isPricing_RuleLoaded()){
			YPM_Pricing_Rule oPR = setPricingRuleKey(ctx,inDocElem);
			if(oPR != null)
				entity.setPricing_Rule(oPR);
			}
		
		
	}
	
	/**
	 * Strips nested PricingRule and Coupon children so that any later readXML of this element sees
	 * only the assignment's own attributes.
	 */
	@Override
	protected void beforeModify(YFSContext ctx,YPM_Pricing_Rule_Seller_Assignment entity, YFCElement inDocElem) {
		
		YFCElement pricingRuleElem = inDocElem.getChildElement("PricingRule");
		YFCElement couponElem = inDocElem.getChildElement("Coupon");
		
		if(pricingRuleElem != null)
		{
			//modify  xml and remove if exist prcingrule element.
			inDocElem.removeChild(pricingRuleElem);
		}
		
		if(couponElem != null)
		{
			//remove the coupon element if it exists
			inDocElem.removeChild(couponElem);
		}
	}
	
	/**
	 * Lookup order: AssignmentID first, then key or attribute match, else a new instance. Example:
	 * input with EnterpriseCode E, SellerOrganizationCode S1 and a PricingRule child named R has
	 * no ID or key, so the rule is resolved, PricingRuleKey is written back, and the query matches
	 * seller S1, that key, E and RegionKey IS NULL.
	 */
	@Override
	protected YPM_Pricing_Rule_Seller_Assignment getEntity(YFSContext ctx,YFCElement inDocElem){
		YPM_Pricing_Rule oPR = null;
    YPM_Pricing_Rule_Seller_Assignment oPRSA = null;

    String assignmentID = inDocElem.getAttribute("AssignmentID");
    if(!YFCObject.isVoid(assignmentID))
    	oPRSA = getAssignmentByID(ctx,assignmentID);
    	
    // Runs when no AssignmentID was passed or the ID matched no row.
    if(YFCObject.isVoid(oPRSA)){
    	
	    if(YFCObject.isVoid(inDocElem.getAttribute("PricingRuleSellerAssignmentKey"))){
	    	if(YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode")))
	  	  {
	  	    YFCException yex = new YFCException("YPM10030");
	  	    yex.setAttribute("EnterpriseCode", "");
	  	    throw yex;
	  	  }
				// Resolves the rule before the key lookup so that the PricingRuleKey written back
				// onto the element takes part in the where clause.
				oPR = setPricingRuleKey(ctx,inDocElem);
			  }
		  	
		  	// Key lookup runs only without an AssignmentID, so an ID that matches nothing yields a
		  	// fresh entity rather than a match on other fields.
		  	if(YFCObject.isVoid(assignmentID))
		        	oPRSA = getAssignmentByKey(ctx,inDocElem);
	  }
    
    if(oPRSA == null){
			oPRSA =	YPM_Pricing_Rule_Seller_Assignment.newInstance(ctx);
    }
    
  	// oPR is set only when the rule was resolved from nested elements here; coupon rules also get
  	// their coupon attached.
  	if(oPR!=null)
  	{
  		oPRSA.setPricing_Rule(oPR);
  		if(oPR.isCouponRule()){
  			oPRSA.setCoupon(oPR.getCoupon());
  		}
  	}
		return oPRSA;
	}

	/**
	 * Takes the next SEQ_YPM_ASSIGNMENTID value for the enterprise's colony and prefixes "Y"; for
	 * example, 1024 becomes "Y1024".
	 */
	static String getAssignmentID(final YFSContext oEnv,String enterpriseCode){
		
	    long lAssignmentID = YSCMultiColonyHelper.getNextDBSeqNo(oEnv, "SEQ_YPM_ASSIGNMENTID", enterpriseCode);  
        return "Y" + String.valueOf(lAssignmentID);
	}
	
	 /**
	  * Skips entities marked for delete and keeps any caller-supplied ID, so a sequence number is
	  * used only for new IDs.
	  */
	 private void populateAssignmentID(final YPM_Pricing_Rule_Seller_Assignment entity) {
		  	if(YFCObject.equals(entity.getDBAction(),"Delete"))
		  		return;
		    if (YFCCommon.isVoid(entity.getAssignment_ID())) {
		        entity.setAssignment_ID(getAssignmentID((YFSContext)entity.getDBContext(), entity.getEnterprise_Code()));
		    }
		  }
	 
	 /**
	  * Queries on the AssignmentID column alone; a void ID returns null without a query.
	  */
	 private YPM_Pricing_Rule_Seller_Assignment getAssignmentByID(YFSContext ctx, String assignmentID)
	 {
	   if(YFCCommon.isVoid(assignmentID))
	     return null;
	   
	   PLTQueryBuilder pltQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilder();
	   pltQryBuilder.appendString(YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getColumnName("AssignmentID"), "=",assignmentID);
	
	   
	   return (YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().selectWithWhere(ctx,pltQryBuilder));
	 }
	 
	 /**
	   * Utility method to append an AND condition on the pltQryBuilder for colName:
	   * "IS NULL" when elementVal is void, otherwise an equality check.
	   */
	 private void constructQuery(final String elementVal, final String colName,
	     PLTQueryBuilder pltQryBuilder)
	   {
	     // A void value becomes IS NULL rather than being left out, so a missing attribute matches
	     // only rows with no value in that column. For example, an absent RegionKey adds "AND
	     // <region column> IS NULL".
	     if (YFCCommon.isVoid(elementVal))
	       pltQryBuilder.appendAND().append(colName + " IS NULL");
	     else
	       pltQryBuilder.appendAND().appendString(colName, "=", elementVal);
	   }
	 
	/**
	 * A PricingRuleSellerAssignmentKey on the input wins; otherwise all four fields must match
	 * exactly, void ones as NULL.
	 */
	private YPM_Pricing_Rule_Seller_Assignment getAssignmentByKey(YFSContext ctx,YFCElement inDocElem){
			
					if(!YFCCommon.isVoid(inDocElem.getAttribute("PricingRuleSellerAssignmentKey"))){
						return (YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().selectWithKey(ctx,inDocElem));
					}else{
						
						//Call selectWithWhere instead and one where clause with all the parameter 
				    PLTQueryBuilder pltQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilder();
				    // The always-true "1 = 1" gives the first constructQuery call's leading AND
				    // something to follow inside the parentheses.
				    pltQryBuilder.appendOpenParenthesis().append(" 1 = 1");
			      constructQuery(inDocElem.getAttribute("SellerOrganizationCode"),
	              YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getColumnName("SellerOrganizationCode"), 
	              pltQryBuilder);
			      constructQuery(inDocElem.getAttribute("PricingRuleKey"),
	              YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getColumnName("PricingRuleKey"),
	              pltQryBuilder);
			      constructQuery(inDocElem.getAttribute("EnterpriseCode"),
	              YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getColumnName("EnterpriseCode"),
	              pltQryBuilder);
			      // Because of the IS NULL handling, leaving out SellerOrganizationCode matches
			      // only region or global rows, never a seller-specific one.
			      constructQuery(inDocElem.getAttribute("RegionKey"),
	              YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().getColumnName("RegionKey"),
	              pltQryBuilder);
			      pltQryBuilder.appendCloseParenthesis();
				    
	
						return (YPM_Pricing_Rule_Seller_AssignmentDBHome.getInstance().selectWithWhere(ctx,pltQryBuilder));
					
					}
				
			 }
	
	
	/**
	 * Besides returning the rule, changes the element: PricingRuleKey may be set, and the
	 * PricingRule and Coupon children are removed in every path that does not throw.
	 */
	private YPM_Pricing_Rule setPricingRuleKey(YFSContext oCtx,YFCElement element){
		
		//1.if pricing rule key is passed then nothing is loaded and null is returned.
		//2.If pricing rule key is not provided then load pricing rule object based on coupon id or
		//coupon key taken from coupon element or pricing rule name , organization code taken from
		//pricing rule element. The loaded key is set on the element and the object is returned.
		YPM_Pricing_Rule oPR =null;
		String sEntCode = element.getAttribute("EnterpriseCode");
		// The rule's organization comes from the enterprise and overwrites any OrganizationCode in
		// the PricingRule child.
		String sOrgCode = YPMUtils.getPricingOrganizationCode(oCtx, sEntCode);
		YFCElement pricingRuleElem = element.getChildElement(YPM_Pricing_RuleDBHome.getInstance().getXMLName(),true);
	     YFCElement couponElem = element.getChildElement(YPM_CouponDBHome.getInstance().getXMLName(),true);		
		
		pricingRuleElem.setAttribute("OrganizationCode", sOrgCode);
		
		if(YFCObject.isVoid(element.getAttribute("PricingRuleKey"))){
			// Fails only without a CouponKey and also without an organization, or without both a
			// rule name and a CouponID; a CouponKey alone is enough, otherwise the organization
			// plus a name or CouponID is needed.
			if((YFCObject.isVoid(couponElem.getAttribute("CouponKey"))) && (YFCObject.isVoid(pricingRuleElem.getAttribute("OrganizationCode")) ||
					(YFCObject.isVoid(pricingRuleElem.getAttribute("PricingRuleName")) && YFCObject.isVoid(couponElem.getAttribute("CouponID"))))){
			  YFCException yex = new YFCException("YPM10052");
			  yex.setAttribute("PricingRuleKey", "");
			  yex.setAttribute("PricingRuleName", pricingRuleElem.getAttribute("PricingRuleName"));
			  yex.setAttribute("OrganizationCode", pricingRuleElem.getAttribute("OrganizationCode"));
			  yex.setAttribute("CouponID", couponElem.getAttribute("CouponID"));
			  yex.setAttribute("CouponKey", couponElem.getAttribute("CouponKey"));
			  throw yex;
			}
			
			// Moves the coupon element under the rule element so the custom selectWithKey sees
			// coupon and rule criteria in one element.
			pricingRuleElem.appendChild(element.removeChild(couponElem));
			oPR = YPM_Pricing_RuleCustomDBHomeImpl.getInstance().selectWithKey(oCtx, pricingRuleElem);
			
			if(oPR==null)
			{
			  // YPM10063 means the criteria passed the check above but matched no rule.
			  YFCException yex = new YFCException("YPM10063");
			  yex.setAttribute("PricingRuleKey", "");
			  yex.setAttribute("PricingRuleName", pricingRuleElem.getAttribute("PricingRuleName"));
			  yex.setAttribute("OrganizationCode", pricingRuleElem.getAttribute("OrganizationCode"));
			  yex.setAttribute("CouponID", couponElem.getAttribute("CouponID"));
			  yex.setAttribute("CouponKey", couponElem.getAttribute("CouponKey"));
			  throw yex;
			}
			
			// Writes the resolved key back so later key-based matching and readXML on this element
			// use it.
			element.setAttribute("PricingRuleKey", oPR.getPricing_Rule_Key());
		}
		
		// When PricingRuleKey was given, the Coupon child was never moved and is still here; when
		// it was resolved, this finds nothing.
		if(element.getChildElement("Coupon")!=null)
			element.removeChild(element.getChildElement("Coupon"));
		
		element.removeChild(pricingRuleElem);
			
		return oPR;
	}
	
	
	@Override
	protected void deleteEntity(YPM_Pricing_Rule_Seller_Assignment entity) {
		entity.deleteRecursive();
	}

	/**
	 * Order matters: readXML first so validation sees the input values, validation before the ID
	 * so rejected input takes no sequence number, the ID before saving so it is stored, and the
	 * global assignment last.
	 */
	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Pricing_Rule_Seller_Assignment entity,
			YFCElement inDocElem) {
		
		entity.readXML(inDocElem);
		
		validateInput(entity);
		
		//Assign the assignment ID if it is not provided
		populateAssignmentID(entity);
		
		entity.updateRecursive();
	     
	    	createGlobalAssignment(ctx, entity,inDocElem);
	}

	/**
	 * Region and seller cannot both be set (YPM10104). For a rule whose organization equals its
	 * seller, a global seller assignment excludes new seller or region rows, and existing
	 * assignments require a dynamic attribute (both YPM10108). Other rules take only their own
	 * seller and no region (YPM10106).
	 */
	private void validateInput(YPM_Pricing_Rule_Seller_Assignment entity){
		
	  YPM_Pricing_Rule oPromotion = entity.getPricing_Rule();
	  if(!YFCCommon.isVoid(entity.getRegion_Key()) && !YFCCommon.isVoid(entity.getSeller_Organization_Code()))
	  {
	    YFCException yex= new YFCException("YPM10104");
	    yex.setAttribute("PricingRuleName",  oPromotion.getPricing_Rule_Name());
	    yex.setAttribute("SellerOrganizationCode",  entity.getSeller_Organization_Code());
	    yex.setAttribute("RegionKey",  entity.getRegion_Key());
	    throw yex;
	  }
	  
	  if(YFCCommon.equals(oPromotion.getOrganization_Code(),oPromotion.getSeller_Organization_Code()))
	  {
	    boolean alreadyGlobalSellerAssignmentCreated = oPromotion.hasGlobalSellerAssignment(entity.getEnterprise_Code());
	  
	    if(alreadyGlobalSellerAssignmentCreated)
	    {
	      if((!YFCCommon.isVoid(entity.getSeller_Organization_Code())) || (!YFCCommon.isVoid(entity.getRegion_Key())))
	      {
	        YFCException yex = new YFCException("YPM10108");
	        yex.setAttribute("PricingRuleName", oPromotion.getPricing_Rule_Name());
	        yex.setAttribute("EnterpriseCode", entity.getEnterprise_Code());
	        throw yex;
	      }
	    }
	    else
	    {
	      // Example: the rule already has two seller assignments for enterprise E and no global
	      // one, so a new row with no dynamic attribute set fails with YPM10108.
	      if (oPromotion.getPricingRuleSellerAssignmentList(entity.getEnterprise_Code()).size() > 0) {
	  			boolean dynamicAttributePopulated = false;
	  			for(String attr : YPMDynamicAttributeUtils.getDynamicPricingRuleSellerAssgnAttrs()){
	  				if(!YFCCommon.isVoid(entity.getAttrForXMLName(attr))){
	  					dynamicAttributePopulated = true;
	  					break;
	  				}
	  			}
	  			if(!dynamicAttributePopulated){
	  				YFCException yex = new YFCException("YPM10108");
	  				yex.setAttribute("PricingRuleName", oPromotion.getPricing_Rule_Name());
	  				yex.setAttribute("EnterpriseCode", entity.getEnterprise_Code());
	  				throw yex;
	  			}
	  		}
	    }
	  }
	  else
	  {
	    //Its a seller specific promotion, we cannot add any region for this promotion
	    //Only SellerOrganizationCode has to be same as pricing rule 
	    if (!(YFCCommon.equals(entity.getSeller_Organization_Code(),
	         oPromotion.getSeller_Organization_Code())) || (!YFCCommon.isVoid(entity.getRegion_Key())))
	    {
	      YFCException yex = new YFCException("YPM10106");
	      yex.setAttribute("PricingRuleName", oPromotion.getPricing_Rule_Name());
	      yex.setAttribute("SellerOrganizationCode", entity.getSeller_Organization_Code());
	      yex.setAttribute("SellerOrganizationCode", oPromotion.getSeller_Organization_Code());
	      throw yex;
	    }
	  }
	}
	
	 /**
	  * Protected, so subclasses can change it; acts only when CreateGlobalCustomerAssignment is
	  * present and true and the rule has no global customer assignment for the enterprise.
	  */
	 protected void createGlobalAssignment(YFSContext ctx, YPM_Pricing_Rule_Seller_Assignment entity,
						YFCElement inDocElem){
	    boolean createGlobalAssnmnt = false;
	    // Checking hasAttribute first leaves the flag false when the attribute is absent.
	    if((inDocElem!=null) && (inDocElem.hasAttribute("CreateGlobalCustomerAssignment"))){
	        createGlobalAssnmnt = inDocElem.getBooleanAttribute("CreateGlobalCustomerAssignment");
	    }
	    
	    if(createGlobalAssnmnt){
	        YPM_Pricing_Rule oPRObj = entity.getPricing_Rule();
	        if(oPRObj != null){
	            // Prevents a second global customer assignment for the same rule and enterprise.
	            boolean alreadyGlobalAssignmentCreated = oPRObj.hasGlobalCustomerAssignment(entity.getEnterprise_Code());
	            if(!alreadyGlobalAssignmentCreated){
	                YPM_Pricing_Rule_Assignment newObj = YPM_Pricing_Rule_Assignment.newInstance(ctx);
	                // The ID comes from the rule-assignment class's own generator, not this
	                // class's getAssignmentID.
	                newObj.setAssignment_ID(YPMManagePricingRuleAssignment.getAssignmentID((YFSContext)entity.getDBContext(), entity.getEnterprise_Code()));
	                newObj.setPricing_Rule_Key(oPRObj.getPricing_Rule_Key());
	                newObj.setEnterprise_Code(entity.getEnterprise_Code());
	                //Assign it to All customers
	                newObj.setCustomer_Type("04");
	                newObj.updateRecursive();
	            }
	        }
	    }
	    
	}

}
