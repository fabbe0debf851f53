package com.dordatro.desktop.core.sync

/**
 * Local write-authority gate for outbound sync transport.
 */
fun interface SyncWritePolicy {
    fun permitsPush(): Boolean
}
