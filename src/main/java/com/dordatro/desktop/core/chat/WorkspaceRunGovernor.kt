/*
 * Runs at most one agent turn at a time, refusing a new start while the last launched job is still
 * active, and separately limits leaf work with a weighted semaphore sized by the config's total
 * weight. start records an ActiveRun in a state flow that observers read, launches the block in
 * the given scope, and clears that state when the job completes. stop, cancelForLifecycle and
 * close all act on the most recently launched job. Leaf operations go through withLeafPermit,
 * which takes a per-kind weight before running and gives it back afterwards.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.AgentConcurrencyConfig
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class WorkspaceRunGovernor(
    private val config: AgentConcurrencyConfig,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val logger: Logger,
) : AutoCloseable {
    private val runMutex = Mutex()
    private val activeState = MutableStateFlow<ActiveRun?>(null)
    private var activeJob: Job? = null
    val activeRun: StateFlow<ActiveRun?> = activeState.asStateFlow()
    private val semaphore = WeightedFairSemaphore(config.totalWeight)

    /**
     * runMutex makes the check and the launch atomic against other start calls, and a leftover
     * ActiveRun whose job has already ended does not block a new start.
     */
    suspend fun start(turnId: ChatTurnId, block: suspend CoroutineScope.() -> Unit): RunStart = runMutex.withLock {
        activeState.value?.let { active ->
            if (activeJob?.isActive == true) {
                logger.info("agent_run_refused", "activeTurnId" to active.turnId.value)
                return RunStart.Refused(active)
            }
        }
        val run = ActiveRun(turnId, clock.instant())
        activeState.value = run
        val job = scope.launch { block() }
        activeJob = job
        // clear uses compareAndSet on this exact run, so a late completion of an older job cannot
        // erase the state of a newer run.
        job.invokeOnCompletion { clear(run) }
        logger.info("agent_run_started", "turnId" to turnId.value)
        RunStart.Started(job)
    }

    private fun clear(run: ActiveRun) { activeState.compareAndSet(run, null) }

    /**
     * Returns true only after cancelling a still-active job and waiting for it to end, and false
     * when no job was launched or it had already finished.
     */
    suspend fun stop(): Boolean { val job = activeJob ?: return false; if (!job.isActive) return false; job.cancelAndJoin(); return true }

    suspend fun cancelForLifecycle(reason: LifecycleCancelReason) {
        val job = activeJob ?: return
        if (job.isActive) {
            logger.info("agent_run_cancelled_for_lifecycle", "reason" to reason.name)
            job.cancelAndJoin()
        }
    }

    // Only acquiring the permit is bounded by the timeout; the block itself runs unbounded.
    suspend fun <T> withLeafPermit(kind: LeafKind, timeout: Duration, block: suspend () -> T): T {
        val weight = weightOf(kind)
        var acquired = false
        return try {
            withTimeout(timeout) { semaphore.acquire(weight); acquired = true }
        } catch (e: CancellationException) {
            // If the timeout fires after the weight was taken, it is handed back, and
            // NonCancellable lets the release suspend even though the coroutine is cancelling.
            if (acquired) withContext(NonCancellable) { semaphore.release(weight) }
            throw e
        }.let {
            // The finally block returns the weight whether block succeeds, throws or is cancelled.
            try { block() } finally { withContext(NonCancellable) { semaphore.release(weight) } }
        }
    }

    val availableWeight: Int get() = semaphore.available

    private fun weightOf(kind: LeafKind): Int = when (kind) {
        LeafKind.SEARCH_BRANCH -> config.permits.searchBranch
        LeafKind.RAW_READ -> config.permits.rawRead
        LeafKind.STRUCTURE -> config.permits.structure
        LeafKind.METADATA -> config.permits.metadata
    }

    /**
     * Unlike stop, this cancels without waiting for the job to finish.
     */
    override fun close() { activeJob?.cancel(CancellationException("governor closed")) }
}
