package com.pelmevel.ypm.config;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.core.YFCObject;
import com.pelmevel.yfc.dblayer.PLTQueryBuilder;
import com.pelmevel.yfc.dblayer.YFCDBConnectionFactory;
import com.pelmevel.yfc.dblayer.YFCDBContext;
import com.pelmevel.yfc.dblayer.YFCEntity;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfc.dblayer.YFCTransactionContext;

import java.util.List;

/**
 * Common part of the two caches: the index is built on first use from the database and kept
 * until refresh() (a manage API's RefreshCache, or the cache refresh check of
 * YPMCacheExecutionManager) drops it; the next look-up builds it again. When the cache is switched
 * off by its setting, or holds more rows than it may keep, every look-up builds the index anew and
 * nothing is kept, so answers are the same with caching on and off.
 * <p>
 * Rows are read with the database context the current thread registered (the pricers register
 * theirs in YFCTransactionContext), else on a connection of the cache's own; the rows handed out
 * are given the current thread's context, so that what they load later is read with it.
 */
abstract class YPMCacheManagerBase<T extends YFCEntity> {

	private YPMCacheIndex<T> cached = null;

	private YFSContext ownContext = null;

	protected abstract boolean isCacheDisabled();

	/** Whether an index of this many rows may be kept. */
	protected boolean isWithinLimit(int rows) {
		return true;
	}

	protected abstract void load(YFCDBContext ctx, YPMCacheIndex<T> index);

	/** Drops what the cache holds; the next look-up reads the database again. */
	public synchronized void refresh() {
		cached = null;
	}

	protected synchronized boolean isLoaded() {
		return cached != null;
	}

	protected synchronized YPMCacheIndex<T> getIndex() {
		// A kept index is ignored while the setting switches the cache off, and it is rebuilt on
		// every call.
		if (cached != null && !isCacheDisabled()) {
			return cached;
		}
		YPMCacheIndex<T> index = new YPMCacheIndex<T>();
		load(getContext(), index);
		// The index is returned even when not kept, so this look-up still gets an answer.
		cached = !isCacheDisabled() && isWithinLimit(index.size()) ? index : null;
		return index;
	}

	protected List<T> query(String query) {
		List<T> list = getIndex().query(query);
		YFCDBContext ctx = YFCTransactionContext.getInstance().get();
		if (ctx != null) {
			for (T row : list) {
				// The rows handed out are the indexed objects, so this replaces the context an
				// earlier look-up gave them.
				row.setDBContext(ctx);
			}
		}
		return list;
	}

	protected YFCDBContext getContext() {
		YFCDBContext ctx = YFCTransactionContext.getInstance().get();
		if (ctx == null) {
			if (ownContext == null) {
				// Created once, on the first look-up made without a registered context, and reused
				// after that.
				ownContext = new YFSContext(YFCDBConnectionFactory.getConnection(), "YPMCache", "YPMCache");
			}
			ctx = ownContext;
		}
		return ctx;
	}

	/** All rows of a table, in the order of its key. */
	@SuppressWarnings("unchecked")
	protected static <E> List<E> listAll(YFCDBContext ctx, YFCEntityDBHome<?, ?> home) {
		PLTQueryBuilder qry = new PLTQueryBuilder(home, false);
		qry.appendOrderBy(home.getPrimaryKey().getColumnName());
		// Integer.MAX_VALUE puts no cap on the rows read.
		return (List<E>) home.listWithWhere(ctx, qry, Integer.MAX_VALUE);
	}

	protected static String value(YFCEntity row, String xmlName) {
		Object value = row.getAttrForXMLName(xmlName);
		// Empty values become null. Callers that concatenate them index the text "null", for
		// example "ORG1->null" for a header without a currency.
		return YFCObject.isVoid(value) ? null : value.toString();
	}

	/** "Y" or "N" for a flag. */
	protected static String flag(String value) {
		// Anything but "Y", null included, is "N".
		return "Y".equals(value) ? "Y" : "N";
	}

	protected static String repeat(String segment, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// repeat("ANY", 2) is "->ANY->ANY"; a count of 0 gives "".
			sb.append("->").append(segment);
		}
		return sb.toString();
	}
}
