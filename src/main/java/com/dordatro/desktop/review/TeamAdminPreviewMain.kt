/*
 * Launches a desktop window that runs the app shell over the preview runtime, switches to the team
 * workspace, waits until the shell's state reports a team workspace as active, and then navigates
 * to the team overview section. The shell picks the destination. Its content lambda composes a
 * team section only for a Team destination while the shell state has an active team workspace with
 * an id; in every other case it shows a centered message. One remembered view model is shared by
 * the launched effect and the content lambda.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.app.shell.AppShell
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.app.shell.TeamSectionContent
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlinx.coroutines.flow.first

/**
 * Team administration review entrypoint.
 *
 * Runs [AppShell] routing and [TeamSectionContent] composables over
 * the preview dependencies.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Team administration preview") {
        DordatroTheme {
            PreviewReadyApp(TeamAdminPreview.runtime())
        }
    }
}

@Composable
private fun PreviewReadyApp(runtime: AppRuntime) {
    // requireNotNull throws if the preview runtime has no dependencies or no session, so the
    // failure happens at first composition.
    val dependencies = requireNotNull(runtime.dependencies)
    val workspaceSession = requireNotNull(runtime.workspaceSession)
    // remember keeps one view model across recompositions, so its state survives them.
    val shellViewModel = remember {
        AppShellViewModel(
            scope = runtime.scope,
            brainRepositoryFor = { TeamAdminPreview.brainRepository() },
            workspaceRepository = dependencies.workspaceRepository,
            workspaceSession = workspaceSession,
            clock = dependencies.clock,
            logger = dependencies.logger,
        )
    }

    // The Unit key runs this once, and the steps are ordered so that navigation happens only after
    // the switch shows up in the state.
    LaunchedEffect(Unit) {
        shellViewModel.switchWorkspace(TeamAdminPreview.teamWorkspace.id)
        // first suspends until a team workspace is active; if one never is, navigation never
        // happens.
        shellViewModel.uiState.first { state ->
            state.activeWorkspaceIsTeam
        }
        shellViewModel.navigateTo(
            AppDestination.Team(TeamSection.OVERVIEW)
        )
    }

    AppShell(shellViewModel) { destination ->
        val teamDestination = destination as? AppDestination.Team
        if (teamDestination == null) {
            CenteredMessage(
                "Preview host: Personal content is not composed.\n" +
                    "Switch to \"${TeamAdminPreview.teamWorkspace.displayName}\" " +
                    "to review the Team sections."
            )
        } else {
            // collectAsState makes this content recompose whenever the shell state changes.
            val shellState = shellViewModel.uiState.collectAsState().value
            val workspaceId = shellState.activeWorkspaceId
            // For example, a Team destination while no workspace id is set shows the unavailable
            // message.
            if (!shellState.activeWorkspaceIsTeam || workspaceId == null) {
                CenteredMessage("Team administration is unavailable")
            } else {
                TeamSectionContent(
                    section = teamDestination.section,
                    workspaceId = workspaceId,
                    runtime = runtime,
                    dependencies = dependencies,
                )
            }
        }
    }
}

/**
 * Fills the available space with 24 dp of padding and centers the text.
 */
@Composable
private fun CenteredMessage(message: String) {
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(message)
    }
}
