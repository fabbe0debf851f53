/*
 * Builds a full snapshot of one sync stream from the workspace database as a list of
 * SnapshotResourceV1 records. Each live row becomes an UPSERT whose payload is the encoded DTO in
 * URL-safe Base64 without padding, tagged with its entity type code, id and a fixed resource
 * version. The tombstones recorded for the stream are always appended after the live rows. Private
 * chat streams carry every chat thread in the workspace with its turns and messages. Brain streams
 * carry the brain, its ready documents with their latest versions, and its PII dictionary entries,
 * and also return the ids of the blobs those versions point to.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.core.sync.dto.PiiDictionaryEntryResourceV1
import com.dordatro.desktop.core.sync.dto.SnapshotResourceV1
import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2
import com.dordatro.desktop.core.sync.dto.TurnScopeBrainV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.Base64

class CanonicalStateSerializer(
    private val database: WorkspaceDatabase,
    private val logger: Logger,
) {
    /**
     * Both private variants share one path. The stream value there only chooses which tombstones
     * to read, not which threads are included.
     */
    fun serializeStream(stream: SyncStream): SerializedStream = when (stream) {
        SyncStream.AccountPrivate -> serializePrivateChat(stream)
        is SyncStream.MemberPrivate -> serializePrivateChat(stream)
        is SyncStream.Brain -> serializeBrain(stream.brainId)
    }

    /**
     * Dropping padding shortens the output. For example, 4 payload bytes encode to 6 characters
     * instead of 8 with two trailing "=".
     */
    private val base64 = Base64.getUrlEncoder().withoutPadding()
    /**
     * This is a getter, so it reads database.workspaceSyncQueries again on every use rather than
     * caching it.
     */
    private val queries get() = database.workspaceSyncQueries

    /**
     * The version argument is the schema version of the payload DTO. Callers pass 2 for chat
     * records and 1 for brain, document, version and PII records.
     */
    private fun upsert(type: SyncEntityType, id: String, version: Int, payload: ByteArray) = SnapshotResourceV1(
        entityType = type.code,
        entityId = id,
        operation = SyncOperation.UPSERT.code,
        resourceVersion = version,
        payload = base64.encodeToString(payload),
    )

    /**
     * Tombstone rows whose stored entity_type matches no SyncEntityType constant are dropped.
     * valueOf throws for such a row, and runCatching turns that into null.
     */
    private fun tombstones(stream: SyncStream): List<SnapshotResourceV1> =
        queries.selectTombstonesForStream(stream.wireStreamId).executeAsList()
            .mapNotNull { tombstone ->
                val type = runCatching { SyncEntityType.valueOf(tombstone.entity_type) }.getOrNull() ?: return@mapNotNull null
                // Tombstones carry no data: the resource version is fixed at 1 and the payload is
                // empty.
                SnapshotResourceV1(type.code, tombstone.entity_id, SyncOperation.TOMBSTONE.code, 1, "")
            }

    private fun serializePrivateChat(stream: SyncStream): SerializedStream {
        val chat = database.chatQueries
        val resources = mutableListOf<SnapshotResourceV1>()
        val scopeQueries = database.chatScopeQueries
        // Threads are emitted in the query's order, each immediately followed by all its turns and
        // then all its messages. That keeps a thread ahead of its children in the list.
        chat.selectThreadsForWorkspace().executeAsList().forEach { thread ->
            resources += upsert(SyncEntityType.CHAT_THREAD, thread.id, 2, ChatThreadResourceV2(
                thread.id,
                thread.title,
                thread.scope_kind,
                chat.selectThreadBrains(thread.id).executeAsList().map { it.brain_id },
                scopeQueries.selectThreadDocumentFilter(thread.id).executeAsList(),
                thread.created_at.toEpochMilli(),
                thread.updated_at.toEpochMilli(),
            ).encode())
            // Each turn carries its scope brains, document filter, source manifest and
            // clarification choices from separate queries. Positions from those rows are narrowed
            // with toInt.
            chat.selectTurnsForThread(thread.id).executeAsList().forEach { turn ->
                resources += upsert(SyncEntityType.CHAT_TURN, turn.id, 2, ChatTurnResourceV2(
                    turn.id,
                    turn.thread_id,
                    turn.status,
                    turn.scope_kind,
                    chat.selectTurnScope(turn.id).executeAsList().map { TurnScopeBrainV1(it.brain_id, it.brain_display_name_snapshot, it.position.toInt()) },
                    scopeQueries.selectTurnDocumentFilter(turn.id).executeAsList(),
                    scopeQueries.selectTurnManifest(turn.id).executeAsList().map { SourceManifestEntryV2(it.position.toInt(), it.brain_id, it.document_id, it.document_version_id, it.source_revision_id) },
                    turn.manifest_hash,
                    turn.answer_category,
                    turn.choice_set_handle,
                    scopeQueries.selectTurnChoices(turn.id).executeAsList().map { ClarificationChoiceV2(it.position.toInt(), it.choice_id, it.reference_kind, it.reference_id, it.document_version_id, it.source_revision_id, it.alias, it.display_snapshot) },
                    turn.answer_check,
                    turn.created_at.toEpochMilli(),
                    turn.completed_at?.toEpochMilli(),
                ).encode())
            }
            // ChatMessageResources.of builds the message record from the database by id, so
            // message content is not read here.
            chat.selectMessagesForThread(thread.id).executeAsList().forEach { message ->
                resources += upsert(SyncEntityType.CHAT_MESSAGE, message.id, 2, ChatMessageResources.of(database, message.id).encode())
            }
        }
        resources += tombstones(stream)
        return SerializedStream(resources, emptySet())
    }

    private fun serializeBrain(brainId: BrainId): SerializedStream {
        val resources = mutableListOf<SnapshotResourceV1>()
        val referenced = linkedSetOf<BlobId>()
        // If the brain row is missing, the result is entirely empty. No tombstones are added for
        // that brain either.
        val brain = database.brainQueries.selectBrainById(brainId.value).executeAsOneOrNull() ?: return SerializedStream(emptyList(), emptySet())
        resources += upsert(SyncEntityType.BRAIN, brain.id, 1, BrainResourceV1(brain.id, brain.name, brain.created_at.toEpochMilli()).encode())
        // Only documents with status "READY" and a latest version are kept, so the checkNotNull
        // below cannot fail. The version lookup expects exactly one row for that id.
        database.documentQueries.selectDocumentsForBrain(brainId.value).executeAsList().filter { it.status == "READY" && it.latest_version_id != null }.forEach { document ->
            val version = database.documentQueries.selectVersionById(checkNotNull(document.latest_version_id)).executeAsOne()
            val sourceBlob = version.source_blob_id
            val canonicalBlob = version.canonical_text_blob_id
            // Versions without both blobs are not yet in the snapshot format.
            if (sourceBlob == null || canonicalBlob == null) {
                logger.warn("snapshot_skips_preformat_document")
                // This skips only the current document. Nothing is emitted for it and neither of
                // its blobs is referenced.
                return@forEach
            }
            // The document record names version.id as its current version. The matching version
            // record is added right after it.
            resources += upsert(SyncEntityType.DOCUMENT, document.id, 1, DocumentResourceV1(document.id, document.brain_id, document.display_name, document.media_type, document.original_extension, version.id, document.created_at.toEpochMilli()).encode())
            resources += upsert(SyncEntityType.DOCUMENT_VERSION, version.id, 1, DocumentVersionResourceV1(version.id, version.document_id, version.content_sha256, version.file_size_bytes, version.extractor_id, version.extractor_version.toInt(), version.created_at.toEpochMilli(), sourceBlob, canonicalBlob, version.source_revision_id).encode())
            // Because the set is a linked set, a blob id shared by several versions is listed
            // once, in the order it was first met.
            referenced += BlobId(sourceBlob)
            referenced += BlobId(canonicalBlob)
        }
        database.piiDictionaryQueries.selectEntriesForBrain(brainId.value).executeAsList().forEach { entry ->
            resources += upsert(SyncEntityType.PII_DICTIONARY_ENTRY, entry.id, 1, PiiDictionaryEntryResourceV1(entry.id, entry.brain_id, entry.term, entry.category, entry.created_at.toEpochMilli()).encode())
        }
        // A new SyncStream.Brain is built here because only the id was passed in. That lets
        // tombstones look up the same wire stream id.
        resources += tombstones(SyncStream.Brain(brainId))
        // Only brain streams report referenced blobs. Private chat streams return an empty set.
        return SerializedStream(resources, referenced)
    }
}
