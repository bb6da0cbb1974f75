/*
 * Creates, updates and deletes pricing rule assignments, plugging validation and lookup hooks into
 * the shared entity API. The hooks check that the enterprise is valid and resolve the pricing
 * rule, or its coupon, into a PricingRuleKey on the input element. An assignment is found by
 * AssignmentID, by its key, or by an exact match on every scope column. A save reads the XML,
 * generates an AssignmentID if one is missing, and persists the assignment. It can then add a
 * seller assignment for the rule and rejects customer types that conflict with a redemption limit.
 */
package com.pelmevel.ypm.business.pricingRule;

import com.pelmevel.shared.dbclasses.YPM_CouponDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_AssignmentDBHome;
import com.pelmevel.shared.dbi.YFS_Organization;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Assignment;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;
import com.pelmevel.shared.ycp.YCPFactory;
import com.pelmevel.shared.ycp.YFSContext;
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

import java.util.List;

public class YPMManagePricingRuleAssignment extends YPMManageEntityApi<YPM_Pricing_Rule_Assignment> {

	/**
	 * Only instance, returned by getInstance; the constructor is private, so all callers share it.
	 */
	private static final YPMManagePricingRuleAssignment _instance = new YPMManagePricingRuleAssignment();
	private static final YFCLogCategory _cat = (YFCLogCategory) YFCLogCategory.instance(YPMManagePricingRuleAssignment.class);
	
	private YPMManagePricingRuleAssignment() {
		
	}
	
