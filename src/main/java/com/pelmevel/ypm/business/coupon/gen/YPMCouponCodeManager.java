/*
 * Serves four XML-in, XML-out coupon APIs through one shared instance; each call first resolves
 * its coupon or pricing rule from the input, then reads or writes rows through the database homes.
 * Export and assign both go through getCoupon and then getGenerator, so the coupon lookup and the
 * policy check come before any code is exported or validated. An export is recorded as a mass
 * audit row whose UpdateXML holds the audit element, and the audit list parses that element back,
 * so both sides must agree on its attributes. Usage confirmation writes promotion usage rows keyed
 * the way pricing counts them.
 */
package com.pelmevel.ypm.business.coupon.gen;

import com.pelmevel.shared.dbclasses.YPM_CouponDBHome;
import com.pelmevel.shared.dbclasses.YPM_Coupon_CodeDBHome;
import com.pelmevel.shared.dbclasses.YPM_Mass_AuditDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbclasses.YPM_Promotion_UsageDBHome;
import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Coupon_Code;
import com.pelmevel.shared.dbi.YPM_Coupon_Policy;
import com.pelmevel.shared.dbi.YPM_Mass_Audit;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.dbi.YPM_Promotion_Usage;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.ycp.core.YCPTemplateManager;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.util.YFCException;

import java.util.List;

/**
 * The coupon code APIs around YPMCouponCodeGeneratorManagerImpl.
 * <ul>
 * <li>exportCouponCode: &lt;ExportCoupon NumberOfCoupons BatchNumber&gt;&lt;Coupon CouponKey |
 * OrganizationCode CouponID/&gt;: one batch (BatchNumber, default 1) of NumberOfCoupons codes
 * (default all) of a coupon whose codes are generated, under the Coupon of the output; each export
 * is audited as a YPM_MASS_AUDIT row (TableName YPM_COUPON_CODE, Operation EXPORT, MassAuditID the
 * coupon key, UpdateXML the CouponExportAudit element).</li>
 * <li>assignCouponCode: &lt;Coupon OrganizationCode CouponID CouponCode CustomerID (or
 * AssignedToCustomerKey) CustomerContactID Assign/&gt;: assigns a generated code (YPM10172 if it
 * is not one; the first commit has no code for an invalid coupon code, so an unused one was
 * chosen) to a customer; Assign="N" removes the assignment.</li>
 * <li>getCouponCodeExportAuditList: the export audits of the input's OrganizationCode and
 * CouponID (both optional), newest first, each with its PricingRule.</li>
 * <li>confirmPromotionUsage: &lt;CouponUsageAudit PricingRuleKey | OrganizationCode, CouponID,
 * CouponCode, OrderReference, CustomerID, CustomerContactID, NumberOfUsages, AllowMultipleUsage/&gt;:
 * records NumberOfUsages (default 1) promotion usages of the pricing rule (by PricingRuleKey, else
 * the coupon's rule), stored under the rule's organization and name as pricing counts them against
 * its redemption limits (its reference the coupon code); unless AllowMultipleUsage is "Y", a
 * promotion and reference already used throws YPM10175.</li>
 * </ul>
 * A coupon that cannot be found throws YFC0002; one with no coupon policy YPM10170.
 */
public class YPMCouponCodeManager {

	/**
	 * Used both when writing export audits and when querying them back; changing either value
	 * stops the list API from finding rows already written.
	 */
	private static final String AUDIT_TABLE = "YPM_COUPON_CODE";
	private static final String AUDIT_OPERATION = "EXPORT";

	/**
	 * Created eagerly; the class has no mutable fields, so one instance serves every call.
	 */
	private static final YPMCouponCodeManager _instance = new YPMCouponCodeManager();

	private YPMCouponCodeManager() {
	}

	public static YPMCouponCodeManager getInstance() {
		return _instance;
	}

