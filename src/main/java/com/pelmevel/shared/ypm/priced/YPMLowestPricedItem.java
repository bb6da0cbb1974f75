package com.pelmevel.shared.ypm.priced;

/**
 * The output of a lowest item price request.
 */
public interface YPMLowestPricedItem extends YPMPricedItem {
}
