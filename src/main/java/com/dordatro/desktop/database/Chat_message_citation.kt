/*
 * Holds one citation row for a chat message: its ordinal, brain and document ids with name
 * snapshots, and a typed source range.
 */
package com.dordatro.desktop.database

data class Chat_message_citation (
  val message_id: String,
  val ordinal: Long,
  val source_label: String,
  val brain_id: String,
  val brain_display_name_snapshot: String,
  val document_id: String,
  val document_version_id: String,
  val display_name_snapshot: String,
  val source_range_type: String,
  val source_range_data: String
)
