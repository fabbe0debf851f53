package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.SeedBlock

/**
 * Assembly of the elaboration context for one turn: (a) reuses the prior
 * seed, (b) re-reads the neighbourhood of the prior seed's labels, and
 * (c) retrieves targeted new context, widening once when that finds no
 * labels. The IO sits behind lambdas so the policy stays testable.
 */
internal object ElaborationSeed {
    suspend fun build(
        prior: suspend () -> SeedBlock?,
        neighbours: suspend (entityLabels: List<String>) -> SeedBlock?,
        targeted: suspend () -> SeedBlock?,
        widen: suspend () -> SeedBlock?,
    ): ElaborationResult {
        val reused = prior()
        // Skipped when there is no prior seed or it has no labels.
        val reread = reused?.labels?.takeIf { it.isNotEmpty() }?.let { neighbours(it) }
        // When targeted retrieval found no labels, make one widened attempt.
        val added = targeted()
        // Widening also runs when targeted returns null. A label-less targeted block is still
        // combined alongside the widened one.
        val finalAdd = if (added != null && added.labels.isNotEmpty()) null else widen()
        val combined = combine(listOfNotNull(reused, reread, added, finalAdd))
        return ElaborationResult(combined, reused != null, finalAdd != null)
    }

    fun combine(parts: List<SeedBlock>): SeedBlock? {
        if (parts.isEmpty()) {
            return null
        }
        // Labels are deduplicated in first-seen order. Bytes sums only the parts, so the "\n\n"
        // separators are not counted.
        return SeedBlock(
            text = parts.joinToString("\n\n") { it.text },
            labels = parts.flatMap { it.labels }.toSet().toList(),
            bytes = parts.sumOf { it.bytes },
            truncated = parts.any { it.truncated },
        )
    }
}
