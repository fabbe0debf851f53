/*
 * Stores brains in the workspace database and exposes them as lists that update when the data
 * changes. Writes go through the private write helper, which takes the database write lock,
 * switches to the IO dispatcher and wraps unexpected exceptions as persistence failures. Create,
 * rename, delete and authored materialization record a sync mutation inside the same transaction
 * as their row change, so a failed recording also rolls back the row. Names are validated before
 * any write. Materialization first looks for an existing id, so repeating a call returns the
 * stored brain.
 */
package com.dordatro.desktop.core.data.brain

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.brain.BrainError
import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.brain.BrainName
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.time.Clock
import java.time.Instant
import com.dordatro.desktop.database.workspace.Brain as BrainRow

/**
 * Brain persistence over SQLDelight. Writes run under the database write lock on the IO
 * dispatcher, and sync mutations are recorded in the same transaction as the row change.
 */
class SqlDelightBrainRepository(
    private val database: WorkspaceDatabase,
    private val workspaceId: WorkspaceId,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val syncRecorder: SyncMutationRecorder,
) : BrainRepository {

    /**
     * A getter, so every access reads database.brainQueries again instead of keeping a copy.
     */
    private val queries get() = database.brainQueries

    /**
     * mapToList runs the query on ioDispatcher and runs it again each time SQLDelight reports a
     * change to the tables it reads. Each emission is then converted row by row.
     */
    override fun observeBrains(workspaceId: WorkspaceId): Flow<List<Brain>> =
        queries.selectBrainsForWorkspace().asFlow().mapToList(ioDispatcher).map { rows ->
            rows.map { it.toDomain() }
        }

    /**
     * Passes 5, the same number setPinned uses as its pin cap.
     */
    override fun observePinnedBrains(workspaceId: WorkspaceId): Flow<List<Brain>> =
        queries.selectPinnedBrains(5L).asFlow().mapToList(ioDispatcher).map { rows ->
            rows.map { it.toDomain() }
        }

    /**
     * Reads without the write lock. A missing row gives null, and a driver exception becomes a
     * PersistenceFailure BrainException.
     */
    override suspend fun getBrain(id: BrainId): Brain? = withContext(ioDispatcher) {
        translating { queries.selectBrainById(id.value).executeAsOneOrNull()?.toDomain() }
    }

    override suspend fun createBrain(workspaceId: WorkspaceId, name: String): Brain {
        // Validation comes first, so a bad name throws InvalidName before the clock is read or
        // anything is written.
        val validatedName = validate(name)
        val now = clock.instant()
        // createdAt and updatedAt share one instant, and a new brain always starts unpinned and
        // never opened.
        val brain = Brain(
            id = BrainId.random(),
            workspaceId = workspaceId,
            name = validatedName.value,
            isPinned = false,
            createdAt = now,
            updatedAt = now,
            lastOpenedAt = null,
        )
        write {
            queries.transaction {
                queries.insertBrain(
                    id = brain.id.value,
                    name = brain.name,
                    is_pinned = brain.isPinned,
                    created_at = brain.createdAt,
                    updated_at = brain.updatedAt,
                    last_opened_at = brain.lastOpenedAt,
                )
                // Because this runs inside the transaction, an exception while recording undoes
                // the insert too.
                recordUpsert(brain)
            }
        }
        // Logged only after write returns, so a failed create never logs.
        logger.info("brain_created", "brainId" to brain.id.value)
        return brain
    }

    /**
     * validate runs before land, so an invalid name throws before the lock is taken. author=true
     * lets land publish an upsert.
     */
    override suspend fun materializeBrain(
        workspaceId: WorkspaceId,
        id: BrainId,
        name: String,
        createdAt: Instant,
    ): Brain = land(workspaceId, id, validate(name), createdAt, author = true)

    /**
     * author=false means land never records an upsert for this brain.
     */
    override suspend fun materializeUnnamedBrain(
        workspaceId: WorkspaceId,
        id: BrainId,
        placeholderName: String,
        createdAt: Instant,
    ): Brain = land(workspaceId, id, validate(placeholderName), createdAt, author = false)

    /**
     * Idempotently lands a brain locally by id. The existing-id probe and the insert run in one
     * write transaction, so a concurrent materialize waits at the [write] gate and then finds the
     * row already present.
     *
     * [author] gates the upsert record; it is only recorded when the brain has no sync identity yet.
     */
    private suspend fun land(
        workspaceId: WorkspaceId,
        id: BrainId,
        name: BrainName,
        createdAt: Instant,
        author: Boolean,
    ): Brain {
        // updatedAt is the local time of landing, while createdAt keeps the caller's value.
        val now = clock.instant()
        val candidate = Brain(
            id = id,
            workspaceId = workspaceId,
            name = name.value,
            isPinned = false,
            createdAt = createdAt,
            updatedAt = now,
            lastOpenedAt = null,
        )
        return write {
            queries.transactionWithResult {
                val existing = queries.selectBrainById(id.value).executeAsOneOrNull()
                // If the id already exists, the stored brain is returned unchanged. The candidate
                // is discarded, and nothing is recorded or logged.
                if (existing != null) return@transactionWithResult existing.toDomain()
                queries.insertBrain(
                    id = candidate.id.value,
                    name = candidate.name,
                    is_pinned = candidate.isPinned,
                    created_at = candidate.createdAt,
                    updated_at = candidate.updatedAt,
                    last_opened_at = candidate.lastOpenedAt,
                )
                // Record the upsert only while the brain has no entity_state row yet.
                val authored = author && !entityStateExists(id)
                // For example, author=true with no entity_state row records an upsert. If an
                // entity_state row exists, even a tombstoned one, nothing is recorded.
                if (authored) recordUpsert(candidate)
                // "published" logs whether the upsert was recorded.
                logger.info(
                    "brain_materialized",
                    "brainId" to candidate.id.value,
                    "published" to authored,
                )
                candidate
            }
        }
    }

    /**
     * True iff this brain has an `entity_state` row that is tombstoned; a brain without sync state
     * returns false.
     */
    override suspend fun isDeletedInSync(id: BrainId): Boolean = withContext(ioDispatcher) {
        // Not run under the write lock. Failures are wrapped the same way as in getBrain.
        translating { entityStateTombstoned(id) }
    }

    /** True iff this brain id has any sync identity, live or tombstoned. */
    private fun entityStateExists(id: BrainId): Boolean =
        database.workspaceSyncQueries
            .selectEntityState("BRAIN", id.value)
            .executeAsOneOrNull() != null

    /** True iff this brain's sync state is tombstoned (false if unknown). */
    private fun entityStateTombstoned(id: BrainId): Boolean =
        database.workspaceSyncQueries
            .selectEntityState("BRAIN", id.value)
            .executeAsOneOrNull()
            ?.tombstone
            ?: false

    override suspend fun renameBrain(id: BrainId, name: String): Brain {
        // Validated before the lock is taken, so a bad name never touches the database.
        val validatedName = validate(name)
        val now = clock.instant()
        val updated = write {
            queries.transactionWithResult {
                val existing = queries.selectBrainById(id.value).executeAsOneOrNull()
                    ?: throw BrainException(BrainError.NotFound(id))
                queries.updateBrainName(name = validatedName.value, updated_at = now, id = id.value)
                // Built from the stored row, so createdAt, pin state and lastOpenedAt carry over.
                // Only name and updatedAt change.
                val updated = existing.toDomain().copy(name = validatedName.value, updatedAt = now)
                recordUpsert(updated)
                updated
            }
        }
        logger.info("brain_renamed", "brainId" to id.value)
        return updated
    }

    override suspend fun setPinned(id: BrainId, pinned: Boolean): Brain {
        val updated = write {
            queries.transactionWithResult {
                val existing = queries.selectBrainById(id.value).executeAsOneOrNull()
                    ?: throw BrainException(BrainError.NotFound(id))
                // The cap is checked only when pinning a brain that is currently unpinned. For
                // example, with 5 pinned, pinning a sixth gives count 5 >= 5 and throws
                // PinLimitReached. Re-pinning one of the five, or unpinning, skips the count.
                if (pinned && !existing.is_pinned) {
                    val count = queries.countPinned().executeAsOne()
                    if (count >= 5L) {
                        throw BrainException(BrainError.PinLimitReached)
                    }
                }
                // No sync mutation is recorded and updatedAt is left as it was, so pin state stays
                // local.
                queries.setPinned(is_pinned = pinned, id = id.value)
                existing.toDomain().copy(isPinned = pinned)
            }
        }
        logger.info(
            if (pinned) "brain_pinned" else "brain_unpinned",
            "brainId" to id.value,
        )
        return updated
    }

    override suspend fun markOpened(id: BrainId, openedAt: Instant) {
        // There is no existence check here, so unlike rename this method raises no NotFound for an
        // unknown id.
        write { queries.updateLastOpenedAt(last_opened_at = openedAt, id = id.value) }
        logger.info("brain_opened", "brainId" to id.value)
    }

    override suspend fun deleteBrain(id: BrainId) {
        // nanoTime is monotonic. The measured span includes time spent waiting for the write lock.
        val start = System.nanoTime()
        write {
            queries.transaction {
                // Prune both FTS indexes for the brain before deleting its row.
                database.documentChunkFtsQueries.deleteFtsForBrain(id.value)
                database.addressableUnitFtsQueries.deleteUnitFtsForBrain(id.value)
                queries.deleteBrain(id.value)
                // A tombstone carries an empty payload. The id and stream identify what was
                // deleted.
                syncRecorder.recordInCurrentTransaction(
                    LocalSyncMutation(
                        entityType = SyncEntityType.BRAIN,
                        entityId = id.value,
                        operation = SyncOperation.TOMBSTONE,
                        stream = SyncStream.Brain(id),
                        resourceVersion = 1,
                        payload = ByteArray(0),
                    ),
                )
            }
        }
        logger.info(
            "brain_deleted",
            "brainId" to id.value,
            "durationMs" to (System.nanoTime() - start) / NANOS_PER_MILLI,
        )
    }

    /**
     * Must be called inside an open transaction. The payload carries only id, name and createdAt,
     * so pin state and the other timestamps are not published.
     */
    private fun recordUpsert(brain: Brain) {
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.BRAIN,
                entityId = brain.id.value,
                operation = SyncOperation.UPSERT,
                stream = SyncStream.Brain(brain.id),
                resourceVersion = 1,
                payload = BrainResourceV1(
                    brainId = brain.id.value,
                    name = brain.name,
                    createdAtEpochMillis = brain.createdAt.toEpochMilli(),
                ).encode(),
            ),
        )
    }

    /**
     * The lock is taken before the dispatcher switch, and translating wraps the block. Because
     * block is not a suspend function, nothing inside a transaction can suspend.
     */
    private suspend fun <T> write(block: () -> T): T =
        writeLock.withWriteLock { withContext(ioDispatcher) { translating(block) } }

    /**
     * Turns an Invalid result into an InvalidName BrainException that carries the validator's
     * reason.
     */
    private fun validate(raw: String): BrainName =
        when (val validation = BrainName.validate(raw)) {
            is BrainName.Validation.Valid -> validation.name
            is BrainName.Validation.Invalid -> throw BrainException(BrainError.InvalidName(validation.reason))
        }

    /**
     * BrainException is rethrown unchanged so domain errors keep their type. Any other Exception
     * is logged and wrapped as PersistenceFailure with the original as cause. Throwables that are
     * not Exceptions pass through without logging.
     */
    private inline fun <T> translating(block: () -> T): T = try {
        block()
    } catch (e: BrainException) {
        throw e
    } catch (e: Exception) {
        logger.error("brain_persistence_failed", e)
        throw BrainException(BrainError.PersistenceFailure, e)
    }

    /**
     * Row columns map one to one onto the domain model, with the raw id wrapped in BrainId.
     */
    private fun BrainRow.toDomain(): Brain = Brain(
        id = BrainId(id),
        workspaceId = workspaceId,
        name = name,
        isPinned = is_pinned,
        createdAt = created_at,
        updatedAt = updated_at,
        lastOpenedAt = last_opened_at,
    )

    private companion object {
        /** Nanoseconds per millisecond, for converting a monotonic span to whole milliseconds. */
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
