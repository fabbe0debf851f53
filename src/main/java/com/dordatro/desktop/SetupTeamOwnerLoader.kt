/*
 * Loader whose suspending load builds the team owner setup from the app dependencies and passes
 * them the runtime's scope.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.features.team.TeamOwnerSetupSetup

internal class SetupTeamOwnerLoader(
    private val dependencies: AppDependencies,
    private val runtime: AppRuntime,
) {
    suspend fun load(): TeamOwnerSetupSetup = dependencies.teamOwnerSetupSetup(runtime.scope)
}
