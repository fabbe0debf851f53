/*
 * Represents a chat thread row; Adapter supplies the ColumnAdapters that convert its created_at
 * and updated_at Instants to the Long values stored in the database.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_thread (
  val id: String,
  val workspace_id: String,
  val title: String,
  val created_at: Instant,
  val updated_at: Instant
) {
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
    val updated_atAdapter: ColumnAdapter<Instant, Long>
  )
}
