/*
 * Supplies the database encryption key. It reads the key from the secret store, or generates and
 * stores a new one on first use. Any secret store failure surfaces as KeyUnavailable.
 */
package com.dordatro.desktop.core.database

import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.SecretStoreException
import java.security.SecureRandom

class DatabaseKeyProvider(private val secretStore: SecretStore) {
    fun getOrCreateKey(): String = try {
        secretStore.get(SECRET_KEY_NAME)?.let { return it }
        val key = generateKey()
        secretStore.put(SECRET_KEY_NAME, key)
        key
    } catch (error: SecretStoreException) {
        throw DatabaseException(DatabaseError.KeyUnavailable, error)
    }

    private fun generateKey(): String {
        val bytes = ByteArray(KEY_LENGTH_BYTES)
        SecureRandom().nextBytes(bytes)
        // Hex encoding turns the 32 random bytes into a 64-character key, two digits per byte.
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object {
        const val SECRET_KEY_NAME = "workspace-database-key"
        private const val KEY_LENGTH_BYTES = 32
    }
}
