package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.settings.RunProfileConfig
import kotlinx.serialization.json.jsonPrimitive

/**
 * Repetition and no-progress loop guards. Novelty is judged against the SET of
 * everything the run has seen, not just the last call.
 */
internal class CallGuards(private val limitsOf: () -> RunProfileConfig) {
    /**
     * Read on every access, so limit changes take effect mid-run.
     */
    private val limits get() = limitsOf()
    private val attempts = HashMap<String, Int>()
    private val lastOutcome = HashMap<String, ObservationEnvelope>()
    private val seenLabels = HashSet<String>()
    private val seenAuthority = HashSet<String>()
    private val seenStatuses = HashSet<String>()
    var consecutiveNoProgress = 0
        private set
    var consecutiveFailures = 0
        private set
    var tripped = false
        private set

    /** Consulted BEFORE execution; on a repeat it may substitute the cached result. */
    fun before(key: String): GuardDecision {
        // Counted before any check, so a call that trips the guard is still recorded; with a limit
        // of 3, the fourth identical call trips.
        val n = (attempts[key] ?: 0) + 1
        attempts[key] = n
        if (n > limits.maxRepeatedIdenticalCalls) tripped = true
        // A key with no stored outcome proceeds even once tripped has just been set.
        val previous = lastOutcome[key] ?: return GuardDecision.Proceed
        // A transient failure may be retried until the guard trips; everything else is reused.
        return if (previous.isTransientFailure() && !tripped) {
            GuardDecision.Proceed
        } else {
            GuardDecision.AlreadyAttempted(previous)
        }
    }

    fun after(key: String?, envelope: ObservationEnvelope, repeated: Boolean) {
        // Reused results are not stored, so the first real outcome stays cached.
        if (key != null && !repeated) lastOutcome[key] = envelope
        var progressed = false
        // add() both records and tests novelty, so each label counts as progress once per run.
        val newLabels = envelope.admittedLabels.count { seenLabels.add(it) }
        if (newLabels > 0) progressed = true
        val newAuthority = (envelope.productAuthorityIds + envelope.runAuthorityIds)
            .count { seenAuthority.add(it) }
        if (newAuthority > 0) progressed = true
        // A previously unseen tool/status/code combination also counts as progress.
        val newFrame = !repeated && seenStatuses.add(
            envelope.tool.value + "|" + envelope.status + "|" + envelope.code(),
        )
        if (newFrame) progressed = true
        // Any kind of novelty resets the streak to zero.
        consecutiveNoProgress = if (progressed) 0 else consecutiveNoProgress + 1
        // Any non-failure status breaks the failure streak.
        consecutiveFailures = if (envelope.isFailure()) consecutiveFailures + 1 else 0
        // Strict comparison: a limit of N allows N in a row and trips on N+1. tripped is never
        // cleared.
        if (consecutiveNoProgress > limits.maxConsecutiveNoProgressCalls ||
            consecutiveFailures > limits.maxConsecutiveFailedCalls
        ) {
            tripped = true
        }
    }

    /** The metadata code, or null when absent or not a primitive. */
    private fun ObservationEnvelope.code(): String? =
        runCatching { metadata[CODE]?.jsonPrimitive?.content }.getOrNull()

    private fun ObservationEnvelope.isFailure(): Boolean = when (status) {
        ObservationStatus.ERROR, ObservationStatus.UNAVAILABLE, ObservationStatus.DENIED -> true
        else -> false
    }

    /**
     * A missing code is never transient.
     */
    private fun ObservationEnvelope.isTransientFailure(): Boolean =
        code() in TRANSIENT_CODES

    companion object {
        const val CODE = "code"
        val TRANSIENT_CODES = setOf("AGENT_TOOL_TIMEOUT", "AGENT_TOOL_FAILED")
    }
}
