/*
 * Supplies random bytes from a SecureRandom, filling a new array of the requested size on each
 * call.
 */
package com.dordatro.desktop.core.auth

import java.security.SecureRandom

class JvmSecureRandomSource(
    private val random: SecureRandom = SecureRandom(),
) : SecureRandomSource {
    override fun nextBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
