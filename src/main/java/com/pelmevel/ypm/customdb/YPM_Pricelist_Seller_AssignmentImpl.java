package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricelist_Seller_Assignment;

/**
 * Assignment of a pricelist to the sellers (or regions) of an enterprise; an assignment
 * with neither seller nor region is global for the enterprise.
 */
public class YPM_Pricelist_Seller_AssignmentImpl extends YPM_Pricelist_Seller_Assignment {
}
