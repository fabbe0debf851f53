package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.TrialState
import java.time.Instant

/**
 * The account's plan and trial situation as Ask needs it, derived from
 * the account status.
 */
data class AskAccountPlan(
    /** The account is not paid at the server time, so it may upgrade. */
    val canUpgrade: Boolean,
    /** The moment the trial ends, when known. */
    val trialEndsAt: Instant?,
    /** The account may still start the trial. */
    val trialEligible: Boolean = false,
    /** The trial has already ended. */
    val trialEnded: Boolean = false,
) {
    companion object {
        /**
         * canUpgrade is judged at the server's time rather than the device clock, so a wrong local
         * clock cannot change it. Any trial state other than ELIGIBLE or ENDED leaves both trial
         * flags false.
         */
        fun of(status: PersonalAccountStatus): AskAccountPlan = AskAccountPlan(
            canUpgrade = !status.entitlement.isPaidAt(status.serverTime),
            trialEndsAt = status.trial.endsAt,
            trialEligible = status.trial.state == TrialState.ELIGIBLE,
            trialEnded = status.trial.state == TrialState.ENDED,
        )
    }
}
