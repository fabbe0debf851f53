package com.dordatro.desktop.core.onboarding

/**
 * Outcome of run and activate; only Ready means the trial or entitlement gives access.
 */
sealed interface TrialStart {
    data object Ready : TrialStart

    /** Sign-in failed or nobody is signed in. */
    data object SignInFailed : TrialStart

    /** The trial was refused or does not give access; a plan is needed. */
    data object NeedsPlan : TrialStart

    /** The account service could not be reached or the trial request failed. */
    data object Offline : TrialStart

    /** The device limit was reached, the device was revoked, or it conflicts with the account. */
    data object DeviceHasNoPlace : TrialStart
}
