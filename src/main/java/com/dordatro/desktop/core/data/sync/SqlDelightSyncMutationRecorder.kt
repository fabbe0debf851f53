/*
 * Records each local mutation inside the caller's open transaction, with the path chosen by the
 * workspace's stored sync mode. The optional gate is checked first and the profile read next. Then
 * either a local-change row is upserted, or recordOutbox advances the device HLC, upserts the
 * entity's state and appends an outbox row with the given status. Profile and device identity come
 * from the global database, while change, state and outbox rows go to the workspace database.
 */
package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.OutboxStatus
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.kind
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.time.Clock

/**
 * Records local mutations in the caller's transaction. In local-only mode only
 * a local change is noted; otherwise the per-entity HLC + state is bumped and
 * an outbox entry appended — ready (or blocked on blob dependencies) when sync
 * is enabled, queued to `held_local` while paused or enabling.
 * Blob dependencies go in `depends_on_blob_ids` comma-joined.
 */
class SqlDelightSyncMutationRecorder(
    private val globalDatabase: GlobalDatabase,
    private val workspaceDatabase: WorkspaceDatabase,
    private val workspaceId: WorkspaceId,
    private val clock: Clock,
    private val mutationGate: WorkspaceMutationGate? = null,
) : SyncMutationRecorder {
    /**
     * Built once per recorder over the global database; recordOutbox advances it once for each
     * outbox row it writes.
     */
    private val deviceHlc = DeviceGlobalHlc(globalDatabase)
    private val profileQueries get() = globalDatabase.syncProfileQueries
    private val deviceQueries get() = globalDatabase.deviceQueries
    private val workspaceSyncQueries get() = workspaceDatabase.workspaceSyncQueries

    override fun recordInCurrentTransaction(mutation: LocalSyncMutation) {
        // With no gate there is no check; with one, it runs before any read or write.
        mutationGate?.requireMutationAllowed(workspaceId)
        val profile = profileQueries.selectProfile(workspaceId.value).executeAsOneOrNull()
        // A workspace with no profile row passes null, and fromStorage decides which mode that
        // means.
        when (SyncMode.fromStorage(profile?.mode)) {
            SyncMode.LOCAL_ONLY -> recordLocalChange(mutation)
            SyncMode.ENABLED -> recordOutbox(mutation, mutation.dependsOnBlobIds.readyStatus())
            SyncMode.PAUSED, SyncMode.ENABLING ->
                recordOutbox(mutation, OutboxStatus.HELD_LOCAL)
        }
    }

    private fun recordLocalChange(mutation: LocalSyncMutation) {
        workspaceSyncQueries.upsertLocalChange(
            mutation.entityType.name,
            mutation.entityId,
            mutation.operation.name,
            clock.instant(),
        )
    }

    private fun recordOutbox(mutation: LocalSyncMutation, status: OutboxStatus) {
        val identity = deviceQueries.selectIdentity().executeAsOneOrNull()
            ?: error("sync mode requires a device identity but none exists")
        // A missing identity row and a null device_id fail the same way, before the HLC is
        // advanced.
        val deviceId = identity.device_id ?: error("sync mode requires a device identity but none exists")
        // The same wallMillis and logical pair goes into both the entity state and the outbox row,
        // so the two stay in step.
        val hlc = deviceHlc.advance(clock.millis())
        workspaceSyncQueries.upsertEntityState(
            mutation.entityType.name,
            mutation.entityId,
            hlc.wallMillis,
            hlc.logical,
            deviceId,
            mutation.operation == SyncOperation.TOMBSTONE,
            mutation.stream.wireStreamId,
        )
        // An empty dependency list is stored as null; ids a and b are stored as "a,b".
        workspaceSyncQueries.insertOutbox(
            mutation.entityType.name,
            mutation.entityId,
            mutation.operation.name,
            mutation.stream.kind.name,
            mutation.stream.wireStreamId,
            mutation.resourceVersion.toLong(),
            mutation.payload,
            hlc.wallMillis,
            hlc.logical,
            status.name,
            mutation.dependsOnBlobIds.takeIf { it.isNotEmpty() }?.joinToString(",") { it.value },
            clock.instant(),
        )
    }

    /**
     * An empty list gives READY; any dependency, even one, gives BLOCKED_DEPENDENCY.
     */
    private fun List<BlobId>.readyStatus(): OutboxStatus =
        if (isEmpty()) OutboxStatus.READY else OutboxStatus.BLOCKED_DEPENDENCY
}
