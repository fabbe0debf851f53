/*
 * Builds a desktop review session for team recovery. It opens the encrypted global database and an
 * HTTP client, signs the user in and registers this device. Only when the device is allowed does
 * it also wire the team control session, recovery authority, device administration and team brain
 * key delivery into three view models. The session owns the HTTP client, the global database and
 * the optional workspace database manager, and closing it releases all of them. If any step fails
 * after the database and client are open, create closes them and rethrows the error.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.team.DefaultTeamBrainKeyStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.TeamBrainCrypto
import com.dordatro.desktop.core.data.team.TeamBrainKeyDelivery
import com.dordatro.desktop.core.data.team.TeamDeviceAdministration
import com.dordatro.desktop.core.data.team.TeamDeviceRegistrar
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityAdministration
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityDelivery
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityManager
import com.dordatro.desktop.core.database.GlobalDatabaseFactory
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.GlobalDatabaseKeyProvider
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.network.auth.KtorTeamBrainEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceAdminEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoveryAuthorityEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamSessionEndpoint
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.AwtTeamRecoveryPackageDialog
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.security.JavaKeyringSecretStore
import com.dordatro.desktop.features.team.TeamDevicesViewModel
import com.dordatro.desktop.features.team.TeamRecoveryViewModel

import io.ktor.client.HttpClient

import java.time.Clock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Carries the registered principal and device IDs and their authorization state. The three view
 * models are null whenever the state was not ALLOWED at creation, so callers must null-check them
 * before use.
 */
