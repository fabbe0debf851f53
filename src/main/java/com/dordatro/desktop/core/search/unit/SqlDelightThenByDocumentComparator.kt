/*
 * Wraps a primary triple comparator and breaks its ties by ascending document id value; the brain
 * element is never consulted, so triples differing only in brain compare equal.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

class SqlDelightThenByDocumentComparator(
    private val thisThenBy: Comparator<Triple<BrainId, DocumentId, Int>>,
) : Comparator<Triple<BrainId, DocumentId, Int>> {
    override fun compare(
        a: Triple<BrainId, DocumentId, Int>,
        b: Triple<BrainId, DocumentId, Int>,
    ): Int {
        val c = thisThenBy.compare(a, b)
        if (c != 0) return c
        return compareValues(
            a.second.value,
            b.second.value,
        )
    }
}
