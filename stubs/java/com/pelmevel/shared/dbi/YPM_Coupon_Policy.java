// Stand-in for the server's generated entity class of YPM_COUPON_POLICY: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Coupon_PolicyBase;

public class YPM_Coupon_Policy extends YPM_Coupon_PolicyBase {
}
