package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.assemble.SourceRange

/**
 * One search result.
 */
data class SearchHit(
    val chunkId: DocumentChunkId,
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
    val documentDisplayName: String,
    val chunkIndex: Int,
    val text: String,
    val snippet: String,
    val rank: Int,
    val relevance: SearchRelevance,
    val sourceRange: SourceRange,
)
