package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * The retrieval authority a resolution must still match: the epoch, the manifest,
 * and the set of revisions (by version) currently in force.
 */
data class AuthorityState(
    val epoch: Long,
    val manifestHash: String,
    val revisions: Map<DocumentVersionId, String>,
)
