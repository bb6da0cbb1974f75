// Stand-in for the server's generated entity class of YPM_PROMOTION_USAGE_H: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Promotion_Usage_HDBHome;

public class YPM_Promotion_Usage_H extends YPM_Promotion_Usage {
	@Override public YPM_Promotion_Usage_HDBHome getDBHome() { return YPM_Promotion_Usage_HDBHome.getInstance(); }
}
