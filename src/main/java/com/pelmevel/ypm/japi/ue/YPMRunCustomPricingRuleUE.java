package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: runs a custom pricing rule. The implementation is configured by class name.
 */
public interface YPMRunCustomPricingRuleUE {

	/**
	 * Returns the priced result of the custom rule; a failure is thrown as YFSUserExitException.
	 */
	public Document runCustomPricingRule(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
