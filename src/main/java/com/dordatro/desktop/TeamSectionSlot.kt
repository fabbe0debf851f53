/*
 * Binds the app runtime and dependencies once, so callers can render a team section's content by
 * passing only the section and the active workspace.
 */
package com.dordatro.desktop

import androidx.compose.runtime.Composable
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.app.shell.TeamSectionContent
import com.dordatro.desktop.core.domain.ids.WorkspaceId

internal class TeamSectionSlot(
    private val runtime: AppRuntime,
    private val dependencies: AppDependencies,
) {
    /**
     * Being composable, this must be called from composition, where it emits TeamSectionContent in
     * place.
     */
    @Composable
    operator fun invoke(
        section: TeamSection,
        activeWorkspaceId: WorkspaceId,
    ) {
        TeamSectionContent(
            section,
            activeWorkspaceId,
            runtime,
            dependencies,
        )
    }
}
