package com.dordatro.desktop.review

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.WorkspaceNavItem
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.data.team.TeamAuditEvent
import com.dordatro.desktop.core.data.team.TeamOverview
import com.dordatro.desktop.core.data.team.TeamSeatCounts
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.InvitationStatus
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.SeatConsumption
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.features.team.InvitationsUi
import com.dordatro.desktop.features.team.PendingTeamUi
import com.dordatro.desktop.features.team.SeatSummaryUi
import com.dordatro.desktop.features.team.SetupProbe
import com.dordatro.desktop.features.team.TeamAiPolicyUiState
import com.dordatro.desktop.features.team.TeamAuditUiState
import com.dordatro.desktop.features.team.TeamBrainRowUi
import com.dordatro.desktop.features.team.TeamBrainsUiState
import com.dordatro.desktop.features.team.TeamDeviceRowUi
import com.dordatro.desktop.features.team.TeamDevicesUiState
import com.dordatro.desktop.features.team.TeamInvitationRow
import com.dordatro.desktop.features.team.TeamJoinCandidateUi
import com.dordatro.desktop.features.team.TeamJoinUiState
import com.dordatro.desktop.features.team.TeamMemberRow
import com.dordatro.desktop.features.team.TeamMembersUiState
import com.dordatro.desktop.features.team.TeamOverviewUiState
import com.dordatro.desktop.features.team.TeamOwnerSetupUiState
import com.dordatro.desktop.ui.components.ContentState
import java.time.Duration
import java.time.Instant

/**
 * Fixed sample UI states used to render the team screens at a fixed canvas size.
 */
object TeamPreview {

    /** Preview canvas width. */
    const val WIDTH = 1280

    /** Preview canvas height. */
    const val HEIGHT = 820

    // Fixed reference time; all preview timestamps are derived from it.
    val AT: Instant = Instant.parse("2026-09-24T09:00:00Z")

    /**
     * The only workspace is the active one, and its name matches activeWorkspaceName.
     */
    val shell = AppShellUiState(
        destination = AppDestination.Team(TeamSection.OVERVIEW),
        activeWorkspaceName = "Meridian Legal",
        activeWorkspaceIsTeam = true,
        workspaces = listOf(
            WorkspaceNavItem(
                id = WorkspaceId("ws-team"), name = "Meridian Legal",
                active = true,
            ),
        ),
    )

    /**
     * Seats: 14 active and 2 reserved of 20, so 4 are available. memberCount is equal to the
     * active count.
     */
    val overview = TeamOverviewUiState(
        false,
        overview = TeamOverview(
            organizationState = "READY",
            billingState = "ACTIVE",
            role = TeamRole.OWNER,
            memberCount = 14,
            seats = TeamSeatCounts(total = 20, active = 14, reserved = 2, available = 4),
        ),
    )

    /**
     * The seat figures are set directly rather than counted from the rows below; used 14 and
     * reserved 2 equal the overview's active and reserved counts. The first invitation expires 5 days
     * after AT, and the EXPIRED one has a time 2 days before AT.
     */
    val members = TeamMembersUiState.Loaded(
        seatSummary = SeatSummaryUi(used = 14, limit = 20, reserved = 2),
        members = listOf(
            member("priya@meridianlegal.example", TeamRole.OWNER, devices = 3),
            member("tom@meridianlegal.example", TeamRole.ADMIN),
            member("newstarter@meridianlegal.example", TeamRole.MEMBER,
                state = MembershipEffectiveState.JOINING, devices = 0,
                seat = SeatConsumption.RESERVED),
            member("contractor@meridianlegal.example", TeamRole.MEMBER,
                provider = ProviderSyncStatus.Failed("DIRECTORY_TIMEOUT"), devices = 1),
            member("anna@meridianlegal.example", TeamRole.MEMBER),
            member("dev@meridianlegal.example", TeamRole.MEMBER, devices = 4),
            member("leaver@meridianlegal.example", TeamRole.MEMBER,
                state = MembershipEffectiveState.SUSPENDED, devices = 2,
                seat = SeatConsumption.NONE),
            member("former@meridianlegal.example", TeamRole.MEMBER,
                state = MembershipEffectiveState.REMOVED, devices = 0,
                seat = SeatConsumption.NONE),
        ),
        canAdminister = true,
        invitations = InvitationsUi.Loaded(
            listOf(
                TeamInvitationRow("i1", "newcounsel@meridianlegal.example",
                    TeamRole.MEMBER, InvitationStatus.INVITED, ProviderSyncStatus.Synced,
                    AT.plus(Duration.ofDays(5))),
                TeamInvitationRow("i2", "paralegal@meridianlegal.example",
                    TeamRole.MEMBER, InvitationStatus.EXPIRED, ProviderSyncStatus.Synced,
                    AT.minus(Duration.ofDays(2))),
            ),
        ),
    )

