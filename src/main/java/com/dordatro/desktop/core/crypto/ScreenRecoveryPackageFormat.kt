/*
 * Builds and parses a recovery package. headerBytes writes the header fields through
 * CanonicalTranscriptWriter, and assemble frames that header with the ciphertext and appends a
 * SHA-256 checksum. parse reverses both steps: it checks the size, then the checksum, then the two
 * length-prefixed sections, and only then decodes the header with the private Reader. Every
 * rejection goes through fail as a ScreenRecoveryFormatException, so the first failing check
 * decides which ScreenRecoveryRestoreError a caller sees.
 */
package com.dordatro.desktop.core.crypto

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID

internal object ScreenRecoveryPackageFormat {
  /**
   * Field order here must match the reads in parseHeader; reordering a field on one side makes
   * parse misread or reject packages.
   */
  fun headerBytes(header: ScreenRecoveryHeaderV1): ByteArray =
    CanonicalTranscriptWriter(ScreenRecoveryV1.LABEL_PACKAGE)
      .u32(ScreenRecoveryV1.FORMAT_VERSION)
      .u32(header.kdfId)
      .u32(header.kdfIterations)
      .bytes(header.kdfSalt)
      .u32(header.aeadId)
      .uuid(header.organizationId)
      .uuid(header.syncSpaceId)
      .uuid(header.brainId)
      .string(header.mode)
      .i64(header.keyVersion)
      .bytes(header.keyId)
      .bytes(header.publicKey)
      .i64(header.createdAtMillis)
      .toByteArray()

  fun assemble(headerBytes: ByteArray, ciphertext: ByteArray): ByteArray {
    val body = ByteArrayOutputStream()
    body.writeU32(headerBytes.size)
    body.write(headerBytes)
    body.writeU32(ciphertext.size)
    body.write(ciphertext)
    val bytes = body.toByteArray()
    // The checksum covers the length prefixes as well as the contents, so parse can verify it
    // before trusting any length.
    return bytes + sha256(bytes)
  }

