package com.pelmevel.shared.ypm.pricing;

/**
 * Why a pricing rule did not apply. A marker; the implementations write themselves as XML.
 */
public interface YPMRejectionReason {
}