    /**
     * The list includes the ARCHIVED row, which has a null role. The other three rows are ACTIVE,
     * and one of them is waiting on key delivery.
     */
    val brains = TeamBrainsUiState(
        brains = listOf(
            teamBrain("tb-matters", "Client matters"),
            teamBrain("tb-precedent", "Precedent library", role = TeamBrainRole.CONTRIBUTOR,
                hint = "Waiting for a Manager of this Brain to open Dordatro."),
            teamBrain("tb-mna", "M&A due diligence",
                access = TeamBrainAccessState.PENDING_KEY_DELIVERY, pendingKeys = true,
                hint = "Waiting for a device that already holds this Brain to come online."),
            teamBrain("tb-2024", "Closed matters 2024",
                lifecycle = TeamBrainLifecycle.ARCHIVED, role = null),
        ),
        content = ContentState.Loaded,
    )

    /**
     * The rows use the PENDING, ALLOWED, BLOCKED and LEFT states, with ALLOWED appearing twice.
     * Only d-self has isSelf set.
     */
    val devices = TeamDevicesUiState(
        devices = listOf(
            TeamDeviceRowUi("d-new", "Anna's ThinkPad",
                TeamDeviceAuthorizationState.PENDING, isSelf = false, canAdminister = true),
            TeamDeviceRowUi("d-self", "Priya's MacBook Pro",
                TeamDeviceAuthorizationState.ALLOWED, isSelf = true, canAdminister = true),
            TeamDeviceRowUi("d-tom", "Tom's iMac",
                TeamDeviceAuthorizationState.ALLOWED, isSelf = false, canAdminister = true),
            TeamDeviceRowUi("d-old", "Old Surface Pro",
                TeamDeviceAuthorizationState.BLOCKED, isSelf = false, canAdminister = true),
            TeamDeviceRowUi("d-left", "Decommissioned laptop",
                TeamDeviceAuthorizationState.LEFT, isSelf = false, canAdminister = true),
        ),
        content = ContentState.Loaded,
    )

    /**
     * loading is false, so the saved policy shows.
     */
    val aiPolicy = TeamAiPolicyUiState(
        loading = false,
        policyVersion = 7,
        mode = TeamAiPolicyMode.REDACTION_REQUIRED,
        residualCheckEnabled = true,
        upstreamLabel = "OpenRouter",
        memberDefaultCapText = "250000",
    )

    /**
     * Events are listed newest first, from 12 minutes to 5760 minutes (four days) before AT. The
     * nextBefore value is non-null.
     */
    val audit = TeamAuditUiState(
        false,
        events = listOf(
            event("DEVICE_BLOCKED", "WARNING", 12, "priya@meridianlegal.example", "Old Surface Pro"),
            event("MEMBER_REMOVED", "WARNING", 95, "priya@meridianlegal.example", "leaver@meridianlegal.example"),
            event("BRAIN_ACCESS_GRANTED", "INFO", 240, "tom@meridianlegal.example", "M&A due diligence"),
            event("MEMBER_INVITED", "INFO", 300, "priya@meridianlegal.example", "newcounsel@meridianlegal.example"),
            event("AI_POLICY_UPDATED", "CRITICAL", 1440, "priya@meridianlegal.example", null),
            event("DEVICE_APPROVED", "INFO", 2880, "tom@meridianlegal.example", "Tom's iMac"),
            event("MEMBER_ROLE_CHANGED", "INFO", 4320, "priya@meridianlegal.example", "tom@meridianlegal.example"),
            event("SEAT_LIMIT_RAISED", "INFO", 5760, "priya@meridianlegal.example", null),
        ),
        nextBefore = "cursor-2",
    )

