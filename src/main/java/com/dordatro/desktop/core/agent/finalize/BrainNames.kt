package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.domain.ids.BrainId

/** Looks up Brain display names by id. */
interface BrainNames {
    /**
     * This suspends, and one call resolves a whole batch of ids.
     */
    suspend fun of(ids: Collection<BrainId>): Map<BrainId, String>
}
