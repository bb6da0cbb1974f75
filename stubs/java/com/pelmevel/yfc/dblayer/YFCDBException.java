// Stand-in for the server's YFCDBException: a database failure, with the statement that failed.
package com.pelmevel.yfc.dblayer;

import com.pelmevel.yfc.util.YFCException;

public class YFCDBException extends YFCException {

	public YFCDBException(Throwable cause) {
		super(cause);
	}

	public void setSqlStatement(String sqlStatement) {
		setAttribute("SqlStatement", sqlStatement);
	}
}
