// Stand-in for the server's generated entity class of YPM_PRICING_RULE_TARGET_CATEGORY: the business methods, implemented by YPM_Pricing_Rule_Target_CategoryImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Pricing_Rule_Target_CategoryBase;
import com.pelmevel.shared.ypm.struct.ItemCategoryStruct;

public abstract class YPM_Pricing_Rule_Target_Category extends YPM_Pricing_Rule_Target_CategoryBase {
	public abstract ItemCategoryStruct getItemCategoryStruct();
}
