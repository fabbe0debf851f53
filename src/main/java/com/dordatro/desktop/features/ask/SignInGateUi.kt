package com.dordatro.desktop.features.ask

/** Where the inline sign-in gate is. */
sealed interface SignInGateUi {
    /** Sign-in is offered. */
    data object Offered : SignInGateUi

    /** Sign-in is in progress. */
    data object SigningIn : SignInGateUi

    /** Sign-in failed; the user can try again. */
    data object SignInFailed : SignInGateUi
}
