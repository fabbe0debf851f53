/*
 * Immutable row recording a local change to one entity, with its Instant timestamp stored as Long.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_local_change(
  public val entity_type: String,
  public val entity_id: String,
  public val operation: String,
  public val local_revision: Long,
  public val covered: Boolean,
  public val updated_at: Instant,
) {
  /**
   * SQLDelight uses this adapter to convert updated_at between Instant and the Long column value.
   */
  public class Adapter(
    public val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
