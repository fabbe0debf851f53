package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Fetches Dordatro AI usage for a workspace and exposes a cached [StateFlow] of
 * [UsageSnapshot]s.
 *
 * Fetching is best-effort; on failure the existing snapshot (if any) is returned and the
 * cache is left unchanged.
 *
 * Concurrency: refreshes are coalesced per workspace behind a mutex-guarded in-flight map,
 * so concurrent callers share a single request.
 */
class DordatroAiUsageService(
    private val endpoint: DordatroAiEndpoint,
    private val credentialsFor: suspend (WorkspaceId) -> DordatroAiCredentials?,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val logger: Logger,
) {
    /**
     * One usage observation: the usage view paired with the instant it was fetched.
     */
    data class UsageSnapshot(val view: AiUsageView, val fetchedAt: Instant)

    private val state = MutableStateFlow<Map<WorkspaceId, UsageSnapshot>>(emptyMap())
    val snapshots: StateFlow<Map<WorkspaceId, UsageSnapshot>> = state

    /** Latest cached snapshot for [workspaceId], or null when none has been fetched yet. */
    fun snapshot(workspaceId: WorkspaceId): UsageSnapshot? = state.value[workspaceId]

    /**
     * Read and written only while holding inFlightLock.
     */
    private val inFlight = mutableMapOf<WorkspaceId, Deferred<UsageSnapshot?>>()
    private val inFlightLock = Mutex()

    suspend fun refresh(workspaceId: WorkspaceId): UsageSnapshot? {
        val job = inFlightLock.withLock {
            // The fetch runs in the service scope, not the caller's. Cancelling one waiting caller
            // leaves the shared fetch running for the others.
            inFlight[workspaceId] ?: scope.async { fetch(workspaceId) }.also { inFlight[workspaceId] = it }
        }
        return try {
            job.await()
        } finally {
            withContext(NonCancellable) { inFlightLock.withLock {
                // Remove only the job this call awaited. A later refresh may already have
                // installed a newer job for the same workspace, and that one must stay shared.
                if (inFlight[workspaceId] === job) inFlight.remove(workspaceId)
            } }
        }
    }

    private suspend fun fetch(workspaceId: WorkspaceId): UsageSnapshot? {
        return try {
            val creds = credentialsFor(workspaceId)
            if (creds == null) {
                logger.info("dordatro_ai_usage_skipped", "reason" to "no_credentials")
                // Falls back to the cached snapshot without touching the cache; null if nothing
                // was fetched before.
                return snapshot(workspaceId)
            }

            val view = endpoint.usage(creds.bearer())
            val snapshot = UsageSnapshot(view = view, fetchedAt = clock.instant())
            // update merges atomically, so snapshots written at the same time for other workspaces
            // are kept.
            state.update { it + (workspaceId to snapshot) }
            snapshot
        } catch (e: CancellationException) {
            // CancellationException is an Exception subclass, so it is rethrown here before the
            // generic catch could swallow it.
            throw e
        } catch (e: DordatroAiEndpointException) {
            logger.warn("dordatro_ai_usage_failed", "code" to e.wireCode, "status" to e.httpStatus)
            snapshot(workspaceId)
        } catch (e: Exception) {
            logger.warn("dordatro_ai_usage_failed", "cause" to e::class.simpleName)
            snapshot(workspaceId)
        }
    }
}
