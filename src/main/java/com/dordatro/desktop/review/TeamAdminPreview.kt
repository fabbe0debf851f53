/*
 * Supplies a fixed, in-memory set of team administration collaborators so the desktop app can be
 * run and reviewed with canned data in place of remote services. `dependencies` builds the app's
 * dependency graph, and its team admin override returns an admin context only for the team
 * workspace. `runtime()` lazily starts one AppRuntime over those dependencies and blocks until
 * startup leaves Loading. `adminContext` plugs preview endpoints, repositories and stores into the
 * real administration classes (devices, Brains, recovery, invitations), so those classes run their
 * own logic over this canned data. Mutable preview state, such as invitations, member roles,
 * recovery grants and the AI policy, lives inside each instance, so it lasts only as long as the
 * context that created it.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.AppStartupState
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.TeamAdminContext
import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiPolicy
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryCommit
import com.dordatro.desktop.core.auth.team.EncryptedTeamBrainDirectoryEntry
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryKeyTask
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryKeyWrap
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityAssignment
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityMutationOutcome
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamControlTokenClaims
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEndpoint
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEntry
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminList
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationResult
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentity
import com.dordatro.desktop.core.crypto.DeviceIdentityRecords
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.team.EndpointTeamInvitationsRepository
import com.dordatro.desktop.core.data.team.OrganizationDirectoryKey
import com.dordatro.desktop.core.data.team.StoredOrganizationDirectoryKey
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAuditEvent
import com.dordatro.desktop.core.data.team.TeamAuditPage
import com.dordatro.desktop.core.data.team.TeamBrainAdministration
import com.dordatro.desktop.core.data.team.TeamBrainCrypto
import com.dordatro.desktop.core.data.team.TeamBrainKey
import com.dordatro.desktop.core.data.team.TeamBrainKeyStore
import com.dordatro.desktop.core.data.team.TeamDeviceAdministration
import com.dordatro.desktop.core.data.team.TeamInvitationCreated
import com.dordatro.desktop.core.data.team.TeamInvitationRevoked
import com.dordatro.desktop.core.data.team.TeamInvitationsWirePage
import com.dordatro.desktop.core.data.team.TeamMemberRemoval
import com.dordatro.desktop.core.data.team.TeamMemberRoleChanged
import com.dordatro.desktop.core.data.team.TeamMembersRepository
import com.dordatro.desktop.core.data.team.TeamMembersWirePage
import com.dordatro.desktop.core.data.team.TeamOverview
import com.dordatro.desktop.core.data.team.TeamProviderRedrive
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityManager
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityOperations
import com.dordatro.desktop.core.data.team.TeamSeatCounts
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.InvitationStatus
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.ProviderCleanupStatus
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.SeatConsumption
import com.dordatro.desktop.core.domain.team.TeamBrainAccessEntry
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.domain.team.TeamInvitation
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamOutboxDisposition
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.domain.team.TeamSeatSummary
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.TeamRecoveryPackageFiles
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.Clock
import java.time.Duration
import java.time.Instant

/**
 * Deterministic review-only implementation of the team administration host ports,
 * held entirely in memory.
 */
object TeamAdminPreview {
    /**
     * Personal workspace: returned by getOrCreateLocalWorkspace and listed first by the workspace
     * repository.
     */
    val personalWorkspace = Workspace(
        id = WorkspaceId("preview-personal"),
        type = WorkspaceType.PERSONAL,
        displayName = "Personal",
        createdAt = Instant.parse("2026-01-01T00:00:00Z"),
    )
    /**
     * Team workspace: the only workspace id for which teamAdminContextOverride yields an admin
     * context; any other id gets null.
     */
    val teamWorkspace = Workspace(
        id = WorkspaceId("preview-team"),
        type = WorkspaceType.TEAM,
        displayName = "Acme Team (Preview)",
        createdAt = Instant.parse("2026-02-01T00:00:00Z"),
    )
    /**
     * Fixed organization id, used by the binding and by the lifecycle record.
     */
    private val organizationId = OrganizationId("00000000-0000-4000-8000-00000000or91")
    /**
     * Fixed sync space id, shared by the binding and the lifecycle record.
     */
    private val syncSpaceId = SyncSpaceId("00000000-0000-4000-8000-0000000005a1")
    /**
     * The signed-in principal: owner in the member list, actor of every audit event, and the first
     * holder of recovery authority.
     */
    private val selfPrincipalId = PrincipalId("00000000-0000-4000-8000-0000000000e1")
    /**
     * Holds the same value that the control token claims and the self device entry build from
     * their own literals.
     */
    private val selfDeviceId = DeviceId("00000000-0000-4000-8000-00000000d001")
    /**
     * One binding shared by the admin context and the invitations repository;
     * PreviewControlSession copies its principal, organization and sync space into every token's
     * claims.
     */
    val binding = TeamSessionBinding(organizationId, syncSpaceId, selfPrincipalId)

