package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot

/**
 * Preconditions carried by an append of an assistant completion: the epoch,
 * manifest and generations the assembled turn was read under.
 */
data class CompletionPreconditions(
    /** The epoch the assembled snapshot was read under. */
    val epoch: Long,
    /** The decoded manifest of that snapshot. */
    val manifest: SourceManifest,
    /** The decoded generations the assembled turn read, if any. */
    val generations: MaterializationSnapshot? = null,
    /** The request fingerprint chosen for this turn, if any. */
    val requestFingerprint: String? = null,
)
