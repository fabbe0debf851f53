package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.shell.WindowForeground
import com.dordatro.desktop.core.ai.dordatro.CatalogCache
import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SignOutResult
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.core.sync.WorkspaceSyncManager
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class AppDependencies(
    private val logger: Logger,
    private val clock: Clock,
    internal val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
    private val accountIdentitySession: IdentitySessionProvider? = null,
    private val usage: UsageReporter,
    private val catalogCache: CatalogCache,
    private val runLifecycle: RunLifecycle,
    windowForeground: WindowForeground,
) : AutoCloseable {
    internal val chatComponentsByWorkspace: MutableMap<WorkspaceId, ChatComponents> = mutableMapOf()
    internal val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = mutableMapOf()
    private var workspaceSyncManager: WorkspaceSyncManager? = null
    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null

    /**
     * Volatile because the window can be replaced from another thread while sign-in reads it.
     */
    @Volatile
    var windowForeground: WindowForeground = windowForeground

    val accountIdentityConfigured: Boolean get() = accountIdentitySession != null
    val accountIdentity: StateFlow<AccountIdentity>? get() = accountIdentitySession?.identity
    suspend fun signInAccount(): AuthSessionState {
        val identity = requireNotNull(accountIdentitySession) { "Dordatro account sign-in is not configured" }
        val startedAt = clock.millis()
        // Starts as REJECTED so that any failure other than AuthException is still reported, as a
        // rejection, by the finally block.
        var outcome = UsageEvent.SignInOutcome.REJECTED
        try {
            val result = identity.signIn(null)
            // Set before the cache clear and window focus, so a failure in those steps is still
            // reported as DONE.
            outcome = UsageEvent.SignInOutcome.DONE
            catalogCache.clear()
            windowForeground.bringToFront()
            return result
        } catch (e: com.dordatro.desktop.core.auth.AuthException) {
            outcome =
                when (e.code) {
                    com.dordatro.desktop.core.auth.AuthErrorCode.USER_CANCELLED ->
                        UsageEvent.SignInOutcome.CANCELLED
                    com.dordatro.desktop.core.auth.AuthErrorCode.TIMED_OUT ->
                        UsageEvent.SignInOutcome.TIMED_OUT
                    else -> UsageEvent.SignInOutcome.REJECTED
                }
            // Rethrown after recording the outcome, so callers still see the original failure.
            throw e
        } finally {
            // Aggregate timing only and low-cardinality outcome fields; no URL, credential or user identifier.
            val elapsedSeconds = ((clock.millis() - startedAt) / 1000L)
            usage.track(
                UsageEvent.SignInFinished(
                    outcome = outcome,
                    durationSeconds = elapsedSeconds,
                    method = identity.lastSignInMethod?.name,
                ),
            )
        }
    }

    /** Cancels an in-flight sign-in. */
    fun cancelSignInAccount() {
        // Does nothing when account sign-in is not configured.
        accountIdentitySession?.cancelSignIn()
    }

    suspend fun signOutAccount(scope: CoroutineScope, serverUrl: String?): SignOutResult {
        val identity = requireNotNull(accountIdentitySession) { "Dordatro account sign-in is not configured" }
        // Runs are told about the sign-out before credentials are dropped. The key snapshot keeps
        // the loop off the live map.
        chatComponentsByWorkspace.keys.toList().forEach { workspaceId ->
            runLifecycle.beforeTransition(workspaceId, LifecycleCancelReason.SIGN_OUT)
        }
        discardTeamSetup()
        val result = identity.signOut()
        personalAccount.clear()
        routeEligibility.discard()
        catalogCache.clear()
        invalidatePersonalDeviceTokens()
        teamSyncComponentsByWorkspace.values.forEach { it.controlSession.invalidate() }
        val server = serverUrl
        val database = globalHandle
        val workspaces = workspaceManager
        // Without a server or both databases, only local state is cleared and no team reconcile
        // runs.
        if (server.isNullOrBlank() || database == null || workspaces == null) {
            logger.info("account_signed_out")
            return result
        }
        // Reconcile failures are only logged; sign-out still returns the result from
        // identity.signOut().
        runCatching { teamLifecycleOwner(scope, server).reconcileKnown() }
            .onFailure { logger.warn("team_sign_out_reconcile_failed") }
        runCatching { workspaceSyncManager(scope, server).reconcile() }
            .onFailure { logger.warn("team_sign_out_sync_reconcile_failed") }
        logger.info("account_signed_out")
        return result
    }

}
