/*
 * Holds one candidate date for a document version, numbered by ordinal, with precision and
 * confidence kept as strings.
 */
package com.dordatro.desktop.database.workspace

data class Document_date_candidate(
        val document_version_id: String,
        val ordinal: Long,
        val kind: String,
        val source: String,
        val precision: String,
        val value_start: String,
        val confidence: String,
)
