package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * One resource of a snapshot: its type, id and operation codes, the payload schema version and the
 * payload as unpadded URL-safe Base64 (empty for a tombstone).
 */
@Serializable
data class SnapshotResourceV1(
    val entityType: Int,
    val entityId: String,
    val operation: Int,
    val resourceVersion: Int,
    val payload: String,
)
