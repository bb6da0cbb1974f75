/*
 * Exposes through getters only one priced output line: its quantity, chosen price list line, and
 * per-price-type additional prices and line adjustments.
 */
package com.pelmevel.shared.ypm.priced;

import com.pelmevel.shared.dbi.YPM_Pricelist_Line;

import java.util.List;

/**
 * One priced line of an item pricing output.
 */
public interface YPMPricedItemLine {

	public Double getQuantity();

	public YPM_Pricelist_Line getSelected_Pricelist_Line();

	public YPMPricedAddnlLinePrice getAddnlPriceForPriceType(String sPriceTypeName);

	public List<YPMAdjustment> getLineAdjustmentList(boolean priceTypeSpecific, String sPriceTypeName);
}
