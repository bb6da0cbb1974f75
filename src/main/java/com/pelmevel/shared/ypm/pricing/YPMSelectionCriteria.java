package com.pelmevel.shared.ypm.pricing;

import com.pelmevel.shared.dbi.YFS_Person_Info;

/**
 * The SelectionCriteria of a pricing input: the address used when selecting validations.
 */
public interface YPMSelectionCriteria {

	/**
	 * The address whose data selects which validations apply to the pricing input.
	 */
	public YFS_Person_Info getPersonInfo();
}
