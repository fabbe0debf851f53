package com.dordatro.desktop.core.billing

import java.time.Instant

/** The device-move allowance: limit, moves used in the window, window length. */
data class DeviceMoves(
    val limit: Int?,
    val usedInWindow: Int,
    val windowDays: Int,
    /** Set once the limit is reached: when the next move is allowed. */
    val nextAllowedAt: Instant?,
) {
    /**
     * Derived only from nextAllowedAt; usedInWindow and limit are never compared here.
     */
    val limitReached: Boolean get() = nextAllowedAt != null
}
