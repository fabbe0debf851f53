package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * [PeerDeviceDirectory] backed by the control-plane device list.
 * [refresh] pulls the list and caches both the Ed25519 public key and
 * the owner principal per device, so synchronous lookups never block
 * on the network. The cache updates only on refresh.
 *
 * [allDevicesKeepLabels] is true when every receiving device — the
 * key-wrap targets plus this device — reports
 * `chatPresentationVersion >= 1`, and false when there is no such
 * device. Null means no list was ever loaded.
 */
internal class ControlPlanePeerDirectory(
    private val client: KtorControlPlaneClient,
    private val sessionProvider: DeviceSessionProvider,
) : PeerDeviceDirectory {

    private val keys = ConcurrentHashMap<String, ByteArray>()
    private val owners = ConcurrentHashMap<String, PrincipalId>()

    @Volatile
    var allDevicesKeepLabels: Boolean? = null
        private set

    /**
     * Fetches the device list and updates the cached keys and owners.
     * Returns the number of listed devices that have a key.
     */
    suspend fun refresh(): Int {
        val token = sessionProvider.accessToken()
        val devices = client.listDevices(token).devices
        // Only this device and key-wrap targets decide label support. Every listed device still
        // has its key and owner cached.
        val receivers = devices.filter { it.isSelf || it.isKeyWrapTarget() }
        // `all` is true on an empty list, so the emptiness check makes an empty receiver set
        // false. A missing version counts as 0.
        allDevicesKeepLabels = receivers.isNotEmpty() &&
            receivers.all { (it.chatPresentationVersion ?: 0) >= 1 }
        var known = 0
        // Entries are only added or replaced. Devices absent from this list keep their earlier
        // cached key and owner.
        devices.forEach { device ->
            device.ownerPrincipalId?.let { owners[device.deviceId] = PrincipalId(it) }
                ?: owners.remove(device.deviceId)
            // A device listed without a key keeps any previously cached key and is not counted.
            val key = device.ed25519PublicKey ?: return@forEach
            // This uses the URL-safe alphabet. Malformed input throws and ends the refresh
            // partway, after `allDevicesKeepLabels` is already set.
            keys[device.deviceId] = Base64.getUrlDecoder().decode(key)
            known++
        }
        return known
    }

    override fun ed25519PublicKey(deviceId: DeviceId): ByteArray? = keys[deviceId.value]

    override fun ownerPrincipalId(deviceId: DeviceId): PrincipalId? = owners[deviceId.value]
}
