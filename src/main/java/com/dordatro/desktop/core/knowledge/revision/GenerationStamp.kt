package com.dordatro.desktop.core.knowledge.revision

/**
 * `(documentVersionId, capability) -> generation` — the staleness latch. `ready` tells whether
 * the artifact for that pair can be used yet, so a verifier can distinguish "changed" from
 * "not derivable yet".
 */
data class GenerationStamp(
    val generation: Long,
    val ready: Boolean,
)
