package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.embedding.PreparedChunkEmbedding
import java.nio.file.Path

/**
 * Both dependencies have defaults, so a no-argument instance is valid; the search rebuilder may be
 * null.
 */
class RemoteDocumentMaterializer(
    private val modelVersionCodec: KnowledgePersistenceCodec = KnowledgePersistenceCodec(),
    private val storageSearchRebuilder: RemoteMaterializerSearchRebuilder? = null,
) {
    /**
     * Data class equality covers all three fields, so entries for one version that differ only in
     * path stay distinct.
     */
    private data class PromotionJournalEntry(
        val documentId: DocumentId,
        val versionId: DocumentVersionId,
        val relativePath: String,
    )

    /**
     * Equality compares every field, including list contents and the staged path; the source
     * revision id may be null.
     */
    data class SnapshotDocumentStage(
        val document: Document,
        val version: DocumentVersion,
        val canonicalText: String,
        val canonical: CanonicalDocument,
        val chunks: List<DocumentChunk>,
        val structure: VersionStructure,
        val chunkLinks: List<ChunkUnitLink>,
        val embeddings: List<PreparedChunkEmbedding>,
        val sourceBlobId: BlobId,
        val canonicalTextBlobId: BlobId,
        val stagedSource: Path,
        val importedRelativePath: String,
        val advisorySourceRevisionId: String?,
    )

}
