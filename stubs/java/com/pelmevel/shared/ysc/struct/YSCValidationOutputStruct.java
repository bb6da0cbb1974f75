// Stand-in for the server's YSCValidationOutputStruct: the outcome of a validation check.
package com.pelmevel.shared.ysc.struct;

public class YSCValidationOutputStruct {

	private final boolean allowTransaction;

	public YSCValidationOutputStruct(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
	}

	public boolean getAllowTransaction() {
		return allowTransaction;
	}
}
