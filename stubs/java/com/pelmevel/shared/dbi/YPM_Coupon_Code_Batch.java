// Stand-in for the server's generated entity class of YPM_COUPON_CODE_BATCH: the business methods, implemented by YPM_Coupon_Code_BatchImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Coupon_Code_BatchBase;
import java.util.List;

public abstract class YPM_Coupon_Code_Batch extends YPM_Coupon_Code_BatchBase {
	public abstract List<Integer> getAnchorIndexes();
	public abstract void setAnchorIndexes(List<Integer> anchorIndexes);
	public abstract void addAnchor(Integer index, Integer charsetIndex);
	public abstract boolean containsAnchor(Integer index);
	public abstract List<Integer> getCharsetIndexList(Integer index);
	public abstract void setBaseValues();
}
