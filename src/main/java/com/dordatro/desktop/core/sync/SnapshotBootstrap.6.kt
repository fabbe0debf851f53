package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.getWireStreamId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV2
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV1
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV1
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2
import com.dordatro.desktop.core.sync.dto.PiiDictionaryEntryResourceV1
import com.dordatro.desktop.core.sync.dto.SUPPORTED_CHAT_RESOURCE_VERSIONS
import com.dordatro.desktop.core.sync.dto.SUPPORTED_SCOPE_KINDS
import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.time.Instant

/**
 * Applies decoded sync snapshot resources (brains, PII entries, threads, turns
 * and messages) to the workspace database, and decodes versioned chat payloads.
 */
class SnapshotBootstrap internal constructor(
    private val queries: WorkspaceSyncQueries,
    private val database: WorkspaceDatabase,
    private val envelopes: SyncEnvelopeCodec,
    private val documents: RemoteDocumentMaterializer,
    private val clock: Clock,
    private val ryowa: RyowaConsistency,
    private val logger: Logger,
) {
    /**
     * Checks a staged document against rows already stored before anything is written, and throws
     * IllegalArgumentException through require on any mismatch. A document id or version id that
     * is already present must carry exactly the same identity fields as the stage.
     */
    private fun preflightDocumentCollision(
        stage: RemoteDocumentMaterializer.SnapshotDocumentStage,
        destinationExists: Boolean,
    ) {
        val document = database.documentQueries.selectDocumentById(stage.document.id)
            .executeAsOneOrNull()
        if (document != null) {
            require(
                document.brain_id == stage.document.brainId &&
                    document.display_name == stage.document.displayName &&
                    document.media_type == stage.document.mediaType &&
                    document.original_extension == stage.document.originalExtension,
            ) { "snapshot document identity changed" }
        }
        val version = database.documentQueries.selectVersionById(stage.version.id)
            .executeAsOneOrNull()
        // A new version may arrive without its destination file, but a version row that already
        // exists needs the destination to be present.
        require(destinationExists || version == null) {
            "snapshot destination is absent for an existing version"
        }
        if (version != null) {
            require(
                version.document_id == stage.version.documentId &&
                    version.content_sha256 == stage.version.contentSha256 &&
                    version.file_size_bytes == stage.version.fileSizeBytes &&
                    version.imported_relative_path == stage.version.importedRelativePath &&
                    version.extractor_id == stage.version.extractorId &&
                    version.extractor_version == stage.version.extractorVersion &&
                    version.source_blob_id == stage.sourceBlobId &&
                    version.canonical_text_blob_id == stage.canonicalTextBlobId,
            ) { "snapshot document version identity changed" }
            // An existing version is accepted only if its document row exists, is READY and points
            // at this version as latest. A version row without a document row also fails here,
            // because the safe call yields null.
            require(
                document?.status == "READY" &&
                    document.latest_version_id == stage.version.id,
            ) { "snapshot document version is incomplete" }
        }
    }

    private fun applyResource(resource: DecodedSnapshotResource) {
        // A null payload is a tombstone. Only the entity state is marked deleted, and no domain
        // rows are touched or removed.
        if (resource.payload == null) {
            recordState(
                type = resource.type,
                entityId = resource.wire.entityId,
                stream = resource.stream,
                tombstone = true,
            )
            return
        }
        when (resource.type) {
            SyncEntityType.BRAIN -> applyBrain(resource.payload as BrainResourceV1)
            SyncEntityType.PII_DICTIONARY_ENTRY ->
                applyPiiDictionaryEntry(resource.payload as PiiDictionaryEntryResourceV1)
            SyncEntityType.CHAT_THREAD -> applyThread(resource.payload as ChatThreadResourceV2)
            SyncEntityType.CHAT_TURN -> applyTurn(resource.payload as ChatTurnResourceV2)
            SyncEntityType.CHAT_MESSAGE -> applyMessage(resource.payload as ChatMessageResourceV2)
            SyncEntityType.PII_SPAN_SET -> Unit
            SyncEntityType.DOCUMENT, SyncEntityType.DOCUMENT_VERSION -> Unit
            // Citations are inserted from their parent message payload, so a standalone citation
            // resource is rejected.
            SyncEntityType.MESSAGE_CITATION ->
                throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "citations travel inside messages")
        }
        // Document entities get no state row here. PII span sets get one even though nothing is
        // applied for them.
        if (resource.type != SyncEntityType.DOCUMENT && resource.type != SyncEntityType.DOCUMENT_VERSION) {
            recordState(resource.type, resource.wire.entityId, resource.stream, tombstone = false)
        }
    }

    private fun recordState(
        type: SyncEntityType,
        entityId: String,
        stream: SyncStream,
        tombstone: Boolean,
    ) {
        // Zero versions and the NIL_UUID mutation id mark rows that come from a snapshot and not
        // from a local mutation.
        queries.upsertEntityState(
            entity_type = type.name,
            entity_id = entityId,
            entity_version = 0,
            local_seq = 0,
            last_mutation_id = NIL_UUID,
            deleted = tombstone,
            remote_seq = stream.getWireStreamId(),
        )
    }

    private fun applyPiiDictionaryEntry(dto: PiiDictionaryEntryResourceV1) {
        // An entry whose brain is not stored is dropped silently, yet applyResource still records
        // its state. Brains must therefore be applied before their entries.
        if (
            database.brainQueries.selectBrainById(dto.brainId)
                .executeAsOneOrNull() == null
        ) {
            return
        }
        database.piiDictionaryQueries.upsertEntry(
            id = dto.entryId,
            brainId = dto.brainId,
            term = dto.term,
            category = dto.category,
            createdAt = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
    }

    /**
     * An existing brain is never updated. A new one is stored as unshared with no reveal salt, and
     * updated_at comes from the local clock.
     */
    private fun applyBrain(dto: BrainResourceV1) {
        if (
            database.brainQueries.selectBrainById(dto.brainId)
                .executeAsOneOrNull() == null
        ) {
            database.brainQueries.insertBrain(
                id = dto.brainId,
                name = dto.name,
                shared = false,
                created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
                updated_at = clock.instant(),
                pii_reveal_salt = null,
            )
        }
    }

    /**
     * A null payload marks a tombstone. Otherwise type decides which resource class the payload is
     * cast to.
     */
    private class DecodedSnapshotResource(
        val wire: WirePullRecord,
        val stream: SyncStream,
        val type: SyncEntityType,
        val payload: Any?,
    )

    private companion object {
        const val NIL_UUID = "00000000-0000-0000-0000-000000000000"

        /**
         * Chat resources accept any version in SUPPORTED_CHAT_RESOURCE_VERSIONS, and every other
         * type accepts only version 1.
         */
        fun versionSupported(type: SyncEntityType, version: Int): Boolean = when (type) {
            SyncEntityType.CHAT_THREAD,
            SyncEntityType.CHAT_TURN,
            SyncEntityType.CHAT_MESSAGE,
            -> version in SUPPORTED_CHAT_RESOURCE_VERSIONS
            else -> version == 1
        }

        /**
         * Version 1 is upgraded through fromV1, and any other number is decoded as V2, so callers
         * must check versionSupported first. The scope kind check runs after the upgrade and
         * covers both paths.
         */
        fun decodeThread(version: Int, payload: ByteArray): ChatThreadResourceV2 =
            (
                if (version == 1) {
                    ChatThreadResourceV2.fromV1(ChatThreadResourceV1.decode(payload))
                } else {
                    ChatThreadResourceV2.decode(payload)
                }
            ).also { require(it.scopeKind in SUPPORTED_SCOPE_KINDS) { "unknown chat scope kind" } }

        fun decodeTurn(version: Int, payload: ByteArray): ChatTurnResourceV2 =
            (
                if (version == 1) {
                    ChatTurnResourceV2.fromV1(ChatTurnResourceV1.decode(payload))
                } else {
                    ChatTurnResourceV2.decode(payload)
                }
            ).also { require(it.scopeKind in SUPPORTED_SCOPE_KINDS) { "unknown chat scope kind" } }

        /**
         * Messages have no scope kind, so no check is done after decoding.
         */
        fun decodeMessage(version: Int, payload: ByteArray): ChatMessageResourceV2 =
            if (version == 1) {
                ChatMessageResourceV2.fromV1(ChatMessageResourceV1.decode(payload))
            } else {
                ChatMessageResourceV2.decode(payload)
            }
    }

    private fun applyThread(dto: ChatThreadResourceV2) {
        // The first write wins. An existing thread is left as is, including its scope and filters.
        if (database.chatQueries.selectThreadById(dto.threadId).executeAsOneOrNull() != null) {
            return
        }
        database.chatQueries.insertThread(
            id = dto.threadId,
            title = dto.title,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
            updated_at = Instant.ofEpochMilli(dto.updatedAtEpochMillis),
        )
        // Positions come from the index in the payload list, so a skipped brain leaves a gap. For
        // example, [a, b, c] with b unknown stores a at 0 and c at 2.
        dto.scopeBrainIds.forEachIndexed { index, brainId ->
            if (
                database.brainQueries.selectBrainById(brainId)
                    .executeAsOneOrNull() != null
            ) {
                database.chatQueries.insertThreadBrain(dto.threadId, brainId, index.toLong())
            }
        }
        database.chatQueries.updateThreadScopeKind(dto.scopeKind, dto.threadId)
        // Filters naming documents that are not stored are skipped, so documents need to be
        // materialized before threads to keep their filters.
        dto.documentFilter.forEachIndexed { index, documentId ->
            if (
                database.documentQueries.selectDocumentById(documentId)
                    .executeAsOneOrNull() != null
            ) {
                database.chatScopeQueries.insertThreadDocumentFilter(
                    dto.threadId,
                    documentId,
                    index.toLong(),
                )
            }
        }
    }

    private fun applyTurn(dto: ChatTurnResourceV2) {
        if (database.chatQueries.selectTurnById(dto.turnId).executeAsOneOrNull() != null) {
            return
        }
        database.chatQueries.insertTurn(
            id = dto.turnId,
            chat_thread_id = dto.threadId,
            status = dto.status,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
        // insertTurn does not take completed_at, so a second update is needed to store the
        // completion time.
        database.chatQueries.updateTurnStatus(
            status = dto.status,
            completed_at = dto.completedAtEpochMillis?.let(Instant::ofEpochMilli),
            id = dto.turnId,
        )
        // Unlike the thread path, turn scope, filters and manifest are inserted without checking
        // that the brains or documents exist.
        dto.scope.forEach { brain ->
            database.chatQueries.insertTurnScope(
                chat_turn_id = dto.turnId,
                brain_id = brain.brainId,
                display_name_snapshot = brain.displayNameSnapshot,
                position = brain.position,
            )
        }
        database.chatQueries.updateTurnScopeKind(dto.scopeKind, dto.manifestHash, dto.turnId)
        dto.documentFilter.forEachIndexed { index, documentId ->
            database.chatScopeQueries.insertTurnDocumentFilter(dto.turnId, documentId, index.toLong())
        }
        // Rows are inserted in ascending position order whatever the payload order is, and the
        // payload's own position values are kept.
        dto.manifest.sortedBy(SourceManifestEntryV2::position).forEach { entry ->
            database.chatScopeQueries.insertTurnManifestEntry(
                turnId = dto.turnId,
                position = entry.position,
                brainId = entry.brainId,
                documentId = entry.documentId,
                documentVersionId = entry.documentVersionId,
                sourceRevisionId = entry.sourceRevisionId,
            )
        }
        // choiceSetHandle is stored only when an answer category is present.
        dto.answerCategory?.let { category ->
            database.chatQueries.updateTurnAnswerCategory(category, dto.choiceSetHandle, dto.turnId)
        }
        dto.answerCheck?.let { verdict ->
            database.chatQueries.updateTurnAnswerCheck(verdict, dto.turnId)
        }
        dto.choiceSet.sortedBy(ClarificationChoiceV2::position).forEach { choice ->
            database.chatScopeQueries.insertTurnChoice(
                turnId = dto.turnId,
                position = choice.position,
                choiceId = choice.choiceId,
                referenceKind = choice.referenceKind,
                referenceId = choice.referenceId,
                documentVersionId = choice.documentVersionId,
                sourceRevisionId = choice.sourceRevisionId,
                alias = choice.alias,
                displaySnapshot = choice.displaySnapshot,
            )
        }
    }

    private fun applyMessage(dto: ChatMessageResourceV2) {
        // For a message that already exists, only the presentation sync runs again. Its content
        // and citations are not rewritten.
        if (database.chatQueries.selectMessageById(dto.messageId).executeAsOneOrNull() != null) {
            ChatMessagePresentationSync.apply(database, dto, logger)
            return
        }
        database.chatQueries.insertMessage(
            id = dto.messageId,
            chat_thread_id = dto.threadId,
            chat_turn_id = dto.turnId,
            role = dto.role,
            content = dto.content,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
        dto.citations.forEach { citation ->
            database.chatQueries.insertCitation(
                chat_message_id = dto.messageId,
                ordinal = citation.ordinal,
                source_label = citation.sourceLabel,
                brain_id = citation.brainId,
                brain_display_name_snapshot = citation.brainDisplayNameSnapshot,
                document_id = citation.documentId,
                document_version_id = citation.documentVersionId,
                document_display_name_snapshot = citation.documentDisplayNameSnapshot,
                source_range_type = citation.sourceRangeType,
                source_range_data = citation.sourceRangeData,
            )
            // Anchors are keyed by message id and citation ordinal, so ordinals must be unique
            // within a message.
            citation.anchors.forEach { anchor ->
                database.chatScopeQueries.insertCitationAnchor(
                    chatMessageId = dto.messageId,
                    ordinal = citation.ordinal,
                    occurrence = anchor.occurrence,
                    claimId = anchor.claimId,
                    sourceRevisionId = anchor.sourceRevisionId,
                    unitId = anchor.unitId,
                    charStart = anchor.charStart,
                    charEnd = anchor.charEnd,
                    handleVersion = anchor.handleVersion,
                    integrityHash = anchor.integrityHash,
                )
            }
        }
        ChatMessagePresentationSync.apply(database, dto, logger)
    }
}
