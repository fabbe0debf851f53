/*
 * Builds and holds the live Team sync runtime for one workspace. buildTeamSyncComponents creates
 * one HttpClient and passes it to every Ktor endpoint and chat transport it builds. On top of that
 * client it layers the device identity and control session, the workspace key manager and
 * team-brain key stores, and the sync pipeline: outbox push, pull, apply, blob transfer, document
 * materialization and brain catch-up. It then adds snapshots, administration and the
 * organization-AI providers, and returns them inside a TeamSyncComponents. That class is a facade
 * over these objects and keeps one piece of state, the brain key states from the latest listing,
 * which brainKeyChanging reads. close shuts the shared client, and lockAndClose first drops the
 * session and in-memory key material. teamSyncPorts adapts DocumentComponents into the document
 * ports the builder consumes.
 */
package com.dordatro.desktop.app.composition

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentRedactionService
import com.dordatro.desktop.core.ai.agent.DordatroAgentModelProvider
import com.dordatro.desktop.core.ai.agent.TeamAgentPreparer
import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.dordatro.DordatroAiProvider
import com.dordatro.desktop.core.ai.dordatro.TeamDordatroPreparer
import com.dordatro.desktop.core.ai.team.RedactionService
import com.dordatro.desktop.core.ai.team.RememberingTeamAiGateway
import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiPolicyGate
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.EffectiveTeamPrincipalProvider
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenRecoveryPackageCodec
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.team.DefaultTeamBrainKeyStore
import com.dordatro.desktop.core.data.team.EndpointTeamInvitationsRepository
import com.dordatro.desktop.core.data.team.EndpointTeamMembersRepository
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.RetiredTeamBrain
import com.dordatro.desktop.core.data.team.ScreenAuthorityKeyDelivery
import com.dordatro.desktop.core.data.team.ScreenBreakGlassRecovery
import com.dordatro.desktop.core.data.team.ScreenDirectoryRotationJournal
import com.dordatro.desktop.core.data.team.ScreenRecoveryRotationJournal
import com.dordatro.desktop.core.data.team.ScreenedBrainAdministration
import com.dordatro.desktop.core.data.team.ScreenedBrainCreationJournal
import com.dordatro.desktop.core.data.team.ScreenedBrainDirectory
import com.dordatro.desktop.core.data.team.ScreenedBrainRekeyJournal
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamBrainAdministration
import com.dordatro.desktop.core.data.team.TeamBrainCrypto
import com.dordatro.desktop.core.data.team.TeamBrainDeletion
import com.dordatro.desktop.core.data.team.TeamBrainKeyDelivery
import com.dordatro.desktop.core.data.team.TeamBrainLocalRetirement
import com.dordatro.desktop.core.data.team.TeamBrainMaterializationSteps
import com.dordatro.desktop.core.data.team.TeamDeviceAdministration
import com.dordatro.desktop.core.data.team.TeamKeyReadiness
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityAdministration
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityDelivery
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityManager
import com.dordatro.desktop.core.data.team.TeamWorkspaceActivationGate
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.team.TeamBrainKeyState
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint
import com.dordatro.desktop.core.network.auth.KtorScreenBreakGlassEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamAdminEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamAiGatewayEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamBrainEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceAdminEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamMemberPrivateEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoveryAuthorityEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamSessionEndpoint
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.network.sync.TeamSyncSessionProvider
import com.dordatro.desktop.core.pii.PiiRedactionService
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.sync.BlobDownloader
import com.dordatro.desktop.core.sync.BlobUploader
import com.dordatro.desktop.core.sync.DefaultSyncCoordinator
import com.dordatro.desktop.core.sync.DefaultSyncWork
import com.dordatro.desktop.core.sync.InboundSyncApplier
import com.dordatro.desktop.core.sync.MemberPrivateKeyProvisioner
import com.dordatro.desktop.core.sync.OutboxPusher
import com.dordatro.desktop.core.sync.PrivateSyncStreamResolver
import com.dordatro.desktop.core.sync.RemoteDocumentMaterializer
import com.dordatro.desktop.core.sync.SnapshotBootstrap
import com.dordatro.desktop.core.sync.SnapshotService
import com.dordatro.desktop.core.sync.SqlDelightPeerKeyPinStore
import com.dordatro.desktop.core.sync.SyncCoordinator
import com.dordatro.desktop.core.sync.SyncModeGate
import com.dordatro.desktop.core.sync.SyncPuller
import com.dordatro.desktop.core.sync.TeamBrainCatchUp
import com.dordatro.desktop.core.sync.TeamBrainPeerDirectory
import com.dordatro.desktop.core.sync.TeamKeyRefresher
import com.dordatro.desktop.core.sync.TeamMemberPrivatePeerDirectory
import com.dordatro.desktop.core.sync.TeamPeerDeviceDirectory
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The live components of an active team-sync runtime.
 */
