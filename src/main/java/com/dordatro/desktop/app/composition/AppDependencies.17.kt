package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamActivationSteps
import com.dordatro.desktop.core.data.team.TeamDeviceRegistrar
import com.dordatro.desktop.core.data.team.TeamDeviceSasFlow
import com.dordatro.desktop.core.data.team.TeamJoinOperations
import com.dordatro.desktop.core.data.team.TeamMemberJoinFlow
import com.dordatro.desktop.core.data.team.TeamOwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.data.team.TeamWorkspaceActivator
import com.dordatro.desktop.core.data.team.TeamWorkspaceRegistrar
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.KtorTeamBootstrapEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceApprovalEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoverySetupEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamSessionEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.features.team.TeamJoinSetup
import com.dordatro.desktop.features.team.TeamOwnerSetupSetup
import io.ktor.client.HttpClient
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds the shared app services and builds team join, owner setup and activation wiring from them.
 * The four nullable handles decide whether team features can be built.
 */
public class AppDependencies : AutoCloseable {
    private val logger: Logger

    private val clock: Clock

    private val secretStore: SecretStore

    private val machineFingerprint: MachineFingerprint

    private val globalHandle: GlobalDatabaseHandle?

    private val workspaceManager: WorkspaceDatabaseManager?

    private val ioDispatcher: CoroutineDispatcher

    private val accountIdentitySession: IdentitySessionProvider?

    private val ownedTeamAuthHttpClient: HttpClient?

    private val teamSignInUrl: StateFlow<String?>?

    private val systemBrowser: SystemBrowserLauncher

    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null

    /** Owner setup flow, created once under the instance lock by [teamSetupFlow]. */
    @Volatile
    private var teamSetupFlow: TeamSetupFlow? = null

    /**
     * Builds the member join operations, or reports that no Dordatro account
     * sign-in is configured.
     */
    public suspend fun teamJoinSetup(scope: CoroutineScope): TeamJoinSetup {
        // Yields IdentityNotConfigured when any of the four runtime handles is missing, not only
        // when the identity session is absent.
        val runtime = teamRuntimeHandles() ?: return TeamJoinSetup.IdentityNotConfigured
        val serverUrl = controlPlaneUrl()
        return TeamJoinSetup.Ready(joinOperations(scope, serverUrl, runtime))
    }

    private fun joinOperations(
        scope: CoroutineScope,
        serverUrl: String,
        runtime: TeamRuntimeHandles,
    ): TeamJoinOperations {
        val identity = runtime.identity
        val client = runtime.client
        val global = runtime.global
        val manager = runtime.manager
        // Monitoring starts as soon as the operations are built, before the user takes any join
        // step.
        val lifecycle = teamLifecycleOwner(scope, serverUrl)
        lifecycle.startMonitoring(scope)
        // Profile writes go through the global database's write lock, so they are serialized with
        // other writes that use that lock.
        val profiles = GlobalTeamProfileStore(
            database = global.database,
            clock = clock,
            writeLock = global.writeLock,
        )
        // One device identity store is shared by the join flow, the device
        // registrar and the SAS approval flow.
        val deviceStore = DeviceIdentityStore(
            secretStore = secretStore,
            records = SqlDelightDeviceIdentityRecords(global.database, clock),
            fingerprint = machineFingerprint,
            logger = logger,
        )
        val flow = TeamMemberJoinFlow(
            identity = identity,
            discovery = KtorTeamMembershipDiscoveryEndpoint(
                client = client,
                controlPlaneBaseUrl = serverUrl,
                logger = logger,
            ),
            registrar = TeamDeviceRegistrar(
                identity = identity,
                store = deviceStore,
                endpoint = KtorTeamDeviceRegistrationEndpoint(
                    client = client,
                    controlPlaneBaseUrl = serverUrl,
                    logger = logger,
                ),
                clock = clock,
                logger = logger,
            ),
            workspaceRegistrar = TeamWorkspaceRegistrar(
                registry = global,
                profileStore = profiles,
                manager = manager,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
            ),
            lifecycle = KtorTeamWorkspaceLifecycleEndpoint(
                client = client,
                controlPlaneBaseUrl = serverUrl,
                logger = logger,
            ),
            deviceStore::currentDeviceId,
            logger = logger,
        )
        // The SAS flow and its control session use the same device store as the join flow, so an
        // identity the join flow registers is the one the SAS exchange presents.
        val sas = TeamDeviceSasFlow(
            identity = identity,
            store = deviceStore,
            session = DefaultTeamControlSession(
                identity = identity,
                store = deviceStore,
                endpoint = KtorTeamSessionEndpoint(client, serverUrl, clock, logger),
                clock = clock,
                logger = logger,
            ),
            approval = KtorTeamDeviceApprovalEndpoint(client, serverUrl, logger),
            logger = logger,
        )
        return TeamJoinComposition(
            this,
            scope,
            serverUrl,
            identity,
            teamSignInUrl,
            flow,
            sas,
            profiles,
            logger,
        )
    }

