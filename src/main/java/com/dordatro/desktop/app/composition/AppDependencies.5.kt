package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.features.settings.PlanBillingPorts
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

class AppDependencies : AutoCloseable {

    val deviceMoves: SharedFlow<Unit>

    private val mutableDeviceStandingNotice: MutableStateFlow<DeviceStanding?>

    val importActivity: ImportActivityTracker

    /**
     * The display name and the control plane URL are read each time a port runs, not once when the
     * ports are built.
     */
    fun planBillingPorts(
        workspaceId: String,
        deviceDisplayName: () -> String,
    ): PlanBillingPorts =
        PlanBillingPorts(
            identity = accountIdentityState,
            connectedAccount = accountIdentity,
            signIn = { signInAccount() },
            cancelSignIn = { cancelSignInAccount() },
            signOut = { signOutAccount(usageScope, controlPlaneUrl()) },
            personalAccount = personalAccount,
            registerDevice = { registerDeviceForAccount(workspaceId, deviceDisplayName()) },
            openCustomerPortal = { url -> showCustomerPortal(url) },
            // Binds this device to the account, then starts the trial for that device.
            startTrial = {
                val registration = registerDeviceForAccount(workspaceId, deviceDisplayName())
                personalAccount.startTrial(registration.deviceId)
            },
            refreshStanding = { refreshDeviceStanding(workspaceId) },
            useThisDevice = { request, deviceDisplayName ->
                useThisDevice(workspaceId, deviceDisplayName).run(request)
            },
            // Resolved on the IO dispatcher, as the display name lookup may block.
            deviceDisplayName = {
                withContext(ioDispatcher) { deviceDisplayName() }
            },
        )

    /**
     * Reads this device's standing from the server and returns it. The standing notice is
     * cleared unless the returned standing is one worth a banner.
     */
    suspend fun refreshDeviceStanding(workspaceId: String): AccountDevices? {
        // Missing device access or a missing registrar throws SERVER_UNAVAILABLE instead of
        // returning null. A null result therefore means only that refreshDevices returned no
        // snapshot.
        val registrar = personalDeviceAccess(workspaceId)?.registrar
            ?: throw AccountException(
                AccountErrorCode.SERVER_UNAVAILABLE,
                "no control plane is configured",
            )
        // The identity id is passed as null when the registrar has no current registration.
        val fresh = personalAccount.refreshDevices(
            registrar.localDeviceId(),
            registrar.current()?.personalIdentityId,
        )
        // A missing snapshot, or a standing not worth a banner, clears the notice.
        if (fresh == null || fresh.standing !in STANDINGS_WORTH_A_BANNER) {
            // A standing worth a banner leaves the notice as it was. This method only ever clears
            // the notice and never sets it.
            mutableDeviceStandingNotice.value = null
        }
        return fresh
    }
}
