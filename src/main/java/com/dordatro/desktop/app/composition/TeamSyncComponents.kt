package com.dordatro.desktop.app.composition

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.team.DefaultTeamBrainKeyStore
import com.dordatro.desktop.core.data.team.RetiredTeamBrain
import com.dordatro.desktop.core.data.team.ScreenBreakGlassRecovery
import com.dordatro.desktop.core.data.team.ScreenedBrainAdministration
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamBrainDeletion
import com.dordatro.desktop.core.data.team.TeamBrainKeyDelivery
import com.dordatro.desktop.core.data.team.TeamBrainLocalRetirement
import com.dordatro.desktop.core.data.team.TeamBrainMaterializationSteps
import com.dordatro.desktop.core.data.team.TeamKeyReadiness
import com.dordatro.desktop.core.data.team.TeamWorkspaceActivationGate
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamBrainKeyState
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.TeamSyncSessionProvider
import com.dordatro.desktop.core.sync.MemberPrivateKeyProvisioner
import com.dordatro.desktop.core.sync.SnapshotBootstrap
import com.dordatro.desktop.core.sync.SnapshotService
import com.dordatro.desktop.core.sync.SyncCoordinator
import com.dordatro.desktop.core.sync.TeamBrainCatchUp
import com.dordatro.desktop.core.sync.TeamKeyRefresher
import com.dordatro.desktop.core.sync.TeamMemberPrivatePeerDirectory
import io.ktor.client.HttpClient
import java.time.Clock

/**
 * The live components of an active team-sync runtime.
 */
