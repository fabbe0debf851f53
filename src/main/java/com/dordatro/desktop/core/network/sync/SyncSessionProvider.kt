package com.dordatro.desktop.core.network.sync

/** Supplies the account access token for sync. */
interface SyncSessionProvider {
    /**
     * Null means no token is available.
     */
    suspend fun accessToken(): String?

    suspend fun capability(): String?

    fun invalidate()
}
