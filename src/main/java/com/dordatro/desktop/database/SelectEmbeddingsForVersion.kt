/*
 * Holds one row that pairs a chunk id with its vector bytes.
 */
package com.dordatro.desktop.database

data class SelectEmbeddingsForVersion(
    val chunk_id: String,
    val vector: ByteArray,
)
