package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * Encrypted team brain directory entry.
 *
 * @property ciphertextSha256 SHA-256 of [ciphertext].
 */
data class EncryptedTeamBrainDirectoryEntry(
    val brainId: BrainId,
    val directoryEpoch: Long,
    val entryVersion: Long,
    val ciphertext: ByteArray,
    val ciphertextSha256: ByteArray
)
