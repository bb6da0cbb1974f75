// Stand-in for the server's YFCTransactionContext: the database context of the current thread.
package com.pelmevel.yfc.dblayer;

public class YFCTransactionContext {

	private static final YFCTransactionContext instance = new YFCTransactionContext();
	private final ThreadLocal<YFCDBContext> current = new ThreadLocal<YFCDBContext>();

	public static YFCTransactionContext getInstance() {
		return instance;
	}

	public void set(YFCDBContext ctx) {
		current.set(ctx);
	}

	public YFCDBContext get() {
		return current.get();
	}
}
