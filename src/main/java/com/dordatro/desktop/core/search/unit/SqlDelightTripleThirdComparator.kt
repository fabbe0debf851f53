/*
 * Ranks brain-document-count triples by count only, with arguments swapped so higher counts come
 * first: comparing 7 with 3 yields a negative result.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

/** Orders triples by descending match count. */
class SqlDelightTripleThirdComparator : Comparator<Triple<BrainId, DocumentId, Int>> {
    override fun compare(
        a: Triple<BrainId, DocumentId, Int>,
        b: Triple<BrainId, DocumentId, Int>,
    ): Int = compareValues(b.third, a.third)
}