  // Layout: u32 header length, header, u32 ciphertext length, ciphertext, SHA-256 of everything before it.
  fun parse(packageBytes: ByteArray): Parsed {
    // A package must exceed 40 bytes, which is 32 for the checksum plus two 4-byte length
    // prefixes, so at least one byte of content remains; the 8,192-byte cap bounds the copies
    // below.
    if (
      packageBytes.size > ScreenRecoveryV1.MAX_PACKAGE_BYTES ||
        packageBytes.size <= ScreenRecoveryV1.CHECKSUM_BYTES + 8
    ) {
      fail(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
    }
    val bodyLength = packageBytes.size - ScreenRecoveryV1.CHECKSUM_BYTES
    val body = packageBytes.copyOfRange(0, bodyLength)
    val expected = packageBytes.copyOfRange(bodyLength, packageBytes.size)
    // Corrupted bytes are caught here as CHECKSUM_MISMATCH before any framing error can be raised.
    if (!MessageDigest.isEqual(sha256(body), expected)) {
      fail(ScreenRecoveryRestoreError.CHECKSUM_MISMATCH)
    }
    var offset = 0
    val headerBytes = body.section(offset)
    offset += 4 + headerBytes.size
    val ciphertext = body.section(offset)
    offset += 4 + ciphertext.size
    // Bytes left after the ciphertext are rejected, so the framing must account for every body
    // byte.
    if (offset != body.size) fail(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
    val header = parseHeader(headerBytes)
    return Parsed(header = header, headerBytes = headerBytes, ciphertext = ciphertext)
  }

  class Parsed(
    val header: ScreenRecoveryHeaderV1,
    val headerBytes: ByteArray,
    val ciphertext: ByteArray,
  )

  /**
   * Reads a big-endian length at offset and returns that many following bytes; for example, 00 00
   * 00 05 gives 5. A set top bit makes the length negative, and that is rejected along with any
   * length running past the end.
   */
  private fun ByteArray.section(offset: Int): ByteArray {
    if (offset + 4 > size) fail(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
    var length = 0
    repeat(4) { index -> length = (length shl 8) or (this[offset + index].toInt() and 0xff) }
    val start = offset + 4
    if (length < 0 || length > size - start) fail(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
    return copyOfRange(start, start + length)
  }

  /**
   * ByteArrayOutputStream.write keeps only the low 8 bits of each shifted value, so this emits
   * four bytes from high to low.
   */
  private fun ByteArrayOutputStream.writeU32(value: Int) {
    require(value >= 0)
    listOf(24, 16, 8, 0).forEach { shift -> write(value ushr shift) }
  }

  private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

  private fun fail(error: ScreenRecoveryRestoreError): Nothing = throw ScreenRecoveryFormatException(error)

  /**
   * A sequential cursor over the header: each read advances position, and any short read throws
   * MALFORMED_PACKAGE.
   */
  private class Reader(private val bytes: ByteArray) {
    private var position = 0

    fun label(): String = sized(64).toString(Charsets.US_ASCII)

    fun string(): String = sized(64).toString(Charsets.UTF_8)

    // Values with the top bit set read as negative Ints and are rejected, so the largest accepted
    // u32 is 2^31 - 1.
    fun u32(): Int = rawInt().takeIf { it >= 0 } ?: malformed()

    // The mask stops the low word from sign-extending: a low word of FFFFFFFF adds 4294967295
    // rather than setting every high bit.
    fun i64(): Long =
      ((rawInt().toLong() shl 32) or (rawInt().toLong() and 0xffff_ffffL))

    fun uuid(): String = UUID(i64(), i64()).toString()

    // sized allows at most length bytes, and the size check then rejects anything shorter.
    fun fixedBytes(length: Int): ByteArray = sized(length).takeIf { it.size == length } ?: malformed()

    fun expectEnd() {
      if (position != bytes.size) malformed()
    }

    private fun sized(max: Int): ByteArray {
      val length = u32()
      if (length > max || position + length > bytes.size) malformed()
      return bytes.copyOfRange(position, position + length).also { position += length }
    }

    private fun rawInt(): Int {
      if (position + 4 > bytes.size) malformed()
      var value = 0
      repeat(4) {
        value = (value shl 8) or (bytes[position].toInt() and 0xff)
        position++
      }
      return value
    }

    private fun malformed(): Nothing = fail(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
  }

  /**
   * Checks run in field order, so a header with several faults reports the first one met; mode and
   * key version are checked only after every field has been read and expectEnd has passed.
   */
  private fun parseHeader(bytes: ByteArray): ScreenRecoveryHeaderV1 {
    val reader = Reader(bytes)
    if (reader.label() != ScreenRecoveryV1.LABEL_PACKAGE) fail(ScreenRecoveryRestoreError.MALFORMED_PACKAGE)
    if (reader.u32() != ScreenRecoveryV1.FORMAT_VERSION) fail(ScreenRecoveryRestoreError.UNSUPPORTED_VERSION)
    val kdfId = reader.u32()
    if (kdfId != ScreenRecoveryV1.KDF_PBKDF2_HMAC_SHA256) fail(ScreenRecoveryRestoreError.UNSUPPORTED_KDF)
    val iterations = reader.u32()
    if (iterations < ScreenRecoveryV1.MIN_KDF_ITERATIONS) fail(ScreenRecoveryRestoreError.WEAK_KDF_PARAMETERS)
    if (iterations > ScreenRecoveryV1.MAX_KDF_ITERATIONS) fail(ScreenRecoveryRestoreError.EXCESSIVE_KDF_PARAMETERS)
    val salt = reader.fixedBytes(ScreenRecoveryV1.KDF_SALT_BYTES)
    val aeadId = reader.u32()
    if (aeadId != ScreenRecoveryV1.AEAD_AES_256_GCM) fail(ScreenRecoveryRestoreError.UNSUPPORTED_AEAD)
    val header = ScreenRecoveryHeaderV1(
      kdfId = kdfId,
      kdfIterations = iterations,
      kdfSalt = salt,
      aeadId = aeadId,
      organizationId = reader.uuid(),
      syncSpaceId = reader.uuid(),
      brainId = reader.uuid(),
      mode = reader.string(),
      keyVersion = reader.i64(),
      keyId = reader.fixedBytes(ScreenRecoveryV1.KEY_ID_BYTES),
      publicKey = reader.fixedBytes(ScreenRecoveryV1.PRIVATE_KEY_BYTES),
      createdAtMillis = reader.i64(),
    )
    reader.expectEnd()
    if (header.mode != "SCREENED" || header.keyVersion <= 0) fail(ScreenRecoveryRestoreError.SCREEN_BINDING_MISMATCH)
    return header
  }
}