    /**
     * Passes null for the data directory, global handle and workspace manager. The override lambda
     * ignores its second argument and calls adminContext again on every call for the team id, so
     * each call gets fresh preview endpoints and state.
     */
    fun dependencies(logger: Logger): AppDependencies =
        AppDependencies(
            workspaceRepository = PreviewWorkspaceRepository(),
            logger = logger,
            clock = Clock.systemUTC(),
            secretStore = InMemorySecretStore(),
            settingsStore = PreviewSettingsStore(),
            appConfig = AppConfig(),
            appDataDirectory = null,
            globalHandle = null,
            workspaceManager = null,
            ioDispatcher = Dispatchers.IO,
            teamAdminContextOverride = { id, _ -> if (id == teamWorkspace.id) adminContext(logger) else null },
        )

    /**
     * The app runtime over [dependencies], started once on first use and waited on until its
     * startup settles, so its dependencies and workspace session are set. Its scope runs on
     * Dispatchers.Default, so waiting here does not hold up the thread that starts it.
     */
    private val previewRuntime: AppRuntime by lazy {
        // Gives the runtime its own ConsoleLogger; ::dependencies is the factory that AppRuntime
        // calls to build its dependency graph.
        val runtime = AppRuntime(ConsoleLogger(), mainDispatcher = Dispatchers.Default, dependenciesFactory = ::dependencies)
        // start() must come before the wait below, or startup would never leave Loading.
        runtime.start()
        // The first startup value other than Loading ends the wait, whatever that value is.
        runBlocking { runtime.startup.first { it != AppStartupState.Loading } }
        runtime
    }

    /**
     * Every call returns the same runtime; only the first call starts it and blocks the calling
     * thread until startup settles.
     */
    fun runtime(): AppRuntime = previewRuntime

    /**
     * Returns a new Brain repository on each call, always with no Brains.
     */
    fun brainRepository(): BrainRepository = PreviewBrainRepository()

    /**
     * Builds a complete admin context; every collaborator is created here, so nothing is shared
     * with contexts built earlier.
     */
    private fun adminContext(logger: Logger): TeamAdminContext {
        val session = PreviewControlSession()
        val endpoint = PreviewTeamAdminEndpoint()
        // One in-memory store backs both the recovery key store and the device identity store, so
        // within a context they read and write the same map.
        val secretStore = InMemorySecretStore()
        // The invitations repository gets the same session and endpoint as the context, so
        // invitations it creates or revokes land in this endpoint's list and show up in later
        // reads.
        return TeamAdminContext(
            binding = binding,
            controlSession = session,
            adminEndpoint = endpoint,
            membersRepository = PreviewMembersRepository(),
            invitationsRepository = EndpointTeamInvitationsRepository(binding, session, endpoint),
            deviceAdministration = TeamDeviceAdministration(session, PreviewDeviceAdminEndpoint(), logger),
            brainAdministration = TeamBrainAdministration(session, PreviewBrainEndpoint(), PreviewBrainKeyStore(), TeamBrainCrypto(), logger = logger),
            recoveryManager = TeamRecoveryAuthorityManager(
                OrgRecoveryPackageCodec(),
                OrgRecoveryKeyStore(secretStore),
                DeviceIdentityStore(secretStore, PreviewIdentityRecords()),
            ),
            recoveryAdministration = PreviewRecoveryOperations(selfPrincipalId),
            aiGateway = PreviewAiGateway(),
            recoveryFiles = PreviewRecoveryFiles(),
            lifecycleRecord = { lifecycleRecord() },
            clockMillis = System::currentTimeMillis,
        )
    }

    /**
     * This is reached through the lifecycleRecord lambda, so each snapshot gets a new updatedAt
     * while every other field stays fixed.
     */
    private fun lifecycleRecord() = TeamWorkspaceLifecycleRecord(
        workspaceId = teamWorkspace.id,
        organizationId = organizationId,
        syncSpaceId = syncSpaceId,
        principalId = selfPrincipalId,
        access = TeamLifecycleAccess.BILLING_SUSPENDED,
        membershipState = "ACTIVE",
        deviceAuthorizationState = "ALLOWED",
        entitlementStatus = "PAYMENT_FAILED",
        membershipVersion = 4,
        deviceAuthorizationVersion = 2,
        commercialPolicyVersion = 3,
        pendingOutboxCount = 7,
        outboxDisposition = TeamOutboxDisposition.FROZEN,
        purgePhase = TeamPurgePhase.NONE,
        providerCleanupStatus = ProviderCleanupStatus.PENDING,
        lastErrorCode = null,
        updatedAt = Instant.now(),
    )

