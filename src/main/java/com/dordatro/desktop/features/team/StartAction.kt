/*
 * Forwards start to either team view model's start().
 */
package com.dordatro.desktop.features.team

/** `start` action body. */
internal suspend fun TeamJoinViewModel.startAction() = start()

/**
 * Callable wrapper holding the owner-setup model; invoke calls start.
 */
private class StartAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.start()
    }
}
