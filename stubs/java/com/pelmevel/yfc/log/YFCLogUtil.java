// Stand-in for the server's YFCLogUtil: text of objects for logs, and the timer switch.
package com.pelmevel.yfc.log;

import com.pelmevel.yfc.dom.YFCDocument;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class YFCLogUtil {
	private static final Logger timerLogger = Logger.getLogger("com.pelmevel.yfc.log.timer");

	/**
	 * A Document gives its XML; anything else its toString(), null gives "null".
	 */
	public static String toString(Object o) {
		if (o instanceof Document) {
			return YFCDocument.getDocumentFor((Document) o).getString();
		}
		return String.valueOf(o);
	}

	/**
	 * Timers are on when the logger "com.pelmevel.yfc.log.timer" logs at FINE.
	 */
	public static boolean isTimerEnabled() {
		return timerLogger.isLoggable(Level.FINE);
	}
}
