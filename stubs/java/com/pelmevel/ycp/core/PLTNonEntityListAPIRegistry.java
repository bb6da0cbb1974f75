// Stand-in for the server's PLTNonEntityListAPIRegistry: the APIs named "...List" that are not entity list APIs.
package com.pelmevel.ycp.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PLTNonEntityListAPIRegistry {

	private static final Set<String> apis = ConcurrentHashMap.newKeySet();

	public static void registerNonEntityListAPI(String apiName) {
		apis.add(apiName);
	}
}
