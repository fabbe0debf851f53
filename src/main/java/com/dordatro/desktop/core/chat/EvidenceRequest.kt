package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.DocumentPreference

/** Input for building an evidence pack for one chat turn. */
data class EvidenceRequest(
    val scope: BrainScope,
    val question: String,
    val previousCitedDocumentIds: List<DocumentId> = emptyList(),
    val directive: RetrievalDirective? = null,
    /** Restricts retrieval to these documents; `null` → no restriction. */
    val restrictTo: Set<DocumentId>? = null,
    /** Document preference for the ranking; `null` → no preference. */
    val preference: DocumentPreference? = null,
)
