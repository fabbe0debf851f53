/*
 * Drains the report queue in batches of 50, oldest first. Each pass reads the install id once,
 * removes unsampled usage from the queue without sending it, and hands the rest to the transport.
 * SENT and REJECTED batches leave the queue, while RETRY ends the pass with the batch and
 * everything after it still queued.
 */
package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.logging.Logger
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Moves the queued reports to the [transport], oldest first, every [interval] and on [sendNow].
 *
 * Nothing leaves while [installId] is null (no consent, or a build that may not send). Usage from an
 * install outside the usage sample ([samplePercent], the share of installs in 0..1 that
 * [ReportGate.inSample] keeps) is dropped here; failures, held-back buckets and notes are never sampled.
 */
class ReportShipper internal constructor(
    private val queue: ReportQueue,
    private val transport: ReportTransport,
    private val installId: () -> String?,
    private val samplePercent: Double,
    private val interval: Duration,
    private val fileLogger: Logger,
) {
    // One pass at a time, so a sendNow racing the timer cannot send a batch twice.
    private val passing = Mutex()

    /** Sends a pass every [interval] until cancelled. */
    suspend fun run() {
        while (true) {
            // The first pass comes one interval after start, not at once. Cancellation ends the
            // loop through delay or sendNow.
            delay(interval)
            sendNow()
        }
    }

    /** Sends everything queued now, batch by batch, stopping at the first batch to retry. */
    suspend fun sendNow() = passing.withLock {
        val id = installId() ?: return@withLock
        val sampled = ReportGate.inSample(id, samplePercent)
        while (true) {
            val batch = queue.pending(BATCH_SIZE)
            if (batch.isEmpty()) return@withLock
            // A report is kept when the install is sampled, or when the report is a failure, a
            // SUMMARY or carries a note. The rest are removed unsent.
            val (keep, unsampled) = batch.partition { sampled || it.kind.isFailure || it.kind == ReportKind.SUMMARY || it.carriesNote() }
            queue.remove(unsampled.map(Report::id))
            // Each turn either removes every report it read or returns, so the loop always reaches
            // an empty queue or a RETRY.
            if (keep.isEmpty()) continue
            when (transport.send(keep, id)) {
                SendOutcome.SENT, SendOutcome.REJECTED -> queue.remove(keep.map(Report::id))
                SendOutcome.RETRY -> {
                    fileLogger.info("reporting_send_deferred", "waiting" to queue.size())
                    return@withLock
                }
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 50
    }
}
