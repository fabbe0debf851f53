/*
 * Pairs a brain id string with a Long generation number.
 */
package com.dordatro.desktop.database.workspace

data class Semantic_index_mark(
    val brain_id: String,
    val generation: Long,
)
