/*
 * Declares what the owner-setup flow needs: observable identity state and sign-in URL, signing in,
 * discovering and selecting pending setups, preparing and completing a first owner setup,
 * activating a workspace, discarding, and opening purchase, billing and support.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import kotlinx.coroutines.flow.StateFlow

interface TeamOwnerSetupOperations {
    val identityState: StateFlow<AuthSessionState>
    val signInUrl: StateFlow<String?>

    suspend fun signIn(): AuthSessionState
    suspend fun discover(): OwnerSetupDiscovery
    suspend fun select(team: PendingOwnerSetup): PendingSetupDetection

    suspend fun prepare(): PreparedFirstOwnerSetup

    suspend fun complete(
        acknowledgement: OrgRecoveryDisclosureAcknowledgement,
        workspaceDisplayName: String,
    ): FirstOwnerSetup

    suspend fun activate(workspaceId: WorkspaceId): TeamActivationResult
    suspend fun discard()

    fun openPurchase()
    fun openBilling()
    fun openSupport()
}
