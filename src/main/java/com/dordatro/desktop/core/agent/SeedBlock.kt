package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope

/**
 * A bounded block of seeded context text, together with the structured results it was rendered from.
 */
data class SeedBlock(
    /** Rendered block text. */
    val text: String,
    /** Labels the block exposes. */
    val labels: List<String>,
    /** UTF-8 size of [text]. */
    val bytes: Int,
    /** Whether the block was truncated. */
    val truncated: Boolean,
    /** Structured results the block was rendered from. */
    val results: List<ObservationEnvelope> = emptyList(),
) {
    /** Distinct labels of content blocks that carry a follow reference. */
    public val followedLabels: Set<String>
        get() = results.flatMap { it.content }.filter { it.follows != null }.mapNotNullTo(HashSet()) { it.label }

    /**
     * Missing or non-numeric "followed" values count as zero, so the sum never fails on bad
     * metadata.
     */
    public val followed: Int get() = results.sumOf { it.metadata["followed"]?.toString()?.toIntOrNull() ?: 0 }
    /**
     * Only the key's presence matters; its value is ignored.
     */
    public val followedLimited: Boolean get() = results.any { it.metadata.containsKey("followedLimited") }

    /**
     * A copy without the content whose label is [dropped]; results left with no labelled content are removed.
     * Returns null when nothing remains, and this block itself when it has no structured results.
     */
    public fun without(dropped: (String) -> Boolean): SeedBlock? {
        // Without structured results there is nothing to filter, so the rendered text is kept
        // unchanged.
        if (results.isEmpty()) return this
        val kept = results.mapNotNull { result ->
            val content = result.content.mapIndexed { index, block ->
                block to (block.label ?: result.admittedLabels.getOrNull(index))
            }.filterNot { (_, label) -> label != null && dropped(label) }
            // Unlabelled blocks are never dropped, but they alone do not keep a result.
            if (content.none { (_, label) -> label != null }) return@mapNotNull null
            val filtered = result.copy(
                content = content.map { (block, _) -> block },
                admittedLabels = content.mapNotNull { (_, label) -> label },
            )
            ObservationEnvelope.withoutAddress(filtered)
        }
        if (kept.isEmpty()) return null
        // Results are separated by one blank line.
        val text = kept.joinToString("\n\n", transform = ObservationRenderer::renderSeed)
        // The size is recomputed from the new text, while the truncation flag carries over
        // unchanged.
        return SeedBlock(text, kept.flatMap { it.admittedLabels }, text.encodeToByteArray().size, truncated, kept)
    }
}
