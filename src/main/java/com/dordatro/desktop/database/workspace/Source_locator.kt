/*
 * Immutable record linking one locator value to a document version and unit.
 */
package com.dordatro.desktop.database.workspace

/**
 * Range bounds may be null.
 */
data class Source_locator(
    val id: String,
    val document_version_id: String,
    val unit_id: String,
    val locator_type: String,
    val raw_value: String,
    val normalized_value: String,
    val range_start: Long?,
    val range_end: Long?,
    val confidence: Double,
    val origin: String
)
