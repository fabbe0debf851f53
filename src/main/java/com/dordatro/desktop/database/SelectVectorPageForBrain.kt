/*
 * Pairs a chunk's ids with its raw vector bytes.
 */
package com.dordatro.desktop.database

data class SelectVectorPageForBrain(
    val internal_id: Long,
    val chunk_id: String,
    val vector: ByteArray
)
