package com.dordatro.desktop.core.domain.sync

import java.time.Instant

/**
 * A conflict copy: the losing value of a field conflict, kept together with the device and wall time of the
 * winning write.
 */
data class ConflictCopy(
    val id: String,
    val entityType: String,
    val entityId: String,
    val field: String,
    val losingValue: String,
    val winnerDeviceId: String,
    val winnerWallMillis: Long,
    val createdAt: Instant,
)
