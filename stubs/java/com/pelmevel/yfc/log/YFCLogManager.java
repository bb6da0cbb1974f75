// Stand-in for the server's YFCLogManager: the global verbose switch, on when the root logger logs at FINEST.
package com.pelmevel.yfc.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class YFCLogManager {
	public static boolean verboseEnabled = Logger.getLogger("").isLoggable(Level.FINEST);
}
