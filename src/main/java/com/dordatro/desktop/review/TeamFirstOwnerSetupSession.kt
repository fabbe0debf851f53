/*
 * Builds the first-owner team setup screen for a review host by wiring storage, network endpoints,
 * an identity session and a setup flow into a TeamOwnerSetupViewModel. The companion create
 * function does this on the given IO dispatcher. It opens the global database, creates an HTTP
 * client, requires sign-in, then builds the workspace manager, TeamSetupFlow and
 * TeamOwnerSetupComposition. The returned session owns the HTTP client and both database handles
 * until close is called. If any step inside the try block fails, the resources opened so far are
 * closed and the exception is rethrown.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.composition.TeamOwnerSetupComposition
import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamDeviceRegistrar
import com.dordatro.desktop.core.data.team.TeamOwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.data.team.TeamWorkspaceRegistrar
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.database.GlobalDatabaseFactory
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.GlobalDatabaseKeyProvider
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.network.auth.DesktopSystemBrowserLauncher
import com.dordatro.desktop.core.network.auth.KtorTeamBootstrapEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoverySetupEndpoint
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.AwtTeamRecoveryPackageDialog
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.security.JavaKeyringSecretStore
import com.dordatro.desktop.features.team.TeamOwnerSetupSetup
import com.dordatro.desktop.features.team.TeamOwnerSetupViewModel

import io.ktor.client.HttpClient

import java.time.Clock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Pairs the view model with the three resources it depends on, so the caller can release them all
 * with one close call once the screen is done.
 */
