/*
 * Runs one background worker per workspace that executes sync cycles strictly one after another: a
 * recovery step and an immediate first cycle, then a loop that waits for a trigger, the poll
 * interval or a backoff delay. Each cycle runs preflight, pull, chat catch-up, a once-per-run held
 * promotion, reprocess, materialize, blob upload, push and security polling. It then settles into
 * a SyncState, with counts read from the database, and publishes it through a StateFlow. syncNow
 * queues a deferred that the loop completes once a cycle has consumed it. stop cancels the worker,
 * then closes and drains the channel so no waiting caller hangs.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SyncActivity
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The one sequential sync worker per workspace.
 *
 * Triggers are coalesced; the worker runs cycles one at a time, so two network operations can
 * never overlap within a workspace. When sync isn't enabled nothing is started. Stopping cancels
 * the worker and awaits it. A crashed cycle is contained and surfaced as `NEEDS_ATTENTION` — the
 * worker never dies silently.
 */
class DefaultSyncCoordinator(
    private val database: WorkspaceDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
    private val gate: SyncModeGate,
    private val work: SyncWork,
    private val logger: Logger,
    private val config: Config = Config(),
    private val random: Random = Random.Default,
    private val clock: Clock = Clock.systemUTC(),
    private val preflight: SyncPreflight = SyncPreflight.None,
) : SyncCoordinator {
    /**
     * Backoff starts at baseBackoffMillis, doubles with each consecutive retryable failure and is
     * capped at maxBackoffMillis; pollIntervalMillis is the wait after a cycle that did not
     * degrade.
     */
    data class Config(
        val pollIntervalMillis: Long = 30_000,
        val baseBackoffMillis: Long = 1_000,
        val maxBackoffMillis: Long = 300_000,
    )

    /**
     * Ignoring unknown keys lets envelope rows with extra fields still yield their entity type for
     * the counts below.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Until a worker settles a cycle, the state carries the gate's current mode with activity OFF.
     */
    private val state =
        MutableStateFlow(
            SyncState(gate.current(), SyncActivity.OFF),
        )
    /**
     * Each element is one caller's acknowledgement; with unlimited capacity, trySend fails only
     * once the channel is closed, which is why start replaces it after stop closed the previous
     * one.
     */
    private var triggers = Channel<CompletableDeferred<Unit>>(Channel.UNLIMITED)
    private var worker: Job? = null
    /**
     * Counts consecutive retryable failures for backoffMillis; only a cycle that gets through
     * every stage resets it to zero.
     */
    private var consecutiveFailures = 0
    /**
     * Reset by start so each new worker run promotes held outbox rows once more.
     */
    private var heldPromoted = false

    override fun observeState(): StateFlow<SyncState> = state.asStateFlow()

    override fun start() {
        // An active worker makes start a no-op, so repeated calls never launch a second worker.
        if (worker?.isActive == true) return
        val mode = gate.refresh()
        if (mode != SyncMode.ENABLED) {
            state.value = SyncState(mode, SyncActivity.OFF)
            return
        }
        heldPromoted = false
        triggers = Channel(Channel.UNLIMITED)
        worker = scope.launch { runWorker() }
    }

    /**
     * Suspends until a cycle has consumed this trigger and finished, or until stop drains it;
     * returns at once when no worker is active or the channel is already closed.
     */
    override suspend fun syncNow() {
        val running = worker?.isActive == true
        if (!running) return
        val ack = CompletableDeferred<Unit>()
        if (triggers.trySend(ack).isFailure) return
        ack.await()
    }

    override suspend fun stop() {
        val running = worker ?: return
        // Clearing the field before cancelling makes a concurrent syncNow see no running worker
        // and return instead of queueing.
        worker = null
        running.cancel()
        running.join()
        // Closing after join means no later trySend can succeed, so the drain below releases every
        // acknowledgement still queued.
        triggers.close()
        drainTriggers()
        state.value = SyncState(gate.current(), SyncActivity.OFF)
        logger.info("sync_coordinator_stopped")
    }

    /**
     * The first cycle runs without waiting for a trigger; the finally block releases queued
     * callers when the worker is cancelled.
     */
    private suspend fun runWorker() {
        try {
            guarded("recover") { work.recoverInterrupted() }
            guarded("cycle") { runCycle() }
            loop()
        } finally {
            drainTriggers()
        }
    }

    /**
     * Cancellation is rethrown so stop can end the worker; any other failure is logged and settled
     * as NEEDS_ATTENTION with UNKNOWN. If settle itself throws, the state is written directly with
     * a pending count of 0, so the loop keeps running.
     */
    private suspend fun guarded(
        stage: String,
        block: suspend () -> Unit,
    ) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.error(
                "sync_worker_crashed",
                e,
                "stage" to stage,
                "exception" to e::class.java.name,
            )
            try {
                settle(SyncActivity.NEEDS_ATTENTION, SyncErrorCode.UNKNOWN)
            } catch (settleFailure: Throwable) {
                logger.error("sync_worker_settle_failed", settleFailure)
                state.value =
                    SyncState(SyncMode.ENABLED, SyncActivity.NEEDS_ATTENTION, 0, SyncErrorCode.UNKNOWN)
            }
        }
    }

    private suspend fun loop() {
        while (true) {
            val wait =
                when (state.value.activity) {
                    // NEEDS_ATTENTION waits with no effective timeout, so only a syncNow trigger
                    // starts the next cycle.
                    SyncActivity.NEEDS_ATTENTION -> Long.MAX_VALUE
                    SyncActivity.WAITING_RETRY -> backoffMillis()
                    else -> config.pollIntervalMillis
                }
            logger.info("sync_worker_waiting", "activity" to state.value.activity.name, "waitMillis" to wait)
            // Null means the wait timed out, giving a scheduled cycle with no caller to release.
            val first = withTimeoutOrNull(wait) { triggers.receive() }
            val pending =
                buildList {
                    if (first != null) add(first)
                    while (true) {
                        // Coalescing: every trigger already queued is consumed and released by
                        // this single cycle.
                        add(triggers.tryReceive().getOrNull() ?: break)
                    }
                }
            try {
                guarded("cycle") { runCycle() }
            } finally {
                // Always release the callers whose triggers this cycle consumed.
                pending.forEach { it.complete(Unit) }
            }
        }
    }

    private suspend fun runCycle() {
        // copy keeps the previous counts and error visible while the cycle runs.
        state.value = state.value.copy(mode = SyncMode.ENABLED, activity = SyncActivity.SYNCING)
        // Pre-flight before any stage runs; a failure settles this cycle as needing attention.
        withContext(ioDispatcher) { preflight.check() }?.let { code ->
            settle(SyncActivity.NEEDS_ATTENTION, code)
            return
        }
        // Summary of the parked envelopes this cycle is about to reconcile, for the start log.
        val parkedByType =
            withContext(ioDispatcher) {
                database.workspaceSyncQueries.selectPendingEnvelopes().executeAsList()
                    .groupingBy { row ->
                        runCatching {
                            json.decodeFromString(EnvelopeWireDto.serializer(), row.envelope_json).entityType
                        }.getOrNull()
                    }
                    .eachCount()
            }
        // Rows whose JSON fails to decode are grouped under a null key, so the log can read like
        // "null=1"; with no pending rows it reads "none".
        val parkedLog = parkedByType.entries.joinToString(",") { (t, n) -> "$t=$n" }.ifEmpty { "none" }
        logger.info("sync_cycle_started", "heldPromoted" to heldPromoted, "pendingRows" to parkedLog)
        val pulled = work.pullOnce()
        logger.info("sync_cycle_stage", "stage" to "pull", "outcome" to pulled.describe())
        // Blocked settles straight to NEEDS_ATTENTION without touching the failure count; Failed
        // goes through degrade, and any other outcome continues the cycle.
        when (pulled) {
            is SyncPuller.Outcome.Blocked -> {
                settle(SyncActivity.NEEDS_ATTENTION, pulled.code)
                return
            }
            is SyncPuller.Outcome.Failed -> {
                degrade(pulled.code)
                return
            }
            else -> Unit
        }

        // Chat-thread catch-up runs after the pull, before held promotion.
        val catchUpBrains = work.catchUpOnce()
        if (catchUpBrains > 0) {
            logger.info("sync_cycle_stage", "stage" to "catch_up", "brains" to catchUpBrains)
        }

        // Held envelopes are promoted once per worker run, on its first cycle that gets past the pull.
        if (!heldPromoted) {
            promoteHeld()
            // Set only after promoteHeld returns; if promotion throws, guarded catches it and the
            // next cycle tries again.
            heldPromoted = true
        }

        // Re-apply pending envelopes whose dependencies may have arrived since they were parked.
        val reprocessed = work.reprocessPending()
        logger.info("sync_cycle_stage", "stage" to "reprocess", "applied" to reprocessed)

        // Each later stage runs only if the one before did not fail, so a materialize failure also
        // postpones blob uploads and the push to a later cycle.
        val materialized = work.materializeOnce()
        logger.info("sync_cycle_stage", "stage" to "materialize", "outcome" to materialized::class.simpleName)
        if (materialized is RemoteDocumentMaterializer.Outcome.Failed) {
            degrade(materialized.code)
            return
        }
        val blobs = work.uploadBlobsOnce()
        logger.info("sync_cycle_stage", "stage" to "blobs", "outcome" to blobs::class.simpleName)
        if (blobs is BlobUploader.Outcome.Failed) {
            degrade(blobs.code)
            return
        }
        val pushed = work.pushOnce()
        logger.info("sync_cycle_stage", "stage" to "push", "outcome" to pushed::class.simpleName)
        if (pushed is OutboxPusher.Outcome.Failed) {
            degrade(pushed.code)
            return
        }

        work.pollSecurityEvents()
        // Reached only when no stage failed, so backoff starts over at the base delay after the
        // next failure.
        consecutiveFailures = 0
        settle(SyncActivity.IDLE, null)
    }

    /**
     * Retryable codes raise the failure count and schedule a backoff retry; other codes wait for a
     * manual trigger and leave the count unchanged.
     */
    private suspend fun degrade(code: SyncErrorCode) {
        if (code.retryable) {
            consecutiveFailures += 1
            settle(SyncActivity.WAITING_RETRY, code)
        } else {
            settle(SyncActivity.NEEDS_ATTENTION, code)
        }
    }

    private suspend fun settle(
        activity: SyncActivity,
        error: SyncErrorCode?,
    ) {
        // Destructures four Longs from the list below: READY outbox rows, pending chat envelopes,
        // pending document envelopes and TOO_LARGE_TO_SYNC outbox rows.
        val (pending, parkedChats, parkedDocs, tooLarge) =
            withContext(ioDispatcher) {
                val ready = database.workspaceSyncQueries.countOutboxByStatus("READY").executeAsOne()
                // Payload-type summary of the unconverged rows.
                var chats = 0L
                var docs = 0L
                database.workspaceSyncQueries.selectPendingEnvelopes().executeAsList()
                    .forEach { row ->
                        val type =
                            runCatching {
                                json.decodeFromString(
                                    EnvelopeWireDto.serializer(),
                                    row.envelope_json,
                                ).entityType
                            }.getOrNull()
                        // A row that fails to decode is looked up with code -1; types other than
                        // chat or document add to neither count.
                        when (SyncEntityType.fromCode(type ?: -1)) {
                            SyncEntityType.CHAT_THREAD,
                            SyncEntityType.CHAT_TURN,
                            SyncEntityType.CHAT_MESSAGE,
                            -> {
                                chats += 1
                            }
                            SyncEntityType.DOCUMENT -> {
                                docs += 1
                            }
                            else -> {
                                Unit
                            }
                        }
                    }
                listOf(
                    ready,
                    chats,
                    docs,
                    database.workspaceSyncQueries.countOutboxByStatus("TOO_LARGE_TO_SYNC").executeAsOne(),
                )
            }
        // Mode is always ENABLED here, since settle only runs inside a worker that start launched
        // in enabled mode; the timestamp comes from the injected clock.
        state.value =
            SyncState(
                SyncMode.ENABLED,
                activity,
                pending,
                error,
                clock.instant(),
                parkedChats,
                parkedDocs,
                tooLarge,
            )
        if (error != null) {
            logger.warn("sync_cycle_degraded", "activity" to activity.name, "code" to error.name)
        } else {
            logger.info("sync_cycle_settled", "activity" to activity.name, "pending" to pending)
        }
    }

    private suspend fun promoteHeld() {
        // Runs under the database write lock so the promotion does not interleave with other
        // writes that take the same lock.
        writeLock.withWriteLock {
            withContext(ioDispatcher) { database.workspaceSyncQueries.promoteHeldOutbox() }
        }
    }

    /**
     * With defaults, failure 1 gives shift 0 and 1000 ms, and failure 3 gives 4000 ms; from
     * failure 10 on, 512000 is capped to 300000. Jitter scales by 0.8 to 1.2, so failure 3 waits
     * 3200 to 4800 ms. Zero failures coerce to shift 0; the shift cap bounds the shl, and the
     * floor of 1 keeps the timeout positive.
     */
    private fun backoffMillis(): Long {
        val shift = (consecutiveFailures - 1).coerceIn(0, MAX_BACKOFF_SHIFT)
        val exponential = (config.baseBackoffMillis shl shift).coerceAtMost(config.maxBackoffMillis)
        val jitter = 1.0 + (random.nextDouble() - HALF) * JITTER_SPREAD
        return (exponential * jitter).toLong().coerceAtLeast(1L)
    }

    /**
     * Completes every acknowledgement still queued, whether the channel is open or closed, so no
     * syncNow caller waits on a worker that has ended.
     */
    private fun drainTriggers() {
        while (true) {
            val next = triggers.tryReceive().getOrNull() ?: return
            // Release any caller still awaiting a trigger this worker will never see.
            next.complete(Unit)
        }
    }

    /**
     * A jitter spread of 0.4 centred on HALF yields a multiplier from 0.8 to 1.2.
     */
    private companion object {
        const val MAX_BACKOFF_SHIFT = 16
        const val HALF = 0.5
        const val JITTER_SPREAD = 0.4
    }
}

/** Renders a [SyncPuller.Outcome] for diagnostics. */
private fun SyncPuller.Outcome.describe(): String = when (this) {
    is SyncPuller.Outcome.Pulled -> "Pulled(applied=${applied} deduped=${deduped} pending=${pending})"
    is SyncPuller.Outcome.Blocked -> "Blocked(serverSeq=${serverSeq} code=${code.name})"
    is SyncPuller.Outcome.Failed -> "Failed(code=${code.name})"
    else -> this::class.simpleName.orEmpty()
}
