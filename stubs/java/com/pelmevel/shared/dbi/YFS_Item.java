// Stand-in for the server's generated entity class of YFS_ITEM: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YFS_ItemBase;
import java.util.List;

/**
 * A row of YFS_ITEM holds one unit of measure, so setItem_UOMList keeps the first one of the list.
 */
public class YFS_Item extends YFS_ItemBase {
	public void setItem_UOMList(List<String> uomList) { set("UnitOfMeasure", uomList.isEmpty() ? null : uomList.get(0)); }
}