    /**
     * Workspace repository over a fixed two-item StateFlow; observers always see the same list.
     */
    private class PreviewWorkspaceRepository : WorkspaceRepository {
        // Nothing in this class changes items, so observeWorkspaces emits this one list.
        private val items = MutableStateFlow(listOf(personalWorkspace, teamWorkspace))
        // Never creates anything; it always hands back the personal workspace.
        override suspend fun getOrCreateLocalWorkspace(): Workspace = personalWorkspace
        // Looks the id up among the two workspaces; any other id gives null.
        override suspend fun getWorkspace(id: WorkspaceId): Workspace? = items.value.firstOrNull { it.id == id }
        // Returns the StateFlow itself, so collectors get the current list at once.
        override fun observeWorkspaces(): Flow<List<Workspace>> = items
    }

    /**
     * Brain repository with no local Brains: reads are empty or null, markOpened does nothing, and
     * every mutation throws IllegalStateException through error().
     */
    private class PreviewBrainRepository : BrainRepository {
        /**
         * One shared empty flow serves both the all-Brains and the pinned-Brains queries.
         */
        private val empty = MutableStateFlow(emptyList<Brain>())
        override fun observeBrains(workspaceId: WorkspaceId): Flow<List<Brain>> = empty
        override fun observePinnedBrains(workspaceId: WorkspaceId): Flow<List<Brain>> = empty
        /**
         * Always null, in line with the empty lists above.
         */
        override suspend fun getBrain(id: BrainId): Brain? = null
        /**
         * Every mutating call below fails at once with an error naming the missing operation.
         */
        override suspend fun createBrain(workspaceId: WorkspaceId, name: String): Brain =
            error("preview host: local Brain creation is not composed")
        override suspend fun materializeBrain(workspaceId: WorkspaceId, id: BrainId, name: String, createdAt: Instant): Brain =
            error("preview host: local Brain materialization is not composed")
        override suspend fun materializeUnnamedBrain(
            workspaceId: WorkspaceId,
            id: BrainId,
            placeholderName: String,
            createdAt: Instant,
        ): Brain = error("preview host: local Brain materialization is not composed")
        override suspend fun renameBrain(id: BrainId, name: String): Brain =
            error("preview host: local Brain rename is not composed")
        override suspend fun setPinned(id: BrainId, pinned: Boolean): Brain =
            error("preview host: local Brain pinning is not composed")
        /**
         * Opening is recorded nowhere, so it succeeds without effect.
         */
        override suspend fun markOpened(id: BrainId, openedAt: Instant) = Unit
        override suspend fun deleteBrain(id: BrainId): Nothing =
            error("preview host: local Brain deletion is not composed")
        /**
         * Reports every Brain as not deleted in sync.
         */
        override suspend fun isDeletedInSync(id: BrainId): Boolean = false
    }

    /**
     * Secret store backed by a map in memory; values are lost when the instance goes away.
     */
    private class InMemorySecretStore : SecretStore {
        private val values = LinkedHashMap<String, String>()
        /**
         * Missing keys give null.
         */
        override fun get(key: String): String? = values[key]
        override fun put(key: String, value: String) { values[key] = value }
        /**
         * Deleting a key that is absent leaves the map unchanged.
         */
        override fun delete(key: String) { values.remove(key) }
    }

    /**
     * Settings store held in a StateFlow that starts at AppSettings.Default.
     */
    private class PreviewSettingsStore : SettingsStore {
        private val state = MutableStateFlow(AppSettings.Default)
        /**
         * Exposes the same StateFlow, so collectors see each update at once.
         */
        override val settings: Flow<AppSettings> = state
        override suspend fun get(): AppSettings = state.value
        /**
         * Applies transform to the current value, publishes the result and returns the stored
         * value.
         */
        override suspend fun update(transform: (AppSettings) -> AppSettings): AppSettings {
            state.value = transform(state.value)
            return state.value
        }
    }

    /**
     * Identity records that keep nothing: load always returns null, and save and clear are no-ops.
     */
    private class PreviewIdentityRecords : DeviceIdentityRecords {
        override fun load(): DeviceIdentity? = null
        override fun save(identity: DeviceIdentity) = Unit
        override fun clear() = Unit
    }

