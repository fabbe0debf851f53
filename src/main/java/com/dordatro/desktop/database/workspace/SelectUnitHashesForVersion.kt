/*
 * Holds one row of three strings: an id, a unit type and a content hash.
 */
package com.dordatro.desktop.database.workspace

data class SelectUnitHashesForVersion(
    val id: String,
    val unit_type: String,
    val content_hash: String,
)
