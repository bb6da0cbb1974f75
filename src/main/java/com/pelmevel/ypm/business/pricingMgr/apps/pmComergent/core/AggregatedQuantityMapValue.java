package com.pelmevel.ypm.business.pricingMgr.apps.pmComergent.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Map value for aggregated quantities: the quantity summed over the lines sharing one
 * AggregatedQuantityMapKey, and the indices of those lines in the order they were added.
 */
public class AggregatedQuantityMapValue
{
  /**
   * The quantity is null, not zero, until the first set, so callers must handle null before adding
   * to it.
   */
  private Double aggregatedQuantity = null;
  private final List<Integer> siblingList = new ArrayList<Integer>();

  public Double getAggregatedQuantity() {
    return aggregatedQuantity;
  }

  public void setAggregatedQuantity(Double aggregatedQuantity) {
    this.aggregatedQuantity = aggregatedQuantity;
  }

  public void addToSiblingList(int lineIndex) {
    siblingList.add(Integer.valueOf(lineIndex));
  }

  /**
   * The list itself is returned, so changes made by a caller show in this value.
   */
  public List<Integer> getSiblingList() {
    return siblingList;
  }
}
