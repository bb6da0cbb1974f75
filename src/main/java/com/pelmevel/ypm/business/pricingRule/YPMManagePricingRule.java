package com.pelmevel.ypm.business.pricingRule;

import com.pelmevel.shared.dbclasses.YPM_CouponDBHome;
import com.pelmevel.shared.dbclasses.YPM_Coupon_CodeDBHome;
import com.pelmevel.shared.dbclasses.YPM_Coupon_Code_BatchDBHome;
import com.pelmevel.shared.dbclasses.YPM_Pricing_RuleDBHome;
import com.pelmevel.shared.dbi.YPM_Coupon;
import com.pelmevel.shared.dbi.YPM_Pricing_Rule;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.date.YTimestamp;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCTransactionContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.dom.YFCElement;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCException;
import com.pelmevel.ypm.business.cartPricer.apps.YPMCacheExecutionManager;
import com.pelmevel.ypm.business.coupon.gen.YPMCouponCodeManager;
import com.pelmevel.ypm.business.pricelist.YPMManageEntityApi;
import com.pelmevel.ypm.business.pricingRule.customdb.YPM_Pricing_RuleCustomDBHomeImpl;
import com.pelmevel.ypm.config.YPMPromotionRulesCacheManager;

/**
 * Manages a pricing rule with its child lists (actions, items, targets, ...) and its Coupon.
 * <p>
 * The rule is found by PricingRuleKey (YFC0002 when no rule has it), by OrganizationCode and
 * PricingRuleName, or by its Coupon (CouponKey, or CouponID in the organization); otherwise it is
 * created: OrganizationCode is then required (YPM10000), the name defaults to the CouponID and the
 * seller to the organization. A
 * Coupon child makes it a coupon rule; the coupon is created or updated with the rule's key and
 * organization, and its codes are generated once (NumberOfCodesToGenerate set, GenerationStatus
 * not COMPLETED; the organization's coupon policy is required, YPM10170), after which the status is
 * COMPLETED; a Delete removes the coupon with its codes too. The key of the rule is written back
 * on the input, which the order attribute manager reads afterwards. The promotion rule cache is
 * refreshed unless RefreshCache is "N", and always when it holds the rule
 * (YPMCacheExecutionManager.getIfPricingCacheRefreshRequired).
 */
public class YPMManagePricingRule extends YPMManageEntityApi<YPM_Pricing_Rule> {

	private static final YPMManagePricingRule _instance = new YPMManagePricingRule();
	private static final YFCLogCategory _cat = YFCLogCategory.instance(YPMManagePricingRule.class);

	private YPMManagePricingRule() {
	}

	public static YPMManagePricingRule getInstance() {
		return _instance;
	}

	@Override
	protected YPM_Pricing_Rule getEntity(YFSContext ctx, YFCElement inDocElem) {
		YPM_Pricing_Rule oPR = YPM_Pricing_RuleCustomDBHomeImpl.getInstance().selectWithKey(ctx, inDocElem);
		// A lookup by name or coupon that matches nothing leads to a new rule; only a key that
		// matches nothing fails.
		if (oPR == null && !YFCObject.isVoid(inDocElem.getAttribute("PricingRuleKey"))) {
			YFCException yex = new YFCException("YFC0002");
			yex.setAttribute("PricingRuleKey", inDocElem.getAttribute("PricingRuleKey"));
			throw yex;
		}
		return oPR != null ? oPR : YPM_Pricing_RuleDBHome.getInstance().newEntity(ctx);
	}

	@Override
	protected void beforeInsert(YFSContext ctx, YPM_Pricing_Rule entity, YFCElement inDocElem) {
		// On insert OrganizationCode is required, since the seller and the coupon take it.
		if (YFCObject.isVoid(inDocElem.getAttribute("OrganizationCode"))) {
			YFCException yex = new YFCException("YPM10000");
			yex.setAttribute("OrganizationCode", "");
			throw yex;
		}
		// A rule without a seller is the organization's own: its seller is the organization, as the
		// seller assignments and the order attribute lookup by name expect.
		if (YFCObject.isVoid(inDocElem.getAttribute("SellerOrganizationCode"))) {
			inDocElem.setAttribute("SellerOrganizationCode", inDocElem.getAttribute("OrganizationCode"));
		}
		// A rule without dates is open on that side, as void pricelist line dates are: the rule
		// engine compares the pricing date with both.
		if (YFCObject.isVoid(inDocElem.getAttribute("StartDateActive"))) {
			inDocElem.setAttribute("StartDateActive", YTimestamp.getNullTimestamp().getString());
		}
		if (YFCObject.isVoid(inDocElem.getAttribute("EndDateActive"))) {
			inDocElem.setAttribute("EndDateActive", YTimestamp.getHighTimestamp().getString());
		}
		YFCElement couponElem = inDocElem.getChildElement(YPM_CouponDBHome.getInstance().getXMLName());
		// The name defaults to the CouponID only when a Coupon child is present.
		if (YFCObject.isVoid(inDocElem.getAttribute("PricingRuleName")) && couponElem != null) {
			inDocElem.setAttribute("PricingRuleName", couponElem.getAttribute("CouponID"));
		}
	}

