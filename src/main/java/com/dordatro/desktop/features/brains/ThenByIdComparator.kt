/*
 * Breaks the ties left by the wrapped comparator by ascending id value, so equal items still sort
 * in a fixed order.
 */
package com.dordatro.desktop.features.brains

import java.util.Comparator

class ThenByIdComparator(
    private val previous: Comparator<BrainListItem>,
) : Comparator<BrainListItem> {
    override fun compare(a: BrainListItem, b: BrainListItem): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(a.id.value, b.id.value)
    }
}
