package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: selects the price lists to use among the assigned ones. The implementation is configured by class name.
 */
public interface YPMPricelistHeaderSelectionUE {

	/**
	 * Gets the assigned price lists in inDoc and returns only those to use; a failure is thrown as
	 * YFSUserExitException.
	 */
	public Document selectPricelistHeaderList(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
