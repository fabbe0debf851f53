/*
 * Orders addressable units in ascending order of sequence through compareValues, which puts a null
 * sequence before any non-null one.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

internal class KnowledgeToolsSequenceComparator : Comparator<AddressableUnit> {
    override fun compare(a: AddressableUnit, b: AddressableUnit): Int =
        compareValues(a.sequence, b.sequence)
}
