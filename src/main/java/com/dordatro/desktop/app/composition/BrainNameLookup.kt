package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.finalize.BrainNames
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * [BrainNames] lookup over the injected brain repository: each id is resolved to
 * its brain's name; a missing brain simply misses.
 */
internal class BrainNameLookup(
    private val brainRepository: BrainRepository,
) : BrainNames {
    /**
     * One repository lookup per id, in sequence; unknown ids are dropped and duplicate ids
     * collapse to one key.
     */
    override suspend fun of(ids: Collection<BrainId>): Map<BrainId, String> =
        ids.mapNotNull { id -> brainRepository.getBrain(id)?.let { id to it.name } }.toMap()
}
