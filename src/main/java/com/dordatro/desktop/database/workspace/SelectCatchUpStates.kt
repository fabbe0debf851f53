/*
 * Immutable record pairing a brain_id with four optional Long progress markers.
 */
package com.dordatro.desktop.database.workspace

data class SelectCatchUpStates(
    val brain_id: String,
    val seen_access_version: Long?,
    val caught_up_access_version: Long?,
    val next_after: Long?,
    val through_server_seq: Long?,
)
