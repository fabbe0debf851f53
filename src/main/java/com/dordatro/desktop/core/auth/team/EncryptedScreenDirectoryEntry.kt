package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * Encrypted screen directory entry.
 *
 * @property ciphertextSha256 SHA-256 of [ciphertext].
 */
data class EncryptedScreenDirectoryEntry(
    val brainId: BrainId,
    val directoryEpoch: Long,
    val entryVersion: Long,
    val ciphertext: ByteArray,
    val ciphertextSha256: ByteArray,
    val ciphertextSize: Long,
    val publisherDeviceId: DeviceId,
    val signature: ByteArray
)
