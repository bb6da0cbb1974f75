// Stand-in for the server's YFSUserExitException: the checked exception a user exit throws.
package com.pelmevel.yfs.japi;

public class YFSUserExitException extends Exception {

	public YFSUserExitException() {
		super();
	}

	public YFSUserExitException(String message) {
		super(message);
	}
}