    /**
     * Builds the owner setup operations, or reports that no Dordatro account
     * sign-in is configured.
     */
    public suspend fun teamOwnerSetupSetup(scope: CoroutineScope): TeamOwnerSetupSetup {
        // As with the join path, a missing client, database handle or workspace manager also
        // reports IdentityNotConfigured.
        val runtime = teamRuntimeHandles() ?: return TeamOwnerSetupSetup.IdentityNotConfigured
        val serverUrl = controlPlaneUrl()
        return TeamOwnerSetupSetup.Ready(ownerSetupOperations(scope, serverUrl, runtime))
    }

    /** Discards the pending team setup flow, if one was created. */
    public suspend fun discardTeamSetup() {
        // Reads the volatile field without taking the lock. This does nothing if no setup flow has
        // been built yet.
        teamSetupFlow?.discard()
    }

    private fun ownerSetupOperations(
        scope: CoroutineScope,
        serverUrl: String,
        runtime: TeamRuntimeHandles,
    ): TeamOwnerSetupOperations {
        // Monitoring starts before discovery runs, the same as on the join path.
        teamLifecycleOwner(scope, serverUrl).startMonitoring(scope)
        val discovery = TeamOwnerSetupDiscovery(
            identity = runtime.identity,
            endpoint = KtorTeamMembershipDiscoveryEndpoint(
                client = runtime.client,
                controlPlaneBaseUrl = serverUrl,
                logger = logger,
            ),
            logger = logger,
        )
        // The setup flow is built lazily, on the first workflow call. It needs the provider
        // environment, which is known only then. Activation reuses this call's scope and server
        // URL.
        return TeamOwnerSetupComposition(
            server = serverUrl,
            identity = runtime.identity,
            signInUrlState = teamSignInUrl,
            discovery = discovery,
            workflow = { providerEnvironment ->
                teamSetupFlow(
                    handles = runtime,
                    serverUrl = serverUrl,
                    providerEnvironment = providerEnvironment,
                )
            },
            activation = { workspaceId -> activateTeamWorkspace(workspaceId, scope, serverUrl) },
            leaveSetup = ::discardTeamSetup,
            browser = systemBrowser,
            logger = logger,
        )
    }

    /**
     * The first call's handles, server URL and provider environment stay fixed. Later calls return
     * that same flow even if they pass other arguments.
     */
    private fun teamSetupFlow(
        handles: TeamRuntimeHandles,
        serverUrl: String,
        providerEnvironment: String,
    ): TeamSetupFlow = synchronized(this) {
        // The null check and the assignment happen under one lock, so concurrent callers cannot
        // build two flows.
        teamSetupFlow ?: buildTeamSetupFlow(handles, serverUrl, providerEnvironment).also {
            teamSetupFlow = it
        }
    }

