package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** The source a context item cites: document + captured version + span. */
data class CitationSource(
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
    val documentDisplayName: String,
    val range: SourceRange,
)
