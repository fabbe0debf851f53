package com.dordatro.desktop.features.ask

/** Where the trial-login flow stands. */
sealed interface TrialGateUi {
    /** Idle -- sign-in has not been started. */
    data object Offered : TrialGateUi

    /** Sign-in is in progress. */
    data object SigningIn : TrialGateUi

    /** The trial is being started; [message] tells the user what is happening. */
    data class Starting(val message: String) : TrialGateUi

    /** Sign-in did not complete. */
    data object SignInFailed : TrialGateUi

    /** Dordatro can't be reached right now; kept distinct from [NeedsPlan]. */
    data object Offline : TrialGateUi

    /** This device needs a plan. */
    data object NeedsPlan : TrialGateUi

    /** This device has no place left on the plan. */
    data object DeviceHasNoPlace : TrialGateUi
}
