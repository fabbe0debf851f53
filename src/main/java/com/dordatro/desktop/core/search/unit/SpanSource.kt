package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId

/** Source of a span: a document chunk or a version summary. */
sealed interface SpanSource {
    /**
     * Both variants carry versionId, so every span maps to one document version.
     */
    data class Chunk(
        val chunkId: DocumentChunkId,
        val versionId: DocumentVersionId,
        val text: String,
    ) : SpanSource

    /**
     * Points back at the summarized units instead of holding text.
     */
    data class Summary(
        val versionId: DocumentVersionId,
        val sourceUnitIds: List<UnitId>,
    ) : SpanSource
}
