/*
 * Builds and parses the organization recovery package, which is a canonical header transcript and
 * an encrypted payload, each length-prefixed, followed by a SHA-256 checksum of everything before
 * it. headerBytes serializes the header through CanonicalTranscriptWriter, and assemble wraps
 * those bytes together with the ciphertext. parse reverses assemble in a fixed order: size bounds,
 * then checksum, then the two sections, and only then it decodes and validates the header fields.
 * Each rejection is thrown as OrgRecoveryFormatException carrying an OrgRecoveryRestoreError.
 */
package com.dordatro.desktop.core.crypto

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

internal object OrgRecoveryPackageFormat {
    /**
     * Keeps the raw header bytes alongside the decoded header, so the exact serialized form is
     * still available after parsing.
     */
    class Parsed(
        val header: OrgRecoveryHeaderV1,
        val headerBytes: ByteArray,
        val ciphertext: ByteArray,
    )

    /**
     * parseHeader reads these same fields in this same order, so reordering either side breaks
     * round-tripping.
     */
    fun headerBytes(header: OrgRecoveryHeaderV1): ByteArray =
        CanonicalTranscriptWriter(OrgRecoveryV1.LABEL_PACKAGE)
            .u32(OrgRecoveryV1.FORMAT_VERSION)
            .u32(header.kdfId)
            .u32(header.kdfIterations)
            .bytes(header.kdfSalt)
            .u32(header.aeadId)
            .uuid(header.organizationId)
            .uuid(header.syncSpaceId)
            .bytes(header.keyId)
            .bytes(header.publicKey)
            .i64(header.createdAtMillis)
            .toByteArray()

    // Layout: u32 header length, header, u32 ciphertext length, ciphertext, then SHA-256 of everything before it.
    fun assemble(headerBytes: ByteArray, ciphertext: ByteArray): ByteArray {
        val body = ByteArrayOutputStream()
        body.writeU32(headerBytes.size)
        body.write(headerBytes)
        body.writeU32(ciphertext.size)
        body.write(ciphertext)
        val bytes = body.toByteArray()
        /**
         * For example, a 100-byte header and 50-byte ciphertext give 4 + 100 + 4 + 50 + 32 = 190
         * bytes.
         */
        return bytes + sha256(bytes)
    }

    fun parse(packageBytes: ByteArray): Parsed {
        // The lower bound is 4 + 4 + 32 = 40, the room for two length prefixes plus the checksum;
        // exactly 40 bytes is also rejected because the comparison is <=.
        if (packageBytes.size > OrgRecoveryV1.MAX_PACKAGE_BYTES ||
            packageBytes.size <= 4 + 4 + OrgRecoveryV1.CHECKSUM_BYTES
        ) {
            fail(OrgRecoveryRestoreError.MALFORMED_PACKAGE)
        }
        val bodyEnd = packageBytes.size - OrgRecoveryV1.CHECKSUM_BYTES
        val body = packageBytes.copyOfRange(0, bodyEnd)
        val checksum = packageBytes.copyOfRange(bodyEnd, packageBytes.size)
        // MessageDigest.isEqual compares in constant time, and this runs before any length field
        // is read.
        if (!MessageDigest.isEqual(sha256(body), checksum)) {
            fail(OrgRecoveryRestoreError.CHECKSUM_MISMATCH)
        }
        var offset = 0
        // Reads a big-endian u32 length and then that many bytes, advancing the shared offset.
        // Writing the check as length > body.size - offset avoids Int overflow that offset +
        // length could cause.
        fun section(): ByteArray {
            if (offset + 4 > body.size) fail(OrgRecoveryRestoreError.MALFORMED_PACKAGE)
            val length = body.readU32(offset)
            offset += 4
            if (length < 0 || length > body.size - offset) {
                fail(OrgRecoveryRestoreError.MALFORMED_PACKAGE)
            }
            val value = body.copyOfRange(offset, offset + length)
            offset += length
            return value
        }
        val headerBytes = section()
        val ciphertext = section()
        // Any trailing bytes after the ciphertext section make the package malformed.
        if (offset != body.size) fail(OrgRecoveryRestoreError.MALFORMED_PACKAGE)
        return Parsed(parseHeader(headerBytes), headerBytes, ciphertext)
    }

    private fun parseHeader(headerBytes: ByteArray): OrgRecoveryHeaderV1 {
        val reader = OrgRecoveryHeaderReader(headerBytes)
        // Each check fails with its own error code, in order: label, version, KDF id, iteration
        // floor, then AEAD id.
        if (reader.label() != OrgRecoveryV1.LABEL_PACKAGE) fail(OrgRecoveryRestoreError.MALFORMED_PACKAGE)
        if (reader.u32() != OrgRecoveryV1.FORMAT_VERSION) {
            fail(OrgRecoveryRestoreError.UNSUPPORTED_VERSION)
        }
        val kdfId = reader.u32()
        if (kdfId != OrgRecoveryV1.KDF_PBKDF2_HMAC_SHA256) fail(OrgRecoveryRestoreError.UNSUPPORTED_KDF)
        val iterations = reader.u32()
        if (iterations < OrgRecoveryV1.MIN_KDF_ITERATIONS) {
            fail(OrgRecoveryRestoreError.WEAK_KDF_PARAMETERS)
        }
        val salt = reader.fixedBytes(OrgRecoveryV1.KDF_SALT_BYTES)
        val aeadId = reader.u32()
        if (aeadId != OrgRecoveryV1.AEAD_AES_256_GCM) fail(OrgRecoveryRestoreError.UNSUPPORTED_AEAD)
        val header = OrgRecoveryHeaderV1(
            kdfId = kdfId,
            kdfIterations = iterations,
            kdfSalt = salt,
            aeadId = aeadId,
            organizationId = reader.uuid(),
            syncSpaceId = reader.uuid(),
            keyId = reader.fixedBytes(OrgRecoveryV1.KEY_ID_BYTES),
            publicKey = reader.fixedBytes(OrgRecoveryV1.PRIVATE_KEY_BYTES),
            createdAtMillis = reader.i64(),
        )
        reader.expectEnd()
        return header
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun ByteArrayOutputStream.writeU32(value: Int) {
        require(value >= 0) { "section length must be non-negative" }
        // Writes four bytes big-endian; for example, 300 becomes 00 00 01 2c.
        listOf(24, 16, 8, 0).forEach { shift -> write((value ushr shift) and 0xff) }
    }

    /**
     * Inverse of writeU32. A top byte of 0x80 or more yields a negative Int, which section()
     * rejects.
     */
    private fun ByteArray.readU32(offset: Int): Int =
        (0..3).fold(0) { acc, index -> (acc shl 8) or (this[offset + index].toInt() and 0xff) }

    private fun fail(error: OrgRecoveryRestoreError): Nothing =
        throw OrgRecoveryFormatException(error)

    private const val BYTE_MASK = 0xff
}
