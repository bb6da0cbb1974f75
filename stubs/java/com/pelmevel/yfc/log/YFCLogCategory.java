// Stand-in for the server's YFCLogCategory: a per-class logger on java.util.logging.
package com.pelmevel.yfc.log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Levels map to java.util.logging as verbose = FINEST, debug = FINE, info = INFO, warn = WARNING,
 * error = SEVERE. Timers measure per thread and report the elapsed time at FINE when
 * YFCLogUtil.isTimerEnabled().
 */
public class YFCLogCategory {
	private static final ThreadLocal<Map<String, Long>> timers = ThreadLocal.withInitial(HashMap::new);

	private final Logger logger;

	private YFCLogCategory(Logger logger) {
		this.logger = logger;
	}

	public static YFCLogCategory instance(Class<?> cls) {
		return new YFCLogCategory(Logger.getLogger(cls.getName()));
	}

	public boolean isVerboseEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public void verbose(String msg) {
		logger.finest(msg);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String msg) {
		logger.fine(msg);
	}

	public void debug(String format, Object arg) {
		if (isDebugEnabled()) {
			logger.fine(String.format(format, arg));
		}
	}

	public void debug(String msg, Throwable t) {
		logger.log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warning(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void log(String errorCode, Throwable t) {
		logger.log(Level.SEVERE, errorCode, t);
	}

	public void beginTimer(String name) {
		if (YFCLogUtil.isTimerEnabled()) {
			timers.get().put(name, System.nanoTime());
		}
	}

	public void endTimer(String name) {
		Long start = timers.get().remove(name);
		if (start != null) {
			logger.fine("Timer " + name + ": " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}
}
