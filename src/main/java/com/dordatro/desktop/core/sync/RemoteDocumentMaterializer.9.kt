package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class RemoteDocumentMaterializer(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val downloader: BlobDownloader,
    private val persistence: ImportPersistencePort,
    private val chunker: DocumentChunker,
    private val tempDir: Path,
    private val logger: Logger,
) {
    /**
     * Downloads a version's CanonicalSyncFormatV2 and replaces its canonical content,
     * then checks the advisory source revision and records the version's blob ids.
     * A source blob mismatch is only logged.
     */
    private suspend fun refreshCanonical(
        document: DocumentResourceV1,
        version: DocumentVersionResourceV1,
        expectedSourceBlobId: String?,
        envelopeKeyEpoch: KeyEpoch,
    ) {
        val documentId = DocumentId(version.documentId)
        val versionId = DocumentVersionId(version.versionId)
        // A null expected id counts as a mismatch too. Either way the refresh carries on and
        // records version.sourceBlobId below.
        if (expectedSourceBlobId != version.sourceBlobId) {
            logger.warn("remote_version_source_mismatch")
        }
        val stream = SyncStream.Brain(BrainId(document.brainId))
        val epoch = fallbackEpochFor(stream, envelopeKeyEpoch)

        // The temp path is keyed by version id, so refreshes of different versions never share a
        // file.
        val canonicalTemp = tempDir.resolve("${version.versionId}.canonical.part")
        downloader.downloadTo(BlobId(version.canonicalTextBlobId), stream, epoch, ContentRole.CANONICAL_TEXT, canonicalTemp)
        // Reading and parsing the downloaded file blocks, so it runs on the IO dispatcher.
        val canonicalFormat = withContext(ioDispatcher) { canonicalFormatFrom(canonicalTemp) }
        val canonicalDocument = canonicalFormat.toCanonicalDocument()

        val brainId = BrainId(document.brainId)
        val structure = withContext(ioDispatcher) {
            structureFor(canonicalDocument, brainId, documentId, versionId)
        }
        // The drafts are kept because they are needed again to build the chunk links.
        val drafts = withContext(ioDispatcher) { chunker.chunk(canonicalDocument) }
        val chunks = chunksFrom(drafts, documentId, versionId, brainId)
        persistence.replaceCanonicalContent(
            versionId,
            canonicalFormat.canonicalText(),
            canonicalDocument,
            chunks,
            structure,
            StructureBuilder.chunkLinks(structure, chunks, drafts),
        )
        // This runs after the canonical content is already replaced, so a failure here leaves new
        // content without updated blob ids.
        withContext(ioDispatcher) { verifyAdvisoryRevision(versionId, version.sourceRevisionId) }
        // Blob ids are written only after the content replacement and the revision check finish.
        // If the download, parse, persist or check throws, the previously recorded ids stay in
        // place.
        withContext(ioDispatcher) {
            database.documentQueries.setVersionBlobIds(
                version.sourceBlobId,
                version.canonicalTextBlobId,
                version.versionId,
            )
        }
        logger.info("remote_version_canonical_refreshed", "blocks" to canonicalDocument.blocks.size)
    }

}
