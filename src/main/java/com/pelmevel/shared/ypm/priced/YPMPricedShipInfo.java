package com.pelmevel.shared.ypm.priced;

/**
 * The shipping information of a priced line.
 */
public interface YPMPricedShipInfo {
}
