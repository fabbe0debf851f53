/*
 * Holds a vector count together with the highest internal id.
 */
package com.dordatro.desktop.database

data class SemanticIndexStamp(val vector_count: Long, val max_internal_id: Long)
