/*
 * Immutable record of one outbox entry with a sequence number, raw payload bytes, two clock fields
 * and a status.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

/**
 * The generated equals and hashCode compare payload by array reference, not by its bytes.
 */
data class SelectUndeliveredOutbox(
    val local_seq: Long,
    val entity_type: String,
    val entity_id: String,
    val operation: String,
    val stream_kind: String,
    val stream_id: String,
    val resource_version: Long,
    val payload: ByteArray,
    val hlc_wall_millis: Long,
    val hlc_logical: Long,
    val status: String,
    val depends_on_blob_ids: String?,
    val created_at: Instant,
)
