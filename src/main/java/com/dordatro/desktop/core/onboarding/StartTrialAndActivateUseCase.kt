package com.dordatro.desktop.core.onboarding

import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.EntitlementStatus
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.SettingsStore

import java.util.concurrent.CancellationException

/**
 * Starts the trial during first run and remembers the answer route once access is granted.
 */
internal class StartTrialAndActivateUseCase(
    private val signedInSubject: () -> String?,
    private val signIn: suspend () -> String?,
    private val startTrial: suspend () -> PersonalAccountStatus,
    private val settingsStore: SettingsStore,
    private val discardEligibility: () -> Unit,
    private val logger: Logger,
) {
    /**
     * Returns SignInFailed without calling onSignedIn or starting the trial when no subject is
     * found or sign-in fails.
     */
    suspend fun run(onSignedIn: () -> Unit = {}): TrialStart {
        // An existing session is used as found; otherwise the person signs in first.
        val signedIn = signedInSubject() ?: try {
            signIn()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.warn("onboarding_trial_sign_in_failed", "cause" to error::class.simpleName)
            // Any other sign-in error is logged by class name only and treated as no subject.
            null
        }
        if (signedIn == null) return TrialStart.SignInFailed
        onSignedIn()
        return activate()
    }

    /**
     * Starts the trial for a person who is already signed in. The route is written before
     * eligibility is discarded.
     */
    suspend fun activate(writeRoute: Boolean = true): TrialStart {
        val status = try {
            startTrial()
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountException) {
            return refusal(error.code)
        } catch (error: Exception) {
            logger.warn("onboarding_trial_failed", "cause" to error::class.simpleName)
            return TrialStart.Offline
        }
        // A trial that starts without access leaves the route and eligibility untouched.
        if (!status.canAnswer()) return TrialStart.NeedsPlan

        // Access is decided; remember the answer route in the settings.
        if (writeRoute) {
            try {
                settingsStore.update { settings ->
                    settings.copy(aiRoute = "DORDATRO_AI")
                }
            } catch (error: Throwable) {
                // A failed write is only logged; the trial is still ready.
                logger.warn("onboarding_route_not_saved", "cause" to error::class.simpleName)
            }
        }
        // Runs even when the route write failed or writeRoute is false.
        discardEligibility()
        logger.info("onboarding_trial_ready", "trial" to status.trial.state.name)
        return TrialStart.Ready
    }

    private fun refusal(code: AccountErrorCode): TrialStart = when (code) {
        AccountErrorCode.NOT_SIGNED_IN -> TrialStart.SignInFailed
        AccountErrorCode.NETWORK_UNAVAILABLE, AccountErrorCode.SERVER_UNAVAILABLE -> TrialStart.Offline
        AccountErrorCode.DEVICE_LIMIT_REACHED, AccountErrorCode.DEVICE_REVOKED,
        AccountErrorCode.ACCOUNT_DEVICE_CONFLICT,
        -> {
            logger.info("onboarding_trial_device_refused", "code" to code.name)
            TrialStart.DeviceHasNoPlace
        }
        else -> {
            logger.info("onboarding_trial_refused", "code" to code.name)
            TrialStart.NeedsPlan
        }
    }

    private fun PersonalAccountStatus.canAnswer(): Boolean {
        // An active trial, or an active or grace-period entitlement, gives access.
        return trial.state == TrialState.ACTIVE ||
            entitlement.status == EntitlementStatus.ACTIVE ||
            entitlement.status == EntitlementStatus.GRACE
    }
}
