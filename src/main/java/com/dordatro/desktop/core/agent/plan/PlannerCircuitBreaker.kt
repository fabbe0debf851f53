/*
 * Guards planner calls per key with one map of mutable entries that every public method reads and
 * writes under the object's monitor. A caller asks admit before a planner call, then reports an
 * ordinary call through record or a granted probe through recovered. A key moves from CLOSED to
 * OPEN when record trips it, from OPEN to HALF_OPEN when admit grants the single probe, and back
 * through recovered. A refusal stores the caller's BypassStamp, and admit returns Bypassed until
 * it is asked under a different stamp.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.settings.PlannerBreakerConfig
import java.time.Clock

/**
 * Keeps the planner off a model that keeps failing, per [PlannerKey].
 *
 * A key opens after [PlannerBreakerConfig.failures] failures in a row, or when at least
 * [PlannerBreakerConfig.minSamples] of its last [PlannerBreakerConfig.window] calls fail at
 * [PlannerBreakerConfig.failureRate] or more. After [PlannerBreakerConfig.openSeconds] one
 * recovery probe is let through; its verdict closes the key or opens it again. A refusal
 * (quota, entitlement, policy) bypasses the planner for the key until the binding's
 * [BypassStamp] changes.
 */
class PlannerCircuitBreaker(
    private val config: PlannerBreakerConfig,
    private val clock: Clock,
) {
    /**
     * One key's mutable record; it is only read or changed inside the synchronized methods.
     */
    private class Entry {
        var state: CircuitState = CircuitState.CLOSED
        var consecutiveFailures = 0
        /**
         * Recent call outcomes, oldest first, where true means a failure; sample caps it at
         * config.window entries.
         */
        val window = ArrayDeque<Boolean>()
        var openedAtMillis = 0L
        /**
         * Set by the admit that grants a probe and cleared by recovered, so a second probe is not
         * granted while one is out.
         */
        var probing = false
        var bypassedFor: BypassStamp? = null
    }

    private val entries = HashMap<PlannerKey, Entry>()

    /** Whether the planner may run for [key] under [stamp] now. */
    @Synchronized
    fun admit(key: PlannerKey, stamp: BypassStamp): BreakerDecision {
        val entry = entries.getOrPut(key) { Entry() }
        // The bypass check runs before the state switch, so a held refusal answers Bypassed even
        // for an OPEN key.
        entry.bypassedFor?.let { bypassed ->
            if (bypassed == stamp) return BreakerDecision.Bypassed
            // The policy or the catalog changed since the refusal: plan again.
            entry.bypassedFor = null
            // Only BYPASS falls back to CLOSED; an OPEN or HALF_OPEN key keeps its state and
            // cooldown once the stamp changes.
            if (entry.state == CircuitState.BYPASS) entry.state = CircuitState.CLOSED
        }
        return when (entry.state) {
            CircuitState.CLOSED, CircuitState.BYPASS -> BreakerDecision.Plan
            // A probe is already in flight, so every other call is refused until recovered
            // reports.
            CircuitState.HALF_OPEN -> BreakerDecision.Open
            CircuitState.OPEN ->
                if (!entry.probing && clock.millis() - entry.openedAtMillis >= config.openSeconds * MILLIS_PER_SECOND) {
                    entry.state = CircuitState.HALF_OPEN
                    entry.probing = true
                    BreakerDecision.Recover
                } else {
                    BreakerDecision.Open
                }
        }
    }

    /** Records the result of an ordinary (not recovery) call. */
    @Synchronized
    fun record(key: PlannerKey, stamp: BypassStamp, result: PlannerCallResult) {
        val entry = entries.getOrPut(key) { Entry() }
        when (result) {
            PlannerCallResult.OK -> {
                entry.consecutiveFailures = 0
                sample(entry, failed = false)
            }
            // A neutral call leaves both the streak and the window untouched.
            PlannerCallResult.NEUTRAL -> Unit
            PlannerCallResult.FAILURE -> {
                entry.consecutiveFailures += 1
                sample(entry, failed = true)
                val samples = entry.window.size
                val rate = entry.window.count { it }.toDouble() / samples
                // Example: failures 3, minSamples 5, failureRate 0.5 and window ok, fail, ok,
                // fail, fail. The streak is only 2, but 3 of 5 is 0.6, so the key trips.
                val tripped = entry.consecutiveFailures >= config.failures ||
                    (samples >= config.minSamples && rate >= config.failureRate)
                // Failures outside CLOSED still fill the window and streak but never move the
                // state; only recovered reopens a probing key.
                if (tripped && entry.state == CircuitState.CLOSED) open(entry)
            }
            PlannerCallResult.REFUSED -> {
                entry.bypassedFor = stamp
                // A refusal on an OPEN or HALF_OPEN key keeps that state, but the stored stamp
                // still makes admit answer Bypassed.
                if (entry.state == CircuitState.CLOSED) entry.state = CircuitState.BYPASS
            }
        }
    }

    /**
     * Closes the recovery probe granted by [admit]: true closes the key, false opens it again for
     * another [PlannerBreakerConfig.openSeconds], null (the probe never reached the model) leaves
     * it open so the next turn may probe again.
     */
    @Synchronized
    fun recovered(key: PlannerKey, success: Boolean?) {
        val entry = entries.getOrPut(key) { Entry() }
        entry.probing = false
        when (success) {
            true -> {
                // A successful probe starts the key with a clean window and streak, and returns to
                // BYPASS if a refusal is still held.
                entry.state = if (entry.bypassedFor != null) CircuitState.BYPASS else CircuitState.CLOSED
                entry.consecutiveFailures = 0
                entry.window.clear()
            }
            false -> open(entry)
            // openedAtMillis is left as it was, so the cooldown has already run out and the next
            // admit may grant a new probe at once.
            null -> entry.state = CircuitState.OPEN
        }
    }

    /** The key's current state; BYPASS while a refusal holds. */
    @Synchronized
    fun state(key: PlannerKey): CircuitState {
        // Reading a state never creates an entry; an unseen key reads as CLOSED.
        val entry = entries[key] ?: return CircuitState.CLOSED
        return if (entry.bypassedFor != null && entry.state == CircuitState.CLOSED) CircuitState.BYPASS else entry.state
    }

    private fun sample(entry: Entry, failed: Boolean) {
        entry.window.addLast(failed)
        // Trims from the oldest end, so the window always holds the latest config.window outcomes.
        while (entry.window.size > config.window) entry.window.removeFirst()
    }

    private fun open(entry: Entry) {
        entry.state = CircuitState.OPEN
        // The timestamp that admit measures the openSeconds cooldown from.
        entry.openedAtMillis = clock.millis()
    }

    private companion object {
        const val MILLIS_PER_SECOND = 1000L
    }
}
