package com.pelmevel.ypm.japi.ue;

import com.pelmevel.yfs.japi.YFSEnvironment;
import com.pelmevel.yfs.japi.YFSUserExitException;

import org.w3c.dom.Document;

/**
 * User exit: lists the applicable pricing rules in place of the pricing module. The implementation is configured by class name.
 */
public interface YPMGetApplicablePricingRuleListUE {

	/**
	 * Returns the applicable rule list document; failures are thrown as YFSUserExitException.
	 */
	public Document getApplicablePricingRuleList(YFSEnvironment env, Document inDoc) throws YFSUserExitException;
}
