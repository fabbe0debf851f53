package com.dordatro.desktop.core.sync

/**
 * Port through which the applier asks for the epoch-key wrap to be refreshed.
 */
fun interface KeyRefreshPort {
    /**
     * Refreshes the epoch-key wrap if needed.
     *
     * @return how many keys were installed, `0` when nothing was refreshed.
     */
    suspend fun refreshIfNeeded(): Int?
}
