// Stand-in for the server's generated entity class of YPM_PRICE_TYPE: the business methods, implemented by YPM_Price_TypeImpl.
package com.pelmevel.shared.dbi;

import com.pelmevel.shared.dbclasses.YPM_Price_TypeBase;

public abstract class YPM_Price_Type extends YPM_Price_TypeBase {
}
