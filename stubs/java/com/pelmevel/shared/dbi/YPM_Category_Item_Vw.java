// Stand-in for the server's generated entity class of YPM_CATEGORY_ITEM_VW: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Category_Item_VwBase;

public class YPM_Category_Item_Vw extends YPM_Category_Item_VwBase {
}