    /**
     * One candidate's organization is ready to join; the other's is not and allows no join at all.
     */
    val join = TeamJoinUiState.ChoosingOrganization(
        candidates = listOf(
            TeamJoinCandidateUi("org-meridian", "Meridian Legal",
                TeamRole.MEMBER, MembershipEffectiveState.ACTIVE,
                organizationReady = true, joinable = true),
            TeamJoinCandidateUi("org-harbour", "Harbour Advisory",
                TeamRole.OWNER, MembershipEffectiveState.ACTIVE,
                organizationReady = false, joinable = false),
        ),
    )

    /**
     * Both confirmation flags are true and busy is false.
     */
    val ownerSetup = TeamOwnerSetupUiState.Recovery(
        team = PendingTeamUi("org-harbour", "Harbour Advisory", "Being created"),
        recoveryCode = "K7QP-3M2X-V9DB-RT4H-8ZWN-6JYC",
        packageSaved = true,
        acknowledged = true,
        busy = false,
    )

    /**
     * Uses the same pending organization as the Recovery state and the second join candidate.
     */
    val ownerSetupConfirm = TeamOwnerSetupUiState.Confirm(
        team = PendingTeamUi("org-harbour", "Harbour Advisory", "Being created"),
        probe = SetupProbe.Ready,
    )

    /**
     * Both key and memberId reuse the email, so emails must be unique for row ids to stay
     * distinct. Unless overridden, a member is ACTIVE, Synced, on a LIVE seat, with 2 devices.
     */
    private fun member(
        email: String,
        role: TeamRole,
        state: MembershipEffectiveState = MembershipEffectiveState.ACTIVE,
        provider: ProviderSyncStatus = ProviderSyncStatus.Synced,
        devices: Int = 2,
        seat: SeatConsumption = SeatConsumption.LIVE,
    ) = TeamMemberRow(
        key = email,
        email = email,
        role = role,
        effectiveState = state,
        providerStatus = provider,
        deviceCount = devices,
        seatConsumption = seat,
        memberId = email,
        // Owners can never be removed; others only while active or suspended.
        removeAvailable = role != TeamRole.OWNER &&
            state in setOf(MembershipEffectiveState.ACTIVE, MembershipEffectiveState.SUSPENDED),
    )

    private fun teamBrain(
        id: String,
        name: String,
        lifecycle: TeamBrainLifecycle = TeamBrainLifecycle.ACTIVE,
        role: TeamBrainRole? = TeamBrainRole.MANAGER,
        access: TeamBrainAccessState = TeamBrainAccessState.ACTIVE,
        pendingKeys: Boolean = false,
        hint: String? = null,
    ): TeamBrainRowUi {
        // One BrainId is shared by the row and its summary, so the two always refer to the same
        // id.
        val brainId = BrainId(id)
        // The capability flags depend only on lifecycle. ACTIVE allows archiving and granting,
        // ARCHIVED allows only deleting, and any other lifecycle gets none of the three. The
        // summary repeats the row's role as both desiredRole and effectiveRole, so a null role
        // leaves both null.
        return TeamBrainRowUi(
            brainId = brainId,
            name = name,
            lifecycle = lifecycle,
            role = role,
            pendingKeyDelivery = pendingKeys,
            statusHint = hint,
            canArchive = lifecycle == TeamBrainLifecycle.ACTIVE,
            canDelete = lifecycle == TeamBrainLifecycle.ARCHIVED,
            canGrant = lifecycle == TeamBrainLifecycle.ACTIVE,
            source = TeamBrainSummary(
                brainId = brainId,
                decryptedName = name,
                lifecycle = lifecycle,
                desiredRole = role,
                effectiveRole = role,
                accessState = access,
                brainAuthorizationVersion = 2,
                accessAuthorizationVersion = 2,
            ),
        )
    }

    /**
     * Each eventId joins type and minutesAgo, so two events with the same type and the same age
     * would share an id. occurredAt is an ISO-8601 string counted back from AT; for example, 1440
     * gives AT minus 24 hours. Every event carries the same fixed chain hash.
     */
    private fun event(
        type: String,
        severity: String,
        minutesAgo: Long,
        actor: String,
        target: String?,
    ) = TeamAuditEvent(
        eventId = "$type-$minutesAgo",
        eventType = type,
        severity = severity,
        occurredAt = AT.minus(Duration.ofMinutes(minutesAgo)).toString(),
        actorPrincipalId = actor,
        targetRef = target,
        reasonCode = null,
        chainHash = "b7f3a1c9e2d84f60a5b1c7e9d3f28a46",
    )
}
