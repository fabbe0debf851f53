package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV1
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV1
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Instant

class SnapshotBootstrap(
    private val database: WorkspaceDatabase,
    private val materializer: RemoteDocumentMaterializer,
) {
    /**
     * Checks every prepared snapshot before anything is written. The first violated rule throws
     * IllegalArgumentException from require.
     */
    private suspend fun preflightPreparedSnapshots(prepared: List<PreparedSnapshot>) {
        val resources = prepared.flatMap { it.resources }
        // Each (type, entityId) pair must be unique across all streams. The maps below keep only
        // the last payload per id, so a duplicate would otherwise be dropped silently.
        require(resources.map { it.type to it.wire.entityId }.distinct().size == resources.size) {
            "snapshot resources collide across streams"
        }
        val brains = resources.mapNotNull { it.payload as? BrainResourceV1 }.associateBy { it.brainId }
        val threads = resources.mapNotNull { it.payload as? ChatThreadResourceV1 }.associateBy { it.threadId }
        val turns = resources.mapNotNull { it.payload as? ChatTurnResourceV1 }.associateBy { it.turnId }
        val messages = resources.mapNotNull { it.payload as? ChatMessageResourceV1 }.associateBy { it.messageId }
        val documents = resources.mapNotNull { it.payload as? DocumentResourceV1 }.associateBy { it.documentId }
        val versions = resources.mapNotNull { it.payload as? DocumentVersionResourceV1 }.associateBy { it.versionId }

        brains.values.forEach { brain ->
            requireCanonicalUuid(brain.brainId, "snapshot Brain")
            // A local Brain with the same id is accepted only when its created_at matches. Any
            // other row with that id counts as a collision.
            database.brainQueries.selectBrainById(brain.brainId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.created_at == Instant.ofEpochMilli(brain.createdAtEpochMillis)
                ) { "snapshot Brain identity collides with local state" }
            }
        }
        threads.values.forEach { thread ->
            requireCanonicalUuid(thread.threadId, "snapshot thread")
            require(thread.scopeBrainIds.distinct().size == thread.scopeBrainIds.size) { "snapshot thread scope contains duplicates" }
            thread.scopeBrainIds.forEach { brainId ->
                requireCanonicalUuid(brainId, "snapshot thread scope Brain")
                // A scope Brain may come from this snapshot or already exist locally.
                require(
                    brains.containsKey(brainId) ||
                        database.brainQueries.selectBrainById(brainId).executeAsOneOrNull() != null
                ) { "snapshot thread scope Brain is unavailable" }
            }
            database.chatQueries.selectThreadById(thread.threadId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.created_at == Instant.ofEpochMilli(thread.createdAtEpochMillis)
                ) { "snapshot thread identity collides with local state" }
            }
        }
        turns.values.forEach { turn ->
            requireCanonicalUuid(turn.turnId, "snapshot turn")
            requireCanonicalUuid(turn.threadId, "snapshot turn thread")
            require(
                threads.containsKey(turn.threadId) ||
                    database.chatQueries.selectThreadById(turn.threadId).executeAsOneOrNull() != null
            ) { "snapshot turn lacks its thread" }
            // Only duplicate Brain ids are rejected here. Positions are checked for being
            // non-negative, not for being unique.
            require(turn.scope.map { it.brainId }.distinct().size == turn.scope.size) { "snapshot turn scope contains duplicates" }
            turn.scope.forEach { scope ->
                requireCanonicalUuid(scope.brainId, "snapshot turn scope Brain")
                require(scope.position >= 0) { "snapshot turn scope position is invalid" }
            }
            database.chatQueries.selectTurnById(turn.turnId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.thread_id == turn.threadId &&
                        existing.created_at == Instant.ofEpochMilli(turn.createdAtEpochMillis)
                ) { "snapshot turn identity collides with local state" }
            }
        }
        messages.values.forEach { message ->
            requireCanonicalUuid(message.messageId, "snapshot message")
            requireCanonicalUuid(message.threadId, "snapshot message thread")
            requireCanonicalUuid(message.turnId, "snapshot message turn")
            val turn = turns[message.turnId]
            // Only fall back to the local turn when the snapshot does not carry it.
            val matchingTurn = turn?.threadId == message.threadId ||
                (
                    turn == null &&
                        database.chatQueries.selectTurnById(message.turnId)
                            .executeAsOneOrNull()?.thread_id == message.threadId
                    )
            require(matchingTurn) { "snapshot message lacks its matching turn" }
            require(
                threads.containsKey(message.threadId) ||
                    database.chatQueries.selectThreadById(message.threadId).executeAsOneOrNull() != null
            ) { "snapshot message lacks its thread" }
            require(message.citations.map { it.ordinal }.distinct().size == message.citations.size) {
                "snapshot message citations contain duplicate ordinals"
            }
            // Messages must match the local row on every stored field, not just created_at as
            // Brains and threads do.
            database.chatQueries.selectMessageById(message.messageId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.thread_id == message.threadId &&
                        existing.turn_id == message.turnId &&
                        existing.role == message.role &&
                        existing.content == message.content &&
                        existing.created_at == Instant.ofEpochMilli(message.createdAtEpochMillis)
                ) { "snapshot message identity collides with local state" }
            }
        }
        documents.values.forEach { document ->
            requireCanonicalUuid(document.documentId, "snapshot document")
            requireCanonicalUuid(document.latestVersionId, "snapshot latest document version")
            val version = versions[document.latestVersionId]
            // A local version is still consulted when the snapshot carries a version whose
            // documentId differs. Either source must point back to this document.
            require(
                version?.documentId == document.documentId ||
                    database.documentQueries.selectVersionById(document.latestVersionId)
                        .executeAsOneOrNull()?.document_id == document.documentId
            ) { "snapshot document lacks its latest version" }
        }
        versions.values.forEach { version ->
            requireCanonicalUuid(version.versionId, "snapshot document version")
            requireCanonicalUuid(version.documentId, "snapshot version document")
            requireCanonicalUuid(version.sourceBlobId, "snapshot source blob")
            requireCanonicalUuid(version.canonicalTextBlobId, "snapshot canonical blob")
            // Zero sizes are allowed. The digest must be exactly 64 lowercase hex characters, so
            // uppercase is rejected.
            require(
                version.fileSizeBytes >= 0 &&
                    version.extractorVersion >= 0 &&
                    version.contentSha256.matches(Regex("[0-9a-f]{64}"))
            ) { "snapshot version fields are invalid" }
        }
        val stages = prepared.flatMap { it.documentStages }
        // Managed destinations must be unique across all streams, not just within one snapshot.
        require(stages.map { it.importedRelativePath }.distinct().size == stages.size) {
            "snapshot managed destinations collide"
        }
        // Each stage adds two ids, so three stages need six distinct blobs. A stage's source and
        // canonical blob cannot be equal, and no blob is shared between stages.
        require(
            stages.flatMap { listOf(it.sourceBlobId, it.canonicalTextBlobId) }
                .distinct().size == stages.size * 2
        ) { "snapshot dependency blobs collide" }
        prepared.forEach { snapshot ->
            val expectedManifest = snapshot.documentStages
                .flatMap { listOf(it.sourceBlobId, it.canonicalTextBlobId) }
                .toSet()
            // Set equality means the manifest may list no extra blobs and must not omit any stage
            // blob.
            require(expectedManifest == snapshot.manifestBlobIds) {
                "snapshot blob manifest does not match resources"
            }
        }
        // Filesystem checks run last, only after every resource and database check has passed.
        stages.forEach { stage ->
            materializer.preflightSnapshotSource(stage)
            preflightDocumentCollision(stage, materializer.snapshotSourceExists(stage))
        }
    }
}