	@Override
	protected void beforeModify(YFSContext ctx, YPM_Pricing_Rule entity, YFCElement inDocElem) {
		// The rule keeps its identity: its key and organization are not changed by a modify.
		inDocElem.setAttribute("PricingRuleKey", entity.getPricing_Rule_Key());
		inDocElem.setAttribute("OrganizationCode", entity.getOrganization_Code());
	}

	@Override
	protected void deleteEntity(YPM_Pricing_Rule entity) {
		YPM_Coupon oCoupon = entity.getCoupon();
		if (oCoupon != null) {
			// Its codes (kept by organization and coupon id) go with it: a coupon made again with the id would take them.
			for (YFCEntityDBHome<?, ?> home : new YFCEntityDBHome<?, ?>[] { YPM_Coupon_Code_BatchDBHome.getInstance(), YPM_Coupon_CodeDBHome.getInstance() }) {
				// The codes and batches are deleted before the coupon, while its organization and
				// id can still be read.
				PLTQueryBuilder qry = new PLTQueryBuilder(home, true);
				qry.appendString(home.getColumnName("OrganizationCode"), "=", oCoupon.getOrganization_Code()).appendAND()
						.appendString(home.getColumnName("CouponID"), "=", oCoupon.getCoupon_ID());
				home.deleteWithWhere(entity.getDBContext(), qry);
			}
			oCoupon.deleteRecursive();
		}
		entity.deleteRecursive();
	}

	@Override
	protected void loadAndUpdateEntity(YFSContext ctx, YPM_Pricing_Rule entity, YFCElement inDocElem) {
		YFCElement couponElem = inDocElem.getChildElement(YPM_CouponDBHome.getInstance().getXMLName());
		// A Coupon child turns IsCouponRule to "Y" only when it is unset; an explicit value is
		// kept.
		if (couponElem != null && YFCObject.isVoid(inDocElem.getAttribute("IsCouponRule"))) {
			inDocElem.setAttribute("IsCouponRule", "Y");
		}
		entity.readXML(inDocElem);
		entity.updateRecursive();
		// The key is read after updateRecursive so that a new rule's key is available.
		inDocElem.setAttribute("PricingRuleKey", entity.getPricing_Rule_Key());
		if (couponElem != null) {
			// The coupon is handled after the rule is saved, so that its PricingRuleKey exists.
			manageCoupon(ctx, entity, couponElem);
		}
	}

	private void manageCoupon(YFSContext ctx, YPM_Pricing_Rule entity, YFCElement couponElem) {
		YPM_Coupon oCoupon = entity.getCoupon();
		if (oCoupon == null) {
			oCoupon = YPM_CouponDBHome.getInstance().newEntity(ctx);
		}
		oCoupon.readXML(couponElem);
		// Key and organization are set after readXML, so the input cannot attach the coupon to
		// another rule or organization.
		oCoupon.setAttrForXMLName("PricingRuleKey", entity.getPricing_Rule_Key());
		oCoupon.setAttrForXMLName("OrganizationCode", entity.getOrganization_Code());
		oCoupon.updateRecursive();
		Long numberOfCodes = oCoupon.getNumber_Of_Codes_To_Generate();
		// Example: with NumberOfCodesToGenerate 500, a code format and a void status, codes are
		// generated once. COMPLETED (in any case) stops any regeneration on later modifies.
		if (numberOfCodes != null && numberOfCodes.longValue() > 0 && !YFCObject.isVoid(oCoupon.getCode_Format())
				&& !"COMPLETED".equalsIgnoreCase(oCoupon.getGeneration_Status())) {
			YPMCouponCodeManager.getGenerator(ctx, oCoupon).generateCodes();
			oCoupon.setAttrForXMLName("GenerationStatus", "COMPLETED");
			// A second update saves the COMPLETED status.
			oCoupon.updateRecursive();
		}
	}

	@Override
	protected YFCDocument afterManage(YFSContext ctx, String operation, YPM_Pricing_Rule entity, YFCElement inDocElem) {
		// The cache reads with the thread's registered context.
		YFCTransactionContext.getInstance().set(ctx);
		// A void RefreshCache counts as a request to refresh. "N" is overridden when the cache
		// needs the rule refreshed.
		if (!"N".equals(inDocElem.getAttribute("RefreshCache"))
				|| new YPMCacheExecutionManager().getIfPricingCacheRefreshRequired(entity)) {
			if (_cat.isVerboseEnabled()) {
				_cat.verbose("Refreshing the promotion rule cache for " + entity.getPricing_Rule_Key());
			}
			YPMPromotionRulesCacheManager.getInstance().refresh();
		}
		return super.afterManage(ctx, operation, entity, inDocElem);
	}
}
