/*
 * Enumerates two item-matching operators whose toString returns MATCH_ALL_ITEMS or MATCH_ANY_ITEM
 * instead of the constant name.
 */
package com.pelmevel.ypm.business.cartPricer.apps.rule.aggregated.combo;

public enum ITEM_OPERATOR {

    ALL_ITEMS{
        public String toString() {
                return ("MATCH_ALL_ITEMS");
        }
    },

    ANY_ITEM{
        public String toString() {
                return ("MATCH_ANY_ITEM");
        }
    }
}
