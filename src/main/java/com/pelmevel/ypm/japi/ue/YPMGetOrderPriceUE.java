package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: prices the order in place of the pricing module. The implementation is configured by class name.
 */
public interface YPMGetOrderPriceUE {

	/**
	 * Returns the order price output document; failures are thrown as YFSUserExitException.
	 */
	public Document getOrderPrice(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
