/*
 * Immutable record of one piece of text taken from a specific document version, tied to that
 * document and its brain.
 */
package com.dordatro.desktop.core.domain.document

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * The chunk spans from startAnchor to endAnchor, and characterCount is its own field, so nothing
 * here ties it to text.length.
 */
data class DocumentChunk(
    val id: DocumentChunkId,
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
    val brainId: BrainId,
    val chunkIndex: Int,
    val text: String,
    val headingPath: List<String>,
    val startAnchor: SourceAnchor,
    val endAnchor: SourceAnchor,
    val characterCount: Int,
)
