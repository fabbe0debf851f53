/*
 * Builds the app's left sidebar from AppShellUiState and passes each click back to the caller as
 * an AppDestination, a BrainId, a WorkspaceId or a plain callback. Sidebar stacks three regions:
 * the workspace card with an optional primary action, a weighted scrolling middle column holding
 * the nav rows, team sections, pinned brains and accessory, and a bottom block with Settings.
 * DestinationRow and teamSectionLabel help build the nav rows, and the private spacing constants
 * at the end size every gap. No state is kept here, so every row's selection is worked out again
 * from state.destination on each recomposition.
 */
package com.dordatro.desktop.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.SidebarLabel
import com.dordatro.desktop.ui.components.SidebarNavRow
import com.dordatro.desktop.ui.components.SidebarPinnedRow
import com.dordatro.desktop.ui.components.SidebarWorkspaceCard
import com.dordatro.desktop.ui.components.WorkspaceChoice
import com.dordatro.desktop.ui.design.BrainIcons
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.PageSpace

/**
 * Sidebar. Top to bottom: workspace switcher card → optional primary action →
 * Home / Brains / (Team when the active workspace is a team) nav → Pinned →
 * optional accessory, with the optional upgrade action and Settings at the bottom.
 */
@Composable
fun Sidebar(
    state: AppShellUiState,
    onDestinationClick: (AppDestination) -> Unit,
    onPinnedBrainClick: (BrainId) -> Unit,
    onWorkspaceSelected: (WorkspaceId) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onUnpinBrain: ((BrainId) -> Unit)? = null,
    accessory: (@Composable () -> Unit)? = null,
    primaryAction: (@Composable () -> Unit)? = null,
    upgradeAction: (@Composable () -> Unit)? = null,
) {
    // The same SIDEBAR_TOP value pads both the top and the bottom edge, so the card and the
    // Settings row sit the same distance from the edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(DordatroTheme.colors.surfaceRaised)
            .padding(
                start = SIDEBAR_SIDE,
                end = SIDEBAR_END,
                top = SIDEBAR_TOP,
                bottom = SIDEBAR_TOP,
            ),
    ) {
        // Workspace switcher at top.
        SidebarWorkspaceCard(
            activeName = state.activeWorkspaceName,
            workspaces = state.workspaces.map {
                // The card takes raw id values, so onSelect below wraps the chosen value back into
                // a WorkspaceId before calling onWorkspaceSelected. The last argument is the
                // subtitle text: "Team" for team workspaces, otherwise "Just you".
                WorkspaceChoice(it.id.value, it.name, it.active, if (it.team) "Team" else "Just you")
            },
            onSelect = { onWorkspaceSelected(WorkspaceId(it)) },
            label = "Workspace",
            menuItems = listOf(
                MenuItem("Join Team", { onDestinationClick(AppDestination.TeamJoin) }),
                MenuItem("Create Team", { onDestinationClick(AppDestination.TeamOwnerSetup) }),
            ),
            menuLabel = "Switch workspace",
        )
        Spacer(modifier = Modifier.height(CARD_GAP))

        // Optional primary action supplied by the caller via slot.
        primaryAction?.let {
            it()
            // This gap is emitted only with the slot, so an absent primary action leaves just
            // CARD_GAP under the card.
            Spacer(modifier = Modifier.height(GROUP_GAP))
        }

        // weight(1f) gives this column all the height the card and bottom block leave over. That
        // keeps Settings anchored at the bottom, while verticalScroll lets a long nav or pinned
        // list scroll instead of pushing it off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(SIBLING_GAP),
        ) {
            DestinationRow("Home", DordatroGlyphs.navHome, AppDestination.Home, state, onDestinationClick)
            DestinationRow("Brains", DordatroIcon.Brains.vector, AppDestination.Brains, state, onDestinationClick)
            if (state.activeWorkspaceIsTeam) {
                // openSection is non-null only while a Team destination is shown. It decides both
                // whether "Team Settings" is highlighted and whether the nested section rows
                // appear.
                val openSection = (state.destination as? AppDestination.Team)?.section
                // Clicking the parent row always opens the OVERVIEW section, whichever section was
                // last viewed.
                SidebarNavRow(
                    label = "Team Settings",
                    icon = DordatroIcon.Team.vector,
                    selected = openSection != null,
                    onClick = { onDestinationClick(AppDestination.Team(TeamSection.OVERVIEW)) },
                )
                if (openSection != null) {
                    // Every TeamSection entry is listed in enum order. For a destination of
                    // Team(MEMBERS), both "Team Settings" and the nested "Members" row are drawn
                    // selected.
                    TeamSection.entries.forEach { section ->
                        SidebarNavRow(
                            label = teamSectionLabel(section),
                            icon = DordatroIcon.Team.vector,
                            selected = section == openSection,
                            onClick = { onDestinationClick(AppDestination.Team(section)) },
                            nested = true,
                        )
                    }
                }
            }

            // Pinned
            if (state.pinnedBrains.isNotEmpty()) {
                SidebarLabel("Pinned")
                state.pinnedBrains.forEach { b ->
                    val h = b.holdings?.takeIf { it.total > 0 }
                    // The mark appears only when some items are unreadable. With total 5 and
                    // unreadable 0, the row shows holdings text but no mark. The row is selected
                    // only while the BrainDetail for this same brain id is open.
                    SidebarPinnedRow(
                        name = b.name,
                        icon = BrainIcons.forBrain(b.id.value),
                        holdingsText = h?.let { Strings.brainHoldings(it.total, it.unreadable) },
                        unreadableMark = h?.unreadable?.takeIf { it > 0 }?.let { Strings.homeUnreadableMark(it) },
                        selected = (state.destination as? AppDestination.BrainDetail)?.brainId == b.id,
                        onClick = { onPinnedBrainClick(b.id) },
                        menuItems = onUnpinBrain?.let { unpin ->
                            { listOf(MenuItem("Unpin", { unpin(b.id) })) }
                        },
                    )
                }
            }

            // The accessory is placed inside the scrolling column, below the pinned list, so it
            // scrolls along with the nav.
            accessory?.invoke()
        }

        // Bottom block: optional upgrade action, then Settings.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = FOOT_GAP * 2),
            verticalArrangement = Arrangement.spacedBy(SIBLING_GAP),
        ) {
            upgradeAction?.invoke()
            // Settings matches by type with "is", so any Settings destination highlights it.
            // DestinationRow instead needs full equality.
            SidebarNavRow(
                label = "Settings",
                icon = DordatroGlyphs.navSettings,
                selected = state.destination is AppDestination.Settings,
                onClick = onOpenSettings,
            )
        }
    }
}

