package com.pelmevel.ypm.business.cartPricer.api;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.ypm.business.cartPricer.api.priceable.IYPMPriceableEntity;

/**
 * Prices an entity, either as a priceable (results read back into its priced entity) or as an
 * API document.
 */
public interface IYPMPricer {

	/**
	 * Results are written back into the priceable's priced entity; nothing is returned.
	 */
	public void price(YFSContext oCtx, IYPMPriceableEntity priceable);

	/**
	 * The document form returns the priced output as a new document.
	 */
	public YFCDocument price(YFSContext oCtx, YFCDocument inDoc);
}
