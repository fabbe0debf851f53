/*
 * Row value holding a categorized term per brain id, whose Instant creation time is stored as Long
 * through the adapter.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Pii_dictionary_entry(
  val id: String,
  val brain_id: String,
  val term: String,
  val category: String,
  val created_at: Instant,
) {
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
