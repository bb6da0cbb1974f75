package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: selects the price list line to use for an item. The implementation is configured by class name.
 */
public interface YPMPricelistLineSelectionUE {

	/**
	 * Gets the candidate lines for an item in inDoc and returns the one to use; a failure is
	 * thrown as YFSUserExitException.
	 */
	public Document selectPricelistLine(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
