/*
 * Holds a single chunk id per row, which may be null.
 */
package com.dordatro.desktop.database

data class SelectMatchingChunkIds(
    val chunk_id: String?,
)
