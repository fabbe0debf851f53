/*
 * Persists knowledge-processing jobs through ProcessingJobStore and executes them with the
 * KnowledgeJob registered for each job type, on the compute dispatcher. A single worker coroutine,
 * launched by start, drains PENDING rows one at a time. The enqueue, rerun and signal methods
 * write to the store and then poke a conflated wake channel. runQuickJobs drains selected types
 * inline in the caller's coroutine. The rerunWhenDone marker set is shared between rerun and
 * runOne so that a rerun requested during an attempt is applied once that attempt ends, and
 * running publishes the version currently in progress.
 */
package com.dordatro.desktop.core.knowledge.jobs

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.logging.Logger

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs queued [ProcessingJob]s one at a time with resume-on-crash behaviour.
 *
 * Flow:
 *  - On startup, any jobs still in RUNNING (from a crashed previous session)
 *    are requeued and then the worker picks up from there.
 *  - On [enqueue], the job is inserted (or reset for reprocessing) and the worker is signalled.
 *  - The worker loop picks the next PENDING job, marks it RUNNING, runs it on
 *    the compute dispatcher, marks DONE or FAILED, and continues.
 */
class KnowledgeJobRunner(
    private val store: ProcessingJobStore,
    jobs: List<KnowledgeJob>,
    private val scope: CoroutineScope,
    private val computeDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) : AutoCloseable {

    /**
     * associateBy keeps the last job for a duplicated type, so a later registration with the same
     * type replaces an earlier one.
     */
    private val jobsByType: Map<ProcessingJobType, KnowledgeJob> = jobs.associateBy { it.type }
    /**
     * CONFLATED collapses any number of sends made before a receive into a single wakeup, and
     * trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set by start and cleared by close; a non-null value makes start a no-op.
     */
    private var worker: Job? = null

    private val runningVersion = MutableStateFlow<DocumentVersionId?>(null)
    /** The version id currently being processed, if any. */
    val running: StateFlow<DocumentVersionId?> = runningVersion.asStateFlow()

    /**
     * Reruns requested while the affected job was RUNNING ([rerun]): once that attempt
     * finishes, the job is requeued.
     */
    private val rerunWhenDone: MutableSet<Pair<DocumentVersionId, ProcessingJobType>> =
        ConcurrentHashMap.newKeySet()

    /** Start the worker. Idempotent. */
    fun start() {
        if (worker != null) return
        worker = scope.launch {
            // Resets rows left RUNNING by a cancelled or crashed attempt and returns how many it
            // reset.
            val reset = store.requeueRunning()
            if (reset > 0) {
                logger.warn("knowledge_jobs_requeued", "count" to reset)
            }
            // Leaves a wake token pending, so the loop's first empty poll receives it at once and
            // checks the store one more time before blocking.
            wake.trySend(Unit)
            loop()
        }
    }

    /** Queue a job for the given version, resetting an existing one, and kick the worker. */
    suspend fun enqueue(versionId: DocumentVersionId, type: ProcessingJobType) {
        // An unregistered type throws IllegalStateException before the store is touched.
        val runner = jobsByType[type]
            ?: error("no job registered for $type")
        // A false result means a row for this version and type already exists.
        val inserted = store.enqueue(versionId, type, runner.processorVersion)
        if (!inserted) {
            // The job already exists, so reset it for reprocessing.
            store.resetForReprocessing(versionId, type, runner.processorVersion)
        }
        wake.trySend(Unit)
    }

    /**
     * Force the job for the given version to run again even if a terminal attempt
     * (DONE / FAILED) exists. If the job is still RUNNING, the requeue is deferred
     * until that attempt finishes.
     */
    suspend fun rerun(versionId: DocumentVersionId, type: ProcessingJobType) {
        val runner = jobsByType[type] ?: error("no job registered for $type")
        val key = versionId to type
        // Mark FIRST, then reset: ordered against runOne's "finished? then clear marker",
        // so an attempt that is already RUNNING can never finish unobserved.
        rerunWhenDone.add(key)
        val inserted = store.enqueue(versionId, type, runner.processorVersion)
        // The short-circuit means requeue is only tried when nothing was inserted. If it reports
        // no reset, the marker stays in place.
        val reset = inserted || store.requeue(versionId, type, runner.processorVersion)
        if (reset) {
            rerunWhenDone.remove(key)
            wake.trySend(Unit)
            return
        }
        // Not reset now. If the attempt is not RUNNING, the marker is ours to resolve
        // (otherwise the running attempt requeues the job when it finishes).
        val status = store.get(versionId, type)?.status
        // remove returns true for only one caller. That is either this path or runOne's
        // rerunIfAsked/finally, so the job is requeued at most once per marker.
        if (status != ProcessingJobStatus.RUNNING && rerunWhenDone.remove(key)) {
            store.requeue(versionId, type, runner.processorVersion)
        }
        wake.trySend(Unit)
    }

    /**
     * Run every PENDING job whose type is in [types] to completion **serially**,
     * bypassing the worker's pick-order. Failures are logged and never propagate,
     * except cancellation. Returns once no matching PENDING job remains.
     */
    suspend fun runQuickJobs(types: List<ProcessingJobType> = QUICK_TYPES) {
        try {
            while (true) {
                // null means no matching PENDING job is left, which ends the drain normally.
                val job = store.nextPendingAmong(types) ?: return
                // This call does not coordinate with the worker loop, so it can overlap the
                // worker's current job.
                runOne(job)
            }
        } catch (e: CancellationException) {
            // Rethrown so that the generic Exception branch below never swallows coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            // Any other failure stops the drain early, and the remaining matching PENDING jobs are
            // left for the worker.
            logger.warn("knowledge_quick_jobs_failed", "cause" to e::class.simpleName)
        }
    }

    /** Kick the worker outside the [enqueue] path. */
    fun signal() {
        wake.trySend(Unit)
    }

    private suspend fun loop() {
        // The loop normally ends through cancellation thrown from receive or a suspending store
        // call, once close cancels the worker.
        while (scope.isActive) {
            val next = store.nextPending()
            if (next == null) {
                // Block until we are poked or our scope is cancelled
                wake.receive()
                // Re-polls the store after every wakeup, since one conflated token may stand for
                // several enqueues.
                continue
            }
            runOne(next)
        }
    }

    private suspend fun runOne(job: ProcessingJob) {
        val runner = jobsByType[job.type]
        // A job with no registered runner is marked FAILED directly, without ever being marked
        // RUNNING.
        if (runner == null) {
            store.markFailed(job.id, NO_RUNNER_FAILURE_CODE)
            logger.warn("knowledge_job_unrunnable", "type" to job.type.name)
            return
        }

        // Marked RUNNING before work begins, so an interrupted attempt is found by requeueRunning
        // on the next start.
        store.markRunning(job.id)

        // Restore the previous value on exit instead of clearing it, so a nested
        // run keeps the outer version visible.
        val previousRunning = runningVersion.value
        runningVersion.value = job.documentVersionId
        // nanoTime is monotonic, so wall-clock changes do not distort the measured duration.
        val started = System.nanoTime()
        try {
            withContext(computeDispatcher) {
                runner.run(job)
            }
            store.markDone(job.id)
            logger.info(
                "knowledge_job_done",
                "type" to job.type.name,
                "millis" to elapsedMillis(started),
            )
            // Checked after markDone, so a pending rerun requeue overwrites the DONE state.
            rerunIfAsked(job, runner)
        } catch (e: CancellationException) {
            // Let the parent cancel propagate — leave the row as RUNNING so the next
            // startup's requeueRunning() resets it for another attempt.
            throw e
        } catch (e: KnowledgeJobException) {
            store.markFailed(job.id, e.code)
            logger.warn(
                "knowledge_job_failed",
                "type" to job.type.name,
                "code" to e.code,
            )
            rerunIfAsked(job, runner)
        } catch (e: Exception) {
            store.markFailed(job.id, UNEXPECTED_FAILURE_CODE)
            logger.error(
                "knowledge_job_failed",
                e,
                "type" to job.type.name,
                "code" to UNEXPECTED_FAILURE_CODE,
            )
            rerunIfAsked(job, runner)
        } catch (e: VirtualMachineError) {
            // Out of memory / stack overflow is logged and the worker moves on;
            // any other VM error propagates.
            when (e) {
                is OutOfMemoryError, is StackOverflowError -> logger.warn(
                    "knowledge_job_out_of_resources",
                    "type" to job.type.name,
                    "kind" to (e::class.simpleName ?: "VirtualMachineError"),
                )
                else -> throw e
            }
        } finally {
            runningVersion.value = previousRunning
            // On cancellation or an out-of-resources error, rerunIfAsked is never reached, so this
            // drops any pending marker without requeueing the job.
            rerunWhenDone.remove(job.documentVersionId to job.type)
        }
    }

    /** If a [rerun] was requested while [job] was in flight, reset the job it left behind. */
    private suspend fun rerunIfAsked(job: ProcessingJob, runner: KnowledgeJob) {
        if (rerunWhenDone.remove(job.documentVersionId to job.type)) {
            // The result of requeue is ignored here; the marker is consumed either way.
            store.requeue(job.documentVersionId, job.type, runner.processorVersion)
        }
    }

    /**
     * Integer division truncates, for example 2_999_999 ns gives 2 ms.
     */
    private fun elapsedMillis(startedNanos: Long): Long =
        (System.nanoTime() - startedNanos) / NANOS_PER_MILLI

    override fun close() {
        // Cancelling the worker ends loop, and closing the channel afterwards makes later trySend
        // calls fail without throwing.
        worker?.cancel()
        worker = null
        wake.close()
    }

    companion object {
        /**
         * Written to the job row via markFailed when a runner throws something other than
         * KnowledgeJobException.
         */
        const val UNEXPECTED_FAILURE_CODE = "UNEXPECTED"
        const val NO_RUNNER_FAILURE_CODE = "NO_RUNNER"

        /** Job types run by [runQuickJobs] by default. */
        val QUICK_TYPES: List<ProcessingJobType> = listOf(
            ProcessingJobType.DOCUMENT_DATES,
            ProcessingJobType.SUMMARIZE,
        )

        /** Job types to re-run while the user is asking a question. */
        val WHILE_ASKING_TYPES: List<ProcessingJobType> = listOf(
            ProcessingJobType.DOCUMENT_DATES,
        )

        /**
         * Converts System.nanoTime differences to milliseconds in elapsedMillis.
         */
        private const val NANOS_PER_MILLI = 1_000_000L
    }
}
