package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock

class RemoteDocumentMaterializer(
    internal val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val downloader: BlobDownloader,
    internal val fileStore: ImportedFileStore,
    private val persistence: ImportPersistencePort,
    private val chunker: DocumentChunker,
    private val indexers: DocumentIndexers,
    private val tempDir: Path,
    private val clock: Clock,
    private val logger: Logger,
    private val activity: RemoteDocumentActivity = RemoteDocumentActivity(),
    private val onCanonicalRefreshed: suspend (DocumentVersionId) -> Unit = {},
    private val onArrived: suspend (DocumentVersionId) -> Unit = {},
) {
    // Unknown keys in payloads are ignored. With explicitNulls off, null properties are left out
    // when encoding.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val codec = AesGcmCodec()

    internal suspend fun stageSnapshotDocument(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        batchId: String,
    ): SnapshotDocumentStage {
        val stageRoot = withContext(ioDispatcher) {
            // createDirectories does not fail if the batch directory already exists, so several
            // documents can share it.
            Files.createDirectories(tempDir.resolve("snapshot-stage").resolve(batchId))
        }
        // File names come from the version id, so different versions in one batch never collide.
        // Staging the same version twice in one batch reuses the same paths.
        val stagedSource = stageRoot.resolve("${dto.versionId}.source")
        val canonicalTemp = stageRoot.resolve("${dto.versionId}.canonical")
        // On success the staged files are kept for the returned stage; they are deleted only when
        // staging fails.
        return try {
            stageSnapshotDocumentUnsafe(metadata, dto, stagedSource, canonicalTemp)
        } catch (error: Exception) {
            // Staged files are removed even when the calling coroutine is cancelled.
            withContext(NonCancellable + ioDispatcher) {
                // deleteIfExists is used because the failure may come before either file was
                // written. The batch directory itself is left in place.
                Files.deleteIfExists(stagedSource)
                Files.deleteIfExists(canonicalTemp)
            }
            // The original exception is rethrown after cleanup. Because a CancellationException is
            // also an Exception, cancellation still reaches the caller.
            throw error
        }
    }

    private companion object {
        val SKIP_DOCUMENT_CODES = setOf(
            SyncErrorCode.DECRYPT_FAILED,
            SyncErrorCode.ENVELOPE_INVALID,
            SyncErrorCode.ENVELOPE_SIGNATURE_INVALID,
            SyncErrorCode.KEY_WRAP_MISSING,
        )

        @Deprecated("")
        const val REASON_BLOB = "BLOB_DEPENDENCY"
    }
}
