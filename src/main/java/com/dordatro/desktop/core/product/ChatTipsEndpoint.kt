package com.dordatro.desktop.core.product

interface ChatTipsEndpoint {
    /**
     * Returns raw bytes, or null when none could be had; parsing them into tips happens elsewhere. Must be called from a
     * coroutine.
     */
    suspend fun download(): ByteArray?
}
