/*
 * Supplies fixed sample data for rendering the Team owner-setup and Team join screens beside an
 * app shell that holds only a Personal workspace. owner and join are ordered lists that pair a
 * short label with one state for each step of their flow. shell and threads fill the surrounding
 * shell around those states. The pending teams and invite candidates are built once and shared
 * between several states, so changing one of them changes every state that uses it.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.WorkspaceNavItem
import com.dordatro.desktop.core.domain.chat.ChatDayGroup
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.features.ask.ThreadListItem
import com.dordatro.desktop.features.team.PendingTeamUi
import com.dordatro.desktop.features.team.SetupProbe
import com.dordatro.desktop.features.team.TeamJoinCandidateUi
import com.dordatro.desktop.features.team.TeamJoinUiState
import com.dordatro.desktop.features.team.TeamOwnerSetupUiState
import java.time.Instant

/**
 * Sample Team setup and join states for previews, shown beside a Personal-only workspace shell.
 */
object TeamFlowPreview {
    /**
     * This is the only workspace ID used by the shell's single nav item; the team samples carry
     * their own workspace IDs.
     */
    private val ws = WorkspaceId("ws-personal")
    /**
     * The first pending team is carried through every owner step from Confirm to Ready. The second
     * appears only as Choosing's second list and in Failed.
     */
    private val northwind = PendingTeamUi("org-northwind", "Northwind Legal", "Paid · ready to set up")
    private val ttm = PendingTeamUi("org-ttm", "TTM oct 8", "Payment received · still being prepared")

    val shell =
        AppShellUiState(
            destination = AppDestination.Ask,
            activeWorkspaceName = "Personal",
            workspaces = listOf(WorkspaceNavItem(ws, "Personal", active = true)),
        )

    val threads =
        listOf(
            ThreadListItem(
                ChatThreadId("c1"),
                "What are the key terms in the RV agreement?",
                group = ChatDayGroup.TODAY,
            ),
            ThreadListItem(
                ChatThreadId("c2"),
                "Which files mention the March invoice?",
                group = ChatDayGroup.TODAY,
            ),
        )

    /**
     * Labels are unique within this list, but 'not-signed-in' and 'choose' also appear in join, so
     * a label alone does not say which flow a state belongs to.
     */
    val owner =
        listOf(
            "not-signed-in" to TeamOwnerSetupUiState.SignedOut(),
            "nothing-bought-yet" to TeamOwnerSetupUiState.NothingPending(),
            "choose" to TeamOwnerSetupUiState.Choosing(listOf(northwind), listOf(ttm)),
            "confirm" to
                TeamOwnerSetupUiState.Confirm(
                    northwind,
                    SetupProbe.Ready,
                ),
            "preparing" to TeamOwnerSetupUiState.Preparing(northwind),
            "recovery-kit" to
                TeamOwnerSetupUiState.Recovery(
                    northwind,
                    "K7QM-4XRT-9WPA",
                    packageSaved = true,
                ),
            "ready" to TeamOwnerSetupUiState.Ready(northwind, WorkspaceId("ws-northwind")),
            "purchase-failed" to TeamOwnerSetupUiState.Failed(ttm),
        )

    /**
     * Both candidates are MEMBER and ACTIVE and differ only in name, org ID and the two trailing
     * flags. ttmInvite shares its org ID with the second pending team and is reused by the
     * Registering state.
     */
    private val ttmInvite = TeamJoinCandidateUi("org-ttm", "TTM oct 8", TeamRole.MEMBER, MembershipEffectiveState.ACTIVE, true, true)
    private val alexInvite = TeamJoinCandidateUi("org-alex", "Alex", TeamRole.MEMBER, MembershipEffectiveState.ACTIVE, false, false)

    /**
     * Instant.now() is read once, when this object is first initialized, so askedAt starts 150
     * seconds (2.5 minutes) in the past and grows older the longer the process runs.
     */
    private const val ASKED_SECONDS_AGO = 150L
    /**
     * The states run in flow order from signed out to joined and end with a Blocked variant.
     * NoMembership is referenced as an object rather than constructed like the others.
     */
    val join =
        listOf(
            "not-signed-in" to TeamJoinUiState.SignedOut(),
            "in-the-browser" to TeamJoinUiState.Authenticating(
                "https://auth.app.example/sign-in?client=desktop&state=8f2c4a91d07e",
            ),
            "no-invitation" to TeamJoinUiState.NoMembership,
            "choose" to TeamJoinUiState.ChoosingOrganization(listOf(ttmInvite, alexInvite)),
            "name-this-computer" to TeamJoinUiState.Registering(ttmInvite, "Alex’s MacBook Pro", "TTM oct 8"),
            "waiting-for-approval" to
                TeamJoinUiState.AwaitingApproval(
                    WorkspaceId("ws-ttm"),
                    listOf("amber", "harbour", "lantern", "seven", "willow"),
                    teamName = "TTM oct 8",
                    // A recently submitted request, so the waiting state reads naturally.
                    askedAt = Instant.now().minusSeconds(ASKED_SECONDS_AGO),
                ),
            "installing-keys" to TeamJoinUiState.Activating(WorkspaceId("ws-ttm"), teamName = "TTM oct 8"),
            "joined" to TeamJoinUiState.Joined(WorkspaceId("ws-ttm"), "TTM oct 8"),
            "blocked-choose-another" to
                TeamJoinUiState.Blocked(
                    "This device is blocked in this Team. Your Personal workspace is unaffected. Ask a Team Owner or Admin.",
                    false,
                    true,
                ),
        )

    /**
     * Declared const so they can serve as compile-time constants, including in annotation
     * arguments.
     */
    const val WIDTH = 1_238
    const val HEIGHT = 779
}