internal class TeamFirstOwnerSetupSession(
    val viewModel: com.dordatro.desktop.features.team.TeamOwnerSetupViewModel,
    private val httpClient: HttpClient,
    private val globalDatabase: GlobalDatabaseHandle,
    private val workspaceDatabases: WorkspaceDatabaseManager,
) : AutoCloseable {
    /**
     * Closes the HTTP client first, then the workspace databases, then the global database, the
     * same order the failure path in create uses.
     */
    override fun close() {
        httpClient.close()
        workspaceDatabases.close()
        globalDatabase.close()
    }

    companion object {
        /**
         * Returns a ready session or throws; onSignInUrl defaults to a no-op, while onCompleted is
         * required and runs when the view model asks to open a workspace.
         */
        suspend fun create(
            config: TeamRecoveryReviewUiState,
            scope: CoroutineScope,
            ioDispatcher: CoroutineDispatcher,
            onSignInUrl: (String) -> Unit = {},
            onCompleted: () -> Unit,
        ): TeamFirstOwnerSetupSession = withContext(ioDispatcher) {
            val logger = ConsoleLogger()
            val clock = Clock.systemUTC()
            // The trailing-slash trim keeps endpoint paths from doubling the separator; for
            // example, a configured value ending in "/api//" becomes one ending in "/api".
            val serverBaseUrl = ReviewHostAdapters.required(config.serverUrl, "server URL").trimEnd('/')
            val providerIssuer = ReviewHostAdapters.required(
                config.providerEnvironment,
                "WorkOS environment issuer",
            )
            val secretStore = JavaKeyringSecretStore()
            // Shared between the identity callback below, which writes each new sign-in URL into
            // it, and the composition, which receives the same flow.
            val signInUrl = MutableStateFlow<String?>(null)
            // The global database lives at global.sqlite under the app data directory, and its key
            // provider draws on the same keyring-backed secret store used for device identity and
            // recovery keys.
            val globalDatabase = GlobalDatabaseFactory(
                databasePath = AppDataDirectory().resolve().resolve("global.sqlite"),
                keyProvider = GlobalDatabaseKeyProvider(secretStore),
                logger = logger,
            ).open()
            val httpClient = createAIHttpClient()
            // Stays null until the manager exists, so the catch block closes it only if
            // construction got that far.
            var workspaceDatabases: WorkspaceDatabaseManager? = null
            try {
                val identityStore = DeviceIdentityStore(
                    secretStore = secretStore,
                    records = SqlDelightDeviceIdentityRecords(globalDatabase.database, clock),
                )
                val identitySession = ReviewHostAdapters.identitySession(
                    config = config,
                    httpClient = httpClient,
                    secretStore = secretStore,
                    logger = logger,
                    clock = clock,
                    ioDispatcher = ioDispatcher,
                ) { url ->
                    signInUrl.value = url
                    // Each URL is stored in signInUrl before the caller's callback sees it, so
                    // both observers get the same value.
                    onSignInUrl(url)
                }
                val organizationId = ReviewHostAdapters.required(
                    config.workosOrganizationId,
                    "WorkOS organization ID",
                )
                // A throw here reaches the catch with workspaceDatabases still null, so only the
                // HTTP client and global database are closed.
                ReviewHostAdapters.ensureSignedIn(identitySession, organizationId)

                val manager = WorkspaceDatabaseManager(
                    workspacesRoot = AppDataDirectory().resolve().resolve("workspaces"),
                    secretStore = secretStore,
                    clock = clock,
                    logger = logger,
                )
                // Assigned right after construction so that a failure while building the flow,
                // composition or view model still closes the manager.
                workspaceDatabases = manager
                // One flow instance serves the whole session: flowFor hands back this same object
                // on every call, and discardProgress calls discard on it.
                val flow = TeamSetupFlow(
                    identitySession = identitySession,
                    identityStore = identityStore,
                    deviceRegistrar = TeamDeviceRegistrar(
                        identitySession = identitySession,
                        identityStore = identityStore,
                        endpoint = KtorTeamDeviceRegistrationEndpoint(
                            httpClient,
                            serverBaseUrl,
                            logger,
                        ),
                        clock = clock,
                        logger = logger,
                    ),
                    bootstrapEndpoint = KtorTeamBootstrapEndpoint(
                        httpClient,
                        serverBaseUrl,
                        clock,
                        logger,
                    ),
                    recoveryEndpoint = KtorTeamRecoverySetupEndpoint(
                        httpClient,
                        serverBaseUrl,
                        logger,
                    ),
                    workspaceRegistrar = TeamWorkspaceRegistrar(
                        globalHandle = globalDatabase,
                        profiles = GlobalTeamProfileStore(
                            database = globalDatabase.database,
                            writeLock = globalDatabase.writeLock,
                            clock = clock,
                        ),
                        workspaceDatabases = manager,
                        clock = clock,
                        ioDispatcher = ioDispatcher,
                        logger = logger,
                    ),
                    recoveryCodec = OrgRecoveryPackageCodec(),
                    recoveryKeys = OrgRecoveryKeyStore(secretStore),
                    providerEnvironment = providerIssuer,
                    clock = clock,
                    logger = logger,
                )
                // The discovery helper and all Ktor endpoints share the single HTTP client and the
                // trimmed server URL, so closing the session closes the connection pool for all of
                // them.
                val operations = TeamOwnerSetupComposition(
                    serverUrl = serverBaseUrl,
                    identity = identitySession,
                    signInUrl = signInUrl,
                    discovery = TeamOwnerSetupDiscovery(
                        identitySession = identitySession,
                        discovery = KtorTeamMembershipDiscoveryEndpoint(httpClient, serverBaseUrl, logger),
                        logger = logger,
                    ),
                    flowFor = { flow },
                    activateWorkspace = {
                        TeamActivationResult.Activated
                    },
                    discardProgress = {
                        flow.discard()
                    },
                    browser = DesktopSystemBrowserLauncher(logger),
                    logger = logger,
                )
                // Operations are already built, so setup returns Ready immediately.
                val viewModel = TeamOwnerSetupViewModel(
                    scope = scope,
                    setup = { TeamOwnerSetupSetup.Ready(operations) },
                    files = NativeTeamRecoveryPackageFiles(
                        dialog = AwtTeamRecoveryPackageDialog(
                            importTitle = "Select Encrypted Dordatro Recovery Package",
                            exportTitle = "Save Encrypted Dordatro Recovery Package",
                        ),
                        ioDispatcher = ioDispatcher,
                    ),
                    clockMillis = { clock.millis() },
                    onOpenWorkspace = { onCompleted() },
                    logger = logger,
                )
                // Ownership of the client, global database and manager passes to the session here;
                // from this point the caller must call close.
                TeamFirstOwnerSetupSession(
                    viewModel = viewModel,
                    httpClient = httpClient,
                    globalDatabase = globalDatabase,
                    workspaceDatabases = manager,
                )
            } catch (initializationFailure: Exception) {
                // Release whatever was opened before the failure.
                httpClient.close()
                // Null when the failure happened before the manager was built.
                workspaceDatabases?.close()
                globalDatabase.close()
                // The original exception is rethrown unchanged. Because CancellationException is
                // an Exception, a cancelled create also releases its resources on the way out,
                // while Errors skip this cleanup.
                throw initializationFailure
            }
        }
    }
}
