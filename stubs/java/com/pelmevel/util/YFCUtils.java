// Stand-in for the server's YFCUtils: the same null-safe checks as YFCCommon.
package com.pelmevel.util;

import com.pelmevel.yfc.core.YFCObject;

public class YFCUtils extends YFCObject {
}
