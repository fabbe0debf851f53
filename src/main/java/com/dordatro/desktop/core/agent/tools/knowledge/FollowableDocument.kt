package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

/**
 * One document, built from its ordered addressable units, with a contents-entry follower over
 * their text and a lookup from unit id to position.
 */
class FollowableDocument(
    val units: List<AddressableUnit>,
) {
    /**
     * Follower entries keep the order of units, so positions from indexOf line up with them.
     */
    val follower: ContentsEntryFollower = ContentsEntryFollower(units.map { it.text })
    /**
     * If two units share an id, the later position wins, since associate keeps the last entry.
     */
    private val positions: Map<UnitId, Int> =
        units.withIndex().associate { (index, unit) -> unit.id to index }

    /** The ordinal of [unit], or null when it is not among [units]. */
    fun indexOf(unit: UnitId): Int? = positions[unit]
}
