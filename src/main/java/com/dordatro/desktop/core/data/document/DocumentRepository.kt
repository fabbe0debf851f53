package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import kotlinx.coroutines.flow.Flow

/**
 * Implementers may rely on the defaults for findReadyOrMissingByHash, languageMix and
 * versionLanguages; the other members have no default.
 */
interface DocumentRepository {
    fun observeDocuments(brainId: BrainId): Flow<List<Document>>
    fun observeDocumentEntries(brainId: BrainId): Flow<List<DocumentListEntry>>
    /**
     * Emits no "unknown" state of its own; observeDocumentCountsByBrainOrUnknown prefixes a null
     * for that.
     */
    fun observeDocumentCountsByBrain(): Flow<Map<BrainId, BrainDocumentCounts>>

    suspend fun getDocument(id: DocumentId): Document?
    suspend fun originUri(id: DocumentId): String?

    suspend fun findReadyByHash(brainId: BrainId, sha256: String): Document?

    /**
     * By default the same as [findReadyByHash]; implementers may also return documents
     * marked missing.
     */
    suspend fun findReadyOrMissingByHash(brainId: BrainId, sha256: String): Document? =
        findReadyByHash(brainId, sha256)

    suspend fun deleteDocument(id: DocumentId)

    /** Detected-language mix (language → count) over documents in [brainIds]; empty by default. */
    suspend fun languageMix(brainIds: List<BrainId>): Map<String, Int> = emptyMap()

    /** Detected language per version (absent = untagged); empty by default. */
    suspend fun versionLanguages(versionIds: List<DocumentVersionId>): Map<DocumentVersionId, String> = emptyMap()
}