    /**
     * Mints a token on every call, with claims copied from the binding passed in.
     */
    private class PreviewControlSession : TeamControlSession {
        /**
         * Expiry is one hour (3,600,000 ms) after each call, so repeated calls give later
         * expiries. Membership version 4 and device authorization version 2 match the lifecycle
         * record's values.
         */
        override suspend fun controlToken(binding: TeamSessionBinding) = TeamControlToken(
            token = "preview-opaque-token",
            claims = TeamControlTokenClaims(
                principalId = binding.principalId,
                deviceId = DeviceId("00000000-0000-4000-8000-00000000d001"),
                organizationId = binding.organizationId,
                syncSpaceId = binding.syncSpaceId,
                membershipVersion = 4,
                deviceAuthorizationVersion = 2,
                audience = "dordatro-team-control-v1",
                expiresAtMillis = System.currentTimeMillis() + 3_600_000,
                jti = "preview-jti",
            ),
        )
        /**
         * Nothing is cached, so the next controlToken call simply mints a new token.
         */
        override fun invalidate() = Unit
    }

    /**
     * Admin endpoint over canned data. Invitations are the only state it changes; member removal
     * and role changes return results without altering the data it serves.
     */
    private class PreviewTeamAdminEndpoint : TeamAdminEndpoint {
        /**
         * Twelve audit events. Type cycles by index mod 4 and severity by index mod 3; index 6,
         * for example, gives DEVICE_BLOCKED with HIGH severity and reason ADMIN_ACTION. Only
         * indexes 2, 6 and 10 carry a reason code.
         */
        private val events = (1..12).map { index ->
            TeamAuditEvent(
                eventId = "00000000-0000-4000-8000-0000000ae${index}",
                eventType = when (index % 4) {
                    0 -> "BRAIN_ACCESS_GRANTED"
                    1 -> "MEMBER_ROLE_CHANGED"
                    2 -> "DEVICE_BLOCKED"
                    else -> "AI_POLICY_UPDATED"
                },
                severity = when (index % 3) {
                    // Index 3 gives HIGH, index 4 WARNING, index 5 INFO.
                    0 -> "HIGH"
                    1 -> "WARNING"
                    else -> "INFO"
                },
                occurredAt = "2026-09-0${(index % 9) + 1}T1${index % 10}:00:00Z",
                actorPrincipalId = "00000000-0000-4000-8000-0000000000e1",
                targetRef = "00000000-0000-4000-8000-0000000t$index",
                reasonCode = if (index % 4 == 2) "ADMIN_ACTION" else null,
                chainHash = ("c0ffee$index").padEnd(64, '0'),
            )
        }
        /**
         * Mutable list seeded with two invitations; createInvitation inserts at the front and
         * revokeInvitation replaces entries in place.
         */
        private val invitations = mutableListOf(
            TeamInvitation(
                invitationId = "00000000-0000-4000-8000-0000000000i1",
                email = "invited@preview.example",
                role = TeamRole.MEMBER,
                status = InvitationStatus.INVITED,
                providerStatus = ProviderSyncStatus.Synced,
                createdAt = Instant.parse("2026-09-02T09:00:00Z"),
                expiresAt = Instant.parse("2026-09-09T09:00:00Z"),
            ),
            TeamInvitation(
                invitationId = "00000000-0000-4000-8000-0000000000i2",
                email = "provisioning@preview.example",
                role = TeamRole.ADMIN,
                status = InvitationStatus.PROVISIONING,
                providerStatus = ProviderSyncStatus.Pending,
                createdAt = Instant.parse("2026-09-03T09:00:00Z"),
                expiresAt = Instant.parse("2026-09-10T09:00:00Z"),
            ),
        )
        /**
         * Reports zero in both counts, since nothing is ever queued.
         */
        override suspend fun redriveProviderOperations(controlToken: TeamControlToken) =
            TeamProviderRedrive(0, 0)
        /**
         * Fixed overview with the caller as OWNER and billing suspended, matching the lifecycle
         * record's BILLING_SUSPENDED access.
         */
        override suspend fun overview(controlToken: TeamControlToken) = TeamOverview(
            organizationState = "READY", billingState = "BILLING_SUSPENDED", role = TeamRole.OWNER,
            memberCount = 6, seats = TeamSeatCounts(5, 3, 1, 1), revocationEnabled = true,
        )
        /**
         * Ignores limit and before and always returns every preview member with a null cursor, so
         * callers see a single page.
         */
        override suspend fun members(controlToken: TeamControlToken, limit: Int, before: String?) =
            TeamMembersWirePage(5, 3, 1, previewMembers(), null)
        /**
         * Always reports removal, with a version two above the one given (3 becomes 5). The member
         * list it serves stays unchanged.
         */
        override suspend fun removeMember(controlToken: TeamControlToken, memberId: String, expectedMembershipVersion: Long) =
            TeamMemberRemoval.Removed(expectedMembershipVersion + 2)
        /**
         * The cursor is a decimal offset into events. With limit 5 and no cursor it returns events
         * 0 to 4 and cursor "5"; with cursor "10" it returns 2 events and a null cursor.
         */
        override suspend fun auditEvents(controlToken: TeamControlToken, limit: Int, before: String?): TeamAuditPage {
            // A missing or non-numeric cursor starts from the first event.
            val offset = before?.toIntOrNull() ?: 0
            val page = events.drop(offset).take(limit)
            // The next cursor is null once the page reaches the end of the list.
            val next = (offset + page.size).takeIf { it < events.size }?.toString()
            return TeamAuditPage(page, next)
        }
        /**
         * Returns a copy taken at call time, ignoring paging, so later changes don't alter a page
         * already returned.
         */
        override suspend fun invitations(controlToken: TeamControlToken, limit: Int, before: String?) =
            TeamInvitationsWirePage(invitations.toList(), null)
        override suspend fun createInvitation(
            controlToken: TeamControlToken,
            email: String,
            role: TeamRole,
            clientRequestId: String,
        ): TeamInvitationCreated {
            // The id is built from the last 12 characters of clientRequestId, so repeating a
            // request id adds another entry with the same id.
            val entry = TeamInvitation(
                invitationId = "00000000-0000-4000-8000-${clientRequestId.takeLast(12)}",
                email = email.trim().lowercase(),
                role = role,
                status = InvitationStatus.PROVISIONING,
                providerStatus = ProviderSyncStatus.Pending,
                createdAt = Instant.now(),
                expiresAt = Instant.now().plus(Duration.ofDays(7)),
            )
            // Inserting at index 0 puts the newest invitation first in later reads.
            invitations.add(0, entry)
            // The limit and used counts are fixed at 5 and 3. The reserved count is worked out
            // again over the whole list after the insert.
            return TeamInvitationCreated(
                entry.invitationId,
                entry.email,
                role,
                entry.expiresAt,
                seatLimit = 5,
                seatsUsed = 3,
                seatsReserved = invitations.count { it.status.isLive },
            )
        }
        /**
         * Marks the matching invitation REVOKED only when its current status is live. An unknown
         * id or a status that is not live returns false and leaves the list unchanged.
         */
        override suspend fun revokeInvitation(controlToken: TeamControlToken, invitationId: String): TeamInvitationRevoked {
            val index = invitations.indexOfFirst { it.invitationId == invitationId }
            val revoked = index >= 0 && invitations[index].status.isLive
            if (revoked) invitations[index] = invitations[index].copy(status = InvitationStatus.REVOKED)
            return TeamInvitationRevoked(invitationId, revoked)
        }
        /**
         * Echoes the role with a version one above the one given, without storing anything.
         */
        override suspend fun changeMemberRole(
            controlToken: TeamControlToken,
            memberId: String,
            desiredRole: TeamRole,
            expectedMembershipVersion: Long,
        ) = TeamMemberRoleChanged(memberId, desiredRole, expectedMembershipVersion + 1)
    }

