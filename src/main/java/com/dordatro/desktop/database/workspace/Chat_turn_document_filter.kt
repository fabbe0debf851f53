/*
 * Links one document to a turn as a filter, with its position.
 */
package com.dordatro.desktop.database.workspace

data class Chat_turn_document_filter(
  val turn_id: String,
  val document_id: String,
  val position: Long
)
