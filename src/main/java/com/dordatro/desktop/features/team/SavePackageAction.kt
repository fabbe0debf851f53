/*
 * Wraps the view model's savePackage call as a suspend function value.
 */
package com.dordatro.desktop.features.team

private class SavePackageAction(private val model: TeamOwnerSetupViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        model.savePackage()
    }
}
