/*
 * Persists the local device identity in the global database, storing both public keys as unpadded
 * URL-safe Base64 text and decoding them back on load. The same identity row also carries a global
 * state, which is read with a restrictive fallback. A machine fingerprint is read and written
 * through its own queries. Save passes a single clock reading for both of its timestamp arguments.
 */
package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.crypto.DeviceIdentity
import com.dordatro.desktop.core.crypto.DeviceIdentityRecords
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.sync.DeviceGlobalState
import com.dordatro.desktop.database.global.GlobalDatabase
import java.time.Clock
import java.util.Base64

/** SQLDelight record store for the single local device identity row. */
class SqlDelightDeviceIdentityRecords(
    private val database: GlobalDatabase,
    private val clock: Clock,
) : DeviceIdentityRecords {
    /**
     * Keys are written without padding; the URL decoder accepts input with or without padding, so
     * values written by save decode in load.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()
    private val queries get() = database.deviceQueries

    override fun load(): DeviceIdentity? {
        val row = queries.selectIdentity().executeAsOneOrNull() ?: return null
        return DeviceIdentity(
            deviceId = DeviceId(row.device_id),
            x25519PublicKey = decoder.decode(row.x25519_public_key),
            ed25519PublicKey = decoder.decode(row.ed25519_public_key),
        )
    }

    override fun save(identity: DeviceIdentity) {
        // One instant is reused so both timestamp arguments of the upsert hold the same value.
        val now = clock.instant()
        queries.upsertIdentity(
            identity.deviceId.value,
            encoder.encodeToString(identity.x25519PublicKey),
            encoder.encodeToString(identity.ed25519PublicKey),
            1L,
            now,
            now,
        )
    }

    override fun clear() {
        queries.clearIdentity()
    }

    override fun globalState(): DeviceGlobalState =
        try {
            // A missing row or null column reaches fromStorage as null, while any exception from
            // the query or from fromStorage falls into the catch below.
            DeviceGlobalState.fromStorage(queries.selectIdentity().executeAsOneOrNull()?.global_state)
        } catch (_: Exception) {
            // An unreadable state row falls back to the most restrictive state.
            DeviceGlobalState.REVOKED_BY_OWNER
        }

    override fun machineFingerprint(): String? =
        queries.selectMachineFingerprint().executeAsOneOrNull()?.machine_fingerprint

    override fun saveMachineFingerprint(fingerprint: String) {
        queries.setMachineFingerprint(fingerprint)
    }

    override fun setGlobalState(state: DeviceGlobalState) {
        // The enum name is written together with the current instant from the injected clock.
        queries.setGlobalState(state.name, clock.instant())
    }
}
