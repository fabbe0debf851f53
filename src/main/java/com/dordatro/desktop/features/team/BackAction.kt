/*
 * Forwards back to either team view model's back().
 */
package com.dordatro.desktop.features.team

/** `back` action body. */
internal suspend fun TeamJoinViewModel.backAction() = back()

/**
 * Callable wrapper; each invoke runs model.back once.
 */
private class BackAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.back()
    }
}
