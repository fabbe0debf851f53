/*
 * Returns the key stored in the secret store under one alias. On first use it generates 32 random
 * bytes, stores them as lowercase hex and returns that string. Any SecretStoreException becomes a
 * DatabaseException with KeyUnavailable.
 */
package com.dordatro.desktop.core.database

import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.SecretStoreException
import java.security.SecureRandom

internal class SqlCipherKeyProvider(
    private val secretStore: SecretStore,
    private val alias: String,
) {
    fun getOrCreateKey(): String = try {
        secretStore.get(alias) ?: randomKeyHex().also { secretStore.put(alias, it) }
    } catch (error: SecretStoreException) {
        throw DatabaseException(DatabaseError.KeyUnavailable, error)
    }

    private fun randomKeyHex(): String {
        val bytes = ByteArray(KEY_LENGTH_BYTES)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two hex digits, so the key is always 64 characters long.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        const val KEY_LENGTH_BYTES = 32
    }
}
