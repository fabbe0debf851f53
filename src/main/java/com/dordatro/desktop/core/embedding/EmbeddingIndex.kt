package com.dordatro.desktop.core.embedding

import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Vector-index contract backing semantic recall. Keyed by chunk id, so it needs
 * no knowledge of relational chunk rows.
 */
interface EmbeddingIndex {
    /** Embeds [chunks] ahead of persistence; unsupported unless overridden. */
    suspend fun prepareChunks(chunks: List<DocumentChunk>): List<PreparedChunkEmbedding> =
        error("atomic embedding preparation is unsupported")

    /** Writes prepared vectors inside the caller transaction; unsupported unless overridden. */
    fun persistPreparedInCurrentTransaction(prepared: List<PreparedChunkEmbedding>) {
        // Default throws IllegalStateException. Implementations that support atomic writes
        // override both this and prepareChunks. Embedding is suspendable and runs before the
        // transaction, while this write is blocking and runs inside it.
        error("atomic embedding persistence is unsupported")
    }

    /** Indexes every chunk of [versionId]. */
    suspend fun indexDocumentVersion(versionId: DocumentVersionId)

    /** Drops every vector belonging to [documentId]. */
    suspend fun removeDocument(documentId: DocumentId)

    /** Drops every vector belonging to one [versionId]. */
    suspend fun removeVersion(versionId: DocumentVersionId)

    /** Re-indexes every chunk in [brainId]. */
    suspend fun rebuildBrain(brainId: BrainId)
}
