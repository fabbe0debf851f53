package com.dordatro.desktop.features.team

/**
 * Wraps model.signIn() as a suspend function value for dispatch.
 */
private class SignInAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.signIn()
    }
}
