package com.pelmevel.shared.ypm;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;

/**
 * Prices an order (API getOrderPrice).
 */
public interface YPMOrderPricer {

	public YFCDocument price(YFSContext oCtx, YFCDocument inDoc);
}
