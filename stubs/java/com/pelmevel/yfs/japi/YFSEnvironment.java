// Stand-in for the server's YFSEnvironment: the environment handed to APIs and user exits.
package com.pelmevel.yfs.japi;

public interface YFSEnvironment {

	/** An object stored for the current transaction under the given key, or null. */
	Object getTxnObject(String key);

	void setTxnObject(String key, Object value);
}
