/*
 * Links one brain to a turn, with its position.
 */
package com.dordatro.desktop.database.workspace

data class Chat_turn_brain_scope(
  val turn_id: String,
  val brain_id: String,
  val brain_display_name_snapshot: String,
  val position: Long
)