    /**
     * Builds a new list on every call. Both the members endpoint and the members repository start
     * from it, but each keeps its own copy.
     */
    private fun previewMembers(): List<TeamMember> {
        val peerPrincipal = PrincipalId("00000000-0000-4000-8000-0000000000e2")
        val suspendedPrincipal = PrincipalId("00000000-0000-4000-8000-0000000000e3")
        val joiningPrincipal = PrincipalId("00000000-0000-4000-8000-0000000000e4")
        val invalidPrincipal = PrincipalId("00000000-0000-4000-8000-0000000000e5")
        val removedPrincipal = PrincipalId("00000000-0000-4000-8000-0000000000e9")
        // Six members, starting with one already removed. The last two pass no memberId or
        // membershipVersion and take the constructor's defaults.
        return listOf(
            TeamMember(
                principalId = removedPrincipal,
                verifiedEmail = "former@preview.example",
                role = TeamRole.MEMBER,
                effectiveState = MembershipEffectiveState.REMOVED,
                providerStatus = ProviderSyncStatus.Synced,
                deviceCount = 0,
                seatConsumption = SeatConsumption.NONE,
                memberId = "00000000-0000-4000-8000-0000000000m9",
                membershipVersion = 3,
            ),
            TeamMember(
                principalId = selfPrincipalId,
                verifiedEmail = "owner@preview.example",
                role = TeamRole.OWNER,
                effectiveState = MembershipEffectiveState.ACTIVE,
                providerStatus = ProviderSyncStatus.Synced,
                deviceCount = 2,
                seatConsumption = SeatConsumption.LIVE,
                memberId = "00000000-0000-4000-8000-0000000000m1",
                membershipVersion = 1,
            ),
            TeamMember(
                principalId = peerPrincipal,
                verifiedEmail = "admin@preview.example",
                role = TeamRole.ADMIN,
                effectiveState = MembershipEffectiveState.ACTIVE,
                providerStatus = ProviderSyncStatus.Pending,
                deviceCount = 1,
                seatConsumption = SeatConsumption.LIVE,
                memberId = "00000000-0000-4000-8000-0000000000m2",
                membershipVersion = 1,
            ),
            TeamMember(
                principalId = suspendedPrincipal,
                verifiedEmail = "suspended@preview.example",
                role = TeamRole.MEMBER,
                effectiveState = MembershipEffectiveState.SUSPENDED,
                providerStatus = ProviderSyncStatus.Synced,
                deviceCount = 1,
                seatConsumption = SeatConsumption.LIVE,
                memberId = "00000000-0000-4000-8000-0000000000m3",
                membershipVersion = 1,
            ),
            TeamMember(
                principalId = joiningPrincipal,
                verifiedEmail = "joining@preview.example",
                role = TeamRole.MEMBER,
                effectiveState = MembershipEffectiveState.JOINING,
                providerStatus = ProviderSyncStatus.Pending,
                deviceCount = 0,
                seatConsumption = SeatConsumption.RESERVED,
            ),
            TeamMember(
                principalId = invalidPrincipal,
                verifiedEmail = "inactive@preview.example",
                role = TeamRole.MEMBER,
                effectiveState = MembershipEffectiveState.IDENTITY_INACTIVE,
                providerStatus = ProviderSyncStatus.Failed("workos_client_error"),
                deviceCount = 1,
                seatConsumption = SeatConsumption.NONE,
            ),
        )
    }

