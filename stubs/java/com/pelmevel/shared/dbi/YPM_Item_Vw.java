// Stand-in for the server's generated entity class of YPM_ITEM_VW: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Item_VwBase;

public class YPM_Item_Vw extends YPM_Item_VwBase {
}
