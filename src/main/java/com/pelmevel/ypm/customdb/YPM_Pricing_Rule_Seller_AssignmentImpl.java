package com.pelmevel.ypm.customdb;

import com.pelmevel.shared.dbi.YPM_Pricing_Rule_Seller_Assignment;

/**
 * Assignment of a pricing rule to the sellers (or regions) of an enterprise; an assignment
 * with neither seller nor region is global for the enterprise.
 */
public class YPM_Pricing_Rule_Seller_AssignmentImpl extends YPM_Pricing_Rule_Seller_Assignment {
}
