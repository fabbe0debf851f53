/*
 * Assembles the sync stack for one workspace from its workspace and global databases, a secret
 * store and a server URL, and returns the pieces as SyncComponents. buildSyncComponents creates
 * one HTTP client and takes device identity, session and sync client from PersonalDeviceAccess. A
 * single key manager, peer directory, stream resolver, applier and materializer are built once and
 * shared by every service that needs them. Push, pull, upload, materialization, security history
 * and key-wrap refresh are bundled into DefaultSyncWork, which DefaultSyncCoordinator drives
 * behind the mode gate and a preflight check. Repair and start-over reuse that same coordinator,
 * and closing SyncComponents releases only the HTTP client.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.auth.team.EffectiveTeamPrincipalProvider
import com.dordatro.desktop.core.crypto.IdentityBinding
import com.dordatro.desktop.core.data.sync.SqlDelightConflictReviewStore
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileRepository
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.OsNotifiers
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.sync.ApproveDeviceUseCase
import com.dordatro.desktop.core.sync.BlobDownloader
import com.dordatro.desktop.core.sync.BlobUploader
import com.dordatro.desktop.core.sync.BrainKeyProvisioner
import com.dordatro.desktop.core.sync.ControlPlanePeerDirectory
import com.dordatro.desktop.core.sync.DefaultSyncCoordinator
import com.dordatro.desktop.core.sync.DefaultSyncWork
import com.dordatro.desktop.core.sync.EnablePersonalSyncUseCase
import com.dordatro.desktop.core.sync.InboundSyncApplier
import com.dordatro.desktop.core.sync.JoinPersonalSyncUseCase
import com.dordatro.desktop.core.sync.KeyWrapRefresher
import com.dordatro.desktop.core.sync.OutboxPusher
import com.dordatro.desktop.core.sync.PeerRefreshPort
import com.dordatro.desktop.core.sync.PrivateSyncStreamResolver
import com.dordatro.desktop.core.sync.RemoteDocumentMaterializer
import com.dordatro.desktop.core.sync.RepairSyncUseCase
import com.dordatro.desktop.core.sync.RevokeDeviceUseCase
import com.dordatro.desktop.core.sync.SecurityEventNotifier
import com.dordatro.desktop.core.sync.SecurityHistoryService
import com.dordatro.desktop.core.sync.SnapshotBootstrap
import com.dordatro.desktop.core.sync.SnapshotService
import com.dordatro.desktop.core.sync.StartSyncOverUseCase
import com.dordatro.desktop.core.sync.SyncCoordinator
import com.dordatro.desktop.core.sync.SyncModeGate
import com.dordatro.desktop.core.sync.SyncPreflight
import com.dordatro.desktop.core.sync.SyncPuller
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import com.dordatro.desktop.features.settings.securityNotificationTitle
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/** Holds the sync services; closing it closes the [httpClient]. */
internal class SyncComponents(
    val gate: SyncModeGate,
    val profileRepository: SqlDelightSyncProfileRepository,
    val coordinator: SyncCoordinator,
    val peerDirectory: ControlPlanePeerDirectory,
    val enablePersonalSync: EnablePersonalSyncUseCase,
    val joinPersonalSync: JoinPersonalSyncUseCase,
    val approveDevice: ApproveDeviceUseCase,
    val revokeDevice: RevokeDeviceUseCase,
    val snapshotService: SnapshotService,
    val bootstrap: SnapshotBootstrap,
    val controlClient: KtorControlPlaneClient,
    val sessionProvider: DeviceSessionProvider,
    val deviceAccess: PersonalDeviceAccess,
    val securityHistory: SecurityHistoryService,
    val conflictReview: SqlDelightConflictReviewStore,
    val repairSync: RepairSyncUseCase,
    val startSyncOver: StartSyncOverUseCase,
    private val httpClient: HttpClient,
) : AutoCloseable {
    /**
     * Only the HTTP client is closed here. The databases, scope and secret store passed to
     * buildSyncComponents stay owned by the caller, and any service still holding the client can
     * no longer send requests through it.
     */
    override fun close() = httpClient.close()
}

/** Sync wiring. The components close over the workspace + global databases; the coordinator runs a
 *  preflight (signed in + identity not copied) before the push → pull → materialize work. */
