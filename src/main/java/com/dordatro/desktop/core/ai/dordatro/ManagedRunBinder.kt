package com.dordatro.desktop.core.ai.dordatro

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.PreparedRun
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the managed-run lifecycle: it opens the server run lazily (once per run key)
 * and maps the run-open wire codes to refusals.
 *
 * Runs are opened while holding [mutex], so at most one open happens at a time and a
 * race can't open two runs for the same key.
 *
 * [runs] is the bounded per-run-key server-run cache (LRU-evicting past [MAX_RUNS]);
 * a key with a null value is a memoized failure.
 *
 * @param start opens a server run for (key, bearer): the server run id, or throws an
 *   [DordatroAiEndpointException] carrying the wire code.
 */
class ManagedRunBinder(
    private val start: suspend (runKey: String, bearer: String) -> String?,
    private val logger: Logger,
    /** Best-effort close of a run that was opened early but never used; null skips closing. */
    private val complete: (suspend (runId: String, bearer: String) -> Unit)? = null,
    private val completionScope: CoroutineScope? = null,
) {
    private val mutex = Mutex()

    /**
     * Per-runKey early-open bookkeeping. [used] is set once [serverRunFor] asks for
     * the run; [released] once the early open was released without being used.
     */
    private class Early {
        // Volatile because releaseUnused reads these flags outside the mutex while other
        // coroutines write them.
        @Volatile var used: Boolean = false
        @Volatile var released: Boolean = false
    }
    /**
     * Access-ordered; past 32 keys the least recently touched entry is dropped.
     */
    private val early = object : LinkedHashMap<String, Early>(MAX_RUNS, LOAD_FACTOR, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Early>?): Boolean = size > MAX_RUNS
    }

    /**
     * Opens the run for [runKey] in the background ahead of the first write. The returned
     * handle releases it, closing the run if it was never used. Null without a [completionScope].
     */
    fun openEarly(runKey: String, bearer: String): PreparedRun? {
        val s = completionScope ?: return null
        // Repeated early opens for one key share a single Early, so every handle sees the same
        // used and released flags.
        val state = synchronized(early) { early.getOrPut(runKey) { Early() } }
        s.launch {
            mutex.withLock {
                // Skips the open once the handle was released, or when the key already has a
                // cached id or a memoized failure, so a late background open can't duplicate or
                // outlive its handle.
                if (state.released || runs.containsKey(runKey)) return@withLock
                // Only AI_RUN_INVALID is memoized here; refusal codes are swallowed in the
                // background and surface when serverRunFor opens again.
                try { runs[runKey] = start(runKey, bearer) } catch (ce: CancellationException) { throw ce } catch (e: DordatroAiEndpointException) {
                    if (e.wireCode == RUN_INVALID) runs[runKey] = null
                } catch (e: Exception) { /* not memoized: serverRunFor tries again */ }
            }
        }
        return PreparedRun { releaseUnused(runKey, bearer, state) }
    }

    /** True while an early open is registered for [runKey]. */
    fun openedEarly(runKey: String): Boolean = synchronized(early) { early.containsKey(runKey) }

    private fun releaseUnused(runKey: String, bearer: String, state: Early) {
        synchronized(early) { early.remove(runKey) }
        // A run already claimed by serverRunFor stays cached and open.
        if (state.used) return // attached to a write — left open
        state.released = true
        val s = completionScope ?: return
        s.launch {
            // Removing under the mutex means a later serverRunFor opens a fresh run rather than
            // reusing the closed id; a missing or memoized-null entry skips closing.
            val runId = mutex.withLock { runs.remove(runKey) } ?: return@launch
            try {
                complete?.invoke(runId, bearer)
                logger.info("managed_run_released")
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                logger.info("managed_run_release_failed", "cause" to (e::class.simpleName))
            }
        }
    }

    // Access-ordered LRU cache of server run ids per run key, bounded by MAX_RUNS.
    private val runs = object : LinkedHashMap<String, String?>(MAX_RUNS, LOAD_FACTOR, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, String?>?): Boolean = size > MAX_RUNS
    }

    /**
     * The server run id for [runKey], opening a run on the first call and reusing it
     * afterwards. Returns null when the open fails with `AI_RUN_INVALID` (memoized for
     * the key) or another endpoint code (logged and not memoized, so the next call
     * tries again). `AI_RUN_CONCURRENT` and `TRIAL_UNAVAILABLE` throw an [DordatroAiRefusal].
     */
    suspend fun serverRunFor(runKey: String, bearer: String): String? = mutex.withLock {
        // Mark an early-opened run as used so releasing it won't close it.
        synchronized(early) { early[runKey] }?.let { it.used = true }
        // containsKey, not a null check, so a memoized AI_RUN_INVALID failure (null value) returns
        // null without opening again.
        if (runs.containsKey(runKey)) return@withLock runs[runKey]
        try {
            start(runKey, bearer).also { runs[runKey] = it }
        } catch (ce: CancellationException) { throw ce } catch (e: DordatroAiEndpointException) {
            when (e.wireCode) {
                RUN_CONCURRENT -> throw DordatroAiRefusal(AIError.RunConcurrent)
                TRIAL_UNAVAILABLE -> throw DordatroAiRefusal(AIError.TrialUnavailable)
                RUN_INVALID -> runs[runKey] = null
                // Other codes: logged only, not memoized.
                else -> logger.warn("managed_run_open_failed", "code" to e.wireCode, "status" to e.httpStatus)
            }
            null
        }
    }
    /**
     * Never opens a run; null means either unknown or a memoized failure.
     */
    suspend fun knownServerRun(runKey: String): String? = mutex.withLock { runs[runKey] }

    private companion object {
        const val RUN_INVALID = "AI_RUN_INVALID"
        const val RUN_CONCURRENT = "AI_RUN_CONCURRENT"
        const val TRIAL_UNAVAILABLE = "TRIAL_UNAVAILABLE"
        const val MAX_RUNS = 32
        const val LOAD_FACTOR = 0.75f
    }
}
