package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Price_Type;

/**
 * Price type of an organization; all its behaviour is the generated entity's.
 */
public class YPM_Price_TypeImpl extends YPM_Price_Type {
}
