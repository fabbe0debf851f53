/*
 * Holds one manifest row as selectManifest reads it; the nested Adapter supplies the converter
 * that stores created_at as a Long column.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.ColumnAdapter

import java.time.Instant

@StabilityInferred(parameters = 0)
data class Workspace_manifest(
  public val id: Long,
  public val workspace_id: String,
  public val type: String,
  public val schema_version: Long,
  public val created_at: Instant,
) {
  @StabilityInferred(parameters = 0)
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
