/*
 * Generates random 32-byte keys for team brains and for organization and screen directories,
 * encrypts and decrypts directory names with an AES-GCM codec, and wraps keys to device or
 * recovery public keys through HpkeDeviceKeyWrap. Each encrypt, decrypt and wrap call binds its
 * output to associated data or a wrap context built from the organization, brain, epoch, entry
 * version, target device or recovery key. The reverse operation must rebuild that context from
 * exactly the same values. Key objects hand out raw bytes only inside their use blocks, and name
 * plaintext and freshly drawn key bytes are zeroed in finally blocks.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.BrainRecoveryRecipient
import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.CanonicalTranscriptWriter
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.sync.KeyScope
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * By default one SecureRandom feeds both key generation and the codec, because the default codec
 * is built from the random parameter.
 */
class TeamBrainCrypto(
    private val random: SecureRandom = SecureRandom(),
    private val codec: AesGcmCodec = AesGcmCodec(random),
) {
    /**
     * The fresh array is zeroed in finally, so the raw bytes are wiped even when fromBytes throws.
     */
    fun generateBrainKey(): TeamBrainKey = freshKey().let { bytes ->
        try {
            TeamBrainKey.fromBytes(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Same draw-and-wipe pattern as generateBrainKey, for the organization directory key.
     */
    fun generateDirectoryKey(): OrganizationDirectoryKey = freshKey().let { bytes ->
        try {
            OrganizationDirectoryKey.fromBytes(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Same draw-and-wipe pattern, for the screen directory key.
     */
    fun generateScreenDirectoryKey(): ScreenDirectoryKey = freshKey().let { bytes ->
        try {
            ScreenDirectoryKey.fromBytes(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    fun encryptDirectoryName(
        organizationDirectoryKey: OrganizationDirectoryKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        directoryEpoch: Long,
        entryVersion: Long,
        plaintextName: String,
    ): DirectoryCiphertext {
        // Trimming comes before the checks. "  Ops  " becomes 3 bytes and passes, while an
        // all-whitespace name becomes 0 bytes and fails the first require with
        // IllegalArgumentException.
        val plaintext = plaintextName.trim().encodeToByteArray()
        require(plaintext.isNotEmpty()) { "Brain name cannot be blank" }
        // The limit counts UTF-8 bytes, not characters: 200 three-byte characters encode to 600
        // bytes and are rejected.
        require(plaintext.size <= MAX_NAME_BYTES) { "Brain name is too long" }
        try {
            // The associated data is not stored with the ciphertext, so a decrypt with a different
            // organization, brain, epoch or version cannot recover the name.
            val ciphertext = organizationDirectoryKey.use { aesKey ->
                codec.encrypt(aesKey, plaintext, directoryAad(organizationId.value, brainId.value, directoryEpoch, entryVersion))
            }
            // The digest is taken over the ciphertext, not the plaintext, so it can be checked
            // without the key.
            return DirectoryCiphertext(
                ciphertext = ciphertext,
                ciphertextSha256 = MessageDigest.getInstance(SHA_256).digest(ciphertext),
            )
        } finally {
            // This runs on success and on a codec failure; the checks above throw before the try,
            // when there is nothing sensitive to wipe yet.
            plaintext.fill(0)
        }
    }

    /**
     * Mirror of encryptDirectoryName: it must receive the same four context values that were used
     * to encrypt.
     */
    fun decryptDirectoryName(
        organizationDirectoryKey: OrganizationDirectoryKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        directoryEpoch: Long,
        entryVersion: Long,
        ciphertext: ByteArray,
    ): String = organizationDirectoryKey.use { aesKey ->
        val plaintext = codec.decrypt(
            key = aesKey,
            message = ciphertext,
            associatedData = directoryAad(organizationId.value, brainId.value, directoryEpoch, entryVersion),
        )
        // Only the byte array can be wiped; the returned String is immutable and stays in memory.
        try {
            plaintext.decodeToString()
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Uses the shared encryptName helper with transcript-encoded associated data instead of the
     * pipe-joined string used for the organization directory.
     */
    fun encryptScreenDirectoryName(
        key: ScreenDirectoryKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        directoryEpoch: Long,
        entryVersion: Long,
        name: String,
    ): DirectoryCiphertext = encryptName(
        useKey = key::use,
        aad = screenDirectoryAad(organizationId.value, brainId.value, directoryEpoch, entryVersion),
        name = name,
    )

    /**
     * Needs the same context values as encryptScreenDirectoryName, because screenDirectoryAad must
     * produce identical bytes.
     */
    fun decryptScreenDirectoryName(
        key: ScreenDirectoryKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        directoryEpoch: Long,
        entryVersion: Long,
        ciphertext: ByteArray,
    ): String = key.use { directoryKey ->
        codec.decrypt(
            key = directoryKey,
            message = ciphertext,
            associatedData = screenDirectoryAad(organizationId.value, brainId.value, directoryEpoch, entryVersion),
        ).let { plaintext ->
            try {
                // The decoded String is returned; only the decrypted byte array is wiped.
                plaintext.decodeToString()
            } finally {
                plaintext.fill(0)
            }
        }
    }

    /**
     * The wrap is tied to organization, brain, epoch and target device, so the recipient must
     * rebuild screenDirectoryWrapContext from those same values.
     */
    fun wrapScreenDirectoryKey(
        key: ScreenDirectoryKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        epoch: Long,
        targetDeviceId: DeviceId,
        targetX25519PublicKey: ByteArray,
    ): ByteArray = key.use { directoryKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = targetX25519PublicKey,
            directoryKey,
            screenDirectoryWrapContext(organizationId.value, brainId.value, epoch, targetDeviceId.value),
        )
    }

    /**
     * Unlike the screen variant, this context names no brain: one organization directory key
     * covers the whole organization for a given epoch.
     */
    fun wrapDirectoryKey(
        organizationDirectoryKey: OrganizationDirectoryKey,
        organizationId: OrganizationId,
        directoryEpoch: Long,
        targetDeviceId: DeviceId,
        targetX25519PublicKey: ByteArray,
    ): ByteArray = organizationDirectoryKey.use { directoryKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = targetX25519PublicKey,
            directoryKey,
            directoryWrapContext(organizationId.value, directoryEpoch, targetDeviceId.value),
        )
    }

    /**
     * Normal brain keys use the shared ProtocolV1Transcripts context with KeyScope.BRAIN, and the
     * raw epoch is wrapped in KeyEpoch.
     */
    fun wrapBrainKey(
        key: TeamBrainKey,
        brainId: BrainId,
        epoch: Long,
        targetDeviceId: DeviceId,
        targetX25519PublicKey: ByteArray,
    ): ByteArray = key.use { brainKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = targetX25519PublicKey,
            brainKey,
            ProtocolV1Transcripts.keyWrapContext(
                scope = KeyScope.BRAIN,
                scopeUuid = brainId.value,
                epoch = KeyEpoch(epoch),
                targetDeviceId = targetDeviceId,
            ),
        )
    }

    /**
     * The same TeamBrainKey type gets a different context here, so a key wrapped as screened and
     * one wrapped through wrapBrainKey use different wrap contexts.
     */
    fun wrapScreenedBrainKey(
        key: TeamBrainKey,
        brainId: BrainId,
        epoch: Long,
        targetDeviceId: DeviceId,
        targetX25519PublicKey: ByteArray,
    ): ByteArray = key.use { brainKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = targetX25519PublicKey,
            brainKey,
            screenedBrainWrapContext(brainId.value, epoch, targetDeviceId.value),
        )
    }

    /**
     * The recovery recipient's public key, key version and key id all go into the context, so the
     * wrap depends on that exact recovery key.
     */
    fun wrapBrainKeyForRecovery(
        key: TeamBrainKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        epoch: Long,
        recovery: BrainRecoveryRecipient,
    ): ByteArray = key.use { brainKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = recovery.publicKey,
            brainKey,
            recoveryWrapContext(
                organizationId = organizationId.value,
                brainId = brainId.value,
                epoch = epoch,
                recoveryKeyVersion = recovery.keyVersion,
                recoveryKeyId = recovery.keyId,
            ),
        )
    }

    /**
     * Same inputs as wrapBrainKeyForRecovery, but under the screened recovery label.
     */
    fun wrapScreenedBrainKeyForRecovery(
        key: TeamBrainKey,
        organizationId: OrganizationId,
        brainId: BrainId,
        epoch: Long,
        recovery: BrainRecoveryRecipient,
    ): ByteArray = key.use { brainKey ->
        HpkeDeviceKeyWrap.wrap(
            recipientPublicKey = recovery.publicKey,
            brainKey,
            screenedRecoveryWrapContext(
                organizationId = organizationId.value,
                brainId = brainId.value,
                epoch = epoch,
                recoveryKeyVersion = recovery.keyVersion,
                recoveryKeyId = recovery.keyId,
            ),
        )
    }

    /**
     * 32 bytes is the length of every key this class generates.
     */
    private fun freshKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    /**
     * Example: organization o, brain b, epoch 3, version 7 give
     * "dordatro.team.normal-directory-entry.v1|o|b|3|7" as UTF-8 bytes.
     */
    private fun directoryAad(
        organizationId: String,
        brainId: String,
        epoch: Long,
        version: Long,
    ): ByteArray = "dordatro.team.normal-directory-entry.v1|$organizationId|$brainId|$epoch|$version".encodeToByteArray()

    /**
     * Each transcript starts with its own label and a u32 of 1, then the typed fields in a fixed
     * order. Reordering the fields yields different bytes and breaks decryption of existing
     * entries.
     */
    private fun screenDirectoryAad(
        organizationId: String,
        brainId: String,
        epoch: Long,
        version: Long,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-TEAM-SCREEN-DIRECTORY-ENTRY-V1")
        .u32(1)
        .uuid(organizationId)
        .uuid(brainId)
        .i64(epoch)
        .i64(version)
        .toByteArray()

    /**
     * Pipe-joined string form, like directoryAad, with the epoch and target device in place of the
     * brain and version.
     */
    private fun directoryWrapContext(
        organizationId: String,
        epoch: Long,
        targetDeviceId: String,
    ): ByteArray = "dordatro.team.org-directory-wrap.v1|$organizationId|$epoch|$targetDeviceId".encodeToByteArray()

    /**
     * This builder is public, so the same context bytes can also be rebuilt outside this class.
     */
    fun screenDirectoryWrapContext(
        organizationId: String,
        brainId: String,
        epoch: Long,
        targetDeviceId: String,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-TEAM-SCREEN-DIRECTORY-WRAP-V1")
        .u32(1)
        .uuid(organizationId)
        .uuid(brainId)
        .i64(epoch)
        .uuid(targetDeviceId)
        .toByteArray()

    /**
     * Unlike the other recovery contexts, this one has no epoch and ends with the target device
     * after the recovery key version and id.
     */
    fun screenRecoveryCapabilityWrapContext(
        organizationId: String,
        brainId: String,
        recoveryKeyVersion: Long,
        recoveryKeyId: ByteArray,
        targetDeviceId: String,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-SCREEN-RECOVERY-CAPABILITY-WRAP-V1")
        .u32(1)
        .uuid(organizationId)
        .uuid(brainId)
        .i64(recoveryKeyVersion)
        .bytes(recoveryKeyId)
        .uuid(targetDeviceId)
        .toByteArray()

    /**
     * No organization field, unlike the screened recovery context.
     */
    fun screenedBrainWrapContext(
        brainId: String,
        epoch: Long,
        targetDeviceId: String,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-SCREENED-BRAIN-KEY-WRAP-V1")
        .u32(1)
        .uuid(brainId)
        .i64(epoch)
        .uuid(targetDeviceId)
        .toByteArray()

    // Encrypts the trimmed name under the key lent by useKey; the plaintext bytes are wiped afterwards.
    private fun encryptName(
        useKey: ((ByteArray) -> DirectoryCiphertext) -> DirectoryCiphertext,
        aad: ByteArray,
        name: String,
    ): DirectoryCiphertext {
        // Same trim and byte-length rules as encryptDirectoryName.
        val plaintext = name.trim().encodeToByteArray()
        require(plaintext.isNotEmpty()) { "Brain name cannot be blank" }
        require(plaintext.size <= MAX_NAME_BYTES) { "Brain name is too long" }
        return try {
            // useKey supplies the raw key bytes only for the duration of this lambda, and the
            // lambda's result becomes the method's result.
            useKey { key ->
                val ciphertext = codec.encrypt(key, plaintext, aad)
                DirectoryCiphertext(
                    ciphertext = ciphertext,
                    ciphertextSha256 = MessageDigest.getInstance(SHA_256).digest(ciphertext),
                )
            }
        } finally {
            // The wipe runs whether the codec succeeds or throws.
            plaintext.fill(0)
        }
    }

    private companion object {
        /**
         * Maximum name length in UTF-8 bytes after trimming.
         */
        const val MAX_NAME_BYTES = 512
        const val SHA_256 = "SHA-256"
    }

    /**
     * Field order is organization, brain, epoch, recovery key version, then recovery key id bytes;
     * unwrapping needs the identical sequence.
     */
    fun recoveryWrapContext(
        organizationId: String,
        brainId: String,
        epoch: Long,
        recoveryKeyVersion: Long,
        recoveryKeyId: ByteArray,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-TEAM-NORMAL-BRAIN-RECOVERY-WRAP-V1")
        .u32(1)
        .uuid(organizationId)
        .uuid(brainId)
        .i64(epoch)
        .i64(recoveryKeyVersion)
        .bytes(recoveryKeyId)
        .toByteArray()

    /**
     * Same fields and order as recoveryWrapContext; only the label differs.
     */
    fun screenedRecoveryWrapContext(
        organizationId: String,
        brainId: String,
        epoch: Long,
        recoveryKeyVersion: Long,
        recoveryKeyId: ByteArray,
    ): ByteArray = CanonicalTranscriptWriter("DORDATRO-SCREENED-BRAIN-RECOVERY-WRAP-V1")
        .u32(1)
        .uuid(organizationId)
        .uuid(brainId)
        .i64(epoch)
        .i64(recoveryKeyVersion)
        .bytes(recoveryKeyId)
        .toByteArray()
}