internal fun buildSyncComponents(
    workspaceHandle: WorkspaceDatabaseHandle,
    globalHandle: GlobalDatabaseHandle,
    workspaceId: WorkspaceId,
    documents: DocumentComponents,
    secretStore: SecretStore,
    serverUrl: String,
    scope: CoroutineScope,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    mutationGate: WorkspaceMutationGate? = null,
    remoteDocumentActivity: RemoteDocumentActivity = RemoteDocumentActivity(),
    deviceAccess: PersonalDeviceAccess? = null,
): SyncComponents {
    // A new client is created on every call, and the returned SyncComponents becomes its owner.
    // The control-plane client always uses it, and so does the device access when that access is
    // built here.
    val httpClient = createAIHttpClient()
    // A caller-supplied deviceAccess is reused as is and never receives this new client. Only when
    // it is null is a PersonalDeviceAccess built over the global database, and in that case it
    // shares the HTTP client closed by SyncComponents.
    val access = deviceAccess ?: buildPersonalDeviceAccess(
        globalHandle, workspaceId, httpClient, serverUrl, secretStore, clock,
        ioDispatcher, logger,
    )
    // The sync client, identity store and session provider all come from the same access object.
    // Pushing, key work and the use cases therefore act under one device identity and one session.
    val syncClientBinding = access.syncClient
    val controlPlaneClientBinding = KtorControlPlaneClient(httpClient, serverUrl, logger)
    val deviceIdentityStore = access.identityStore
    val sessionProviderBinding = access.sessionProvider
    // A single key manager over the workspace database and secret store. The applier,
    // materializer, downloader, pusher, uploader, wrap refresher, brain-key provisioner and every
    // use case share it, so keys loaded or rotated by one are seen by all.
    val keyManagement = SqlDelightKeyManager(
        workspaceHandle.database,
        workspaceId,
        secretStore,
        logger = logger,
    )
    // Finds the principal from the global team profile store, whose writes go through the global
    // write lock. The applier, snapshot service and bootstrap all share this resolver.
    val privateStreamResolver = PrivateSyncStreamResolver(
        database = workspaceHandle.database,
        workspaceId = workspaceId.value,
        currentPrincipal = EffectiveTeamPrincipalProvider(
            GlobalTeamProfileStore(globalHandle.database, clock, globalHandle.writeLock), logger,
        ),
    )
    // Peers are fetched over the control plane using the device session. The puller, bootstrap and
    // repair reach it only through refreshPeers below.
    val peerDirectory = ControlPlanePeerDirectory(controlPlaneClientBinding, sessionProviderBinding)
    // Records mutations across both databases, honouring the optional mutationGate, which defaults
    // to null. Of the services built here, only EnablePersonalSyncUseCase receives it.
    val mutationRecorder = SqlDelightSyncMutationRecorder(
        globalDatabase = globalHandle.database,
        workspaceDatabase = workspaceHandle.database,
        workspaceId = workspaceId,
        clock = clock,
        mutationGate = mutationGate,
    )
    // Builds the per-workspace scratch path, for example app data, then workspaces, then the
    // workspace id, then sync-temp. createDirectories makes any missing parents and succeeds if
    // the directory already exists. This runs synchronously on the calling thread at build time.
    // The downloader, materializer and uploader all use this one directory.
    val workspaceTemp = Files.createDirectories(
        AppDataDirectory().resolve().resolve("workspaces").resolve(workspaceId.value).resolve("sync-temp"),
    )
    // One applier instance is shared: the puller hands it fetched changes, and DefaultSyncWork
    // receives the same object.
    val inboundSyncApplier = InboundSyncApplier(
        database = workspaceHandle.database,
        globalDatabase = globalHandle.database,
        workspaceId = workspaceId.value,
        writeLock = workspaceHandle.writeLock,
        ioDispatcher = ioDispatcher,
        keyManager = keyManagement,
        peerDirectory = peerDirectory,
        clock = clock,
        logger = logger,
        privateStreamResolver = privateStreamResolver,
    )
    // Downloads blobs through the control-plane client into workspaceTemp, then writes them
    // through the document file store, import persistence, chunker and indexers. Both callbacks
    // point back into documents: refreshed canonical files rerun follow-ups, and new arrivals
    // queue them. SnapshotBootstrap reuses this same materializer.
    val remoteDocumentMaterializer = RemoteDocumentMaterializer(
        database = workspaceHandle.database,
        globalDatabase = globalHandle.database,
        workspaceId = workspaceId.value,
        writeLock = workspaceHandle.writeLock,
        ioDispatcher = ioDispatcher,
        keyManager = keyManagement,
        downloader = BlobDownloader(ioDispatcher, keyManagement, sessionProviderBinding, controlPlaneClientBinding, workspaceTemp, logger),
        fileStore = documents.fileStore,
        persistence = documents.importPersistence,
        chunker = DocumentChunker(),
        indexers = documents.indexers,
        tempDir = workspaceTemp,
        clock = clock,
        logger = logger,
        activity = remoteDocumentActivity,
        onCanonicalRefreshed = documents::rerunFollowUps,
        onArrived = documents::queueFollowUpsFor,
    )
    // The same instance serves the sync work and is exposed on SyncComponents, so history read in
    // settings comes from the service the sync loop writes through.
    val securityHistory = SecurityHistoryService(
        database = workspaceHandle.database,
        workspaceId = workspaceId.value,
        writeLock = workspaceHandle.writeLock,
        ioDispatcher = ioDispatcher,
        sessionProvider = sessionProviderBinding,
        client = controlPlaneClientBinding,
        logger = logger,
    )
    // New security events → an OS notification pointing at Settings → Sync.
    val securityNotifier = SecurityEventNotifier(
        osNotifier = OsNotifiers.forCurrentOs(logger),
        titleFor = ::securityNotificationTitle,
        body = "Open Dordatro and go to Settings, then Sync, to review.",
    )
    // Shared by the pusher and the uploader, and built on the same key manager and session as the
    // rest of the stack.
    val brainKeyProvisioner = BrainKeyProvisioner(
        keyManager = keyManagement,
        sessionProvider = sessionProviderBinding,
        syncClient = syncClientBinding,
        controlClient = controlPlaneClientBinding,
        logger = logger,
    )
    // Exposes only the peer directory's refresh, returning its Int result. The puller, bootstrap
    // and repair can refresh peers without holding the directory itself.
    val refreshPeers = object : PeerRefreshPort {
        override suspend fun refresh(): Int = peerDirectory.refresh()
    }
    // The checks run in order, and the first failure wins. For example, a signed-out account
    // returns ACCOUNT_SIGNED_OUT even if the identity is also copied, because the identity check
    // is never reached. A null result means sync may proceed.
    val syncPreflight = object : SyncPreflight {
        override suspend fun check(): SyncErrorCode? {
            if (!access.accountSignedIn()) return SyncErrorCode.ACCOUNT_SIGNED_OUT
            // An identity carried over from another machine must not sync.
            if (deviceIdentityStore.binding() == IdentityBinding.COPIED) {
                logger.warn("device_identity_copied")
                return SyncErrorCode.DEVICE_IDENTITY_COPIED
            }
            // This runs only after both checks pass. It runs under the global write lock because
            // the identity store is written in the global database.
            globalHandle.writeLock.withWriteLock { deviceIdentityStore.learnHomeMachine() }
            return null
        }
    }
    // This gate is the one handed to the coordinator.
    val syncModeGate = SyncModeGate(globalHandle.database, workspaceId.value)
    // Pusher, puller and applier move changes through the sync client. Uploader, materializer,
    // security history and wrap refresher go through the control-plane client. The pusher and
    // uploader both depend on brainKeyProvisioner, and both pass the key manager.
    val syncWork = DefaultSyncWork(
        pusher = OutboxPusher(
            database = workspaceHandle.database,
            globalDatabase = globalHandle.database,
            workspaceId = workspaceId.value,
            writeLock = workspaceHandle.writeLock,
            ioDispatcher = ioDispatcher,
            keyManager = keyManagement,
            identityStore = deviceIdentityStore,
            sessionProvider = sessionProviderBinding,
            client = syncClientBinding,
            logger = logger,
            brainKeyProvisioner = brainKeyProvisioner,
        ),
        puller = SyncPuller(
            database = workspaceHandle.database,
            globalDatabase = globalHandle.database,
            workspaceId = workspaceId.value,
            ioDispatcher = ioDispatcher,
            sessionProvider = sessionProviderBinding,
            client = syncClientBinding,
            applier = inboundSyncApplier,
            logger = logger,
            peerRefresher = refreshPeers,
        ),
        applier = inboundSyncApplier,
        uploader = BlobUploader(
            database = workspaceHandle.database,
            globalDatabase = globalHandle.database,
            workspaceId = workspaceId.value,
            writeLock = workspaceHandle.writeLock,
            ioDispatcher = ioDispatcher,
            keyManager = keyManagement,
            sessionProvider = sessionProviderBinding,
            client = controlPlaneClientBinding,
            fileStore = documents.fileStore,
            tempDir = workspaceTemp,
            clock = clock,
            logger = logger,
            brainKeyProvisioner = brainKeyProvisioner,
        ),
        materializer = remoteDocumentMaterializer,
        securityHistory = securityHistory,
        securityNotifier = securityNotifier,
        wrapRefresher = KeyWrapRefresher(
            database = workspaceHandle.database,
            workspaceId = workspaceId.value,
            keyManager = keyManagement,
            identityStore = deviceIdentityStore,
            sessionProvider = sessionProviderBinding,
            client = controlPlaneClientBinding,
            logger = logger,
        ),
    )
    // Runs on the caller's scope under the workspace write lock. It consults the mode gate and the
    // preflight before running the bundled sync work.
    val syncCoordinator = DefaultSyncCoordinator(
        database = workspaceHandle.database,
        workspaceId = workspaceId.value,
        writeLock = workspaceHandle.writeLock,
        ioDispatcher = ioDispatcher,
        scope = scope,
        gate = syncModeGate,
        work = syncWork,
        logger = logger,
        clock = clock,
        preflight = syncPreflight,
    )
    // Built before the return so that StartSyncOverUseCase gets this exact instance. It is the
    // only use case handed the mutation recorder, and it talks to the sync client, while joining
    // uses the control-plane client.
    val enablePersonalSync = EnablePersonalSyncUseCase(
        database = workspaceHandle.database,
        globalDatabase = globalHandle.database,
        workspaceId = workspaceId.value,
        writeLock = workspaceHandle.writeLock,
        ioDispatcher = ioDispatcher,
        identityStore = deviceIdentityStore,
        keyManager = keyManagement,
        client = syncClientBinding,
        sessionProvider = sessionProviderBinding,
        recorder = mutationRecorder,
        clock = clock,
        logger = logger,
        registrar = access.registrar,
    )
    // The remaining services are built inline. RepairSync and StartSyncOver reuse syncCoordinator
    // and refreshPeers or enablePersonalSync from above rather than fresh copies. The HTTP client
    // is passed last so that close() on the result releases it.
    return SyncComponents(
        gate = SyncModeGate(globalHandle.database, workspaceId.value),
        profileRepository = SqlDelightSyncProfileRepository(
            database = globalHandle.database,
            clock = clock,
            workspaceId = workspaceId,
        ),
        coordinator = syncCoordinator,
        peerDirectory = peerDirectory,
        enablePersonalSync = enablePersonalSync,
        joinPersonalSync = JoinPersonalSyncUseCase(
            database = workspaceHandle.database,
            globalDatabase = globalHandle.database,
            workspaceId = workspaceId.value,
            writeLock = workspaceHandle.writeLock,
            ioDispatcher = ioDispatcher,
            identityStore = deviceIdentityStore,
            keyManager = keyManagement,
            client = controlPlaneClientBinding,
            sessionProvider = sessionProviderBinding,
            clock = clock,
            logger = logger,
            registrar = access.registrar,
        ),
        approveDevice = ApproveDeviceUseCase(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            keyManagement,
            deviceIdentityStore,
            controlPlaneClientBinding,
            sessionProviderBinding,
            logger,
        ),
        revokeDevice = RevokeDeviceUseCase(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId,
            keyManagement,
            deviceIdentityStore,
            controlPlaneClientBinding,
            sessionProviderBinding,
            clock,
            logger,
        ),
        snapshotService = SnapshotService(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            ioDispatcher,
            keyManagement,
            deviceIdentityStore,
            sessionProviderBinding,
            controlPlaneClientBinding,
            logger,
            privateStreamResolver,
        ),
        bootstrap = SnapshotBootstrap(
            workspaceHandle.database,
            globalHandle.database,
            workspaceId.value,
            workspaceHandle.writeLock,
            ioDispatcher,
            keyManagement,
            peerDirectory,
            remoteDocumentMaterializer,
            sessionProviderBinding,
            controlPlaneClientBinding,
            clock,
            logger,
            privateStreamResolver,
            refreshPeers,
        ),
        controlClient = controlPlaneClientBinding,
        sessionProvider = sessionProviderBinding,
        deviceAccess = access,
        securityHistory = securityHistory,
        conflictReview = SqlDelightConflictReviewStore(
            database = workspaceHandle.database,
            workspaceId = workspaceId,
            writeLock = workspaceHandle.writeLock,
            ioDispatcher = ioDispatcher,
        ),
        repairSync = RepairSyncUseCase(
            workspaceHandle.database,
            workspaceHandle.writeLock,
            ioDispatcher,
            refreshPeers,
            syncCoordinator,
            logger,
        ),
        startSyncOver = StartSyncOverUseCase(
            workspaceHandle.database,
            workspaceHandle.writeLock,
            ioDispatcher,
            access.registrar,
            enablePersonalSync,
            syncCoordinator,
            logger,
        ),
        httpClient = httpClient,
    )
}
