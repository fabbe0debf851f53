/*
 * Declares the upkeep of the BM25 chunk index. One blocking call joins a transaction the caller
 * already holds. Suspending calls index a version, drop a document's or a version's entries, or
 * rebuild one brain's index.
 */
package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** Maintenance hooks for the chunk full-text (BM25) index. */
interface FtsIndex {
    /** Indexes already-persisted [chunks] inside the caller's open transaction. */
    fun persistChunksInCurrentTransaction(chunks: List<DocumentChunk>)

    suspend fun indexDocumentVersion(versionId: DocumentVersionId)

    suspend fun removeDocument(documentId: DocumentId)

    suspend fun removeVersion(versionId: DocumentVersionId)

    suspend fun rebuildBrain(brainId: BrainId)
}