	public YFCDocument exportCouponCode(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		YFCElement couponElem = inElem.getChildElement("Coupon");
		// The Coupon child is optional: without it, the root element itself carries CouponKey or
		// OrganizationCode and CouponID.
		YPM_Coupon oCoupon = getCoupon(ctx, couponElem == null ? inElem : couponElem);
		// A null count becomes 0. As the default batch size, that means nothing is exported unless
		// NumberOfCoupons is given; with 500 codes and no NumberOfCoupons, batch 1 holds all 500.
		int numberOfCodes = oCoupon.getNumber_Of_Codes_To_Generate() == null ? 0 : oCoupon.getNumber_Of_Codes_To_Generate().intValue();
		int exportBatchSize = inElem.getIntAttribute("NumberOfCoupons", numberOfCodes);
		int batchNumber = inElem.getIntAttribute("BatchNumber", 1);

		YFCDocument outDoc = YFCDocument.createDocument("ExportCoupon");
		YFCElement outElem = outDoc.getDocumentElement();
		outElem.setAttribute("NumberOfCoupons", exportBatchSize);
		outElem.setAttribute("BatchNumber", batchNumber);
		YFCElement outCouponElem = outElem.createChild("Coupon");
		outCouponElem.setAttribute("CouponKey", (String) oCoupon.getAttrForXMLName("CouponKey"));
		outCouponElem.setAttribute("CouponID", oCoupon.getCoupon_ID());
		outCouponElem.setAttribute("OrganizationCode", oCoupon.getOrganization_Code());
		outCouponElem.setAttribute("GenerationStatus", oCoupon.getGeneration_Status());
		// A batch size of zero or less skips the generator entirely, so there is no policy check
		// and no CouponCodeList, yet an audit row is still written.
		if (exportBatchSize > 0) {
			// The template's Coupon child shapes the exported code attributes; a missing template
			// passes null, which the generator takes as every attribute.
			YFCDocument template = YCPTemplateManager.getInstance().getAPITemplate(ctx, "exportCouponCode", inDoc, null);
			YFCElement templateElem = template == null ? null : template.getDocumentElement().getChildElement("Coupon");
			getGenerator(ctx, oCoupon).exportCodes(batchNumber, exportBatchSize, outCouponElem, templateElem);
		}

		// The audited count is what the generator reports it returned, not the requested size, so
		// a short last batch records its real count and an empty export records 0.
		YFCElement codeListElem = outCouponElem.getChildElement("CouponCodeList");
		YFCElement auditElem = YFCDocument.createDocument("CouponExportAudit").getDocumentElement();
		auditElem.setAttribute("AuditType", AUDIT_OPERATION);
		auditElem.setAttribute("Exportedby", ctx.getUserId());
		auditElem.setAttribute("NumberOfCoupons", codeListElem == null ? 0 : codeListElem.getIntAttribute("NumberOfCodesReturned", 0));
		auditElem.setAttribute("BatchNumber", batchNumber);
		auditElem.setAttribute("CouponID", oCoupon.getCoupon_ID());
		// Stored so that the audit list can attach the pricing rule later.
		auditElem.setAttribute("PricingRuleKey", (String) oCoupon.getAttrForXMLName("PricingRuleKey"));
		YPM_Mass_Audit oAudit = YPM_Mass_AuditDBHome.getInstance().newEntity(ctx);
		// The coupon key is used as the audit ID, so every export of one coupon shares the same
		// MassAuditID.
		oAudit.setAttrForXMLName("MassAuditID", oCoupon.getAttrForXMLName("CouponKey"));
		oAudit.setAttrForXMLName("OrganizationCode", oCoupon.getOrganization_Code());
		oAudit.setAttrForXMLName("TableName", AUDIT_TABLE);
		oAudit.setAttrForXMLName("Operation", AUDIT_OPERATION);
		// The whole input request is kept as the search criteria.
		oAudit.setAttrForXMLName("SearchCriteriaXML", inElem.getString());
		oAudit.setAttrForXMLName("UpdateXML", auditElem.getString());
		// One audit row is inserted per call, after the export.
		YPM_Mass_AuditDBHome.getInstance().insert(ctx, oAudit);
		return outDoc;
	}