    /**
     * Members repository kept apart from the admin endpoint: role changes made here show up in
     * observeMembers but not in the endpoint's members page.
     */
    private class PreviewMembersRepository : TeamMembersRepository {
        /**
         * Seat summary of limit 5, used 3 and reserved 1, under its own organization id.
         */
        private val state = MutableStateFlow(
            TeamMembersSnapshot(
                seatSummary = TeamSeatSummary(
                    organizationId = OrganizationId("00000000-0000-4000-8000-00000000000a"),
                    limit = 5,
                    used = 3,
                    reserved = 1,
                ),
                members = previewMembers(),
            ),
        )

        /**
         * Ignores the organization id; every caller observes the same StateFlow.
         */
        override fun observeMembers(organizationId: OrganizationId): Flow<TeamMembersSnapshot> = state

        /**
         * Replaces the snapshot with one where the matching member has the new role. No version
         * check is made, so any expected version is accepted.
         */
        override suspend fun changeRole(
            organizationId: OrganizationId,
            memberId: String,
            desiredRole: TeamRole,
            expectedMembershipVersion: Long,
        ): TeamMemberRoleChanged {
            val current = state.value
            state.value = current.copy(
                members = current.members.map {
                    if (it.memberId == memberId) {
                        // Stores expected plus one, so expected 1 becomes version 2 on the member.
                        it.copy(role = desiredRole, membershipVersion = expectedMembershipVersion + 1)
                    } else {
                        it
                    }
                },
            )
            // The result is returned even when no member matched, and in that case the snapshot is
            // republished unchanged.
            return TeamMemberRoleChanged(memberId, desiredRole, expectedMembershipVersion + 1)
        }
    }

    /**
     * Device admin endpoint that lists four fixed devices and answers mutations without changing
     * that list.
     */
    private class PreviewDeviceAdminEndpoint : TeamDeviceAdminEndpoint {
        /**
         * Builds an entry whose device id and display name both end in suffix. Every entry has
         * authorization version 3, belongs to the self principal and has no enrollment id.
         */
        private fun entry(
            suffix: String,
            state: TeamDeviceAuthorizationState,
            enrollment: String,
            self: Boolean,
        ) = TeamDeviceAdminEntry(
            DeviceId("00000000-0000-4000-8000-00000000d0$suffix"),
            state,
            3,
            enrollment,
            "ACTIVE",
            PrincipalId("00000000-0000-4000-8000-0000000000e1"),
            isSelf = self,
            enrollmentId = null,
            displayName = "Preview MacBook $suffix",
            x25519PublicKey = ByteArray(32),
            ed25519PublicKey = ByteArray(32),
        )

