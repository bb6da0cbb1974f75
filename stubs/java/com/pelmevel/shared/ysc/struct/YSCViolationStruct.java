// Stand-in for the server's YSCViolationStruct: the transaction violations recorded by an override check.
package com.pelmevel.shared.ysc.struct;

import java.util.ArrayList;
import java.util.List;

import com.pelmevel.shared.dbi.YFS_Transaction_Violation;

public class YSCViolationStruct {

	private List<YFS_Transaction_Violation> transactionViolations = new ArrayList<>();

	public List<YFS_Transaction_Violation> getTransactionViolations() {
		return transactionViolations;
	}

	public void setTransactionViolations(List<YFS_Transaction_Violation> transactionViolations) {
		this.transactionViolations = transactionViolations;
	}
}
