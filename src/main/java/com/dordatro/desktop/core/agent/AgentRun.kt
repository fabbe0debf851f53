package com.dordatro.desktop.core.agent

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One agent run, from start to terminal outcome.
 *
 * [execute] drives a single-shot body to completion and guarantees a terminal is recorded when
 * the body yields or fails with a handled exception. [terminate] records the first terminal only,
 * so concurrent callers cannot double-terminate a run.
 */
class AgentRun(
    val runId: String,
    val profile: RunProfile,
    val startedAt: Instant,
) {
    val states = RunStateMachine()

    private val terminalRef = AtomicReference<RunTerminal?>(null)
    private val cleanedUp = AtomicBoolean(false)

    /** Stages that have already been given their one format-repair retry for this run. */
    private val repairedStages = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Claims the single format-repair slot for [stage]. Returns true exactly once per stage. */
    fun claimFormatRepair(stage: String): Boolean = repairedStages.add(stage)

    /** The terminal outcome once recorded; null while the run is still in flight. */
    val terminal: RunTerminal? get() = terminalRef.get()

    val isTerminal: Boolean get() = terminalRef.get() != null

    /**
     * First terminal wins. Records [outcome] and moves the state machine to its matching state.
     * Returns false (a no-op) if a terminal is already recorded.
     */
    fun terminate(outcome: RunTerminal): Boolean = synchronized(terminalRef) {
        // Checked inside the lock so two racing callers cannot both pass; the loser gets false.
        if (terminalRef.get() != null) return false
        states.transition(outcome.state)
        terminalRef.set(outcome)
        true
    }

    /**
     * Runs [body] once and returns its terminal, funnelling a clean yield, a typed
     * [AgentRunException], an [AgentLimitException], an unexpected [RuntimeException], or a
     * coroutine cancellation into exactly one recorded [RunTerminal]. [cleanup] runs at most once,
     * before control leaves this function. A cancellation is recorded and rethrown so
     * structured-concurrency cancellation still propagates to the caller's scope; other
     * throwables propagate after cleanup.
     */
    suspend fun execute(
        body: suspend () -> RunTerminal,
        cleanup: suspend () -> Unit = {},
    ): RunTerminal {
        try {
            // If another caller terminated first, this outcome is dropped and the earlier terminal
            // is returned.
            terminate(body())
        } catch (c: CancellationException) {
            // A cancelled coroutine would fail at the first suspension in cleanup, so
            // NonCancellable lets the terminal and cleanup still complete.
            withContext(NonCancellable) {
                terminate(RunTerminal.Cancelled)
                cleanupOnce(cleanup)
            }
            throw c
        } catch (limit: AgentLimitException) {
            terminate(RunTerminal.LimitReached(limit.code, limit.bound, limit.providerError))
        } catch (run: AgentRunException) {
            terminate(RunTerminal.Failed(run.code, run.providerError, run.detail))
        } catch (unexpected: RuntimeException) {
            terminate(RunTerminal.Failed(AgentErrorCode.AGENT_INTERNAL))
        } finally {
            withContext(NonCancellable) { cleanupOnce(cleanup) }
        }
        // Every path that reaches here has called terminate, so this holds.
        return checkNotNull(terminalRef.get()) { "a run cannot leave execute without a terminal" }
    }

    private suspend fun cleanupOnce(cleanup: suspend () -> Unit) {
        // The cancellation path and finally both call this; the compare-and-set keeps cleanup to
        // one run.
        if (cleanedUp.compareAndSet(false, true)) cleanup()
    }
}
