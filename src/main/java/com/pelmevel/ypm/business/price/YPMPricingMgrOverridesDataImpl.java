/*
 * Supplies pricing override settings for one priceable entity, looking each one up on first
 * request and keeping it. The settings are a validation address taken from the selection criteria,
 * the PRICING validation domain and whether it is enabled, the evaluation date, and seven
 * validations fetched by rule code for the entity's enterprise. Most caches use null as "not
 * loaded", so a lookup that returns null is repeated on every call. The address uses a separate
 * flag, and the enabled check uses a Boolean, so both are computed only once.
 */
package com.pelmevel.ypm.business.price;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.shared.dbi.YFS_Validation_Domain;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.shared.ypm.struct.overrides.YPMPricingMgrOverridesData;
import com.pelmevel.yfc.date.YDate;
import com.pelmevel.yfc.util.YFCCommon;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;

public class YPMPricingMgrOverridesDataImpl implements YPMPricingMgrOverridesData {

	YFSContext oCtx = null;
	IYPMPriceableEntity priceable = null;
	YFS_Person_Info validationAddress = null;
	/**
	 * A separate flag is needed because the address can legitimately be null. Without it, a
	 * missing address would be looked up again on every call.
	 */
	boolean isValidationAddressLoaded = false;
	YFS_Validation_Domain pricingDomain = null;
	/**
	 * A null wrapper means not yet computed. TRUE or FALSE is the cached answer.
	 */
	Boolean isValidationDomainEnabled = null;
	YDate evaluationDate = null;
	YFS_Validation maxItemCoupons = null;
	YFS_Validation couponItemQty = null;
	YFS_Validation couponMinPurch = null;
	YFS_Validation maxOrderCoupons = null;
	YFS_Validation expiredCoupon = null;
	YFS_Validation external = null;
	YFS_Validation mutualExclusivity = null;

	public YPMPricingMgrOverridesDataImpl(YFSContext oCtx, IYPMPriceableEntity priceable) {
		this.oCtx = oCtx;
		this.priceable = priceable;
	}

	@Override
	public YFS_Person_Info getValidationAddress() {
		if (!isValidationAddressLoaded) {
			isValidationAddressLoaded = true;
			// With no selection criteria, the address stays null and the flag stops any later
			// lookup.
			if (priceable.getSelection_Criteria() != null) {
				validationAddress = priceable.getSelection_Criteria().getPersonInfo();
			}
		}
		return validationAddress;
	}

	@Override
	public YFS_Validation_Domain getPricingValidationDomain() {
		// A null domain is not cached, so the lookup runs again on the next call.
		if (null == pricingDomain) {
			pricingDomain = YFS_Validation_Domain.getValidationDomainWithCallingOrg(oCtx, priceable.getDocumentType(),
					"PRICING", priceable.getEnterprise_Code());
		}

		return pricingDomain;
	}

	@Override
	public boolean isValidationDomainEnabled() {
		if (null == isValidationDomainEnabled) {
			// False when no domain is found or its Is_Enabled flag is not "Y". The first answer is
			// kept even if the domain later appears.
			isValidationDomainEnabled = getPricingValidationDomain() != null && YFCCommon.equals(getPricingValidationDomain().getIs_Enabled(), "Y");
		}

		return isValidationDomainEnabled;
	}

	@Override
	public YDate getEvaluationDate() {
		if (null == evaluationDate) {
			// Uses the priceable's pricing date when present, otherwise the database date from the
			// context. The value is fixed after the first call.
			evaluationDate = null == priceable.getPricing_Date() ? oCtx.getDBDate().getYDate() : priceable.getPricing_Date().getYDate();
		}

		return evaluationDate;
	}

	@Override
	public YFS_Validation getMaxItemCouponsValidation() {
		if (null == maxItemCoupons) {
			// Each validation getter follows this pattern: it looks up its rule code under the
			// PRICING group for the enterprise, and a null result is retried on the next call.
			maxItemCoupons = YFS_Validation.getValidationWithCallingOrg(oCtx, "MAX_NUM_COUPON_FOR_ITEM", "PRICING",
					priceable.getEnterprise_Code());
		}

		return maxItemCoupons;
	}

	@Override
	public YFS_Validation getCouponItemQtyValidation() {
		if (null == couponItemQty) {
			couponItemQty = YFS_Validation.getValidationWithCallingOrg(oCtx, "COUPON_ITEM_QTY", "PRICING",
					priceable.getEnterprise_Code());
		}

		return couponItemQty;
	}

	@Override
	public YFS_Validation getCouponMinPurchValidation() {
		if (null == couponMinPurch) {
			// The coupon minimum-purchase validation, fetched by its own rule code under the same
			// caching rule.
			couponMinPurch = YFS_Validation.getValidationWithCallingOrg(oCtx, "COUPON_MIN_PURCHASE", "PRICING",
					priceable.getEnterprise_Code());
		}

		return couponMinPurch;
	}

	@Override
	public YFS_Validation getMaxOrderCouponsValidation() {
		if (null == maxOrderCoupons) {
			maxOrderCoupons = YFS_Validation.getValidationWithCallingOrg(oCtx, "MAX_NUM_COUPON_FOR_ORDER", "PRICING",
					priceable.getEnterprise_Code());
		}

		return maxOrderCoupons;
	}

	@Override
	public YFS_Validation getExpiredCouponValidation() {
		if (null == expiredCoupon) {
			// The coupon grace-period validation is looked up under the CPN_GRACE_PERIOD code.
			expiredCoupon = YFS_Validation.getValidationWithCallingOrg(oCtx, "CPN_GRACE_PERIOD", "PRICING",
					priceable.getEnterprise_Code());
		}

		return expiredCoupon;
	}

	@Override
	public YFS_Validation getExternalValidation() {
		if (null == external) {
			// The external coupon validation failure setting, fetched and cached like the other
			// validations.
			external = YFS_Validation.getValidationWithCallingOrg(oCtx, "COUPON_EXT_VAL_FAILED", "PRICING",
					priceable.getEnterprise_Code());
		}

		return external;
	}

	@Override
	public YFS_Validation getMutualExclusivityValidation() {
		if (null == mutualExclusivity) {
			// The mutual exclusivity validation, cached on the first non-null result.
			mutualExclusivity = YFS_Validation.getValidationWithCallingOrg(oCtx, "MUTUAL_EXCLUSIVITY", "PRICING",
					priceable.getEnterprise_Code());
		}

		return mutualExclusivity;
	}
}
