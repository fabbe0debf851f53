package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Identifies a territory by document version, source revision and region.
 */
data class DenominatorKey(
    val versionId: DocumentVersionId,
    val sourceRevisionId: String,
    val region: String,
)
