// Stand-in for the server's generated entity class of YPM_PROMOTION_USAGE: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Promotion_UsageBase;

public class YPM_Promotion_Usage extends YPM_Promotion_UsageBase {
}
