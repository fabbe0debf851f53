package com.dordatro.desktop.core.sync

/**
 * Seam for asking another component to refresh the peer registry.
 */
fun interface PeerRefreshPort {
    /**
     * Refreshes the peer registry.
     *
     * @return the count reported by the implementation.
     */
    suspend fun refresh(): Int
}
