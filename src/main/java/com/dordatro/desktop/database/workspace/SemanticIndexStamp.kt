/*
 * Holds two Long values: a vector count and the highest internal id.
 */
package com.dordatro.desktop.database.workspace

data class SemanticIndexStamp(
    val vector_count: Long,
    val max_internal_id: Long,
)
