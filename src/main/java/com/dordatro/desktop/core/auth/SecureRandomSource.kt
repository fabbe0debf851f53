package com.dordatro.desktop.core.auth

/**
 * Source of cryptographically secure random bytes.
 */
internal fun interface SecureRandomSource {
    /**
     * Should return exactly [size] bytes, since encoded token lengths depend on it.
     */
    fun nextBytes(size: Int): ByteArray
}
