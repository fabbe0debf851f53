package com.dordatro.desktop.core.security

import com.dordatro.desktop.core.product.BackendEnvironment
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException

/**
 * stores secrets in the os credential store through java-keyring: macos
 * security, windows credential manager, linux secret-service.
 */
class JavaKeyringSecretStore(
    private val serviceName: String = SERVICE_NAME,
) : SecretStore {

    /** opened lazily so a missing backend only fails the call that needs it. */
    private val keyring: Keyring by lazy {
        try {
            Keyring.create()
        } catch (e: Exception) {
            // If creation throws, the lazy value stays unset, so the next call tries
            // Keyring.create() again.
            throw SecretStoreException("os secret store unavailable", e)
        }
    }

    /** reads one secret, or null when it was never saved. */
    override fun get(key: String): String? = try {
        keyring.getPassword(serviceName, key)
    } catch (e: PasswordAccessException) {
        // This exception reads as "nothing stored"; any other failure is wrapped and thrown.
        null
    } catch (e: Exception) {
        throw SecretStoreException("secret read failed", e)
    }

    /** writes one secret, replacing any previous value. */
    override fun put(key: String, value: String) {
        try {
            keyring.setPassword(serviceName, key, value)
        } catch (e: Exception) {
            throw SecretStoreException("secret write failed", e)
        }
    }

    /** deletes one secret; a missing entry is not an error. */
    override fun delete(key: String) {
        try {
            // Deleting twice is harmless: the second call lands in the no-op branch below.
            keyring.deletePassword(serviceName, key)
        } catch (e: PasswordAccessException) {
            // nothing stored under this name: deleting is a no-op
        } catch (e: Exception) {
            throw SecretStoreException("secret delete failed", e)
        }
    }

    companion object {
        /** the one namespace every secret lives under in the os store. */
        val SERVICE_NAME: String
            get() = BackendEnvironment.current.localStateName
    }
}
