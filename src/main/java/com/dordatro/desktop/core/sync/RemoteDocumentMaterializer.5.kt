package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class RemoteDocumentMaterializer(
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    /** Runs one materialization pass over parked `BLOB_DEPENDENCY` envelopes. */
    suspend fun materializeOnce(): Outcome {
        val mode = withContext(ioDispatcher) {
            SyncMode.fromStorage(globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()?.mode)
        }
        // Any mode other than ENABLED, including a workspace with no stored profile, leaves parked
        // envelopes untouched.
        if (mode != SyncMode.ENABLED) return Outcome.Idle

        val parked = withContext(ioDispatcher) {
            queries.selectPendingEnvelopes().executeAsList()
                .filter { it.reason == "BLOB_DEPENDENCY" }
        }
        if (parked.isEmpty()) return Outcome.Idle

        // Decrypt every parked envelope once; rows that cannot be decrypted are skipped here.
        val decoded = parked.mapNotNull { row -> decryptParked(row.server_seq, row.envelope_json) }
        // If two parked DOCUMENT envelopes share a documentId, the one later in the list wins.
        val documentEnvelopes = decoded
            .filter { it.envelope.entityType == SyncEntityType.DOCUMENT }
            .associateBy { DocumentResourceV1.decode(it.plaintext).documentId }
        val versionEnvelopes = decoded.filter { it.envelope.entityType == SyncEntityType.DOCUMENT_VERSION }

        var materialized = 0
        var skipped = 0
        try {
            versionEnvelopes.forEach { version ->
                val versionDto = DocumentVersionResourceV1.decode(version.plaintext)
                try {
                    // The lookup is null when the version's document has no parked envelope in
                    // this batch.
                    if (materializeVersion(versionDto, documentEnvelopes[versionDto.documentId], version)) {
                        materialized++
                    }
                } catch (ex: SyncException) {
                    if (ex.code in SKIP_DOCUMENT_CODES) {
                        // Skip a single problematic document instead of failing the whole pass.
                        logger.warn(
                            "remote_document_skipped",
                            "code" to ex.code.name,
                            "versionId" to versionDto.versionId,
                        )
                        skipped++
                    } else {
                        logger.warn("remote_document_failed", "code" to ex.code.name)
                        // This returns from materializeOnce itself, so the remaining versions are
                        // not attempted. Versions already materialized in this pass stay applied,
                        // but the pass reports only the failure code.
                        return Outcome.Failed(ex.code)
                    }
                } catch (ex: IllegalArgumentException) {
                    logger.warn(
                        "remote_document_skipped",
                        "code" to "ENVELOPE_INVALID",
                        "cause" to ex.javaClass.simpleName,
                        "versionId" to versionDto.versionId,
                    )
                    skipped++
                }
            }
            if (skipped > 0) {
                logger.info(
                    "remote_documents_skipped",
                    "count" to skipped,
                    "materialized" to materialized,
                )
            }
        } catch (ex: DocumentException) {
            logger.warn("remote_document_failed", "documentError" to ex.error.code)
            // Only EmbeddingModelUnavailable keeps a specific code. Every other DocumentError is
            // reported as UNKNOWN.
            val code = if (ex.error == DocumentError.EmbeddingModelUnavailable) {
                SyncErrorCode.EMBEDDING_MODEL_UNAVAILABLE
            } else {
                SyncErrorCode.UNKNOWN
            }
            return Outcome.Failed(code)
        }
        // A pass where every version was skipped still reports Idle.
        return if (materialized == 0) Outcome.Idle else Outcome.Materialized(materialized)
    }

    /**
     * A decrypted parked row, keeping its server sequence next to the decoded envelope.
     */
    private class Parked(
        val serverSeq: Long,
        val envelope: ClientEnvelopeV1,
        val plaintext: ByteArray,
    )

    private companion object {
        /** Skip-and-continue failures; any other code fails the pass. */
        val SKIP_DOCUMENT_CODES: Set<SyncErrorCode> = emptySet()
    }
}
