/*
 * Wraps the view model's complete call as a suspend function value.
 */
package com.dordatro.desktop.features.team

private class CompleteAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.complete()
    }
}
