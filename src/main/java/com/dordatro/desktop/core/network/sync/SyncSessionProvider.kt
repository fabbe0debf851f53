package com.dordatro.desktop.core.network.sync

/** Supplies the account access token for sync. */
interface SyncSessionProvider {
    /**
     * Throws a SyncException when no token can be had.
     */
    suspend fun accessToken(): String

    suspend fun capability(): String

    fun invalidate()
}
