/*
 * Keeps a screened brain's name as an encrypted, signed directory entry on the team endpoint. put
 * encrypts the name under the locally stored directory key of the given epoch, signs a transcript
 * of the entry and session binding with this device's identity, and uploads it with a control
 * token. get downloads the entry, checks its size, SHA-256 and signature against a trusted key for
 * the brain's stream, then decrypts with the stored key of the entry's epoch. Both work only for
 * brains in SCREENED mode.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.ScreenDirectoryEntryTranscript
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.sync.PeerDeviceDirectory

import java.security.MessageDigest

class ScreenedBrainDirectory(
    private val sessions: TeamControlSession,
    private val endpoint: TeamBrainEndpoint,
    private val keyStore: TeamBrainKeyStore,
    private val crypto: TeamBrainCrypto,
    private val identityStore: DeviceIdentityStore,
    private val publishers: PeerDeviceDirectory,
) {
    suspend fun put(
        binding: TeamSessionBinding,
        brainId: BrainId,
        epoch: Long,
        entryVersion: Long,
        name: String,
    ) {
        require(keyStore.brainMode(binding.organizationId, brainId) == TeamBrainMode.SCREENED)
        val key = requireNotNull(keyStore.screenDirectoryKey(binding.organizationId, brainId))
        // The caller's epoch must equal the stored key's epoch, so a name is never sealed under a
        // key other than the one named in the entry.
        require(key.epoch == epoch)
        val identity = requireNotNull(identityStore.current())
        val encrypted = crypto.encryptScreenDirectoryName(
            key = key.key,
            organizationId = binding.organizationId,
            brainId = brainId,
            directoryEpoch = epoch,
            entryVersion = entryVersion,
            name = name,
        )
        // The signature is empty because the transcript is built from this entry before any
        // signature exists.
        val unsigned = EncryptedScreenDirectoryEntry(
            brainId = brainId,
            directoryEpoch = epoch,
            entryVersion = entryVersion,
            ciphertext = encrypted.ciphertext,
            ciphertextSha256 = encrypted.ciphertextSha256,
            ciphertextSize = encrypted.ciphertext.size.toLong(),
            publisherDeviceId = identity.deviceId,
            signature = byteArrayOf(),
        )
        val transcript = ScreenDirectoryEntryTranscript.signedBytes(binding, unsigned)
        // The transcript is wiped in finally, so it is cleared even when signing throws.
        val signature = try {
            identityStore.sign(transcript)
        } finally {
            transcript.fill(0)
        }
        try {
            val token = sessions.controlToken(binding)
            // The uploaded entry gets its own copy, because the local signature is zeroed right
            // after the call returns or fails.
            endpoint.putScreenDirectoryEntry(token, unsigned.copy(signature = signature.copyOf()))
        } finally {
            signature.fill(0)
        }
    }

    suspend fun get(binding: TeamSessionBinding, brainId: BrainId): String {
        require(keyStore.brainMode(binding.organizationId, brainId) == TeamBrainMode.SCREENED)
        val token = sessions.controlToken(binding)
        val entry = endpoint.screenDirectoryEntry(token, brainId)
        // Rejects an entry for another brain, a signature that is not 64 bytes, or a declared size
        // that differs from the ciphertext length; for example, ciphertextSize 40 with 39 bytes
        // fails.
        require(
            entry.brainId == brainId &&
                entry.signature.size == ED25519_SIGNATURE_BYTES &&
                entry.ciphertextSize == entry.ciphertext.size.toLong(),
        )
        val actualHash = MessageDigest.getInstance("SHA-256").digest(entry.ciphertext)
        // isEqual compares the digests in time that does not depend on where they differ.
        require(MessageDigest.isEqual(actualHash, entry.ciphertextSha256))
        val publisherKey = requireNotNull(
            publishers.ed25519PublicKey(
                stream = SyncStream.Brain(brainId),
                deviceId = entry.publisherDeviceId,
            ),
        ) { "screen directory publisher is not historically trusted" }
        val transcript = ScreenDirectoryEntryTranscript.signedBytes(binding, entry)
        val verified = try {
            Ed25519.verify(publisherKey, transcript, entry.signature)
        } finally {
            transcript.fill(0)
            // The publisher key from the directory is zeroed after verification.
            publisherKey.fill(0)
        }
        require(verified) { "screen directory signature is invalid" }
        val key = requireNotNull(keyStore.screenDirectoryKey(binding.organizationId, brainId))
        // A stored key from another epoch fails here instead of being used to decrypt.
        require(key.epoch == entry.directoryEpoch)
        return crypto.decryptScreenDirectoryName(
            key = key.key,
            organizationId = binding.organizationId,
            brainId = brainId,
            directoryEpoch = entry.directoryEpoch,
            entryVersion = entry.entryVersion,
            ciphertext = entry.ciphertext,
        )
    }

    private companion object {
        const val ED25519_SIGNATURE_BYTES = 64
    }
}
