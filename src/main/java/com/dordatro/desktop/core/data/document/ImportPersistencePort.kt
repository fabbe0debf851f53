/*
 * Defines the storage operations an import uses. They create a document in the importing state,
 * persist a version's canonical text, chunks and structure, then mark the document ready, failed
 * or revived. They also read back versions, chunks and canonical content. Several members have
 * default bodies that call error(), so an implementation that does not override them throws
 * IllegalStateException when they are called. recordOriginalModifiedAt instead defaults to doing
 * nothing. The two non-suspend members work inside a transaction the caller has already opened
 * rather than starting their own.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import java.time.Instant

interface ImportPersistencePort {

    suspend fun createImportingDocument(document: Document)

    suspend fun markImporting(id: DocumentId)

    suspend fun persistCanonicalContent(
        version: DocumentVersion,
        canonicalText: String,
        canonical: CanonicalDocument,
        chunks: List<DocumentChunk>,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
    )

    suspend fun persistStructureForExistingVersion(
        versionId: DocumentVersionId,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
    ): Boolean

    suspend fun markReadyVerified(id: DocumentId, versionId: DocumentVersionId, embeddingModelId: String)

    /**
     * Unless overridden, this throws IllegalStateException. Call it only on implementations known
     * to support it.
     */
    suspend fun replaceCanonicalContent(
        versionId: DocumentVersionId,
        canonicalText: String,
        canonical: CanonicalDocument,
        chunks: List<DocumentChunk>,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
    ): Unit = error("canonical replacement is unsupported")

    /**
     * Unless overridden, this throws IllegalStateException, the same as replaceCanonicalContent.
     */
    suspend fun republishCanonicalText(
        id: DocumentId,
        versionId: DocumentVersionId,
        embeddingModelId: String,
    ): Unit = error("canonical republication is unsupported")

    suspend fun discardVersion(versionId: DocumentVersionId)

    /**
     * By default this is a no-op, so an implementation without storage for modification times
     * silently drops the value.
     */
    suspend fun recordOriginalModifiedAt(versionId: DocumentVersionId, modifiedAt: Instant) = Unit

    /**
     * Persists staged remote content inside the caller's current transaction.
     */
    fun persistRemoteStagedInCurrentTransaction(
        document: Document,
        version: DocumentVersion,
        canonicalText: String,
        canonical: CanonicalDocument,
        chunks: List<DocumentChunk>,
        structure: VersionStructure,
        chunkLinks: List<ChunkUnitLink>,
        sourceBlobId: BlobId,
        canonicalTextBlobId: BlobId,
    ): Boolean = error("atomic remote staging is unsupported")

    /**
     * Not suspend, so it can run inside the caller's transaction block. Unless overridden, it
     * throws IllegalStateException.
     */
    fun markRemoteReadyInCurrentTransaction(id: DocumentId, versionId: DocumentVersionId, embeddingModelId: String): Unit =
        error("atomic remote READY is unsupported")

    suspend fun markReadyRemote(id: DocumentId, versionId: DocumentVersionId, embeddingModelId: String)

    suspend fun markFailed(id: DocumentId, failureCode: String)

    suspend fun reviveMissing(id: DocumentId)

    suspend fun listVersions(id: DocumentId): List<DocumentVersion>

    suspend fun getVersion(versionId: DocumentVersionId): DocumentVersion?

    suspend fun getCanonicalDocument(versionId: DocumentVersionId): CanonicalDocument?

    suspend fun listVersionsNeedingStructureUpgrade(): List<DocumentVersionId>

    suspend fun getChunks(versionId: DocumentVersionId): List<DocumentChunk>

    suspend fun getCanonicalText(versionId: DocumentVersionId): String?

    /**
     * Marks interrupted imports as failed.
     * @return the number of imports marked.
     */
    suspend fun markInterruptedImportsFailed(): Int
}
