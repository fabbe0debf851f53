/*
 * Wraps the view model's start call as a suspend function value.
 */
package com.dordatro.desktop.features.team

private class InitStartAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.start()
    }
}
