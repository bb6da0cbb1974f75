package com.pelmevel.shared.ypm.priced;

/**
 * A modification type of an order or line, carried from the input to the output.
 */
public interface YPMModificationType {
}
