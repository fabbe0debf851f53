package com.dordatro.desktop.core.ingestion

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.domain.ids.BrainId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow

/**
 * “Imports are happening” signal, and the **completion event** emitted once a batch of imports
 * has ended.
 *
 * **What counts as done** (the [Finished] contract):
 *  - a job is done on any *terminal recorded* outcome — ready **or** failed;
 *  - the EMIT waits for ALL in-flight jobs, so one report fires per batch, not per file;
 *  - the REPORT is cumulative across the batch, so the message says N/M for the burst.
 *
 * [track] counts the stages of an [ImportProgress] stream. [hold] covers producers with no
 * progress stream — they have no per-file outcome, so they simply hold the batch open.
 */
class ImportActivityTracker {

    /** One completed burst. [brainIds] is every brain a ready episode landed in. */
    data class Finished(
        val ready: Int,
        val failed: Int,
        val brainIds: List<BrainId> = emptyList(),
    )

    private val lock = Any()
    private var running = 0
    private var ready = 0
    private var failed = 0
    /**
     * A set, so a brain appears once however many episodes land there, in first-landing order.
     */
    private val brains = LinkedHashSet<BrainId>()

    private val events = MutableSharedFlow<Finished>(extraBufferCapacity = EVENT_BUFFER)

    /** Completion of each cumulative BATCH of imports (per-file completion events do not exist). */
    val finished: SharedFlow<Finished> = events.asSharedFlow()
    val finishedListeners: Int get() = events.subscriptionCount.value

    val busy: Boolean get() = synchronized(lock) { running > 0 }

    /**
     * Wraps [progress] so the surface emits EXACTLY as before while each stage is counted into the
     * batch totals.
     *
     * [brainId] attributes the episode to the brain it landed in; null for ungated intakes.
     */
    fun track(progress: Flow<ImportProgress>, brainId: BrainId? = null): Flow<ImportProgress> = flow {
        begin()
        try {
            progress.collect { value ->
                record(value.stage, brainId)
                emit(value)
            }
        } finally {
            // Runs on completion, error or cancellation, so running can't stay above zero and
            // block every later report.
            end()
        }
    }

    /** Holds the batch open around a producer that reports no per-file outcome. [block]'s return
     *  value is passed through. */
    suspend fun <T> hold(block: suspend () -> T): T {
        begin()
        try {
            return block()
        } finally {
            end()
        }
    }

    private fun begin(): Int = synchronized(lock) {
        val prior = running
        running++
        prior
    }

    private fun record(stage: ImportStage, brainId: BrainId?) = synchronized(lock) {
        when (stage) {
            // Ready and Linked both count as a ready outcome.
            ImportStage.Ready, is ImportStage.Linked -> {
                ready++
                brainId?.let { brains.add(it) }
            }

            is ImportStage.Failed -> failed++

            else -> Unit
        }
    }

    private fun end() {
        val report = synchronized(lock) {
            running--
            if (running > 0 || (ready + failed) == 0) {
                null
            } else {
                // Totals reset only here, so overlapping jobs add into one report. For example,
                // three files ending ready, Linked and Failed give Finished(2, 1).
                Finished(ready, failed, brains.toList()).also {
                    ready = 0
                    failed = 0
                    brains.clear()
                }
            }
        }
        // Emitted after the lock is released. With no replay, the report is lost if nobody is
        // subscribed, and tryEmit drops it once slow subscribers fill the eight buffer slots.
        report?.let { events.tryEmit(it) }
    }

    private companion object {
        const val EVENT_BUFFER = 8
    }
}
