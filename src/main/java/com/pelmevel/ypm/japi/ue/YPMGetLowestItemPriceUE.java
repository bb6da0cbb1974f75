package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: finds the lowest item prices in place of the pricing module. The implementation is configured by class name.
 */
public interface YPMGetLowestItemPriceUE {

	/**
	 * Returns the lowest price output document; failures are thrown as YFSUserExitException.
	 */
	public Document getLowestItemPrice(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
