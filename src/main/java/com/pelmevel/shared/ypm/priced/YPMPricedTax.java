package com.pelmevel.shared.ypm.priced;

import com.pelmevel.shared.omp.pricing.common.OMPCommonPricedTax;

/**
 * A tax of a priced line or order.
 */
public interface YPMPricedTax extends OMPCommonPricedTax {
}
