/*
 * Holds one chat turn row from a SQLDelight table, whose timestamp columns are stored as Long.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_turn (
  val id: String,
  val thread_id: String,
  val status: String,
  val created_at: Instant,
  val completed_at: Instant?,
  val scope_kind: String,
  val answer_category: String?,
  val manifest_hash: String?,
  val choice_set_handle: String?,
  val answer_check: String?
) {
    /**
     * Converts created_at and completed_at between Instant and the stored Long.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, Long>,
        val completed_atAdapter: ColumnAdapter<Instant, Long>
    )
}
