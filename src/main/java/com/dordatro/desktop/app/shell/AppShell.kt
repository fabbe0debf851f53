package com.dordatro.desktop.app.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.SplitPane
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * App Shell composable: a collapsible Sidebar + main content area.
 * Adapts: expanded -> Full sidebar + content. Collapsed -> floating toggle button.
 */
@Composable
fun AppShell(
    shellViewModel: AppShellViewModel,
    modifier: Modifier = Modifier,
    onOpenSettings: () -> Unit = {},
    onUnpinBrain: ((BrainId) -> Unit)? = null,
    /** Optional mode accessory and mode-scoped primary action for the
     *  sidebar -- both take the current [AppDestination]. Each defaults
     *  to `null`, in which case nothing is passed to the sidebar. */
    sidebarAccessory: (@Composable (AppDestination) -> Unit)? = null,
    sidebarPrimary: (@Composable (AppDestination) -> Unit)? = null,
    /** Optional upgrade content passed to the sidebar. Defaults to `null`. */
    sidebarUpgrade: (@Composable () -> Unit)? = null,
    /** Slot for a full-width banner rendered above the main layout. Defaults
     *  to an empty composable. */
    banner: @Composable () -> Unit = {},
    content: @Composable (AppDestination) -> Unit,
) {
    // Every emission of uiState recomposes the shell, so the sidebar and content read the same
    // destination.
    val uiState by shellViewModel.uiState.collectAsState()

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // The banner takes only its own height and sits outside the split pane.
        banner()

        // weight(1f) gives the split pane whatever height the banner leaves. A null stored width
        // falls back to DordatroSizes.sidebarDefault. Width changes are passed to the view model as
        // a raw dp Float. Accessory and primary slots are wrapped to receive the current
        // destination, and stay null when not supplied.
        SplitPane(
            firstVisible = uiState.chrome.sidebarVisible,
            modifier = Modifier.weight(1f),
            initialFirstWidth = uiState.chrome.sidebarWidth?.dp ?: DordatroSizes.sidebarDefault,
            onFirstWidthChange = { shellViewModel.setSidebarWidth(it.value) },
            first = {
                Sidebar(
                    state = uiState,
                    onDestinationClick = shellViewModel::navigateTo,
                    onPinnedBrainClick = shellViewModel::openBrain,
                    onWorkspaceSelected = shellViewModel::switchWorkspace,
                    onOpenSettings = onOpenSettings,
                    onUnpinBrain = onUnpinBrain,
                    accessory = sidebarAccessory?.let { { it(uiState.destination) } },
                    primaryAction = sidebarPrimary?.let { { it(uiState.destination) } },
                    upgradeAction = sidebarUpgrade,
                )
            },
            second = {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Content is emitted before the toggle so the toggle draws on top of it. Later
                    // children of a Box are drawn over earlier ones.
                    content(uiState.destination)

                    // Toggle button when sidebar is collapsed
                    if (!uiState.chrome.sidebarVisible) {
                        // While the sidebar is hidden, this button is the only control this shell
                        // offers to bring it back.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(DordatroSpacing.sm),
                        ) {
                            AppIconButton(
                                icon = DordatroIcon.Sidebar,
                                contentDescription = "Show Sidebar",
                                onClick = shellViewModel::toggleSidebar,
                            )
                        }
                    }
                }
            },
        )
    }
}
