package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Pins one reference by kind and id; version and revision ids may be absent.
 */
data class ClarificationChoice(
    val choiceId: String,
    val referenceKind: String,
    val referenceId: String,
    /** The document version the pinned id scopes to, if any. */
    val documentVersionId: DocumentVersionId?,
    val sourceRevisionId: String?,
    val alias: String,
    val displaySnapshot: String,
)
