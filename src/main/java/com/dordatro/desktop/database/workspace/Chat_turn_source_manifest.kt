/*
 * Ties one chat turn, at a given position, to a brain, document, version and source revision.
 */
package com.dordatro.desktop.database.workspace

public data class Chat_turn_source_manifest(
  public val turn_id: String,
  public val position: Long,
  public val brain_id: String,
  public val document_id: String,
  public val document_version_id: String,
  public val source_revision_id: String,
)
