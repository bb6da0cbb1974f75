package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: changes the output of getOrderPrice. The implementation is configured by class name.
 */
public interface YPMOverrideGetOrderPriceUE {

	/**
	 * The returned document is used as the getOrderPrice output; a failure is thrown as
	 * YFSUserExitException.
	 */
	public Document overrideGetOrderPrice(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
