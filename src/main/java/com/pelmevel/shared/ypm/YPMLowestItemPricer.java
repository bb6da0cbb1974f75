package com.pelmevel.shared.ypm;

/**
 * Finds the lowest price of items over a period (API getLowestItemPrice).
 */
public interface YPMLowestItemPricer extends YPMItemPricer {
}
