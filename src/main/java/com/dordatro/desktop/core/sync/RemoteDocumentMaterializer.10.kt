package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.ingestion.ChunkDraft
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Materialises remote document events into local state.
 */
@StabilityInferred(parameters = 0)
class RemoteDocumentMaterializer(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    /**
     * An envelope held back for later materialisation, together with its server
     * sequence number and decrypted [plaintext].
     */
    private class Parked(
        val serverSeq: Long,
        val envelope: ClientEnvelopeV1,
        val plaintext: ByteArray,
    )

    /**
     * Turns chunk drafts into chunks of the given document version, each with a
     * fresh random chunk id.
     */
    private fun chunksFrom(
        drafts: List<ChunkDraft>,
        documentId: String,
        versionId: String,
        brainId: String,
    ): List<DocumentChunk> = drafts.map { draft ->
        DocumentChunk(
            DocumentChunkId.random(),
            documentId,
            versionId,
            brainId,
            draft.chunkIndex,
            draft.text,
            draft.headingPath,
            draft.startAnchor,
            draft.endAnchor,
            draft.characterCount,
            null,
        )
    }

    /**
     * Resolves the document metadata for a version: decoded from the parked envelope
     * when there is one, otherwise rebuilt from the local document row. Returns null
     * when no such document exists locally.
     */
    private suspend fun documentMetadata(
        dto: DocumentVersionResourceV1,
        parked: Parked?,
    ): DocumentResourceV1? {
        // A parked envelope takes precedence: the local row is never queried when one is present.
        if (parked != null) {
            // Here every field, including the version id, comes from the envelope plaintext; dto
            // is not consulted.
            return DocumentResourceV1.decode(parked.plaintext)
        }
        // The lookup runs on ioDispatcher so the database read stays off the caller's dispatcher.
        val row = withContext(ioDispatcher) {
            database.documentQueries.selectDocumentById(dto.documentId).executeAsOneOrNull()
        } ?: run {
            logger.warn("remote_version_without_document")
            // This return exits documentMetadata itself, not just the run block, so a version with
            // no local document row yields null after a single warning.
            return null
        }
        // The version id comes from dto, not the row, so the rebuilt metadata names this incoming
        // version; created_at is converted to epoch milliseconds.
        return DocumentResourceV1(
            row.id,
            row.brain_id,
            row.display_name,
            row.media_type,
            row.original_extension,
            dto.versionId,
            row.created_at.toEpochMilli(),
        )
    }
}
