// Stand-in for the server's YFSEventManager: raises the events of a transaction that has them switched on.
package com.pelmevel.yfs.core;

import java.util.Map;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dom.YFCDocument;
import com.pelmevel.yfc.log.YFCLogCategory;
import com.pelmevel.yfc.util.YFCConfigurator;

public class YFSEventManager {

	private static final YFCLogCategory cat = YFCLogCategory.instance(YFSEventManager.class);

	/** True when the setting "yfs.event.<txnId>.<eventId>" is Y (e.g. yfs.event.MANAGE_PRICELIST_LINE.ON_SUCCESS=Y). */
	public boolean isRaiseEventReqd(YFSContext ctx, String txnId, String eventId) {
		return YFCConfigurator.getInstance().getBooleanProperty("yfs.event." + txnId + "." + eventId, false);
	}

	/**
	 * Publishes the event. This stand-in has no event queues or listeners: the event is written to
	 * the log, at info level, with its transaction, event id and XML.
	 */
	public void raiseEvent(YFSContext ctx, Map<String, String> keyData, YFCDocument eventXml, String txnId, String eventId, Object eventObject) {
		cat.info("Event " + txnId + "." + eventId + ": " + eventXml.getString());
	}
}
