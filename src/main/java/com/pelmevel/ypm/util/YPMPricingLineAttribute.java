/*
 * Declares a public class with no fields or methods of its own.
 */
package com.pelmevel.ypm.util;

public class YPMPricingLineAttribute
{

}
