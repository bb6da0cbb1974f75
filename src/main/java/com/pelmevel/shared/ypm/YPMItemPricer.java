/*
 * Declares one call that turns a context and input document into a priced output document.
 */
package com.pelmevel.shared.ypm;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;

/**
 * Prices items (API getItemPrice).
 */
public interface YPMItemPricer {

	public YFCDocument price(YFSContext oCtx, YFCDocument inDoc);
}