@StabilityInferred(parameters = 0)
internal class TeamSyncComponents(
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

    /**
     * Passes this runtime's binding to the provisioner and returns whatever count the provisioner
     * reports.
     */
    suspend fun provisionMemberPrivate(): Int = memberPrivateKeys.provision(binding)

    suspend fun installCurrentMemberPrivate() {
        memberPrivateKeys.installCurrent(binding)
    }

    /**
     * Refreshes the member-private peer directory, whose pin store is also used by the brain peer
     * directory built alongside it.
     */
    suspend fun refreshPeers(): Int = peerDirectory.refresh()

    /**
     * Both readiness lambdas are invoked at call time, so a key installed after this call is only
     * seen on a later activate. directoryKeyRequired is passed to the gate unchanged inside
     * TeamKeyReadiness, next to the two sampled flags.
     */
    suspend fun activate(workspaceId: WorkspaceId, directoryKeyRequired: Boolean = true): TeamActivationResult =
        activationGate.activate(
            workspaceId,
            binding,
            TeamKeyReadiness(memberKeyReady(), directoryKeyReady(), directoryKeyRequired),
        )

    /**
     * The lambda is true when the key manager holds a current epoch for the MemberPrivate stream
     * of the principal read from the team profile at build time.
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
        // Reads the remote brain list with this runtime's binding and, unlike listing(), leaves
        // lastBrainKeyStates untouched.
        override suspend fun listBrains(): List<TeamBrainSummary> = admin.brainAdministration.list(binding)

        // Every call replaces the whole map, so brains absent from the newest listing are
        // forgotten, and brains whose keyState is null are dropped. Example: a listing with A in
        // REKEYING and B with no key state yields {A: REKEYING}, so brainKeyChanging(B) is false.
        override suspend fun listing(): TeamBrainListing =
            admin.brainAdministration.listing(binding).also { listing ->
                lastBrainKeyStates = listing.brains.mapNotNull { brain -> brain.keyState?.let { brain.brainId to it } }.toMap()
            }

        // Reconciles local brains against the given listing and returns the brains it retired.
        override suspend fun retireRevoked(listing: TeamBrainListing): List<RetiredTeamBrain> =
            brainRetirement.reconcile(listing)

        // A local key store lookup with no network call; it checks only for a current brain key,
        // not its epoch.
        override fun brainKeyInstalled(brainId: BrainId): Boolean =
            brainKeyStore.hasCurrentBrainKey(brainId)

        // Null means no local key epoch is recorded for the brain, which callers can compare with
        // the epoch from the listing.
        override fun localBrainKeyEpoch(brainId: BrainId): Long? =
            brainKeyStore.currentBrainKeyEpoch(brainId)

        // Both the expected remote epoch and the local epoch go to key delivery, which decides
        // whether a newer key is installed and reports that as the Boolean.
        override suspend fun installNewerBrainKey(brainId: BrainId, expectedEpoch: Long, localEpoch: Long): Boolean =
            brainKeys.installNewer(binding, brainId, expectedEpoch, localEpoch)

        override suspend fun installCurrentBrainKey(brainId: BrainId) =
            brainKeys.installCurrent(binding, brainId)

        override suspend fun deliverPendingBrainKey(brainId: BrainId) =
            brainKeys.deliverPending(binding, brainId)

        // Existence is judged only by getBrain returning non-null; a brain marked deleted in sync
        // may still count as existing here.
        override suspend fun localBrainExists(brainId: BrainId): Boolean =
            brainRepository.getBrain(brainId) != null

        override suspend fun brainDeletedInSync(brainId: BrainId): Boolean =
            brainRepository.isDeletedInSync(brainId)

        override suspend fun recordAccessVersion(brainId: BrainId, version: Long) {
            // Catch-up is keyed by the raw string value of the brain id, not by BrainId.
            brainCatchUp.recordSeenAccessVersion(brainId.value, version)
        }

        override suspend fun materializeLocalBrain(brainId: BrainId, name: String?) {
            // The timestamp is read once, so both branches stamp the brain with the same instant.
            val now = clock.instant()
            // A null remote name takes the unnamed path, which receives the fallbackName given to
            // brainMaterializationSteps.
            if (name == null) {
                brainRepository.materializeUnnamedBrain(workspaceId, brainId, fallbackName, now)
            } else {
                brainRepository.materializeBrain(workspaceId, brainId, name, now)
            }
        }
    }

    /**
     * Wires deletion to three lambdas over the shared binding. The third reports success only when
     * retireDeletedNow returns a non-null result, meaning a local brain was actually retired.
     */
    fun brainDeletion(logger: Logger): TeamBrainDeletion = TeamBrainDeletion(
        { admin.brainAdministration.list(binding) },
        { brain -> admin.brainAdministration.delete(binding, brain) },
        { brainId -> brainRetirement.retireDeletedNow(brainId) != null },
        logger,
    )

    /**
     * Reads only the snapshot written by listing(). Before any listing the map is empty and every
     * brain reports false. Only ROTATION_REQUIRED and REKEYING count as changing; a missing or
     * null state is false.
     */
    fun brainKeyChanging(brainId: BrainId): Boolean =
        lastBrainKeyStates[brainId].let { state ->
            state == TeamBrainKeyState.ROTATION_REQUIRED || state == TeamBrainKeyState.REKEYING
        }

    /**
     * The role comes from the local key store, scoped by the binding's organization, not from a
     * remote call.
     */
    fun brainRole(brainId: BrainId): TeamBrainRole? =
        brainKeyStore.brainRole(binding.organizationId, brainId)

    /**
     * True when the brain key store holds a directory key for the binding's organization.
     */
    fun organizationDirectoryKeyInstalled(): Boolean = directoryKeyReady()

    /**
     * The session is invalidated first, then the key manager's memory and the identity store's
     * cached private keys are cleared, and the shared HTTP client is closed last. Plain close()
     * does only the last step and leaves key material in memory.
     */
    fun lockAndClose() {
        sessionProvider.invalidate()
        keyManager.clearMemory()
        identityStore.clearCachedPrivateKeys()
        close()
    }

    override fun close() {
        // Every endpoint, sync client and chat transport in this runtime was built on this client,
        // so all of them stop working after close.
        httpClient.close()
    }
}

