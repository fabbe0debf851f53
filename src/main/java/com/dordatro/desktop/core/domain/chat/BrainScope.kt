/*
 * Builds scopes only through the factories, since the constructor is private, so every instance
 * holds a normalized list.
 */
package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId

/** Non-empty, de-duplicated list of Brains. */
data class BrainScope private constructor(val brainIds: List<BrainId>) {
    val size: Int get() = brainIds.size

    companion object {
        fun of(brainIds: List<BrainId>): BrainScope {
            // distinct keeps first-seen order, so [a, b, a] becomes [a, b] and size is 2.
            val normalized = brainIds.distinct()
            require(normalized.isNotEmpty()) { "BrainScope must contain at least one Brain" }
            return BrainScope(normalized)
        }

        fun of(brainId: BrainId): BrainScope = of(listOf(brainId))
    }
}
