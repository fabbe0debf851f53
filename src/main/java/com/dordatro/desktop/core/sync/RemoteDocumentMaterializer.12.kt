package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.HybridLogicalClock
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.nio.file.Path
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

public class RemoteDocumentMaterializer(
    internal val database: WorkspaceDatabase,
    globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val downloader: BlobDownloader,
    private val fileStore: ImportedFileStore,
    private val persistence: ImportPersistencePort,
    private val chunker: DocumentChunker,
    private val indexers: DocumentIndexers,
    private val tempDir: Path,
    private val clock: Clock,
    private val logger: Logger,
    activity: RemoteDocumentActivity,
    onCanonicalRefreshed: suspend (String) -> Unit,
    onArrived: suspend (String) -> Unit,
) {
    private fun verifyAdvisoryRevision(versionId: String, advisory: String?) {
        // Without an advisory revision there is nothing to compare, so the check is skipped.
        if (advisory == null) return
        val local = database.documentQueries.selectSourceRevisionForVersion(versionId)
            .executeAsOneOrNull()?.source_revision_id
        // A missing local row yields null, which never equals a non-null advisory, so an unknown
        // version also fails as ENVELOPE_INVALID.
        if (local != advisory) throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "source revision mismatch")
    }

    /**
     * The epoch in the envelope wins. Only when it is absent does the stream's current key epoch
     * apply. If neither exists, the document cannot be keyed and KEY_WRAP_MISSING is thrown.
     */
    private fun fallbackEpochFor(stream: SyncStream, envelopeEpoch: KeyEpoch?): Long =
        envelopeEpoch?.value
            ?: (keyManager.currentEpoch(stream)
                ?: throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "no key for document stream")).value

    /**
     * Creates the document row in `Importing` status through [ImportPersistencePort]
     * unless a row with [documentId] already exists.
     */
    private suspend fun ensureDocumentRow(metadata: DocumentResourceV1, documentId: String) {
        val known = withContext(ioDispatcher) {
            database.documentQueries.selectDocumentById(documentId).executeAsOneOrNull() != null
        }
        // An existing row is left as it is. Only the first arrival creates it, with createdAt from
        // the remote metadata and updatedAt from the local clock.
        if (known) return
        persistence.createImportingDocument(
            Document(
                id = documentId,
                brainId = BrainId(metadata.brainId),
                displayName = metadata.displayName,
                mediaType = metadata.mediaType,
                originalExtension = metadata.originalExtension,
                currentVersionId = null,
                status = DocumentStatus.Importing,
                createdAt = Instant.ofEpochMilli(metadata.createdAtEpochMillis),
                updatedAt = clock.instant(),
                tombstonedAt = null,
            ),
        )
    }

    internal fun hlcOf(wallMillis: Long, logical: Long, deviceId: String): HybridLogicalClock =
        HybridLogicalClock(wallMillis, logical, DeviceId(deviceId))

    private suspend fun consume(envelopes: List<Parked>) {
        // The write lock is taken before switching to the IO dispatcher, so the whole batch is
        // consumed under one lock hold.
        writeLock.withWriteLock {
            withContext(ioDispatcher) { consumeEnvelopes(envelopes) }
        }
    }

    public sealed interface Outcome {
        public data object Idle : Outcome
        public data class Materialized(val documents: Int) : Outcome
        public data class Failed(val code: SyncErrorCode) : Outcome
    }

    private companion object {
        /**
         * Unknown keys are ignored, so extra fields in a resource payload do not make decoding
         * fail.
         */
        val json: Json = Json { ignoreUnknownKeys = true }
        val SKIP_DOCUMENT_CODES = emptySet<SyncErrorCode>()
    }

    /**
     * Keeps each envelope's server sequence next to its plaintext so a batch can be consumed
     * together.
     */
    private class Parked(
        val serverSeq: Long,
        val envelope: ClientEnvelopeV1,
        val plaintext: ByteArray,
    )
}