	public YFCDocument assignCouponCode(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		YPM_Coupon oCoupon = getCoupon(ctx, inElem);
		String sCode = inElem.getAttribute("CouponCode");
		// The code is checked before the row lookup, including for Assign="N", so a code that
		// fails validation cannot be unassigned either.
		if (YFCObject.isVoid(sCode) || !getGenerator(ctx, oCoupon).isValid(sCode)) {
			YFCException yex = new YFCException("YPM10172");
			yex.setAttribute("CouponID", oCoupon.getCoupon_ID());
			yex.setAttribute("CouponCode", sCode);
			throw yex;
		}
		YPM_Coupon_CodeDBHome home = YPM_Coupon_CodeDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		qry.appendString(home.getColumnName("OrganizationCode"), "=", oCoupon.getOrganization_Code());
		qry.appendAND().appendString(home.getColumnName("CouponID"), "=", oCoupon.getCoupon_ID());
		qry.appendAND().appendString(home.getColumnName("CouponCode"), "=", sCode);
		// A row exists only for a code that has been assigned; the lookup matches organization,
		// coupon ID and code.
		YPM_Coupon_Code oCode = home.selectWithWhere(ctx, qry);

		YFCDocument outDoc = YFCDocument.createDocument("Coupon");
		YFCElement outElem = outDoc.getDocumentElement();
		outElem.setAttribute("OrganizationCode", oCoupon.getOrganization_Code());
		outElem.setAttribute("CouponID", oCoupon.getCoupon_ID());
		outElem.setAttribute("CouponCode", sCode);
		// Unassigning deletes the row instead of clearing the customer; if there is no row, the
		// output still reports Assign="N".
		if ("N".equals(inElem.getAttribute("Assign"))) {
			if (oCode != null) {
				oCode.deleteRecursive();
			}
			outElem.setAttribute("Assign", "N");
			return outDoc;
		}
		// Only the key fields are set on a new row; the updateRecursive call below is used for
		// both a new row and a found one.
		if (oCode == null) {
			oCode = home.newEntity(ctx);
			oCode.setAttrForXMLName("OrganizationCode", oCoupon.getOrganization_Code());
			oCode.setAttrForXMLName("CouponID", oCoupon.getCoupon_ID());
			oCode.setAttrForXMLName("CouponCode", sCode);
		}
		// CustomerID wins; AssignedToCustomerKey is used only when CustomerID is empty.
		String sCustomer = YFCObject.isVoid(inElem.getAttribute("CustomerID")) ? inElem.getAttribute("AssignedToCustomerKey")
				: inElem.getAttribute("CustomerID");
		oCode.setAttrForXMLName("CustomerID", sCustomer);
		oCode.setAttrForXMLName("CustomerContactId", inElem.getAttribute("CustomerContactID"));
		oCode.updateRecursive();
		outElem.setAttribute("Assign", "Y");
		// The output echoes the values read back from the entity after the update.
		outElem.setAttribute("CouponCodeKey", (String) oCode.getAttrForXMLName("CouponCodeKey"));
		outElem.setAttribute("CustomerID", oCode.getCustomerID());
		outElem.setAttribute("CustomerContactID", oCode.getCustomer_Contact_Id());
		return outDoc;
	}

