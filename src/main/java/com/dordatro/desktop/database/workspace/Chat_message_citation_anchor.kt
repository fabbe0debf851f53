/*
 * An immutable value tying a cited claim to a character span (char_start, char_end) in a source
 * unit, with a handle version and an integrity hash.
 */
package com.dordatro.desktop.database.workspace

data class Chat_message_citation_anchor(
    val message_id: String,
    val ordinal: Long,
    val occurrence: Long,
    val claim_id: String,
    val source_revision_id: String,
    val unit_id: String,
    val char_start: Long,
    val char_end: Long,
    val handle_version: Long,
    val integrity_hash: String,
)
