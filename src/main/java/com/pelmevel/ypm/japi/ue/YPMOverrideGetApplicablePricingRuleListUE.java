package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: changes the output of getApplicablePricingRuleList. The implementation is configured by class name.
 */
public interface YPMOverrideGetApplicablePricingRuleListUE {

	/**
	 * Receives the rule list output and returns the changed document; failures are thrown as
	 * YFSUserExitException.
	 */
	public Document overrideGetApplicablePricingRuleList(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
