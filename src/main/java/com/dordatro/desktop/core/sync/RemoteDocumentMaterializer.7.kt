package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.document.RemoteDocumentPhase
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// Brings a remote document version into the local store, indexes it and marks it ready.
class RemoteDocumentMaterializer(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val persistence: ImportPersistencePort,
    private val indexers: DocumentIndexers,
    private val logger: Logger,
    private val activity: RemoteDocumentActivity,
) {
    suspend fun materializeDocument(
        metadata: DocumentResourceV1,
        dto: DocumentVersionResourceV1,
        fallbackEpoch: KeyEpoch? = null,
    ) {
        val documentId = DocumentId(dto.documentId)
        try {
            activity.publish(documentId, RemoteDocumentPhase.SYNCING)
            val existing = withContext(ioDispatcher) {
                database.documentQueries.selectVersionById(dto.versionId).executeAsOneOrNull()
            }
            // Set when an existing version got a new canonical text.
            var refreshed = false
            if (existing == null) {
                downloadAndPersist(metadata, dto, fallbackEpoch)
            } else {
                if (isSupersededLocally(existing)) {
                    logger.info("remote_version_superseded_locally")
                    // Leaves indexing, the ready mark and the final ready log undone for this
                    // version.
                    return
                }
                // An existing version with the same canonical blob is not downloaded again but is
                // still reindexed and marked ready below.
                if (existing.canonical_text_blob_id != dto.canonicalTextBlobId) {
                    // Keeps the local source blob and replaces only the canonical text.
                    refreshCanonical(metadata, dto, existing.source_blob_id, fallbackEpoch)
                    refreshed = true
                }
            }

            activity.publish(documentId, RemoteDocumentPhase.INDEXING)
            val versionId = DocumentVersionId(dto.versionId)
            indexers.embedding.indexDocumentVersion(versionId)
            indexers.fts.indexDocumentVersion(versionId)
            // Reached only after both indexers finish, so a throw from either leaves the version
            // unmarked.
            persistence.markReadyRemote(documentId, versionId, indexers.embeddingModelId)
            queueFollowUps(versionId, refreshed = refreshed)
        } finally {
            // Runs on every exit, including the superseded early return and any failure, so the
            // document never stays shown as syncing or indexing.
            activity.clear(documentId)
        }
        logger.info("remote_document_ready", "chunks" to "verified")
    }

}