    private fun buildTeamSetupFlow(
        handles: TeamRuntimeHandles,
        serverUrl: String,
        providerEnvironment: String,
    ): TeamSetupFlow {
        // This device store is separate from the one built for the join path. Both stores read and
        // write the same global database records and secret store.
        val deviceStore = DeviceIdentityStore(
            secretStore = secretStore,
            records = SqlDelightDeviceIdentityRecords(handles.global.database, clock),
            fingerprint = machineFingerprint,
            logger = logger,
        )
        val profiles = GlobalTeamProfileStore(
            database = handles.global.database,
            clock = clock,
            writeLock = handles.global.writeLock,
        )
        return TeamSetupFlow(
            identity = handles.identity,
            deviceStore = deviceStore,
            deviceRegistrar = TeamDeviceRegistrar(
                identity = handles.identity,
                store = deviceStore,
                endpoint = KtorTeamDeviceRegistrationEndpoint(
                    client = handles.client,
                    controlPlaneBaseUrl = serverUrl,
                    logger = logger,
                ),
                clock = clock,
                logger = logger,
            ),
            bootstrapEndpoint = KtorTeamBootstrapEndpoint(handles.client, serverUrl, clock, logger),
            recoveryEndpoint = KtorTeamRecoverySetupEndpoint(handles.client, serverUrl, logger),
            workspaceRegistrar = TeamWorkspaceRegistrar(
                registry = handles.global,
                profileStore = profiles,
                manager = handles.manager,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
            ),
            recoveryCodec = OrgRecoveryPackageCodec(),
            orgRecoveryStore = OrgRecoveryKeyStore(secretStore),
            providerEnvironment = providerEnvironment,
            clock = clock,
            logger = logger,
        )
    }

    /**
     * Each `?: return null` exits the whole function, so a handles object exists only when all
     * four fields are non-null. They are checked in declaration order.
     */
    private fun teamRuntimeHandles(): TeamRuntimeHandles? = TeamRuntimeHandles(
        identity = accountIdentitySession ?: return null,
        client = ownedTeamAuthHttpClient ?: return null,
        global = globalHandle ?: return null,
        manager = workspaceManager ?: return null,
    )

    /**
     * Activates an already-created team workspace. Requires a configured
     * Dordatro account sign-in.
     */
    public suspend fun activateTeamWorkspace(
        workspaceId: WorkspaceId,
        scope: CoroutineScope,
        serverUrl: String,
    ): TeamActivationResult {
        // Unlike the two setup entry points, this throws IllegalArgumentException instead of
        // returning a result when no account sign-in is configured.
        val identity = requireNotNull(accountIdentitySession) {
            "Dordatro account sign-in is not configured"
        }
        // The sync components are built before any activation step runs. Both prepare and start
        // use this same instance.
        val latestSync = teamSyncComponents(
            workspaceId = workspaceId,
            scope = scope,
            serverUrl = serverUrl,
            identitySession = identity,
        )
        val steps = object : TeamActivationSteps {
            override suspend fun prepare() = latestSync.prepare()

            override suspend fun start() {
                // Attaching happens only in start, so a workspace whose prepare step never runs is
                // not handed to the lifecycle owner.
                teamLifecycleOwner(scope, serverUrl).attach(workspaceId, latestSync)
            }
        }
        return TeamWorkspaceActivator(
            steps = steps,
            logger = logger,
        ).activate()
    }

    /**
     * Starts the automatic trial when an account session already exists and
     * follows the account session for changes.
     */
    public fun watchAccountSession(scope: CoroutineScope, serverUrl: String) {
        // Without an account session provider, neither the trial nor session watching starts.
        val identity = accountIdentitySession ?: return
        // The trial runs in its own coroutine, so a slow trial start does not hold up collecting
        // session changes.
        if (personalAccount.hasSession()) scope.launch { autoStartTrialIfEligible() }
        scope.launch {
            // Collection lasts as long as the scope. Every emitted session value calls
            // startMonitoring again.
            identity.sessions.collect {
                teamLifecycleOwner(scope, serverUrl).startMonitoring(scope)
            }
        }
    }
}
