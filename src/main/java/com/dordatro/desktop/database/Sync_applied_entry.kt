/*
 * Links a device's local sequence number to a server sequence within one workspace.
 */
package com.dordatro.desktop.database

data class Sync_applied_entry(
    val workspace_id: String,
    val author_device_id: String,
    val local_seq: Long,
    val server_seq: Long
)
