// Stand-in for the server's PLTCassandraUtil: whether the Cassandra store is on, and its keyspace.
package com.ibm.sterling.afc.cassandra;

import com.pelmevel.yfc.util.YFCConfigurator;

/** Off unless the setting yfs.cassandra.enabled is true; the keyspace is the setting yfs.cassandra.keyspace (default ypm). */
public class PLTCassandraUtil {

	public static boolean isEnabled() {
		return YFCConfigurator.getInstance().getBooleanProperty("yfs.cassandra.enabled", false);
	}

	public static String getKeyspaceName() {
		return YFCConfigurator.getInstance().getProperty("yfs.cassandra.keyspace", "ypm");
	}
}
