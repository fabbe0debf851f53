/*
 * Holds one positioned choice of a turn, pointing to a reference by its kind and id.
 */
package com.dordatro.desktop.database.workspace

data class Chat_turn_choice_set(
  val turn_id: String,
  val position: Long,
  val choice_id: String,
  val reference_kind: String,
  val reference_id: String,
  val document_version_id: String?,
  val source_revision_id: String?,
  val alias: String,
  val display_snapshot: String
)
