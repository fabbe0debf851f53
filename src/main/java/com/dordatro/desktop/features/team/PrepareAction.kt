/*
 * Wraps the view model's prepare call as a suspend function value.
 */
package com.dordatro.desktop.features.team

private class PrepareAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.prepare()
    }
}