/**
 * Selection is by equals against the whole destination. A destination that carries extra fields
 * highlights the row only when those fields match too.
 */
@Composable
private fun DestinationRow(
    label: String,
    icon: ImageVector,
    destination: AppDestination,
    state: AppShellUiState,
    onClick: (AppDestination) -> Unit,
) {
    SidebarNavRow(
        label = label,
        icon = icon,
        selected = state.destination == destination,
        onClick = { onClick(destination) },
    )
}


/**
 * The when has no else branch, so adding a TeamSection entry stops compilation until it gets a
 * label here.
 */
fun teamSectionLabel(section: TeamSection): String = when (section) {
    TeamSection.OVERVIEW -> "Overview"
    TeamSection.MEMBERS -> "Members"
    TeamSection.BRAINS -> "Team Brains"
    TeamSection.DEVICES -> "Team Devices"
    TeamSection.AI_POLICY -> "AI Policy"
    TeamSection.AUDIT -> "Security & Audit"
    TeamSection.RECOVERY -> "Recovery"
    TeamSection.BILLING -> "Billing"
}

// Sidebar spacing taken from the design spacing tokens.
private val SIDEBAR_SIDE = PageSpace.sidebarSide
private val SIDEBAR_END = PageSpace.sidebarEnd
/**
 * SIDEBAR_TOP pads both vertical edges of the sidebar, and FOOT_GAP is doubled above the bottom
 * block.
 */
private val SIDEBAR_TOP = DordatroSpacing.md
private val CARD_GAP = PageSpace.sidebarCardGap
private val GROUP_GAP = PageSpace.sidebarGroupGap
private val SIBLING_GAP = DordatroSpacing.xxs
private val FOOT_GAP = DordatroSpacing.md