	public YFCDocument getCouponCodeExportAuditList(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		YPM_Mass_AuditDBHome home = YPM_Mass_AuditDBHome.getInstance();
		PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
		// Restricts the list to rows written by exportCouponCode, through the same constants.
		qry.appendString(home.getColumnName("TableName"), "=", AUDIT_TABLE);
		qry.appendAND().appendString(home.getColumnName("Operation"), "=", AUDIT_OPERATION);
		if (!YFCObject.isVoid(inElem.getAttribute("OrganizationCode"))) {
			qry.appendAND().appendString(home.getColumnName("OrganizationCode"), "=", inElem.getAttribute("OrganizationCode"));
		}
		// Newest first, by creation timestamp.
		qry.appendOrderBy(home.getColumnName("Createts") + " DESC");
		YFCDocument outDoc = YFCDocument.createDocument("CouponExportAuditList");
		YFCElement outElem = outDoc.getDocumentElement();
		// Integer.MAX_VALUE places no cap on the number of rows read.
		for (YPM_Mass_Audit oAudit : home.listWithWhere(ctx, qry, Integer.MAX_VALUE)) {
			// The CouponID filter runs here, on the parsed audit element, because the query
			// filters only on table, operation and organization; with many exports, rows for other
			// coupons are still fetched and then skipped.
			YFCElement auditElem = YFCDocument.getDocumentFor((String) oAudit.getAttrForXMLName("UpdateXML")).getDocumentElement();
			if (!YFCObject.isVoid(inElem.getAttribute("CouponID")) && !inElem.getAttribute("CouponID").equals(auditElem.getAttribute("CouponID"))) {
				continue;
			}
			auditElem.setAttribute("OrganizationCode", (String) oAudit.getAttrForXMLName("OrganizationCode"));
			// The organization and creation time come from the row's columns, not from the stored
			// XML.
			auditElem.setAttribute("Createts", String.valueOf(oAudit.getAttrForXMLName("Createts")));
			// The rule is looked up for each audit row; a missing key or a rule that no longer
			// exists just leaves out the PricingRule child.
			YPM_Pricing_Rule oRule = YFCObject.isVoid(auditElem.getAttribute("PricingRuleKey")) ? null
					: YPM_Pricing_RuleDBHome.getInstance().selectWithPK(ctx, auditElem.getAttribute("PricingRuleKey"));
			// The audit element belongs to its own parsed document, so it is imported before being
			// appended.
			YFCElement imported = outElem.importNode(auditElem);
			outElem.appendChild(imported);
			if (oRule != null) {
				YFCElement ruleElem = imported.createChild("PricingRule");
				ruleElem.setAttribute("PricingRuleKey", oRule.getPricing_Rule_Key());
				ruleElem.setAttribute("PricingRuleName", oRule.getPricing_Rule_Name());
				ruleElem.setAttribute("OrganizationCode", oRule.getOrganization_Code());
				ruleElem.setAttribute("Description", (String) oRule.getAttrForXMLName("Description"));
			}
		}
		return outDoc;
	}

	public YFCDocument confirmPromotionUsage(YFSContext ctx, YFCDocument inDoc) {
		YFCElement inElem = inDoc.getDocumentElement();
		String sRuleKey = inElem.getAttribute("PricingRuleKey");
		// Without a PricingRuleKey, a CouponID is required to find the rule; if both are missing,
		// YPM10000 is thrown with an empty CouponID.
		if (YFCObject.isVoid(sRuleKey)) {
			if (YFCObject.isVoid(inElem.getAttribute("CouponID"))) {
				YFCException yex = new YFCException("YPM10000");
				yex.setAttribute("CouponID", "");
				throw yex;
			}
			// getCoupon throws YFC0002 when the coupon cannot be found.
			sRuleKey = (String) getCoupon(ctx, inElem).getAttrForXMLName("PricingRuleKey");
		}
		YPM_Pricing_Rule oRule = YPM_Pricing_RuleDBHome.getInstance().selectWithPK(ctx, sRuleKey);
		if (oRule == null) {
			YFCException yex = new YFCException("YFC0002");
			yex.setAttribute("PricingRuleKey", sRuleKey);
			throw yex;
		}
		// Stored as BasePricingRule.getPromotionUsageQuery counts it: the rule's organization and name.
		String sOrg = oRule.getOrganization_Code();
		String sPromotion = oRule.getPricing_Rule_Name();
		String sReference = inElem.getAttribute("CouponCode");
		YPM_Promotion_UsageDBHome home = YPM_Promotion_UsageDBHome.getInstance();
		// The duplicate check matches organization, promotion name and reference; an empty coupon
		// code is matched with appendVoid, so all usages recorded without a code count as one
		// reference and a second one is refused.
		if (!"Y".equals(inElem.getAttribute("AllowMultipleUsage"))) {
			PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
			qry.appendString(home.getColumnName("OrganizationCode"), "=", sOrg);
			qry.appendAND().appendString(home.getColumnName("PromotionID"), "=", sPromotion);
			qry.appendAND();
			if (YFCObject.isVoid(sReference)) {
				qry.appendVoid(home.getColumnName("PromotionReference"));
			} else {
				qry.appendString(home.getColumnName("PromotionReference"), "=", sReference);
			}
			// The count is taken before any insert, so a refused call writes no usage rows.
			if (home.countWithWhere(ctx, qry) > 0) {
				YFCException yex = new YFCException("YPM10175");
				yex.setAttribute("PromotionID", sPromotion);
				yex.setAttribute("CouponCode", sReference);
				throw yex;
			}
		}
		// NumberOfUsages defaults to 1; a value of 0 or less inserts nothing but is still echoed
		// in the output.
		int usages = inElem.getIntAttribute("NumberOfUsages", 1);
		YFCDocument outDoc = YFCDocument.createDocument("CouponUsageAudit");
		YFCElement outElem = outDoc.getDocumentElement();
		// Each usage becomes its own row, and its XML is appended to the output.
		for (int i = 0; i < usages; i++) {
			YPM_Promotion_Usage oUsage = home.newEntity(ctx);
			oUsage.setAttrForXMLName("OrganizationCode", sOrg);
			oUsage.setAttrForXMLName("PromotionID", sPromotion);
			oUsage.setAttrForXMLName("PromotionReference", sReference);
			oUsage.setAttrForXMLName("OrderReference", inElem.getAttribute("OrderReference"));
			oUsage.setAttrForXMLName("CustomerID", inElem.getAttribute("CustomerID"));
			oUsage.setAttrForXMLName("CustomerContactID", inElem.getAttribute("CustomerContactID"));
			home.insert(ctx, oUsage);
			outElem.appendChild(oUsage.getXML(outDoc, null));
		}
		outElem.setAttribute("OrganizationCode", sOrg);
		// The CouponID is echoed from the input, so it is empty when the caller gave only a
		// PricingRuleKey.
		outElem.setAttribute("CouponID", inElem.getAttribute("CouponID"));
		outElem.setAttribute("NumberOfUsages", usages);
		return outDoc;
	}

