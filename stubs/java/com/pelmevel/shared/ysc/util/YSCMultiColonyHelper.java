// Stand-in for the server's YSCMultiColonyHelper: sequences of a multi-database server; one database here.
package com.pelmevel.shared.ysc.util;

import com.pelmevel.shared.ycp.YFSContext;

public class YSCMultiColonyHelper {

	/** The next value of the sequence; every organisation lives in the one database, so orgCode picks nothing. */
	public static long getNextDBSeqNo(YFSContext ctx, String sequenceName, String orgCode) {
		return ctx.getNextDBSeqNo(sequenceName);
	}
}
