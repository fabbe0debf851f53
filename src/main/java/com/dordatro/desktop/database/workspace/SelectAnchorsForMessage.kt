/*
 * Holds the same anchor fields as the citation row plus an ordinal; as a data class, equality
 * compares every field.
 */
package com.dordatro.desktop.database.workspace

public data class SelectAnchorsForMessage(
  public val ordinal: Long,
  public val occurrence: Long,
  public val claim_id: String,
  public val source_revision_id: String,
  public val unit_id: String,
  public val char_start: Long,
  public val char_end: Long,
  public val handle_version: Long,
  public val integrity_hash: String,
)
