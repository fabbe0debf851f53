package com.dordatro.desktop.core.database

import com.dordatro.desktop.core.security.SecretStore

/**
 * Key provider for the global database. It resolves the SQLCipher key for the single
 * global database from the [SecretStore] under its own [ALIAS].
 */
internal class GlobalDatabaseKeyProvider(secretStore: SecretStore) {
    private val provider = SqlCipherKeyProvider(secretStore, ALIAS)

    /** Get (or lazily create) the SQLCipher key for the global DB. */
    fun getOrCreateKey(): String = provider.getOrCreateKey()

    /**
     * The existing database file is keyed with the secret under this alias, so a different alias
     * would not find that key.
     */
    companion object {
        // Secret-store alias of the global database key.
        const val ALIAS = "db.global.v1"
    }
}
