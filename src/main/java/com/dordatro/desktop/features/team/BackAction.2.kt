package com.dordatro.desktop.features.team

/**
 * Wraps model.back() as a suspend function value for dispatch.
 */
private class BackAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.back()
    }
}
