@file:JvmName("SecretStoreKt")

package com.dordatro.desktop.core.security

import java.util.Base64

/** stores arbitrary bytes as base64url text under [key]. */
fun SecretStore.putBytes(key: String, value: ByteArray) {
    // Encodes with the URL-safe alphabet and no padding, so stored text has no + / or =.
    put(key, Base64.getUrlEncoder().withoutPadding().encodeToString(value))
}

/** the bytes saved under [key] by [putBytes], or null when absent. */
fun SecretStore.getBytes(key: String): ByteArray? {
    val encoded = get(key) ?: return null
    return try {
        Base64.getUrlDecoder().decode(encoded)
    } catch (error: IllegalArgumentException) {
        // Corrupt stored text surfaces as SecretStoreException, not IllegalArgumentException.
        throw SecretStoreException("stored secret is not valid base64url", error)
    }
}
