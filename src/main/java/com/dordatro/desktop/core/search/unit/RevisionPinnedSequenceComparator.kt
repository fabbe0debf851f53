/*
 * Compares units by sequence alone, so two units with equal sequences count as equal and a stable
 * sort keeps their input order.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

/** Orders units by ascending sequence. */
class RevisionPinnedSequenceComparator : Comparator<AddressableUnit> {
    override fun compare(a: AddressableUnit, b: AddressableUnit): Int =
        compareValues(a.sequence, b.sequence)
}
