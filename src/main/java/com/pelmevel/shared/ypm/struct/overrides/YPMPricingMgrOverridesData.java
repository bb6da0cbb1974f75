package com.pelmevel.shared.ypm.struct.overrides;

import com.pelmevel.shared.dbi.YFS_Person_Info;
import com.pelmevel.shared.dbi.YFS_Validation;
import com.pelmevel.shared.dbi.YFS_Validation_Domain;
import com.pelmevel.yfc.date.YDate;

/**
 * What the manager override checks of coupons need: the validation domain, address and date, and
 * the validation of each check.
 */
public interface YPMPricingMgrOverridesData {

	/**
	 * The address the validations are selected by.
	 */
	public YFS_Person_Info getValidationAddress();

	public YFS_Validation_Domain getPricingValidationDomain();

	/**
	 * Whether validation by domain is switched on.
	 */
	public boolean isValidationDomainEnabled();

	public YDate getEvaluationDate();

	/**
	 * Each getter from here on gives the validation of one coupon check, so each check can be
	 * recorded against its own validation.
	 */
	public YFS_Validation getMaxItemCouponsValidation();

	public YFS_Validation getCouponItemQtyValidation();

	public YFS_Validation getCouponMinPurchValidation();

	public YFS_Validation getMaxOrderCouponsValidation();

	public YFS_Validation getExpiredCouponValidation();

	public YFS_Validation getExternalValidation();

	public YFS_Validation getMutualExclusivityValidation();
}
