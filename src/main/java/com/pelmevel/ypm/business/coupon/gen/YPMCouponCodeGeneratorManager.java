package com.pelmevel.ypm.business.coupon.gen;

import com.pelmevel.yfc.dom.YFCElement;

/**
 * Generates, exports and validates the codes of one coupon.
 */
public interface YPMCouponCodeGeneratorManager {

	/**
	 * Generates the coupon's codes and stores the batches they are made from.
	 */
	public void generateCodes();

	/**
	 * Appends the codes of one export batch (batches of exportBatchSize codes, counted from 1) as a
	 * CouponCodeList under parentElem, shaped by templateElem (null: every attribute).
	 */
	public void exportCodes(int batchNumber, int exportBatchSize, YFCElement parentElem, YFCElement templateElem);

	/**
	 * @return Whether the code is one of the coupon's generated codes.
	 */
	public boolean isValid(String couponCode);
}