/**
 * The default redaction argument is evaluated only when the caller omits it. It builds a
 * PiiRedactionService on Dispatchers.Default from this component's PII stack, detector version and
 * the splitPersonNames setting. The two follow-up callbacks are method references bound to this
 * DocumentComponents instance.
 */
fun DocumentComponents.teamSyncPorts(
    redaction: RedactionService =
        PiiRedactionService(
            pii.stack,
            Dispatchers.Default,
            pii.detectorVersion,
            splitPersonNames = knowledgeConfig.pii.splitPersonNames,
        ),
): TeamSyncDocumentPorts = TeamSyncDocumentPorts(
    fileStore,
    importPersistence,
    indexers,
    redaction,
    this::rerunFollowUps,
    this::queueFollowUpsFor,
)

/**
 * Builds the Team control-plane components for [workspaceId]: device identity and control session, sync session,
 * member-private and team-brain keys, sync coordination, snapshots, administration, and the organization-AI gateway.
 */
internal fun buildTeamSyncComponents(
    workspaceHandle: WorkspaceDatabaseHandle,
    globalHandle: GlobalDatabaseHandle,
    workspaceId: WorkspaceId,
    documents: TeamSyncDocumentPorts,
    secretStore: SecretStore,
    serverUrl: String,
    scope: CoroutineScope,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    identitySession: IdentitySessionProvider,
    binding: TeamSessionBinding,
    mutationGate: WorkspaceMutationGate? = null,
    machineFingerprint: MachineFingerprint = MachineFingerprint.None,
    /** Defaults to a per-workspace `sync-temp` directory under the app data root. */
    syncTempDir: Path? = null,
    remoteDocumentActivity: RemoteDocumentActivity = RemoteDocumentActivity(),
    localBrainName: suspend (BrainId) -> String? = { null },
    rememberPolicyMode: suspend (TeamAiPolicyMode) -> Unit = {},
    stopRunningAnswer: suspend () -> Unit = {},
): TeamSyncComponents {
    // This single client is handed to every network endpoint below, and the returned
    // TeamSyncComponents owns it and closes it in close().
    val httpClient = createAIHttpClient()
    val syncClient = KtorSyncClient(httpClient, serverUrl, logger)
    val controlClient = KtorControlPlaneClient(httpClient, serverUrl, logger)
    // Device identity records are kept in the global database, not the workspace one, and the
    // machine fingerprint defaults to MachineFingerprint.None.
    val identityStore =
        DeviceIdentityStore(secretStore, SqlDelightDeviceIdentityRecords(globalHandle.database, clock), machineFingerprint, logger)
    val sessionEndpoint = KtorTeamSessionEndpoint(httpClient, serverUrl, clock, logger)
    // The providerOrganizationRef lambda below calls profiles.find(workspaceId) each time it runs,
    // so it sees the current profile rather than a copy taken at build time.
    val profiles = GlobalTeamProfileStore(globalHandle.database, clock, globalHandle.writeLock)
    val controlSession =
        DefaultTeamControlSession(
            identitySession,
            identityStore,
            sessionEndpoint,
            clock,
            logger,
            providerOrganizationRef = { profiles.find(workspaceId)?.providerOrganizationRef },
        )
    // Sync components get their session through this provider; lockAndClose invalidates it.
    val sessionProvider = TeamSyncSessionProvider(binding, controlSession, sessionEndpoint, clock)
    val memberEndpoint = KtorTeamMemberPrivateEndpoint(httpClient, serverUrl, logger)
    val brainEndpoint = KtorTeamBrainEndpoint(httpClient, serverUrl, logger)
    // One workspace-scoped key manager is shared by the pusher, puller, applier, blob transfer,
    // materializer, snapshots and local retirement.
    val keyManager = SqlDelightKeyManager(workspaceHandle.database, workspaceId, secretStore, logger = logger)
    val memberKeys = MemberPrivateKeyProvisioner(keyManager, controlSession, memberEndpoint, identityStore, logger)
    val teamBrainKeys = DefaultTeamBrainKeyStore(keyManager, secretStore)
    val screenRecoveryKeys = ScreenRecoveryKeyStore(secretStore)
    val screenRecoveryCodec = ScreenRecoveryPackageCodec()
    // The same creation journal instance is given to brain key delivery and to screened-brain
    // administration.
    val screenCreationJournal =
        ScreenedBrainCreationJournal(secretStore, teamBrainKeys, screenRecoveryKeys, screenRecoveryCodec)
    val teamBrainCrypto = TeamBrainCrypto()
    val brainKeys =
        TeamBrainKeyDelivery(
            controlSession,
            brainEndpoint,
            teamBrainKeys,
            teamBrainCrypto,
            identityStore,
            OrgRecoveryKeyStore(secretStore),
            screenRecoveryKeys,
            screenCreationJournal,
            ScreenedBrainRekeyJournal(secretStore, teamBrainCrypto::generateBrainKey),
        )
    // Delivers screen-authority keys and keeps its own directory-rotation journal in the secret
    // store.
    val screenDelivery =
        ScreenAuthorityKeyDelivery(
            controlSession,
            brainEndpoint,
            teamBrainKeys,
            screenRecoveryKeys,
            teamBrainCrypto,
            identityStore,
            ScreenDirectoryRotationJournal(secretStore),
        )
    // The trailing lambda is the mutation guard given to screened-brain administration. With a
    // null mutationGate both checks pass and it does nothing.
    val screenedBrains =
        ScreenedBrainAdministration(
            controlSession,
            brainEndpoint,
            screenCreationJournal,
            screenDelivery,
            brainKeys,
            teamBrainCrypto,
            screenRecoveryCodec,
            screenRecoveryKeys,
            ScreenRecoveryRotationJournal(secretStore, screenRecoveryKeys, screenRecoveryCodec),
            identityStore,
            clock,
        ) {
            // Remote mutations need both a mutable workspace and remote sync being allowed.
            mutationGate?.requireMutationAllowed(workspaceId)
            // When a gate is present and remote sync is not allowed, require throws
            // IllegalArgumentException with this message.
            require(mutationGate == null || mutationGate.remoteSyncAllowed(workspaceId)) { "Team remote mutations unavailable" }
        }
    val screenBreakGlass =
        ScreenBreakGlassRecovery(
            controlSession,
            KtorScreenBreakGlassEndpoint(httpClient, serverUrl, logger),
            screenRecoveryKeys,
            identityStore,
            teamBrainCrypto,
            clock,
        )
    // The refresher is exposed on the result and also given to DefaultSyncWork as wrapRefresher.
    val keyRefresher = TeamKeyRefresher(workspaceHandle.database, binding, memberKeys, brainKeys)
    val privateResolver =
        PrivateSyncStreamResolver(workspaceHandle.database, workspaceId.value, EffectiveTeamPrincipalProvider(profiles, logger))
    // Both peer directories below receive this same pin store instance, which writes under the
    // workspace write lock on ioDispatcher.
    val peerPinStore = SqlDelightPeerKeyPinStore(workspaceHandle.database, workspaceHandle.writeLock, ioDispatcher)
    val peerDirectory = TeamMemberPrivatePeerDirectory(memberEndpoint, controlSession, binding, peerPinStore)
    val brainPeerDirectory = TeamBrainPeerDirectory(brainEndpoint, controlSession, binding, peerPinStore, logger)
    // This combined directory is used for verification by the applier, puller, catch-up, snapshot
    // bootstrap and screened brain directory.
    val verificationDirectory = TeamPeerDeviceDirectory(peerDirectory, brainPeerDirectory)
    // Without an explicit directory, Files.createDirectories builds <app
    // data>/workspaces/<workspaceId>/sync-temp with any missing parents. It returns normally if
    // the directory already exists and throws if that path exists as a non-directory.
    val tempDir =
        syncTempDir
            ?: Files.createDirectories(
                AppDataDirectory().resolve().resolve("workspaces").resolve(workspaceId.value).resolve("sync-temp"),
            )
    // One applier instance is shared by the puller, brain catch-up and DefaultSyncWork.
    val applier =
        InboundSyncApplier(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            workspaceHandle.writeLock,
            ioDispatcher,
            keyManager,
            verificationDirectory,
            clock,
            logger,
            privateResolver,
        )
    // Downloads through the control-plane client with session credentials, staging in tempDir.
    val downloader = BlobDownloader(ioDispatcher, keyManager, sessionProvider, controlClient, tempDir, logger)
    // The materializer is shared by sync work and snapshot bootstrap, and reports through the
    // document ports' refresh and arrival callbacks.
    val materializer =
        RemoteDocumentMaterializer(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            workspaceHandle.writeLock,
            ioDispatcher,
            keyManager,
            downloader,
            documents.fileStore,
            documents.importPersistence,
            DocumentChunker(),
            documents.indexers,
            tempDir,
            clock,
            logger,
            remoteDocumentActivity,
            documents.onCanonicalRefreshed,
            documents.onArrived,
        )
    // Catch-up pulls through the same sync client and applier as regular pulls;
    // recordSeenAccessVersion feeds it from brain listings.
    val brainCatchUp =
        TeamBrainCatchUp(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            workspaceHandle.writeLock,
            ioDispatcher,
            sessionProvider,
            syncClient,
            applier,
            logger,
            verificationDirectory,
        )
    // With a gate present, push needs both permitsPush on its current state and remoteSyncAllowed.
    // Example: permitsPush true but remote sync disallowed gives false.
    val work =
        DefaultSyncWork(
            OutboxPusher(
                workspaceHandle.database,
                globalHandle.database,
                workspaceId.value,
                workspaceHandle.writeLock,
                ioDispatcher,
                keyManager,
                identityStore,
                sessionProvider,
                syncClient,
                logger,
            ),
            SyncPuller(
                workspaceHandle.database,
                globalHandle.database,
                workspaceId.value,
                ioDispatcher,
                sessionProvider,
                syncClient,
                applier,
                logger,
                verificationDirectory,
            ),
            applier,
            BlobUploader(
                workspaceHandle.database,
                globalHandle.database,
                workspaceId.value,
                workspaceHandle.writeLock,
                ioDispatcher,
                keyManager,
                sessionProvider,
                controlClient,
                documents.fileStore,
                tempDir,
                clock,
                logger,
            ),
            materializer,
            wrapRefresher = keyRefresher,
            // Without a mutation gate pushing is always allowed.
            writePolicy = {
                mutationGate?.let { it.current(workspaceId).permitsPush && it.remoteSyncAllowed(workspaceId) } ?: true
            },
            catchUp = brainCatchUp,
        )
    // The coordinator runs the sync work in the caller's scope and on ioDispatcher, gated by a
    // SyncModeGate over the global database.
    val coordinator =
        DefaultSyncCoordinator(
            workspaceHandle.database,
            workspaceId.value,
            workspaceHandle.writeLock,
            ioDispatcher,
            scope,
            SyncModeGate(globalHandle.database, workspaceId.value),
            work,
            logger,
        )
    // Snapshots use the private stream resolver so member-private streams map to the effective
    // principal.
    val snapshotService =
        SnapshotService(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            ioDispatcher,
            keyManager,
            identityStore,
            sessionProvider,
            controlClient,
            logger,
            privateResolver,
        )
    // verificationDirectory fills two constructor slots here.
    val bootstrap =
        SnapshotBootstrap(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            workspaceHandle.writeLock,
            ioDispatcher,
            keyManager,
            verificationDirectory,
            materializer,
            sessionProvider,
            controlClient,
            clock,
            logger,
            privateResolver,
            verificationDirectory,
        )
    // The principal is fixed here. If the workspace has no Team profile, requireNotNull throws
    // IllegalArgumentException with this message.
    val principal = requireNotNull(profiles.find(workspaceId)) { "Team profile missing" }.principalId
    val orgRecoveryKeyStore = OrgRecoveryKeyStore(secretStore)
    val recoveryEndpoint = KtorTeamRecoveryAuthorityEndpoint(httpClient, serverUrl, logger)
    val recoveryManager = TeamRecoveryAuthorityManager(OrgRecoveryPackageCodec(), orgRecoveryKeyStore, identityStore)
    val adminEndpoint = KtorTeamAdminEndpoint(httpClient, serverUrl, logger)
    // Groups member, invitation, device, brain and recovery-authority administration, all sharing
    // the control session and binding.
    val admin =
        TeamAdminSurface(
            binding,
            adminEndpoint,
            EndpointTeamMembersRepository(binding, controlSession, adminEndpoint),
            EndpointTeamInvitationsRepository(binding, controlSession, adminEndpoint),
            TeamDeviceAdministration(controlSession, KtorTeamDeviceAdminEndpoint(httpClient, serverUrl, logger), logger),
            TeamBrainAdministration(
                controlSession,
                brainEndpoint,
                teamBrainKeys,
                teamBrainCrypto,
                logger,
                ScreenedBrainDirectory(
                    controlSession,
                    brainEndpoint,
                    teamBrainKeys,
                    teamBrainCrypto,
                    identityStore,
                    verificationDirectory,
                ),
                localBrainName,
            ),
            recoveryManager,
            TeamRecoveryAuthorityAdministration(
                binding,
                controlSession,
                recoveryEndpoint,
                TeamRecoveryAuthorityDelivery(controlSession, recoveryEndpoint, recoveryManager, identityStore),
            ),
            controlSession,
        )
    // Gateway responses pass through the remembering wrapper, which hands a policy mode to the
    // rememberPolicyMode callback.
    val aiGateway: TeamAiGatewayEndpoint =
        RememberingTeamAiGateway(KtorTeamAiGatewayEndpoint(httpClient, serverUrl, logger), rememberPolicyMode)
    val aiEndpoint = KtorDordatroAiEndpoint(httpClient, serverUrl, logger)
    // The bearer is fetched from the control session on every request, not captured at build time.
    val gatewayAiProvider =
        DordatroAiProvider(
            OpenAiChatCompletionsTransport(httpClient, logger),
            DordatroAiProvider.chatCompletionsUrl(serverUrl),
            object : DordatroAiCredentials {
                override suspend fun bearer(): String = controlSession.controlToken(binding).token
            },
            TeamDordatroPreparer(controlSession, binding, aiGateway, documents.redactionService, logger),
            logger,
        )
    // The safe cast yields null when the redaction service is not an AgentRedactionService. The
    // policy gate below then receives false, and the agent preparer gets no redaction.
    val agentRedaction = documents.redactionService as? AgentRedactionService
    // The agent provider builds its own chat transport on the shared client and uses the same
    // per-request bearer as the chat provider.
    val gatewayAgentProvider =
        DordatroAgentModelProvider(
            OpenAiChatCompletionsTransport(httpClient, logger),
            DordatroAgentModelProvider.chatCompletionsUrl(serverUrl),
            object : DordatroAiCredentials {
                override suspend fun bearer(): String = controlSession.controlToken(binding).token
            },
            TeamAgentPreparer(
                TeamAiPolicyGate(controlSession, binding, aiGateway, agentRedaction != null),
                agentRedaction,
                logger,
            ),
            logger,
        )
    // The two readiness lambdas passed below run on every call, not once. Local retirement gets a
    // callback that forgets a brain's keys under the binding's organization, and stopRunningAnswer
    // as a second callback.
    return TeamSyncComponents(
        binding,
        coordinator,
        sessionProvider,
        controlSession,
        peerDirectory,
        memberKeys,
        keyRefresher,
        screenedBrains,
        screenBreakGlass,
        TeamWorkspaceActivationGate(profiles, controlSession, sessionEndpoint, clock, logger),
        snapshotService,
        bootstrap,
        gatewayAiProvider,
        gatewayAgentProvider,
        serverUrl,
        aiEndpoint,
        aiGateway,
        admin,
        { keyManager.currentEpoch(SyncStream.MemberPrivate(principal)) != null },
        { teamBrainKeys.directoryKey(binding.organizationId) != null },
        brainKeys,
        teamBrainKeys,
        keyManager,
        identityStore,
        httpClient,
        TeamBrainLocalRetirement(
            workspaceHandle.database,
            workspaceHandle.writeLock,
            ioDispatcher,
            documents.fileStore,
            keyManager,
            { brainId -> teamBrainKeys.forgetBrain(binding.organizationId, brainId) },
            stopRunningAnswer,
            logger,
        ),
        brainCatchUp,
    )
}