        /**
         * Device "01" is the self device; its id is the same one the control token claims.
         */
        override suspend fun list(controlToken: TeamControlToken): TeamDeviceAdminList = TeamDeviceAdminList(
            role = "OWNER",
            devices = listOf(
                entry("01", TeamDeviceAuthorizationState.ALLOWED, "ACTIVE", true),
                entry("02", TeamDeviceAuthorizationState.ALLOWED, "ACTIVE", false),
                entry("03", TeamDeviceAuthorizationState.BLOCKED, "ACTIVE", false),
                entry("04", TeamDeviceAuthorizationState.PENDING, "PENDING_VERIFICATION", false),
            ),
        )
        /**
         * Allow, block and unblock each report version 4, one above the listed 3, while list keeps
         * returning the original states.
         */
        override suspend fun allowExact(controlToken: TeamControlToken, target: TeamDeviceAdminEntry) =
            TeamDeviceAuthorizationResult(target.deviceId, TeamDeviceAuthorizationState.ALLOWED, 4)
        override suspend fun block(controlToken: TeamControlToken, target: TeamDeviceAdminEntry) =
            TeamDeviceAuthorizationResult(target.deviceId, TeamDeviceAuthorizationState.BLOCKED, 4)
        override suspend fun unblock(controlToken: TeamControlToken, target: TeamDeviceAdminEntry) =
            TeamDeviceAuthorizationResult(target.deviceId, TeamDeviceAuthorizationState.ALLOWED, 4)
    }

    /**
     * Brain endpoint with four fixed Brains and canned access entries; every mutating or
     * key-delivery call throws IllegalStateException.
     */
    private class PreviewBrainEndpoint : TeamBrainEndpoint {
        /**
         * The fourth Brain has a null name and SCREENED mode; the other three use the default
         * mode.
         */
        override suspend fun list(controlToken: TeamControlToken): List<TeamBrainSummary> = listOf(
            TeamBrainSummary(BrainId("00000000-0000-4000-8000-00000000b001"), "Product Knowledge", TeamBrainLifecycle.ACTIVE, TeamBrainRole.MANAGER, TeamBrainRole.MANAGER, TeamBrainAccessState.ACTIVE, 5, 5),
            TeamBrainSummary(BrainId("00000000-0000-4000-8000-00000000b002"), "Support Playbooks", TeamBrainLifecycle.ACTIVE, TeamBrainRole.CONTRIBUTOR, null, TeamBrainAccessState.PENDING_KEY_DELIVERY, 2, 1),
            TeamBrainSummary(BrainId("00000000-0000-4000-8000-00000000b003"), "Archived Research", TeamBrainLifecycle.ARCHIVED, TeamBrainRole.READER, TeamBrainRole.READER, TeamBrainAccessState.REVOKING, 7, 6),
            TeamBrainSummary(BrainId("00000000-0000-4000-8000-00000000b004"), null, TeamBrainLifecycle.ACTIVE, null, null, TeamBrainAccessState.PROVIDER_PENDING, 1, 1, mode = TeamBrainMode.SCREENED),
        )

        override suspend fun create(controlToken: TeamControlToken, requestId: String): Nothing =
            error("preview host: Brain creation is not composed")
        override suspend fun changeLifecycle(controlToken: TeamControlToken, brainId: BrainId, action: String, expectedAuthorizationVersion: Long): Nothing =
            error("preview host: lifecycle mutation is not composed")
        /**
         * Returns the same two entries for any brainId; their member ids match members m1 and m3
         * in the member list.
         */
        override suspend fun accessList(controlToken: TeamControlToken, brainId: BrainId): List<TeamBrainAccessEntry> = listOf(
            TeamBrainAccessEntry("00000000-0000-4000-8000-0000000000m1", TeamBrainRole.MANAGER, TeamBrainRole.MANAGER, TeamBrainAccessState.ACTIVE, 5),
            TeamBrainAccessEntry("00000000-0000-4000-8000-0000000000m3", TeamBrainRole.READER, TeamBrainRole.READER, TeamBrainAccessState.ACTIVE, 2),
        )
        override suspend fun changeRole(controlToken: TeamControlToken, brainId: BrainId, targetMemberId: String, desiredRole: TeamBrainRole?, expectedAccessVersion: Long?, replacementMemberId: String?): Nothing =
            error("preview host: role mutation is not composed")
        override suspend fun pendingBrainKeyTask(controlToken: TeamControlToken, brainId: BrainId): Nothing =
            error("preview host: key delivery is not composed")
        override suspend fun commitBrainKey(controlToken: TeamControlToken, commit: BrainKeyDeliveryCommit): Nothing =
            error("preview host: key delivery is not composed")
        override suspend fun currentBrainKeyWrap(controlToken: TeamControlToken, brainId: BrainId): Nothing =
            error("preview host: key delivery is not composed")
        /**
         * Never has a pending directory key task, so the commit below is not reached from this
         * method's result.
         */
        override suspend fun pendingDirectoryKeyTask(controlToken: TeamControlToken): OrganizationDirectoryKeyTask? = null
        override suspend fun commitDirectoryKey(controlToken: TeamControlToken, task: OrganizationDirectoryKeyTask, wraps: List<OrganizationDirectoryKeyWrap>): Nothing =
            error("preview host: directory delivery is not composed")
        override suspend fun putDirectoryEntry(controlToken: TeamControlToken, entry: EncryptedTeamBrainDirectoryEntry): Nothing =
            error("preview host: directory writes are not composed")
        /**
         * The directory is always empty.
         */
        override suspend fun listDirectoryEntries(controlToken: TeamControlToken): List<EncryptedTeamBrainDirectoryEntry> = emptyList()
    }

