/*
 * Builds name-based UUIDs in which the same namespace and name always yield the same UUID, unlike
 * the random ids elsewhere in this package.
 */
package com.dordatro.desktop.core.domain.ids

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

object DeterministicUuid {

    /** Name-based (SHA-1) UUID derived from [namespace] and [name]. */
    fun v5(namespace: UUID, name: String): UUID {
        // Hashes the namespace's 16 big-endian bytes followed by the name's UTF-8 bytes, giving a
        // 20-byte SHA-1 digest.
        val hash =
            MessageDigest.getInstance("SHA-1").run {
                update(
                    ByteBuffer.allocate(UUID_BYTES)
                        .putLong(namespace.mostSignificantBits)
                        .putLong(namespace.leastSignificantBits)
                        .array(),
                )
                digest(name.encodeToByteArray())
            }

        // Stamp the version 5 and RFC variant bits into the hash.
        hash[VERSION_BYTE] = ((hash[VERSION_BYTE].toInt() and VERSION_MASK) or VERSION_5).toByte()
        hash[VARIANT_BYTE] = ((hash[VARIANT_BYTE].toInt() and VARIANT_MASK) or VARIANT_RFC).toByte()

        // Only the first 16 of the 20 digest bytes are read: the first long becomes the high half,
        // the second the low half.
        val buffer = ByteBuffer.wrap(hash, 0, UUID_BYTES)
        return UUID(buffer.long, buffer.long)
    }

    private const val UUID_BYTES = 16
    /**
     * Byte 6 holds the version nibble and byte 8 the variant bits; each mask keeps only the low
     * bits of the hash before the flag is ORed in.
     */
    private const val VERSION_BYTE = 6
    private const val VERSION_MASK = 0x0f
    private const val VERSION_5 = 0x50
    private const val VARIANT_BYTE = 8
    private const val VARIANT_MASK = 0x3f
    private const val VARIANT_RFC = 0x80
}
