// Stand-in for the server's OMPCommonPricedTax: the common type of the taxes of a priced entity.
package com.pelmevel.shared.omp.pricing.common;

public interface OMPCommonPricedTax {
}
