package com.pelmevel.shared.ypm;

import com.pelmevel.shared.ycp.YFSContext;

/**
 * Entry point to the shared pricing services. The pricing cache lives as long as the context's
 * transaction: it is kept as a transaction object of the context, which the context drops at commit
 * and rollback, so cached entities never outlive the data they were read from.
 */
public class YPMFactory {

	/**
	 * Holds no state of its own; each cache lives in a context.
	 */
	private static final YPMFactory instance = new YPMFactory();

	private static final String CACHE_TXN_OBJECT = "YPMPricingCache";

	public static YPMFactory getInstance() {
		return instance;
	}

	public YPMPricingCache getCache(YFSContext ctx) {
		// The first call in a transaction creates the cache, and later calls in that transaction
		// get the same instance.
		YPMPricingCache cache = (YPMPricingCache) ctx.getTxnObject(CACHE_TXN_OBJECT);
		if (cache == null) {
			cache = new YPMPricingCache();
			ctx.setTxnObject(CACHE_TXN_OBJECT, cache);
		}
		return cache;
	}
}
