package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.sync.PersonalDeviceRegistrar

// Wires the components used to register this device; the registration
// logic itself lives in [PersonalDeviceRegistrar].
internal class PersonalDeviceAccess(
    val serverUrl: String,
    val identityStore: DeviceIdentityStore,
    val syncClient: KtorSyncClient,
    val sessionProvider: DeviceSessionProvider,
    val registrar: PersonalDeviceRegistrar,
    val accountSignedIn: () -> Boolean,
) {
    /**
     * Delegates to the registrar only and does not consult accountSignedIn, so signed-out accounts
     * can still report registered.
     */
    suspend fun isRegistered(): Boolean = registrar.isRegistered()
}
