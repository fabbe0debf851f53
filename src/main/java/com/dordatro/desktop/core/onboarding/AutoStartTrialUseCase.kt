package com.dordatro.desktop.core.onboarding

import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Starts the personal trial automatically after sign-in, but only while the account's trial is
 * [TrialState.ELIGIBLE] and the account is not already paid.
 *
 * Settles per subject id (= one account): once the account answered — not eligible, or any
 * activation outcome other than [TrialStart.Offline] — further calls for the same subject do
 * nothing. A failed status fetch or an offline activation leaves it unsettled, so a later call
 * retries. Calls are serialized by a mutex.
 */
class AutoStartTrialUseCase(
    private val signedInSubject: () -> String?,
    private val status: suspend () -> PersonalAccountStatus,
    private val activate: suspend () -> TrialStart,
    private val logger: Logger,
) {

    private val mutex = Mutex()
    /**
     * Remembers only the last settled subject. Signing in with another account makes the step run
     * again.
     */
    private var settledFor: String? = null

    /** Runs the trial step for [signedInSubject] if it is not settled for this account yet; returns the outcome only when this call attempted the activation. */
    suspend fun runIfEligible(): TrialStart? {
        // With nobody signed in, return early without taking the mutex.
        val subject = signedInSubject() ?: return null
        return mutex.withLock {
            if (settledFor == subject) return@withLock null
            val account =
                try {
                    status()
                } catch (cancelled: CancellationException) {
                    // Rethrow cancellation so the catch below does not swallow it as a fetch
                    // failure.
                    throw cancelled
                } catch (e: Exception) {
                    // A failed status fetch does not settle: a later call retries.
                    logger.info("auto_trial_status_unavailable", "cause" to e::class.simpleName)
                    return@withLock null
                }
            // Paid status is judged at the server's time, not the local clock.
            val eligible =
                account.trial.state == TrialState.ELIGIBLE && !account.entitlement.isPaidAt(account.serverTime)
            if (!eligible) {
                // The account said no (or is already paid): settle for this subject.
                settledFor = subject
                logger.info("auto_trial_not_eligible", "trial" to account.trial.state.name)
                return@withLock null
            }
            // If activate throws, nothing is settled and the error reaches the caller.
            val outcome = activate()
            // Only an offline outcome stays unsettled, so it can be retried.
            if (outcome != TrialStart.Offline) settledFor = subject
            logger.info("auto_trial_outcome", "outcome" to outcome::class.simpleName)
            outcome
        }
    }
}
