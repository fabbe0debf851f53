package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.BrainId

class ScreenBreakGlassRecoveredCapability(
    val operationId: String,
    val brainId: BrainId,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val contentEpoch: Long,
    private val contentKey: ByteArray,
) : AutoCloseable {
    // The block only sees a copy of the key, which is wiped once it returns.
    internal fun <T> use(block: (ByteArray) -> T): T {
        val exposure = contentKey.copyOf()
        return try {
            block(exposure)
        } finally {
            exposure.fill(0)
        }
    }

    /**
     * Wipes the held key in place, so close must come only after the last use.
     */
    override fun close() {
        contentKey.fill(0)
    }

    /**
     * Keeps key bytes out of logs and string templates.
     */
    override fun toString(): String = "ScreenBreakGlassRecoveredContentKey(REDACTED)"
}
