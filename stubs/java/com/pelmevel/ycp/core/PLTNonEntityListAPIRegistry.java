// Stand-in for the server's PLTNonEntityListAPIRegistry: the APIs named "...List" that are not entity list APIs.
package com.pelmevel.ycp.core;

public class PLTNonEntityListAPIRegistry {

	public static void registerNonEntityListAPI(String apiName) {
		// Nothing in this stand-in reads the registry, so nothing is kept.
	}
}
