package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Price_Type_Association;

/**
 * Association of a price type; all its behaviour is the generated entity's.
 */
public class YPM_Price_Type_AssociationImpl extends YPM_Price_Type_Association {
}
