/*
 * Ranks addressable units by ascending sequence, and equal sequences compare as zero, so the
 * sorting call decides ties.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

class RevisionPinnedExpandComparator : Comparator<AddressableUnit> {
    override fun compare(a: AddressableUnit, b: AddressableUnit): Int =
        compareValues(a.sequence, b.sequence)
}
