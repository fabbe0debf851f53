/*
 * Puts pinned brains first, since swapping the arguments reverses the false-before-true order.
 */
package com.dordatro.desktop.features.brains

import java.util.Comparator

class PinnedDescendingComparator : Comparator<BrainListItem> {
    override fun compare(a: BrainListItem, b: BrainListItem) = compareValues(b.isPinned, a.isPinned)
}
