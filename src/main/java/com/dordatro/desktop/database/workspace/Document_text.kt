/*
 * Holds a document version's canonical text, its optional block data and its character count.
 */
package com.dordatro.desktop.database.workspace

data class Document_text(
        val document_version_id: String,
        val canonical_text: String,
        val canonical_blocks: String?,
        val character_count: Long,
)
