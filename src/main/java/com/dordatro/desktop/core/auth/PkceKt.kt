@file:JvmName("PkceKt")

package com.dordatro.desktop.core.auth

import java.util.Base64

/** Number of random bytes behind each URL token. */
private const val TOKEN_BYTES = 32

/**
 * Encodes [bytes] with the base64url alphabet (`A-Za-z0-9-_`) and **no** padding.
 */
internal fun base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** [TOKEN_BYTES] of [random], base64url-encoded. */
internal fun randomUrlToken(random: SecureRandomSource): String =
    base64Url(random.nextBytes(TOKEN_BYTES))
