package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class RemoteDocumentMaterializer(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val downloader: BlobDownloader,
    private val fileStore: ImportedFileStore,
    private val persistence: ImportPersistencePort,
    private val chunker: DocumentChunker,
    private val tempDir: Path,
) {
    /**
     * Downloads one remote version's source and canonical-text blobs, checks the source hash, then
     * stores the canonical content, chunks and structure locally. Any exception before the last
     * step leaves no blob ids recorded for the version.
     */
    private suspend fun downloadAndPersist(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        fallbackEpoch: KeyEpoch,
    ) {
        val documentId = DocumentId(dto.documentId)
        val versionId = DocumentVersionId(dto.versionId)
        val stream = SyncStream.Brain(BrainId(metadata.brainId))
        val epoch = fallbackEpochFor(stream, fallbackEpoch)
        // Runs before any blob is fetched, so the document row exists before its version is
        // persisted.
        ensureDocumentRow(metadata, documentId)

        // 1. Stream the encrypted source blob into the workspace file store.
        val relativePath = fileStore.sourceRelativePath(documentId, versionId, metadata.originalExtension)
        // The temp name is keyed by version id, so different versions never share a partial file.
        val sourceTemp = tempDir.resolve("${dto.versionId}.source.part")
        downloader.downloadTo(BlobId(dto.sourceBlobId), stream, epoch, ContentRole.ORIGINAL_SOURCE, sourceTemp)
        withContext(ioDispatcher) { fileStore.copyIntoStore(sourceTemp, relativePath) }
        // The temp file is dropped once copied, so the hash below is read from the stored copy.
        withContext(ioDispatcher) { removeSourceTemp(sourceTemp) }

        val actualSha = withContext(ioDispatcher) { fileStore.sha256(relativePath) }
        // A mismatch stops the sync before the canonical blob is fetched or anything is written to
        // the database.
        if (actualSha != dto.contentSha256) {
            throw SyncException(SyncErrorCode.DECRYPT_FAILED, "source content hash mismatch")
        }

        // 2. Stream the canonical-text blob and deserialize it.
        val canonicalTemp = tempDir.resolve("${dto.versionId}.canonical.part")
        downloader.downloadTo(BlobId(dto.canonicalTextBlobId), stream, epoch, ContentRole.CANONICAL_TEXT, canonicalTemp)
        val format = withContext(ioDispatcher) { canonicalFormat(canonicalTemp) }
        val canonical = format.toCanonicalDocument()
        val brainId = BrainId(metadata.brainId)
        val structure = withContext(ioDispatcher) { versionStructure(canonical, brainId, documentId, versionId) }
        val drafts = withContext(ioDispatcher) { chunker.chunk(canonical) }
        val chunks = chunksFrom(drafts, documentId, versionId, brainId)

        // 3. Persist locally, pinned to the local attachment path.
        val version = DocumentVersion(
            id = versionId,
            documentId = documentId,
            contentSha256 = dto.contentSha256,
            fileSizeBytes = dto.fileSizeBytes,
            attachmentLocalPath = relativePath,
            extractorId = dto.extractorId,
            extractorVersion = dto.extractorVersion,
            createdAtEpochMillis = Instant.ofEpochMilli(dto.createdAtEpochMillis),
            versionNumber = 2,
        )
        // The version points at the store path whose hash was just checked against contentSha256.
        persistence.persistCanonicalContent(
            version = version,
            canonicalText = format.canonicalText(),
            document = canonical,
            chunks = chunks,
            structure = structure,
            links = StructureBuilder.chunkLinks(structure, chunks, drafts),
        )

        // 4. Record the source and canonical blob ids for this version.
        withContext(ioDispatcher) {
            // Runs only after persistCanonicalContent returns; if that throws, the version keeps
            // no blob ids.
            database.documentQueries.setVersionBlobIds(
                source_blob_id = dto.sourceBlobId,
                canonical_text_blob_id = dto.canonicalTextBlobId,
                id = dto.versionId,
            )
        }
    }

}
