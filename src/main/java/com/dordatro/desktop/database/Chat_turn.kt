/*
 * Represents one turn in a chat thread, with a string status and a nullable completed_at; Adapter
 * maps both Instant columns to stored Long values.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_turn (
  val id: String,
  val thread_id: String,
  val status: String,
  val created_at: Instant,
  val completed_at: Instant?
) {
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
    val completed_atAdapter: ColumnAdapter<Instant, Long>
  )
}
