/*
 * Lists the orders in which the brain grid can be sorted.
 */
package com.dordatro.desktop.features.brains

enum class BrainSortOrder {
    LAST_OPENED,
    NAME,
    /**
     * Sorts by BrainListItem.createdAt.
     */
    ADDED,
}
