// Stand-in for the server's YFCModuleInitializer: what a module runs when the server starts it.
package com.pelmevel.yfc.mdm;

public interface YFCModuleInitializer {
	void initialize();
}
