/*
 * Holds one workspace row; the nested Adapter converts created_at between Instant and its stored
 * Long column value.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Workspace(
  public val id: String,
  public val created_at: Instant,
  public val type: String,
  public val display_name: String,
) {
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
