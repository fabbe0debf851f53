/*
 * Declares the storage port for the device's public identity. Load, save and clear must be
 * implemented, while global state and machine fingerprint have defaults.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.sync.DeviceGlobalState

/**
 * Where [DeviceIdentityStore] keeps the public identity record and its metadata. A store that
 * keeps only the record reports the device active and no home machine.
 */
interface DeviceIdentityRecords {
    fun load(): DeviceIdentity?

    fun save(identity: DeviceIdentity)

    fun clear()

    /**
     * A store that does not override these always reports ACTIVE and ignores setGlobalState.
     */
    fun globalState(): DeviceGlobalState = DeviceGlobalState.ACTIVE

    fun setGlobalState(state: DeviceGlobalState) {}

    fun machineFingerprint(): String? = null

    fun saveMachineFingerprint(fingerprint: String) {}
}
