/*
 * A cursor-based decoder that reads a binary header field by field from a byte array, moving a
 * shared position forward on each read. Every length or bounds problem ends in
 * OrgRecoveryFormatException with MALFORMED_PACKAGE. Callers must read fields in their stored
 * order and finish with expectEnd so trailing bytes are rejected.
 */
package com.dordatro.desktop.core.crypto

import java.util.UUID

internal class OrgRecoveryHeaderReader(private val bytes: ByteArray) {
    private var position = 0

    fun label(): String {
        val raw = sized(MAX_LABEL_BYTES)
        return String(raw, Charsets.US_ASCII)
    }

    fun u32(): Int {
        val value = rawInt()
        // Values with the top bit set are rejected, so counts and lengths stay within
        // 0..Int.MAX_VALUE; for example, bytes FF 00 00 00 fail.
        if (value < 0) fail()
        return value
    }

    fun i64(): Long {
        // The low word is masked so its sign does not spill into the high word; for example, high
        // 1 and low -1 give 0x1_FFFFFFFF.
        return ((rawInt().toLong() shl 32) or (rawInt().toLong() and INT_MASK))
    }

    fun uuid(): String {
        val msb = i64()
        val lsb = i64()
        return UUID(msb, lsb).toString()
    }

    fun fixedBytes(expectedLength: Int): ByteArray {
        val raw = sized(expectedLength)
        // sized only caps the length, so a shorter field is rejected here.
        if (raw.size != expectedLength) fail()
        return raw
    }

    fun expectEnd() {
        if (position != bytes.size) fail()
    }

    // Length-prefixed byte field, capped at maxLength and bounded by the remaining input.
    private fun sized(maxLength: Int): ByteArray {
        val length = u32()
        if (length > maxLength || position + length > bytes.size) fail()
        val raw = bytes.copyOfRange(position, position + length)
        position += length
        return raw
    }

    // Reads a big-endian 32-bit integer.
    private fun rawInt(): Int {
        if (position + Int.SIZE_BYTES > bytes.size) fail()
        var value = 0
        repeat(Int.SIZE_BYTES) {
            value = (value shl Byte.SIZE_BITS) or (bytes[position].toInt() and BYTE_MASK)
            position++
        }
        return value
    }

    private fun fail(): Nothing {
        throw OrgRecoveryFormatException(OrgRecoveryRestoreError.MALFORMED_PACKAGE)
    }

    private companion object {
        const val BYTE_MASK = 0xFF
        const val INT_MASK = 0xFFFF_FFFFL
        const val MAX_LABEL_BYTES = 64
    }
}
