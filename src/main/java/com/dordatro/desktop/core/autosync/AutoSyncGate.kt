package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.AccountSnapshot
import com.dordatro.desktop.core.billing.PersonalAccountService
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SavedAutoSyncEntitlement
import com.dordatro.desktop.core.settings.SettingsStore
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Decides whether the auto-sync pass may run, from what is known about
 * the signed-in person's plan.
 */
class AutoSyncGate(
    private val account: PersonalAccountService?,
    private val settings: SettingsStore,
    private val clock: Clock,
    private val isPersonalWorkspace: () -> Boolean,
    private val logger: Logger,
) {
    /**
     * Whether the pass may run now. Personal workspace only, and only
     * while the signed-in person's most recent plan answer includes
     * auto-sync, or a saved answer is still inside [OFFLINE_ALLOWANCE].
     *
     * Refreshes the plan first and folds the current answer into local
     * state.
     */
    suspend fun allowed(): Boolean {
        if (!isPersonalWorkspace()) return false
        val account = account ?: return false
        if (!account.hasSession()) {
            // No session: drop every saved answer.
            forgetAll()
            return false
        }
        try {
            account.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed refresh does not end the check; the last snapshot or the saved entry
            // decides instead.
            logger.info("auto_sync_plan_refresh_failed", "cause" to e::class.simpleName)
        }
        val snapshot = account.snapshot.value
        // Saved state is updated before it is read, so the entry read below reflects this answer.
        if (snapshot != null) remember(snapshot)
        // Without a snapshot the signed-in subject picks the saved entry; with no subject at all,
        // the pass is refused.
        val subject = snapshot?.subject ?: account.signedInSubject() ?: return false

        val saved = settings.get().autoSyncEntitlement[subject]
        val allowed = decide(snapshot, saved, clock.instant())
        if (!allowed) {
            logger.info(
                "auto_sync_pass_skipped",
                "reason" to if (snapshot == null) "no_plan_answer" else "plan_without_auto_sync",
            )
        }
        return allowed
    }

    /**
     * Live view of the gate, computed with the same decision the pass
     * uses.
     */
    fun state(): Flow<AutoSyncGateState> {
        // Without an account service the state is a single Upgrade value and never changes.
        val account = account ?: return flowOf(AutoSyncGateState.Upgrade)
        return combine(account.snapshot, settings.settings) { snapshot, saved ->
            when {
                !isPersonalWorkspace() -> AutoSyncGateState.Upgrade
                snapshot?.status != null -> {
                    if (hasCapability(snapshot)) {
                        AutoSyncGateState.Allowed
                    } else {
                        AutoSyncGateState.Upgrade
                    }
                }

                else -> {
                    val subject = snapshot?.subject ?: account.signedInSubject()
                    val entry = subject?.let { saved.autoSyncEntitlement[it] }
                    // A null snapshot forces the saved-entry path, with the same allowance and
                    // paid-through limits as the pass.
                    if (decide(null, entry, clock.instant())) {
                        AutoSyncGateState.Allowed
                    } else {
                        AutoSyncGateState.Unknown
                    }
                }
            }
        }
    }

    /**
     * Folds one plan answer into local state: saves the entitlement for
     * the snapshot's subject when the plan includes auto-sync, otherwise
     * drops any entry saved for that subject.
     */
    suspend fun remember(snapshot: AccountSnapshot) {
        val status = snapshot.status
        settings.update {
            val map = it.autoSyncEntitlement
            when {
                status != null && hasCapability(snapshot) -> {
                    it.copy(
                        autoSyncEntitlement =
                            map +
                                (
                                    snapshot.subject to
                                        SavedAutoSyncEntitlement(
                                            paidThroughMillis = status.entitlement.paidThrough?.toEpochMilli(),
                                            fetchedAtMillis = snapshot.fetchedAt.toEpochMilli(),
                                        )
                                ),
                    )
                }

                // A plan without auto-sync removes the saved entry, so it cannot allow the pass
                // offline later.
                map.containsKey(snapshot.subject) -> {
                    it.copy(autoSyncEntitlement = map - snapshot.subject)
                }

                else -> {
                    it
                }
            }
        }
    }

    private suspend fun forgetAll() {
        settings.update {
            if (it.autoSyncEntitlement.isEmpty()) {
                it
            } else {
                it.copy(autoSyncEntitlement = emptyMap())
            }
        }
    }

    companion object {
        /**
         * How long a saved plan answer is trusted while the server
         * cannot be reached.
         */
        val OFFLINE_ALLOWANCE: Duration = Duration.ofDays(30)

        /**
         * Whether this snapshot's plan includes auto-sync.
         */
        fun hasCapability(snapshot: AccountSnapshot): Boolean =
            snapshot.status
                ?.entitlement
                ?.capabilities
                ?.contains(AccountCapability.AUTO_SYNC) == true

        /**
         * The whole decision, pure: one answer, one saved entry, one
         * clock.
         *
         * [snapshot] when the server answered; otherwise the saved entry
         * is trusted only inside its own allowance, and never past what
         * the server said was paid through.
         */
        fun decide(
            snapshot: AccountSnapshot?,
            saved: SavedAutoSyncEntitlement?,
            now: Instant,
        ): Boolean {
            // A server answer always wins; the saved entry is never consulted then.
            if (snapshot != null) return hasCapability(snapshot)
            if (saved == null) return false

            // Example: fetched at 1,000,000 ms gives 1,000,000 + 2,592,000,000 (30 days) =
            // 2,593,000,000; a paid-through of 2,000,000,000 lowers the ceiling to 2,000,000,000.
            val byFetch = saved.fetchedAtMillis + OFFLINE_ALLOWANCE.toMillis()
            // With no paid-through date, only the fetch allowance limits the saved answer.
            val ceiling = saved.paidThroughMillis?.let { minOf(it, byFetch) } ?: byFetch
            // Strict less-than: at exactly the ceiling the saved answer no longer allows the pass.
            return now.toEpochMilli() < ceiling
        }
    }
}