internal class TeamRecoveryReviewSession(
    val principalId: String,
    val deviceId: String,
    val participation: TeamDeviceAuthorizationState,
    val devicesViewModel: TeamDevicesViewModel?,
    val recoveryViewModel: TeamRecoveryViewModel?,
    val brainRecoveryViewModel: TeamBrainRecoveryDrillViewModel?,
    private val httpClient: HttpClient,
    private val globalDatabase: GlobalDatabaseHandle,
    private val workspaceDatabases: WorkspaceDatabaseManager?,
) : AutoCloseable {
    /**
     * Closes the HTTP client, then the workspace databases if they were opened, then the global
     * database. This is the same order the failure path in create uses.
     */
    override fun close() {
        httpClient.close()
        workspaceDatabases?.close()
        globalDatabase.close()
    }

    companion object {
        /**
         * Passed as the workspace type when the team workspace database is opened.
         */
        private const val TEAM_WORKSPACE_TYPE = "TEAM"

        /**
         * Runs entirely on ioDispatcher. The supplied scope is kept only by the view models, so
         * their work outlives this call. onSignInUrl is handed to the identity session and does
         * nothing by default.
         */
        suspend fun create(
            config: TeamRecoveryReviewUiState,
            scope: CoroutineScope,
            ioDispatcher: CoroutineDispatcher,
            onSignInUrl: (String) -> Unit = {},
        ): TeamRecoveryReviewSession = withContext(ioDispatcher) {
            val logger = ConsoleLogger()
            val clock = Clock.systemUTC()
            // Trailing slashes are stripped, so a configured value ending in "//" loses both
            // before the endpoints receive it.
            val serverUrl = ReviewHostAdapters.required(config.serverUrl, "server URL").trimEnd('/')
            val secretStore = JavaKeyringSecretStore()
            // The global database lives in the app data directory. Its key comes through the same
            // keyring-backed secret store used for device identity and recovery keys.
            val globalDatabase = GlobalDatabaseFactory(
                AppDataDirectory().resolve().resolve("global.sqlite"),
                GlobalDatabaseKeyProvider(secretStore),
                logger,
            ).open()
            val httpClient = createAIHttpClient()
            // Declared outside the try so the catch block can close the manager. It stays null
            // until the team workspace is set up, which means early failures skip it.
            var workspaceDatabases: WorkspaceDatabaseManager? = null
            try {
                val identityStore = DeviceIdentityStore(
                    secretStore,
                    SqlDelightDeviceIdentityRecords(globalDatabase.database, clock),
                )
                val identitySession = ReviewHostAdapters.identitySession(
                    config,
                    httpClient,
                    secretStore,
                    logger,
                    clock,
                    ioDispatcher,
                    onSignInUrl,
                )
                // Sign-in must finish before registration, because the registrar works through the
                // same identity session.
                ReviewHostAdapters.ensureSignedIn(
                    identitySession,
                    ReviewHostAdapters.required(config.workosOrganizationId, "WorkOS organization ID"),
                )
                val registrar = TeamDeviceRegistrar(
                    identitySession = identitySession,
                    identityStore = identityStore,
                    endpoint = KtorTeamDeviceRegistrationEndpoint(httpClient, serverUrl, logger),
                    clock = clock,
                    logger = logger,
                )
                val registration = registrar.register(
                    displayName = ReviewHostAdapters.required(config.deviceDisplayName, "device display name"),
                    platform = ReviewHostAdapters.currentPlatform(),
                )
                // Registration is expected to leave a current identity in the store. If none is
                // there, requireNotNull throws, and the catch block releases the open resources.
                val identity = requireNotNull(identityStore.current()) { "device identity unavailable after registration" }
                // Devices that are not allowed yet get a session without the team view models.
                if (registration.participation.authorizationState != TeamDeviceAuthorizationState.ALLOWED) {
                    // The early session still receives the HTTP client and global database so its
                    // close releases them. No workspace manager exists yet, so that argument is
                    // null.
                    return@withContext TeamRecoveryReviewSession(
                        registration.principalId.value,
                        identity.deviceId.value,
                        registration.participation.authorizationState,
                        null,
                        null,
                        null,
                        httpClient,
                        globalDatabase,
                        null,
                    )
                }
                // One binding is shared by device administration, recovery authority
                // administration and team brain key delivery, so all of them act on the same
                // organization, sync space and principal.
                val teamSessionBinding = TeamSessionBinding(
                    organizationId = registration.organizationId,
                    syncSpaceId = registration.syncSpaceId,
                    principalId = registration.principalId,
                )
                val teamSession = DefaultTeamControlSession(
                    identitySession,
                    identityStore,
                    KtorTeamSessionEndpoint(httpClient, serverUrl, clock, logger),
                    clock,
                    logger,
                )
                // The recovery endpoint is shared by delivery and administration. The org recovery
                // key store is also handed later to team brain delivery.
                val recoveryEndpoint = KtorTeamRecoveryAuthorityEndpoint(httpClient, serverUrl, logger)
                val orgRecoveryKeyStore = OrgRecoveryKeyStore(secretStore)
                val recoveryManager = TeamRecoveryAuthorityManager(
                    OrgRecoveryPackageCodec(),
                    orgRecoveryKeyStore,
                    identityStore,
                )
                val recoveryDelivery = TeamRecoveryAuthorityDelivery(
                    teamSession,
                    recoveryEndpoint,
                    recoveryManager,
                    identityStore,
                )
                val devicesViewModel = TeamDevicesViewModel(
                    scope = scope,
                    binding = teamSessionBinding,
                    administration = TeamDeviceAdministration(
                        teamSession,
                        KtorTeamDeviceAdminEndpoint(httpClient, serverUrl, logger),
                        logger,
                    ),
                )
                // The device list refresh is started here, before the other view models are built.
                devicesViewModel.refresh()

                val recoveryViewModel = TeamRecoveryViewModel(
                    scope = scope,
                    organizationId = registration.organizationId,
                    syncSpaceId = registration.syncSpaceId,
                    controller = recoveryManager,
                    files = NativeTeamRecoveryPackageFiles(
                        AwtTeamRecoveryPackageDialog(
                            "Select Encrypted Dordatro Recovery Package",
                            "Save Encrypted Dordatro Recovery Package",
                        ),
                        ioDispatcher,
                    ),
                    administration = TeamRecoveryAuthorityAdministration(
                        binding = teamSessionBinding,
                        sessions = teamSession,
                        endpoint = recoveryEndpoint,
                        delivery = recoveryDelivery,
                    ),
                    clockMillis = clock::millis,
                )
                // Looks up the live team profile for this organization in the global database,
                // writing under the database's shared write lock.
                val profile = GlobalTeamProfileStore(
                    globalDatabase.database,
                    clock,
                    globalDatabase.writeLock,
                ).findLiveByOrganization(registration.organizationId)
                // Reuse the stored workspace only when it belongs to the same sync space.
                val workspaceId = profile
                    ?.takeIf { it.syncSpaceId == registration.syncSpaceId }
                    ?.workspaceId
                    ?: WorkspaceId(registration.syncSpaceId.value)
                val workspaceManager = WorkspaceDatabaseManager(
                    workspacesRoot = AppDataDirectory().resolve().resolve("workspaces"),
                    secretStore = secretStore,
                    clock = clock,
                    logger = logger,
                )
                // Assigned before open is called, so a failure while opening still closes the
                // manager in the catch block.
                workspaceDatabases = workspaceManager
                val workspaceDatabase = workspaceManager.open(workspaceId, TEAM_WORKSPACE_TYPE)
                // The team brain key store is backed by the key manager of the workspace database
                // just opened, scoped to the same workspaceId.
                val teamBrainDelivery = TeamBrainKeyDelivery(
                    sessions = teamSession,
                    endpoint = KtorTeamBrainEndpoint(httpClient, serverUrl, logger),
                    keyStore = DefaultTeamBrainKeyStore(
                        SqlDelightKeyManager(workspaceDatabase.database, workspaceId, secretStore, logger = logger),
                        secretStore,
                    ),
                    crypto = TeamBrainCrypto(),
                    identityStore = identityStore,
                    recoveryKeyStore = orgRecoveryKeyStore,
                )
                // Each drill run calls deliverPending for the chosen brain ID under this team's
                // binding, using the team session and device identity captured here.
                val brainRecoveryViewModel = TeamBrainRecoveryDrillViewModel(scope) { brainId ->
                    teamBrainDelivery.deliverPending(teamSessionBinding, brainId)
                }
                // This fully wired session takes ownership of the workspace manager, so it is
                // closed with the session rather than here.
                TeamRecoveryReviewSession(
                    registration.principalId.value,
                    identity.deviceId.value,
                    registration.participation.authorizationState,
                    devicesViewModel,
                    recoveryViewModel,
                    brainRecoveryViewModel,
                    httpClient,
                    globalDatabase,
                    workspaceDatabases,
                )
            } catch (error: Exception) {
                // Catches every Exception, including coroutine cancellation, so the client and
                // databases are never left open when create fails. The original error is rethrown
                // unchanged.
                httpClient.close()
                workspaceDatabases?.close()
                globalDatabase.close()
                throw error
            }
        }
    }
}
