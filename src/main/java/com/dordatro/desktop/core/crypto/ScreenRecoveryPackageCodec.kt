/*
 * Creates a recovery package that protects a random 32-byte private key under a generated recovery
 * code, and checks or opens such packages. generate stretches the code with PBKDF2-HMAC-SHA256
 * into a key-encryption key and seals the private key with the aead codec, using the serialized
 * header as associated data. It then runs the package through verify before returning. restore
 * parses the package, checks that the header matches the expected organization, sync space, brain,
 * mode and key version, decrypts, and proves that the private key fits the header's public key
 * before passing it to the caller. Secret buffers are zeroed in finally blocks.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Builds, verifies, and restores screen recovery packages.
 */
class ScreenRecoveryPackageCodec(
    private val random: SecureRandom = SecureRandom(),
    private val kdfIterations: Int = 600_000,
) {
    /**
     * Shares the codec's random source, so salts, keys and probes all come from the same
     * generator.
     */
    private val aead = AesGcmCodec(random)

    init {
        // Bounds only the count written into new headers; decrypt uses whatever count the parsed
        // header carries.
        require(kdfIterations in 600_000..1_000_000)
    }

    fun generate(
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
        brainId: BrainId,
        keyVersion: Long,
        createdAtMillis: Long,
        usePrivateKey: (ByteArray) -> Unit = {},
    ): ScreenRecoveryGenerated {
        // A zero or negative version throws IllegalArgumentException before any key material
        // exists.
        require(keyVersion > 0)
        val recoveryCode = OrgRecoveryCode.generate(random)
        val salt = ByteArray(32).also(random::nextBytes)
        val privateKey = generatePrivateKey()
        // Nullable so the finally block zeroes the key only if derivation was reached.
        var kek: ByteArray? = null
        try {
            val publicKey = HpkeDeviceKeyWrap.derivePublicKey(privateKey)
            val header = ScreenRecoveryHeaderV1(
                kdfId = 1,
                kdfIterations = kdfIterations,
                kdfSalt = salt,
                aeadId = 1,
                organizationId = organizationId.value,
                syncSpaceId = syncSpaceId.value,
                brainId = brainId.value,
                mode = MODE_SCREENED,
                keyVersion = keyVersion,
                keyId = ScreenRecoveryV1.deriveKeyIdBytes(publicKey),
                publicKey = publicKey,
                createdAtMillis = createdAtMillis,
            )
            // These exact bytes become the associated data, so changing any header field later
            // makes decryption fail.
            val headerBytes = ScreenRecoveryPackageFormat.headerBytes(header)
            // Derives from the normalized form, as restore does, so typed variants that normalize
            // the same way open the package; a code that fails to normalize throws
            // IllegalStateException.
            kek = deriveKek(checkNotNull(OrgRecoveryCode.normalize(recoveryCode)), salt, kdfIterations)
            val packageBytes = ScreenRecoveryPackageFormat.assemble(
                headerBytes = headerBytes,
                ciphertext = aead.encrypt(kek, privateKey, headerBytes),
            )
            // Runs the full restore path on the fresh package; any failure throws
            // IllegalStateException and nothing is returned.
            check(
                verify(packageBytes, recoveryCode, organizationId, syncSpaceId, brainId, keyVersion) is
                    ScreenRecoveryRestoreOutcome.Restored
            )
            // Called only after the self-check passes; the array is zeroed right afterwards, so
            // the callback must copy anything it keeps.
            usePrivateKey(privateKey)
            return ScreenRecoveryGenerated(
                publicInfo = publicInfo(header),
                recoveryCode = recoveryCode,
                packageBytes = packageBytes,
            )
        } finally {
            // Runs on success and on failure alike.
            privateKey.fill(0)
            kek?.fill(0)
        }
    }

    fun <T> restore(
        packageBytes: ByteArray,
        recoveryCode: String,
        expectedOrganizationId: OrganizationId,
        expectedSyncSpaceId: SyncSpaceId,
        expectedBrainId: BrainId,
        expectedKeyVersion: Long,
        usePrivateKey: (ByteArray) -> T,
    ): ScreenRecoveryRestoreOutcome<T> = try {
        // A null result maps to INVALID_RECOVERY_CODE_FORMAT before any parsing or key derivation.
        val normalizedCode = OrgRecoveryCode.normalize(recoveryCode)
            ?: throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.INVALID_RECOVERY_CODE_FORMAT)
        val parsed = ScreenRecoveryPackageFormat.parse(packageBytes)
        // Checked before the costly key derivation, so a package for the wrong target fails fast.
        validateBinding(
            parsed.header,
            expectedOrganizationId,
            expectedSyncSpaceId,
            expectedBrainId,
            expectedKeyVersion,
        )
        val privateKey = decrypt(parsed, normalizedCode)
        try {
            verifyKeyPair(parsed.header, privateKey)
            // The key is wiped once this returns, so the result must not hold a reference to the
            // array.
            val result = usePrivateKey(privateKey)
            ScreenRecoveryRestoreOutcome.Restored(result, publicInfo(parsed.header))
        } finally {
            privateKey.fill(0)
        }
    } catch (failure: ScreenRecoveryFormatException) {
        // Only ScreenRecoveryFormatException becomes Failed; exceptions of other types, including
        // any thrown by usePrivateKey, propagate.
        ScreenRecoveryRestoreOutcome.Failed(failure.error)
    }

    /**
     * Same checks as restore with a no-op callback, so it proves that the code opens the package
     * without exposing the key.
     */
    fun verify(
        packageBytes: ByteArray,
        recoveryCode: String,
        expectedOrganizationId: OrganizationId,
        expectedSyncSpaceId: SyncSpaceId,
        expectedBrainId: BrainId,
        expectedKeyVersion: Long,
    ): ScreenRecoveryRestoreOutcome<Unit> = restore(
        packageBytes = packageBytes,
        recoveryCode = recoveryCode,
        expectedOrganizationId = expectedOrganizationId,
        expectedSyncSpaceId = expectedSyncSpaceId,
        expectedBrainId = expectedBrainId,
        expectedKeyVersion = expectedKeyVersion,
        usePrivateKey = {},
    )

    private fun validateBinding(
        header: ScreenRecoveryHeaderV1,
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
        brainId: BrainId,
        keyVersion: Long,
    ) {
        // Ids are compared ignoring case, so an upper-case and a lower-case form of the same id
        // match.
        if (
            !header.organizationId.equals(organizationId.value, ignoreCase = true) ||
            !header.syncSpaceId.equals(syncSpaceId.value, ignoreCase = true) ||
            !header.brainId.equals(brainId.value, ignoreCase = true) ||
            header.mode != MODE_SCREENED ||
            header.keyVersion != keyVersion
        ) throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.SCREEN_BINDING_MISMATCH)
        // Constant-time check that the stored keyId really derives from the stored public key.
        if (!MessageDigest.isEqual(ScreenRecoveryV1.deriveKeyIdBytes(header.publicKey), header.keyId)) {
            throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.KEY_ID_MISMATCH)
        }
    }

    private fun decrypt(parsed: ScreenRecoveryPackageFormat.Parsed, normalizedCode: String): ByteArray {
        // Salt and iteration count come from the header, which is itself authenticated as
        // associated data.
        val kek = deriveKek(normalizedCode, parsed.header.kdfSalt, parsed.header.kdfIterations)
        return try {
            try {
                // An authentication failure means a wrong code or altered bytes and is reported as
                // WRONG_RECOVERY_CODE; a plaintext that is not 32 bytes is zeroed and reported as
                // MALFORMED_PACKAGE.
                aead.decrypt(kek, parsed.ciphertext, parsed.headerBytes).also { key ->
                    if (key.size != 32) {
                        key.fill(0)
                        throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
                    }
                }
            } catch (failure: DecryptFailedException) {
                throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.WRONG_RECOVERY_CODE, failure)
            }
        } finally {
            kek.fill(0)
        }
    }

    // Wraps a random probe to the header's public key and unwraps it with the private key
    // to confirm both belong to the same key pair.
    private fun verifyKeyPair(header: ScreenRecoveryHeaderV1, privateKey: ByteArray) {
        // Binds the probe to this package's identity fields, so the wrap and unwrap must agree on
        // the same context.
        val context = CanonicalTranscriptWriter("DORDATRO-SCREEN-RECOVERY-VERIFY-V1")
            .u32(1)
            .uuid(header.organizationId)
            .uuid(header.syncSpaceId)
            .uuid(header.brainId)
            .string(header.mode)
            .i64(header.keyVersion)
            .bytes(header.keyId)
            .toByteArray()
        val probe = ByteArray(32).also(random::nextBytes)
        var unwrapped: ByteArray? = null
        try {
            val wrapped = HpkeDeviceKeyWrap.wrap(header.publicKey, probe, context)
            unwrapped = try {
                HpkeDeviceKeyWrap.unwrap(privateKey, wrapped, context)
            } catch (failure: KeyUnwrapException) {
                throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.KEY_PAIR_MISMATCH, failure)
            }
            // Unwrapping might succeed yet yield other bytes, so the contents are compared as
            // well, in constant time.
            if (!MessageDigest.isEqual(probe, unwrapped)) {
                throw ScreenRecoveryFormatException(ScreenRecoveryRestoreError.KEY_PAIR_MISMATCH)
            }
        } finally {
            probe.fill(0)
            unwrapped?.fill(0)
        }
    }

    private fun deriveKek(code: String, salt: ByteArray, iterations: Int): ByteArray {
        val password = code.toCharArray()
        // A 256-bit output gives a 32-byte key.
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears both copies of the code's characters.
            spec.clearPassword()
            password.fill('\u0000')
        }
    }

    // Random 32-byte scalar clamped in the X25519 style.
    private fun generatePrivateKey(): ByteArray = ByteArray(32).also(random::nextBytes).also { value ->
        value[0] = (value[0].toInt() and 0xF8).toByte()
        // For example, a first byte of 0xFF becomes 0xF8, and a last byte of 0xFF becomes 0x7F
        // while 0x00 becomes 0x40.
        value[value.lastIndex] = ((value.last().toInt() and 0x7F) or 0x40).toByte()
    }

    /**
     * Copies the arrays so that callers cannot change the header's bytes.
     */
    private fun publicInfo(header: ScreenRecoveryHeaderV1) = ScreenRecoveryPublicInfo(
        formatVersion = 1,
        keyId = header.keyId.copyOf(),
        publicKey = header.publicKey.copyOf(),
        keyVersion = header.keyVersion,
        organizationId = OrganizationId(header.organizationId),
        syncSpaceId = SyncSpaceId(header.syncSpaceId),
        brainId = BrainId(header.brainId),
        createdAtMillis = header.createdAtMillis,
    )

    private companion object {
        // The only mode that validateBinding accepts.
        const val MODE_SCREENED = "SCREENED"
    }
}
