/*
 * Immutable record pairing an author device's local_seq with a server_seq.
 */
package com.dordatro.desktop.database.workspace

data class Sync_applied_entry(
    val author_device_id: String,
    val local_seq: Long,
    val server_seq: Long
)
