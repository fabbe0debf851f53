/*
 * Immutable value linking an id and document_id to a required created_at Instant plus nullable
 * timing fields.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

data class SelectDatingForVersions(
    val id: String,
    val document_id: String,
    val created_at: Instant,
    val original_modified_at: Instant?,
    val user_precision: String?,
    val user_value_start: String?,
)
