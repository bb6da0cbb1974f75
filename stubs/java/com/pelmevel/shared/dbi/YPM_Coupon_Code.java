// Stand-in for the server's generated entity class of YPM_COUPON_CODE: its home instantiates this class (there is no hand-written Impl).
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Coupon_CodeBase;

public class YPM_Coupon_Code extends YPM_Coupon_CodeBase {
}
