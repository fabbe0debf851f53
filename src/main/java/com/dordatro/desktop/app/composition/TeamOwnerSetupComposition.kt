/*
 * Implements the Team owner-setup operations, with discovery recording the provider environment
 * that every later setup step depends on. select, prepare and complete all obtain their
 * TeamSetupFlow through flow(), which needs an environment from a Found or Nothing discovery.
 * Without one, those calls throw IllegalStateException. Activation and discard go through injected
 * functions. The purchase, billing and support actions open the server URL joined with a fixed
 * path.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.auth.team.OrganizationScopedBearer
import com.dordatro.desktop.core.data.team.FirstOwnerSetup
import com.dordatro.desktop.core.data.team.OwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.PendingOwnerSetup
import com.dordatro.desktop.core.data.team.PendingSetupDetection
import com.dordatro.desktop.core.data.team.PreparedFirstOwnerSetup
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamOwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Team owner-setup composition: wires the owner's sign-in, discovery of
 * pending setups, and the prepare/complete/activate/discard steps of the
 * first-owner setup, plus the purchase, billing and support pages.
 *
 * Selecting a Team first resolves an organization-scoped bearer through the
 * shared [OrganizationScopedBearer].
 */
class TeamOwnerSetupComposition(
    private val serverUrl: String,
    private val identity: IdentitySessionProvider,
    signInUrl: StateFlow<String?>?,
    private val discovery: TeamOwnerSetupDiscovery,
    private val flowFor: (providerEnvironment: String) -> TeamSetupFlow,
    private val activateWorkspace: suspend (WorkspaceId) -> TeamActivationResult,
    private val discardProgress: suspend () -> Unit,
    private val browser: SystemBrowserLauncher,
    logger: Logger,
) : TeamOwnerSetupOperations {

    /**
     * Built once per composition, so every select resolves its bearer through the same instance.
     */
    private val bearer = OrganizationScopedBearer(identity, logger)

    /** Provider environment from the last discovery that resolved one; selects the setup flow. */
    @Volatile
    private var providerEnvironment: String? = null

    override val identityState: StateFlow<AuthSessionState> = identity.state
    override val signInUrl: StateFlow<String?> = signInUrl ?: MutableStateFlow(null)

    /**
     * Sign-in is started with a null argument; owner setup passes nothing Team-specific at this
     * point.
     */
    override suspend fun signIn(): AuthSessionState = identity.signIn(null)

    override suspend fun discover(): OwnerSetupDiscovery {
        val result = discovery.discover()
        // Keep the last resolved environment when signed out or unavailable.
        providerEnvironment = when (result) {
            is OwnerSetupDiscovery.Found -> result.providerEnvironment
            is OwnerSetupDiscovery.Nothing -> result.providerEnvironment
            OwnerSetupDiscovery.SignedOut, is OwnerSetupDiscovery.Unavailable -> providerEnvironment
        }
        return result
    }

    override suspend fun select(team: PendingOwnerSetup): PendingSetupDetection {
        // Resolve a bearer for the Team's organization before detecting pending setup.
        bearer.bearer(team.providerOrganizationRef)
        // flowFor is called again on every step with the environment current at that moment.
        return flow().detectPendingSetup()
    }

    override suspend fun prepare(): PreparedFirstOwnerSetup =
        flow().prepareFirstOwnerSetup(LocalDeviceDefaults.deviceName("My Computer"), LocalDeviceDefaults.platform())

    override suspend fun complete(
        acknowledgement: OrgRecoveryDisclosureAcknowledgement,
        workspaceDisplayName: String,
    ): FirstOwnerSetup =
        flow().completeFirstOwnerSetup(acknowledgement, workspaceDisplayName)

    override suspend fun activate(workspaceId: WorkspaceId): TeamActivationResult =
        activateWorkspace(workspaceId)

    override suspend fun discard() {
        discardProgress()
    }

    override fun openPurchase() =
        browser.open("$serverUrl$PURCHASE_PATH")

    override fun openBilling() =
        browser.open("$serverUrl$PURCHASE_STATUS_PATH")

    override fun openSupport() =
        browser.open("$serverUrl$SUPPORT_PATH")

    private fun flow(): TeamSetupFlow {
        // The error call throws IllegalStateException with this message when no discovery has
        // produced an environment.
        val environment = providerEnvironment
            ?: error("discover before selecting a Team")
        return flowFor(environment)
    }

    /**
     * Paths relative to the server URL; each begins with a slash.
     */
    companion object {
        const val PURCHASE_PATH = "/web/purchase"
        const val PURCHASE_STATUS_PATH = "/web/purchase/status"
        const val SUPPORT_PATH = "/web/support"
    }
}
