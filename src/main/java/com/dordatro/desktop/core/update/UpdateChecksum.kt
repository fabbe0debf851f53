/*
 * Hashes a downloaded file with SHA-256 by streaming it in 64 KiB chunks, and compares that digest
 * to a manifest value as lowercase hex.
 */
package com.dordatro.desktop.core.update

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** SHA-256 checks of downloaded update artifacts. */
object UpdateChecksum {
    /**
     * matches rejects an expected value that is not exactly 64 hex digits. Both sides are
     * lowercased, then compared with MessageDigest.isEqual, which does not stop at the first
     * differing byte.
     */
    private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")
    private const val BUFFER_BYTES = 64 * 1024

    /** Whether [value] is a SHA-256 digest written as 64 hex digits. */
    fun isSha256Hex(value: String): Boolean = SHA256_HEX.matches(value)

    /** The SHA-256 of the file at [path], as lowercase hex. */
    fun sha256Hex(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, negative bytes included: -1 gives "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Whether the [actual] digest is the [expected] one; hex case does not matter. */
    fun matches(expected: String, actual: String): Boolean =
        isSha256Hex(expected) && MessageDigest.isEqual(expected.lowercase().toByteArray(), actual.lowercase().toByteArray())
}
