/*
 * Reads the device id of the identity store's current identity, yielding null when the store has
 * no current identity.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.domain.ids.DeviceId

internal class IdentityDeviceIdProvider(private val identityStore: DeviceIdentityStore) {
    private fun currentDeviceId(): DeviceId? = identityStore.current()?.deviceId

    operator fun invoke(): DeviceId? = currentDeviceId()
}