    /**
     * Key store that keeps nothing: installs are discarded and every lookup returns null.
     */
    private class PreviewBrainKeyStore : TeamBrainKeyStore {
        override fun installBrainKey(brainId: BrainId, epoch: Long, key: TeamBrainKey) = Unit
        override fun brainKey(brainId: BrainId, epoch: Long): TeamBrainKey? = null
        override fun installDirectoryKey(organizationId: OrganizationId, epoch: Long, key: OrganizationDirectoryKey) = Unit
        override fun directoryKey(organizationId: OrganizationId): StoredOrganizationDirectoryKey? = null
    }

    /**
     * Recovery authority held in a set in memory that starts with the self principal.
     */
    private class PreviewRecoveryOperations(private val self: PrincipalId) : TeamRecoveryAuthorityOperations {
        private val granted = mutableSetOf<PrincipalId>(self)
        override suspend fun currentPrincipalId(): PrincipalId = self
        /**
         * Reports whether target is currently in the granted set.
         */
        override suspend fun assignment(target: PrincipalId): RecoveryAuthorityAssignment = RecoveryAuthorityAssignment(
            target, granted.contains(target),
        )
        /**
         * The changed flag is false when target already holds authority; granting self right away,
         * for example, gives false.
         */
        override suspend fun grant(target: PrincipalId): RecoveryAuthorityMutationOutcome {
            val changed = granted.add(target)
            return RecoveryAuthorityMutationOutcome.Applied(changed, audited = true)
        }
        /**
         * Any principal can be revoked, self included; changed is false when target held no
         * authority.
         */
        override suspend fun revoke(target: PrincipalId): RecoveryAuthorityMutationOutcome {
            val changed = granted.remove(target)
            return RecoveryAuthorityMutationOutcome.Applied(changed, audited = true)
        }
        /**
         * Always reports that nothing was distributed.
         */
        override suspend fun distribute(): Boolean = false
        /**
         * Installing a wrap for the current device always throws.
         */
        override suspend fun installCurrentDeviceWrap(): Nothing = error("preview host: recovery wrap install is not composed")
    }

    /**
     * AI policy held in memory, starting at version 3 with redaction required and the residual
     * check on.
     */
    private class PreviewAiGateway : TeamAiGatewayEndpoint {
        private var policy = TeamAiPolicy(
            policyVersion = 3,
            mode = TeamAiPolicyMode.REDACTION_REQUIRED,
            residualCheckEnabled = true,
        )

        /**
         * Ignores the token and returns the current policy.
         */
        override suspend fun policy(controlToken: TeamControlToken): TeamAiPolicy = policy

        override suspend fun updatePolicy(
            controlToken: TeamControlToken,
            expectedPolicyVersion: Long,
            mode: TeamAiPolicyMode,
            residualCheckEnabled: Boolean,
            memberDefaultCapTokens: Long?,
        ): TeamAiPolicy {
            // Optimistic concurrency: the caller must send the version it last read. With the
            // policy at 3, sending 3 succeeds and moves it to 4, and sending 3 again then throws
            // IllegalStateException.
            check(expectedPolicyVersion == policy.policyVersion) { "stale policy version" }
            // The new policy takes all its fields from the call, so a null cap clears any earlier
            // cap.
            policy = TeamAiPolicy(
                policyVersion = policy.policyVersion + 1,
                mode = mode,
                residualCheckEnabled = residualCheckEnabled,
                memberDefaultCapTokens = memberDefaultCapTokens,
            )
            return policy
        }
    }

    /**
     * Recovery package files that never hold a package: import gets null and export reports that
     * nothing was saved.
     */
    private class PreviewRecoveryFiles : TeamRecoveryPackageFiles {
        override suspend fun chooseImportPackage(): ByteArray? = null
        override suspend fun saveExportPackage(packageBytes: ByteArray): Boolean = false
    }
}