	public static YPMManagePricingRuleAssignment getInstance(){
		return _instance;
	}
	
	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Pricing_Rule_Assignment entity, YFCElement inDocElem) {
		// An insert needs an EnterpriseCode; a blank one fails with YPM10030 before any
		// organization lookup.
		if (YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode"))) {
			YFCException yex = new YFCException("YPM10030");
			yex.setAttribute("EnterpriseCode", "");
			throw yex;
		}
		YFS_Organization oOrg = (YFS_Organization)YCPFactory.getInstance().getOrganization(ctx, inDocElem.getAttribute("EnterpriseCode"));
		// The code must name an organization that is an enterprise; otherwise YFS10113 reports the
		// code that was given.
		if (!oOrg.isEnterprise()) {
			YFCException yex = new YFCException("YFS10113");
			yex.setAttribute("EnterpriseCode", inDocElem.getAttribute("EnterpriseCode"));
			throw yex;
		}
		// The pricing rule is resolved from the input only when the entity does not already have
		// one loaded.
		if (!entity.isPricing_RuleLoaded()) {
			YPM_Pricing_Rule oPR = setPricingRuleKey(ctx, inDocElem);
			if (oPR != null) {
				entity.setPricing_Rule(oPR);
			}
		}
		
	}

	@Override
	protected void beforeModify(YFSContext ctx, YPM_Pricing_Rule_Assignment entity, YFCElement inDocElem) {
		// Removes the nested PricingRule and Coupon elements from the input element in place, so
		// later handling of this element on the modify path sees no nested rule or coupon data.
		YFCElement pricingRuleElem = inDocElem.getChildElement("PricingRule");
		YFCElement couponElem = inDocElem.getChildElement("Coupon");
		if (pricingRuleElem != null) {
			inDocElem.removeChild(pricingRuleElem);
		}
		if (couponElem != null) {
			inDocElem.removeChild(couponElem);
		}
	}

	/**
	 * Looks up by AssignmentID first. If that finds nothing and no PricingRuleAssignmentKey is
	 * given, it resolves the pricing rule, which also writes PricingRuleKey into inDocElem. The
	 * key or column lookup below reads that attribute, so this order matters. If nothing matches,
	 * a new unsaved assignment is returned.
	 */
	@Override
	protected YPM_Pricing_Rule_Assignment getEntity(YFSContext ctx, YFCElement inDocElem) {
		YPM_Pricing_Rule oPR = null;
		YPM_Pricing_Rule_Assignment oPRA = null;
		String assignmentID = inDocElem.getAttribute("AssignmentID");
		if (!YFCObject.isVoid(assignmentID)) {
			oPRA = getAssignmentByID(ctx, assignmentID);
		}

		if (YFCObject.isVoid(oPRA)) {
			if (YFCObject.isVoid(inDocElem.getAttribute("PricingRuleAssignmentKey"))) {
				if (YFCObject.isVoid(inDocElem.getAttribute("EnterpriseCode"))) {
					YFCException yex = new YFCException("YPM10030");
					yex.setAttribute("EnterpriseCode", "");
					throw yex;
				}
				oPR = setPricingRuleKey(ctx, inDocElem);
			}

			// When an AssignmentID was supplied but matched no row, the key lookup is skipped and
			// a new assignment carrying that ID is built below.
			if (YFCObject.isVoid(assignmentID)) {
				oPRA = getAssignmentByKey(ctx, inDocElem);
			}

		}

		if (oPRA == null) {
			oPRA = YPM_Pricing_Rule_Assignment.newInstance(ctx);
		}

		if (oPR != null) {
			oPRA.setPricing_Rule(oPR);
			// A coupon rule also links its coupon to the assignment, so both stay consistent with
			// the resolved rule.
			if (oPR.isCouponRule()) {
				oPRA.setCoupon(oPR.getCoupon());
			}
		}

		return oPRA;

	}

	/**
	 * Plain equality match on the AssignmentID column; returns null for a blank ID.
	 */
	private YPM_Pricing_Rule_Assignment getAssignmentByID(YFSContext ctx, String assignmentID) {

		if (YFCCommon.isVoid(assignmentID)) {
			return null;
		}

		PLTQueryBuilder pltQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilder();
		pltQryBuilder.appendString(YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("AssignmentID"), "=", assignmentID);
		return  YPM_Pricing_Rule_AssignmentDBHome.getInstance().selectWithWhere(ctx, pltQryBuilder);

	}
	
	/**
	 * A blank value becomes an IS NULL condition instead of being left out. A missing attribute
	 * therefore matches only rows where that column is empty, which makes the lookup an exact
	 * match over all scope columns.
	 */
	private void constructQuery (String elementVal, String colName, PLTQueryBuilder pltQryBuilder) {
		if (YFCCommon.isVoid(elementVal)) {
			pltQryBuilder.appendAND().append(colName + " IS NULL");
		}
		else {
			pltQryBuilder.appendAND().appendString(colName, "=", elementVal);
		}
	}

	private YPM_Pricing_Rule_Assignment getAssignmentByKey(YFSContext ctx, YFCElement inDocElem) {
		
		if(!YFCCommon.isVoid(inDocElem.getAttribute("PricingRuleAssignmentKey"))){
			// A supplied PricingRuleAssignmentKey bypasses the column match entirely.
			return YPM_Pricing_Rule_AssignmentDBHome.getInstance().selectWithKey(ctx, inDocElem);
		}
		PLTQueryBuilder pltQryBuilder = PLTQueryBuilderHelper.createPLTQueryBuilder();
		
		// The always-true opening term lets each later condition start with AND.
		pltQryBuilder.appendOpenParenthesis().append(" 1 = 1");

		constructQuery(inDocElem.getAttribute("PricingRuleKey"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("PricingRuleKey"), pltQryBuilder);
		constructQuery(inDocElem.getAttribute("EnterpriseCode"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("EnterpriseCode"), pltQryBuilder);
		constructQuery(inDocElem.getAttribute("CustomerID"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("CustomerID"), pltQryBuilder);
		constructQuery(inDocElem.getAttribute("CustomerLevel"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("CustomerLevel"), pltQryBuilder);
		constructQuery(inDocElem.getAttribute("RelationshipType"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("RelationshipType"), pltQryBuilder);
		constructQuery(inDocElem.getAttribute("Vertical"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("Vertical"), pltQryBuilder);
		constructQuery(inDocElem.getAttribute("RegionKey"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("RegionKey"), pltQryBuilder);
		
		// If every customer-scope attribute is blank (CustomerType, CustomerID, CustomerLevel,
		// RelationshipType, Vertical, RegionKey), the query matches CustomerType "04" instead of a
		// null CustomerType. For example, input with only EnterpriseCode and PricingRuleKey looks
		// for the "04" row. CustomerID="C1" alone gives CustomerType IS NULL.
		if (YFCCommon.isVoid(inDocElem.getAttribute("CustomerType")) && YFCCommon.isVoid(inDocElem.getAttribute("CustomerID")) && 
			YFCCommon.isVoid(inDocElem.getAttribute("CustomerLevel")) && YFCCommon.isVoid(inDocElem.getAttribute("RelationshipType")) && 
			YFCCommon.isVoid(inDocElem.getAttribute("Vertical")) && YFCCommon.isVoid(inDocElem.getAttribute("RegionKey"))) {
			pltQryBuilder.appendAND().appendString(YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("CustomerType"), "=", "04");
		}
		else {
			constructQuery(inDocElem.getAttribute("CustomerType"), YPM_Pricing_Rule_AssignmentDBHome.getInstance().getColumnName("CustomerType"), pltQryBuilder);
		}

		pltQryBuilder.appendCloseParenthesis();
		return  YPM_Pricing_Rule_AssignmentDBHome.getInstance().selectWithWhere(ctx, pltQryBuilder);

	}


	
	/**
	 * Takes the next value of the SEQ_YPM_ASSIGNMENTID sequence for the enterprise and prefixes it
	 * with "Y". A sequence value of 1005 gives "Y1005".
	 */
	static String getAssignmentID(YFSContext oEnv, String enterpriseCode) {

		long lAssignmentID = YSCMultiColonyHelper.getNextDBSeqNo(oEnv, "SEQ_YPM_ASSIGNMENTID", enterpriseCode);
		return "Y" + String.valueOf(lAssignmentID) ;
	}

	private void populateAssignmentID(YPM_Pricing_Rule_Assignment entity) {

		// Deletes keep whatever ID they have; a new ID is generated only for a non-delete with a
		// blank ID, so existing IDs are never replaced.
		if(YFCObject.equals(entity.getDBAction(), "Delete"))
			return;

		if (YFCCommon.isVoid(entity.getAssignment_ID())) {
			entity.setAssignment_ID(getAssignmentID((YFSContext) entity.getDBContext(),entity.getEnterprise_Code()));
		}

	}

	/**
	 * Always overwrites the nested rule's OrganizationCode with the enterprise's pricing
	 * organization. Both nested elements are taken off the input before returning. The result is
	 * null when PricingRuleKey was already present, because no lookup is done then.
	 */
	private YPM_Pricing_Rule setPricingRuleKey(YFSContext oCtx, YFCElement element) {

		YPM_Pricing_Rule oPR = null;
		String sEntCode = element.getAttribute("EnterpriseCode");
		String sOrgCode = YPMUtils.getPricingOrganizationCode(oCtx, sEntCode);
		YFCElement pricingRuleElem = element.getChildElement(YPM_Pricing_RuleDBHome.getInstance().getXMLName(),true);
		YFCElement couponElem = element.getChildElement(YPM_CouponDBHome.getInstance().getXMLName(),true);
		pricingRuleElem.setAttribute("OrganizationCode", sOrgCode);

		if (YFCObject.isVoid(element.getAttribute("PricingRuleKey"))) {
			// OrganizationCode was just set, so it is blank only if no pricing organization was
			// found. A rule can be identified by a CouponKey, or by an organization together with
			// either a PricingRuleName or a CouponID.
			if(YFCObject.isVoid(couponElem.getAttribute("CouponKey")) && ( YFCObject.isVoid(pricingRuleElem.getAttribute("OrganizationCode")) || (YFCObject.isVoid(pricingRuleElem.getAttribute("PricingRuleName")) && YFCObject.isVoid(couponElem.getAttribute("CouponID")) ) )) {
				//empty pricing rule key and pricing rule or coupon
				YFCException yex = new YFCException("YPM10052");
				yex.setAttribute("PricingRuleKey", "");
				yex.setAttribute("PricingRuleName", pricingRuleElem.getAttribute("PricingRuleName"));
				yex.setAttribute("OrganizationCode", pricingRuleElem.getAttribute("OrganizationCode"));
				yex.setAttribute("CouponID", couponElem.getAttribute("CouponID"));
				yex.setAttribute("CouponKey", couponElem.getAttribute("CouponKey"));
				throw yex;
			}
			// The coupon element is moved under the pricing rule element so the custom lookup can
			// match rule and coupon together; this also removes it from the input.
			pricingRuleElem.appendChild(element.removeChild(couponElem));
			oPR = YPM_Pricing_RuleCustomDBHomeImpl.getInstance().selectWithKey(oCtx,pricingRuleElem);
			if(oPR == null){
				//invalid pricing rule / coupon mapping
				YFCException yex = new YFCException("YPM10063");
				yex.setAttribute("PricingRuleKey", "");
				yex.setAttribute("PricingRuleName", pricingRuleElem.getAttribute("PricingRuleName"));
				yex.setAttribute("OrganizationCode", pricingRuleElem.getAttribute("OrganizationCode"));
				yex.setAttribute("CouponID", couponElem.getAttribute("CouponID"));
				yex.setAttribute("CouponKey", couponElem.getAttribute("CouponKey"));
				throw yex;
			}
			// The resolved key is written back for the column match in getAssignmentByKey and for
			// the later readXML.
			element.setAttribute("PricingRuleKey", oPR.getPricing_Rule_Key());
		}
		// In the lookup path the coupon was already moved, so a Coupon child remains here only
		// when PricingRuleKey was supplied.
		if (element.getChildElement("Coupon") != null) {
			element.removeChild(element.getChildElement("Coupon"));
		}
		element.removeChild(pricingRuleElem);
		return oPR;
	}

	
	@Override
	protected void deleteEntity(YPM_Pricing_Rule_Assignment entity) {
		entity.deleteRecursive();
	}

	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Pricing_Rule_Assignment entity, YFCElement inDocElem) {
		// Order: read the input, fill a missing AssignmentID, persist, then create seller
		// assignments and check the redemption limit. The last two steps see the persisted pricing
		// rule and customer type.
		entity.readXML(inDocElem);
		this.populateAssignmentID(entity);
		entity.updateRecursive();
		createGlobalAssignment(ctx, entity, inDocElem);
		validateCustomerRedemption( ctx,  entity);
	}

	//<PricingRuleAssignment EnterpriseCode="S-1" PricingRuleKey ="20130917014122324" ... CreateGlobalSellerAssignment = "Y"/>
	protected void createGlobalAssignment(YFSContext ctx, YPM_Pricing_Rule_Assignment entity, YFCElement inDocElem){		
		// Only an explicit CreateGlobalSellerAssignment attribute that reads as true turns this
		// on; a missing attribute or null element leaves it off.
		boolean createGlobalAssnmnt = false;
		if(inDocElem != null && inDocElem.hasAttribute("CreateGlobalSellerAssignment")){
			createGlobalAssnmnt = inDocElem.getBooleanAttribute("CreateGlobalSellerAssignment");
		}
		if(createGlobalAssnmnt){
			YPM_Pricing_Rule oPRObj = entity.getPricing_Rule();
			if(oPRObj != null ){
				//pricing rule is at reseller level , then only create record in table 
				if(!YFCCommon.equals(oPRObj.getOrganization_Code(), oPRObj.getSeller_Organization_Code())){
					List<YPM_Pricing_Rule_Seller_Assignment> oPRSAList = oPRObj.getPricingRuleSellerAssignmentList(entity.getEnterprise_Code());
					boolean recordAlreadyExist = false;
					for(YPM_Pricing_Rule_Seller_Assignment oPRSA: oPRSAList){
						if(YFCCommon.equals(oPRSA.getSeller_Organization_Code(), oPRObj.getSeller_Organization_Code())){
							recordAlreadyExist = true;
							break;
						}
					}
					if(!recordAlreadyExist){
						YPM_Pricing_Rule_Seller_Assignment newObj = YPM_Pricing_Rule_Seller_Assignment.newInstance(ctx);
						// The ID comes from the seller-assignment class's own generator rather
						// than getAssignmentID here.
						newObj.setAssignment_ID(YPMManagePricingRuleSellerAssignment.getAssignmentID((YFSContext) entity.getDBContext(),entity.getEnterprise_Code()));
						newObj.setPricing_Rule_Key(oPRObj.getPricing_Rule_Key());
						newObj.setEnterprise_Code(entity.getEnterprise_Code());
						newObj.setSeller_Organization_Code(oPRObj.getSeller_Organization_Code());
						newObj.updateRecursive();
					}
					return;
				}
				// For a rule owned by its seller organization, a global seller assignment without
				// a seller code is added only if the enterprise has no seller assignments at all.
				// If others already exist, YPM10108 is raised.
				boolean alreadyGlobalAssignmentCreated = oPRObj.hasGlobalSellerAssignment(entity.getEnterprise_Code());
				if(!alreadyGlobalAssignmentCreated){
					if(oPRObj.getPricingRuleSellerAssignmentList(entity.getEnterprise_Code()) == null || oPRObj.getPricingRuleSellerAssignmentList(entity.getEnterprise_Code()).size() == 0){
						YPM_Pricing_Rule_Seller_Assignment newObj = YPM_Pricing_Rule_Seller_Assignment.newInstance(ctx);
						newObj.setAssignment_ID(YPMManagePricingRuleSellerAssignment.getAssignmentID((YFSContext) entity.getDBContext(),entity.getEnterprise_Code()));
						newObj.setPricing_Rule_Key(oPRObj.getPricing_Rule_Key());
						newObj.setEnterprise_Code(entity.getEnterprise_Code());
						newObj.updateRecursive();
					}
					else{
						//Below message will be thrown if seller assignments exist for the current enterprise and seller, else It will create a global one automatically.
						//Pricing rule is global and seller assignment cannot be created for a global rule.
						YFCException yex = new YFCException("YPM10108");
						yex.setAttribute("PricingRuleName", oPRObj.getPricing_Rule_Name());
						yex.setAttribute("EnterpriseCode", entity.getEnterprise_Code());
						throw yex;
					}
				}
			}
		}
	}
	
	
	/**
	 * A pricing rule with a customer redemption limit cannot be assigned with customer type "04"
	 * or "03". Such a save fails with YPM10174, which reports the rule, the limit and the type.
	 */
	private void validateCustomerRedemption(YFSContext ctx, YPM_Pricing_Rule_Assignment entity) {
		YPM_Pricing_Rule oPR = entity.getPricing_Rule();
		if (oPR != null && !YFCObject.isVoid(oPR.getCustomer_Redemtpion_Limit())) {
			String custType = entity.getCustomer_Type();
			if (!YFCObject.isVoid(custType) && ("04".equals(custType) || "03".equals(custType))) {
				YFCException yex = new YFCException("YPM10174");
				yex.setAttribute("PricingRuleKey", oPR.getPricing_Rule_Key());
				yex.setAttribute("PricingRuleName", oPR.getPricing_Rule_Name());
				yex.setAttribute("OrganizationCode", oPR.getOrganization_Code());
				yex.setAttribute("CustomerRedemptionLimit", oPR.getCustomer_Redemtpion_Limit().toString());
				yex.setAttribute("CustomerType", entity.getCustomer_Type());
				throw yex;
			}
		}
	}
}
