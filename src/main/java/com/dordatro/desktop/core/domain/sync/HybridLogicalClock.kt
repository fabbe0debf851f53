/*
 * A timestamp ordered by wall-clock millis, then logical counter, then device id.
 */
package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.DeviceId

data class HybridLogicalClock(
    val wallMillis: Long,
    val logical: Long,
    val deviceId: DeviceId,
) : Comparable<HybridLogicalClock> {
    /**
     * For example, (100 ms, logical 5) sorts before (101 ms, logical 0), because the logical
     * counter is compared only when the millis tie.
     */
    override fun compareTo(other: HybridLogicalClock): Int {
        var result = wallMillis.compareTo(other.wallMillis)
        if (result != 0) return result
        result = logical.compareTo(other.logical)
        if (result != 0) return result
        // Ties are broken by the raw device id string.
        return deviceId.value.compareTo(other.deviceId.value)
    }
}