	/** The coupon by CouponKey, or by OrganizationCode and CouponID. */
	private YPM_Coupon getCoupon(YFSContext ctx, YFCElement couponElem) {
		YPM_Coupon oCoupon = null;
		// CouponKey takes precedence; OrganizationCode only narrows a CouponID search when it is
		// given.
		if (!YFCObject.isVoid(couponElem.getAttribute("CouponKey"))) {
			oCoupon = YPM_CouponDBHome.getInstance().selectWithPK(ctx, couponElem.getAttribute("CouponKey"));
		} else if (!YFCObject.isVoid(couponElem.getAttribute("CouponID"))) {
			YPM_CouponDBHome home = YPM_CouponDBHome.getInstance();
			PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
			qry.appendString(home.getColumnName("CouponID"), "=", couponElem.getAttribute("CouponID"));
			if (!YFCObject.isVoid(couponElem.getAttribute("OrganizationCode"))) {
				qry.appendAND().appendString(home.getColumnName("OrganizationCode"), "=", couponElem.getAttribute("OrganizationCode"));
			}
			// Up to two rows are fetched to detect ambiguity: if a CouponID matches several
			// coupons, for example in different organizations with no OrganizationCode given, the
			// result is null and YFC0002 is thrown.
			List<YPM_Coupon> coupons = home.listWithWhere(ctx, qry, 2);
			oCoupon = coupons.size() == 1 ? coupons.get(0) : null;
		}
		if (oCoupon == null) {
			YFCException yex = new YFCException("YFC0002");
			yex.setAttribute("CouponKey", couponElem.getAttribute("CouponKey"));
			yex.setAttribute("CouponID", couponElem.getAttribute("CouponID"));
			yex.setAttribute("OrganizationCode", couponElem.getAttribute("OrganizationCode"));
			throw yex;
		}
		return oCoupon;
	}

	/** The code generator of the coupon, with its organization's policy and character sets; YPM10170 when it has no policy. */
	public static YPMCouponCodeGeneratorManager getGenerator(YFSContext ctx, YPM_Coupon oCoupon) {
		// The policy is looked up per organization, and a new generator is built on every call.
		YPM_Coupon_Policy oPolicy = YPMManageCouponPolicy.getInstance().getPolicy(ctx, oCoupon.getOrganization_Code());
		if (oPolicy == null) {
			YFCException yex = new YFCException("YPM10170");
			yex.setAttribute("OrganizationCode", oCoupon.getOrganization_Code());
			yex.setAttribute("CouponID", oCoupon.getCoupon_ID());
			throw yex;
		}
		return new YPMCouponCodeGeneratorManagerImpl(ctx, oCoupon, oPolicy,
				YPMManageCouponCharacterSet.getInstance().getCharacterSetMap(ctx, oCoupon.getOrganization_Code()));
	}
}
