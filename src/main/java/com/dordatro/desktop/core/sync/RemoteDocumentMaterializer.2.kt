package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1

import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Instant

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Turns remote document and version resources into a local staged document, version, chunks and
 * embeddings.
 */
internal class RemoteDocumentMaterializer(
    private val fileStore: ImportedFileStore,
    private val chunker: DocumentChunker,
    private val ioDispatcher: CoroutineDispatcher,
    private val indexers: DocumentIndexers,
    private val clock: Clock,
    private val downloader: BlobDownloader,
) {
    // Downloads the source and canonical text blobs of a snapshot version, verifies the
    // source against its recorded hash and size, then chunks, structures and embeds it.
    private suspend fun stageSnapshotDocumentUnsafe(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        stagedSource: Path,
        canonicalTemp: Path,
    ): SnapshotDocumentStage {
        val documentId = DocumentId(dto.documentId)
        val versionId = DocumentVersionId(dto.versionId)
        val stream = SyncStream.Brain(BrainId(metadata.brainId))
        // The same epoch is passed to both blob downloads.
        val epoch = fallbackEpochFor(stream, null)
        downloader.downloadTo(
            BlobId(dto.sourceBlobId),
            stream,
            epoch,
            ContentRole.ORIGINAL_SOURCE,
            stagedSource,
        )
        // The digest is lowercased before comparing, so the recorded hash only matches if it is
        // lowercase hex.
        val actualHash = withContext(ioDispatcher) { sha256(stagedSource).value.lowercase() }
        // A mismatch in either the hash or the byte count aborts staging before the canonical text
        // is fetched, and it is reported under the DECRYPT_FAILED code.
        if (actualHash != dto.contentSha256 || Files.size(stagedSource) != dto.fileSizeBytes) {
            throw SyncException(SyncErrorCode.DECRYPT_FAILED, "staged source integrity mismatch")
        }
        // The canonical text is downloaded only after the source has passed verification.
        downloader.downloadTo(
            BlobId(dto.canonicalTextBlobId),
            stream,
            epoch,
            ContentRole.CANONICAL_TEXT,
            canonicalTemp,
        )
        val format = withContext(ioDispatcher) {
            CanonicalSyncFormatV2.decode(Files.readString(canonicalTemp))
        }
        // The decoded format already holds the text, so the temp file is removed before chunking.
        // A decode failure throws first and skips this delete.
        withContext(ioDispatcher) { Files.deleteIfExists(canonicalTemp) }
        val canonical = format.toCanonicalDocument()
        val drafts = withContext(ioDispatcher) { chunker.chunk(canonical) }
        // Every chunk gets a fresh random id, so staging the same version twice yields different
        // chunk ids. The draft order is kept, which lets chunkLinks pair chunks with drafts by
        // position.
        val chunks = drafts.map { draft ->
            DocumentChunk(
                id = DocumentChunkId.random(),
                documentId = documentId,
                versionId = versionId,
                brainId = BrainId(metadata.brainId),
                chunkIndex = draft.chunkIndex,
                text = draft.text,
                headingPath = draft.headingPath,
                startAnchor = draft.startAnchor,
                endAnchor = draft.endAnchor,
                characterCount = draft.characterCount,
            )
        }
        val structure = withContext(ioDispatcher) {
            StructureBuilder.build(
                canonical,
                metadata,
                documentId,
                versionId,
            )
        }
        val sourceRelativePath = fileStore.sourceRelativePath(
            documentId,
            versionId,
            metadata.originalExtension,
        )
        val embeddings = indexers.embedding.prepareChunks(chunks)
        // The document is staged with no current version and Importing status. createdAt comes
        // from remote metadata, while updatedAt is the local clock time.
        return SnapshotDocumentStage(
            document = Document(
                id = documentId,
                brainId = BrainId(metadata.brainId),
                displayName = metadata.displayName,
                mediaType = metadata.mediaType,
                originalExtension = metadata.originalExtension,
                currentVersionId = null,
                status = DocumentStatus.Importing,
                createdAt = Instant.ofEpochMilli(metadata.createdAtEpochMillis),
                updatedAt = clock.instant(),
            ),
            version = DocumentVersion(
                id = versionId,
                documentId = documentId,
                contentSha256 = dto.contentSha256,
                fileSizeBytes = dto.fileSizeBytes,
                sourcePath = sourceRelativePath,
                extractorId = dto.extractorId,
                extractorVersion = dto.extractorVersion,
                createdAt = Instant.ofEpochMilli(dto.createdAtEpochMillis),
                parserVersion = 2,
            ),
            documentMarkdown = format.canonicalText(),
            canonicalDocument = canonical,
            chunks = chunks,
            structure = structure,
            chunkLinks = StructureBuilder.chunkLinks(structure, chunks, drafts),
            prepared = embeddings,
            sourceBlobId = BlobId(dto.sourceBlobId),
            canonicalTextBlobId = BlobId(dto.canonicalTextBlobId),
            sourcePath = stagedSource,
            sourceRelativePath = sourceRelativePath,
            sourceRevisionFingerprint = dto.sourceRevisionId,
        )
    }

}
