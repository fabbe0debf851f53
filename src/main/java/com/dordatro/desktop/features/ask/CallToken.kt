package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.DocumentId

/** One tool call in the activity view, in call order. */
data class CallToken(
    val ordinal: Int,
    val kind: TokenKind,
    val displayName: String,
    val file: String?,
    val atMillis: Long,
    val done: Boolean,
    /** The document ids this single call asked for. */
    val targets: List<DocumentId> = emptyList(),
)
