/*
 * Forwards sign-in to either team view model's signIn().
 */
package com.dordatro.desktop.features.team

/** `signIn` action body. */
internal suspend fun TeamJoinViewModel.signInAction() = signIn()

/**
 * Callable wrapper; each invoke suspends until model.signIn returns.
 */
private class SignInAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.signIn()
    }
}
