/*
 * Sealed set of team cleanup results, so a `when` over it can cover every case without an else
 * branch.
 */
package com.dordatro.desktop.core.domain.team

sealed interface TeamCleanupOutcome {
    data class Purged(val rejectedOutboxCount: Long) : TeamCleanupOutcome
    /**
     * Pairs the purge phase with a string code for the retry.
     */
    data class RetryRequired(val phase: TeamPurgePhase, val code: String) : TeamCleanupOutcome
    data class OutboxChoiceRequired(val pendingCount: Long) : TeamCleanupOutcome
    /**
     * Offline keeps the last verified access, not a freshly checked one.
     */
    data class Offline(val lastVerifiedAccess: TeamLifecycleAccess) : TeamCleanupOutcome
    data object Active : TeamCleanupOutcome
    data class Locked(val access: TeamLifecycleAccess) : TeamCleanupOutcome
    data object ReauthenticationRequired : TeamCleanupOutcome
}
