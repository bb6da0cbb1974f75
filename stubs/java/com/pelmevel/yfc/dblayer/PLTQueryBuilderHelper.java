// Stand-in for the server's PLTQueryBuilderHelper: creates query builders.
package com.pelmevel.yfc.dblayer;

public class PLTQueryBuilderHelper {

	/** A builder that renders a leading WHERE once it has conditions. */
	public static PLTQueryBuilder createPLTQueryBuilder() {
		return new PLTQueryBuilder(true);
	}
}
