package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: calculates the shipping charge of a shipping rule. The implementation is configured by class name.
 */
public interface YPMCalculateShippingChargeUE {

	/**
	 * Returns the shipping charge output document; failures are thrown as YFSUserExitException.
	 */
	public Document calculateShippingCharge(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
