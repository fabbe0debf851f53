/*
 * Loads, saves and deletes one PersistedSession as JSON in the SecretStore under a fixed alias.
 * Each secret-store failure is rethrown as AuthException with SECRET_STORE_FAILURE, but a stored
 * value that fails to decode loads as null, like an absent one.
 */
package com.dordatro.desktop.core.auth

import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.security.SecretStoreException
import kotlinx.serialization.json.Json

/**
 * Persists the session in the [SecretStore] under [ALIAS].
 */
class SessionMaterialStore(
    private val secretStore: SecretStore,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    internal fun load(): PersistedSession? {
        // A null from get returns null before decoding is attempted.
        val raw = try {
            secretStore.get(ALIAS)
        } catch (e: SecretStoreException) {
            throw AuthException(AuthErrorCode.SECRET_STORE_FAILURE, "session read failed", e)
        } ?: return null
        // An unreadable or corrupt blob is treated as no persisted session.
        return try {
            // With the default Json, stored fields that PersistedSession lacks are ignored rather
            // than making load return null.
            json.decodeFromString(PersistedSession.serializer(), raw)
        } catch (e: Exception) {
            null
        }
    }

    internal fun save(session: PersistedSession) {
        try {
            secretStore.put(ALIAS, json.encodeToString(PersistedSession.serializer(), session))
        } catch (e: SecretStoreException) {
            throw AuthException(AuthErrorCode.SECRET_STORE_FAILURE, "session write failed", e)
        }
    }

    fun clear() {
        try {
            secretStore.delete(ALIAS)
        } catch (e: SecretStoreException) {
            throw AuthException(AuthErrorCode.SECRET_STORE_FAILURE, "session delete failed", e)
        }
    }

    companion object {
        /**
         * Changing this value makes load miss sessions saved under the old alias.
         */
        const val ALIAS = "auth.session.v1"
    }
}
