/*
 * Carries one row pairing a Long internal id and two string ids with raw vector bytes; the
 * generated equals compares that ByteArray by reference, not by contents.
 */
package com.dordatro.desktop.database.workspace

data class SelectVectorPageForBrain(
    val internal_id: Long,
    val chunk_id: String,
    val document_id: String,
    val vector: ByteArray,
)
