/*
 * Orders addressable units by ascending sequence; it returns zero for equal sequences, so ties
 * fall to whatever sort uses it.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

class SqlDelightHydrateComparator : Comparator<AddressableUnit> {
    override fun compare(a: AddressableUnit, b: AddressableUnit): Int =
        compareValues(a.sequence, b.sequence)
}
