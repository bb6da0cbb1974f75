// Stand-in for the server's generated entity class of YPM_PRICELIST_LINE_ATTR: the business methods, implemented by YPM_Pricelist_Line_AttrImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricelist_Line_AttrBase;

public abstract class YPM_Pricelist_Line_Attr extends YPM_Pricelist_Line_AttrBase {
}
