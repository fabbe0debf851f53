/*
 * Wraps one nullable chunk id, so an instance may carry no id.
 */
package com.dordatro.desktop.database.workspace

data class SelectMatchingChunkIds(
    val chunk_id: String?,
)