@StabilityInferred(parameters = 0)
class TeamSyncComponents(
    val binding: TeamSessionBinding,
    val coordinator: SyncCoordinator,
    val sessionProvider: TeamSyncSessionProvider,
    internal val controlSession: DefaultTeamControlSession,
    val peerDirectory: TeamMemberPrivatePeerDirectory,
    val memberPrivateKeys: MemberPrivateKeyProvisioner,
    val keyRefresher: TeamKeyRefresher,
    val screenedBrains: ScreenedBrainAdministration,
    val screenBreakGlass: ScreenBreakGlassRecovery,
    val activationGate: TeamWorkspaceActivationGate,
    val snapshotService: SnapshotService,
    val bootstrap: SnapshotBootstrap,
    val gatewayAiProvider: AIProvider,
    val gatewayAgentProvider: AgentModelProvider,
    val serverUrl: String,
    val aiEndpoint: DordatroAiEndpoint? = null,
    val aiGateway: TeamAiGatewayEndpoint,
    val admin: TeamAdminSurface,
    private val memberKeyReady: () -> Boolean,
    private val directoryKeyReady: () -> Boolean,
    private val brainKeys: TeamBrainKeyDelivery,
    private val brainKeyStore: DefaultTeamBrainKeyStore,
    private val keyManager: SqlDelightKeyManager,
    private val identityStore: DeviceIdentityStore,
    private val httpClient: HttpClient,
    private val brainRetirement: TeamBrainLocalRetirement,
    private val brainCatchUp: TeamBrainCatchUp,
) : AutoCloseable {
    /** Key states seen in the most recent brain listing. */
    @Volatile private var lastBrainKeyStates: Map<BrainId, TeamBrainKeyState> = emptyMap()

    suspend fun provisionMemberPrivate(): Int = memberPrivateKeys.provision(binding)

    suspend fun installCurrentMemberPrivate() {
        memberPrivateKeys.installCurrent(binding)
    }

    suspend fun refreshPeers(): Int = peerDirectory.refresh()

    /**
     * Both key readiness checks are sampled once, at the moment of the call. directoryKeyRequired
     * defaults to true, so activation reports the directory key as needed unless the caller opts
     * out.
     */
    suspend fun activate(workspaceId: WorkspaceId, directoryKeyRequired: Boolean = true): TeamActivationResult =
        activationGate.activate(
            workspaceId,
            binding,
            TeamKeyReadiness(memberKeyReady(), directoryKeyReady(), directoryKeyRequired),
        )

    /**
     * This evaluates memberKeyReady afresh on every call rather than caching the result.
     */
    fun memberPrivateKeyInstalled(): Boolean = memberKeyReady()

    /**
     * Adapts the team brain administration, key delivery and local brain repository to the
     * materialization steps.
     */
    fun brainMaterializationSteps(
        workspaceId: WorkspaceId,
        brainRepository: BrainRepository,
        fallbackName: String,
        clock: Clock,
    ): TeamBrainMaterializationSteps = object : TeamBrainMaterializationSteps {
        // Unlike listing(), this does not update lastBrainKeyStates, so brainKeyChanging keeps
        // answering from the previous listing.
        override suspend fun listBrains(): List<TeamBrainSummary> = admin.brainAdministration.list(binding)

        // Each listing replaces the cached key states wholesale. Brains whose keyState is null are
        // left out, so brainKeyChanging treats them as unknown.
        override suspend fun listing(): TeamBrainListing =
            admin.brainAdministration.listing(binding).also { listing ->
                lastBrainKeyStates = listing.brains.mapNotNull { brain -> brain.keyState?.let { brain.brainId to it } }.toMap()
            }

        override suspend fun retireRevoked(listing: TeamBrainListing): List<RetiredTeamBrain> =
            brainRetirement.reconcile(listing)

        override fun brainKeyInstalled(brainId: BrainId): Boolean =
            brainKeyStore.hasCurrentBrainKey(brainId)

        override fun localBrainKeyEpoch(brainId: BrainId): Long? =
            brainKeyStore.currentBrainKeyEpoch(brainId)

        // Both the expected epoch from the server and the current local epoch are passed through,
        // so the delivery side can compare them.
        override suspend fun installNewerBrainKey(brainId: BrainId, expectedEpoch: Long, localEpoch: Long): Boolean =
            brainKeys.installNewer(binding, brainId, expectedEpoch, localEpoch)

        override suspend fun installCurrentBrainKey(brainId: BrainId) =
            brainKeys.installCurrent(binding, brainId)

        override suspend fun deliverPendingBrainKey(brainId: BrainId) =
            brainKeys.deliverPending(binding, brainId)

        // A brain counts as present only when getBrain returns non-null. Sync deletion is checked
        // separately by brainDeletedInSync.
        override suspend fun localBrainExists(brainId: BrainId): Boolean =
            brainRepository.getBrain(brainId) != null

        override suspend fun brainDeletedInSync(brainId: BrainId): Boolean =
            brainRepository.isDeletedInSync(brainId)

        override suspend fun recordAccessVersion(brainId: BrainId, version: Long) {
            brainCatchUp.recordSeenAccessVersion(brainId, version)
        }

        // The instant is read once and used for either branch. A null name takes the unnamed path,
        // which receives fallbackName instead.
        override suspend fun materializeLocalBrain(brainId: BrainId, name: String?) {
            val now = clock.instant()
            if (name == null) {
                brainRepository.materializeUnnamedBrain(workspaceId, brainId, fallbackName, now)
            } else {
                brainRepository.materializeBrain(workspaceId, brainId, name, now)
            }
        }
    }

    /**
     * The third callback reports success only when retireDeletedNow returns a non-null result.
     * Listing and deletion both go through the same session binding.
     */
    fun brainDeletion(logger: Logger): TeamBrainDeletion = TeamBrainDeletion(
        { admin.brainAdministration.list(binding) },
        { brain -> admin.brainAdministration.delete(binding, brain) },
        { brainId -> brainRetirement.retireDeletedNow(brainId) != null },
        logger,
    )

    /**
     * This reads only the cache written by the last listing() call. A brain that was never listed,
     * or was listed without a key state, yields null and so false. listBrains() never refreshes
     * this cache.
     */
    fun brainKeyChanging(brainId: BrainId): Boolean =
        lastBrainKeyStates[brainId].let { state ->
            state == TeamBrainKeyState.ROTATION_REQUIRED || state == TeamBrainKeyState.REKEYING
        }

    fun brainRole(brainId: BrainId): TeamBrainRole? =
        brainKeyStore.brainRole(binding.organizationId, brainId)

    fun organizationDirectoryKeyInstalled(): Boolean = directoryKeyReady()

    /**
     * close() alone only shuts the HTTP client. This path also invalidates the sync session and
     * drops the in-memory database keys and cached device private keys before closing, so callers
     * that need keys gone must use this rather than close().
     */
    fun lockAndClose() {
        sessionProvider.invalidate()
        keyManager.clearMemory()
        identityStore.clearCachedPrivateKeys()
        close()
    }

    override fun close() {
        httpClient.close()
    }
}
