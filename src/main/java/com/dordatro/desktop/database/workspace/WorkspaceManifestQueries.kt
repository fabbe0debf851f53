/*
 * Reads and writes the single workspace manifest row. selectManifest builds an observable query
 * over row id 1 and maps its columns, decoding created_at through the adapter. upsertManifest
 * inserts or overwrites that row, then notifies listeners on workspace_manifest so that live
 * selectManifest queries re-run.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

import java.time.Instant

@StabilityInferred(parameters = 0)
class WorkspaceManifestQueries(
  driver: SqlDriver,
  private val workspace_manifestAdapter: Workspace_manifest.Adapter,
) : TransacterImpl(driver) {
  public fun <T : Any> selectManifest(mapper: (
    id: Long,
    workspace_id: String,
    type: String,
    schema_version: Long,
    created_at: Instant,
  ) -> T): Query<T> = Query(-1976534358, arrayOf("workspace_manifest"), driver, "WorkspaceManifest.sq",
      "selectManifest",
      "SELECT id, workspace_id, type, schema_version, created_at\nFROM workspace_manifest WHERE id = 1") {
      // Every selected column is NOT NULL, so the !! assertions hold; a NULL here would throw
      // NullPointerException.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      workspace_manifestAdapter.created_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  public fun selectManifest(): Query<Workspace_manifest> = selectManifest(::Workspace_manifest)

  public fun upsertManifest(
    workspace_id: String,
    type: String,
    schema_version: Long,
    created_at: Instant,
  ): QueryResult<Long> {
    // The id is always the literal 1, so a second call hits ON CONFLICT and replaces all four
    // fields instead of adding a row.
    val result = driver.execute(330726365,
        """
          |INSERT INTO workspace_manifest(id, workspace_id, type, schema_version, created_at)
          |VALUES (1, ?, ?, ?, ?)
          |ON CONFLICT(id) DO UPDATE SET
          |    workspace_id = excluded.workspace_id,
          |    type = excluded.type,
          |    schema_version = excluded.schema_version,
          |    created_at = excluded.created_at
          """.trimMargin(), 4) {
          bindString(0, workspace_id)
          bindString(1, type)
          bindLong(2, schema_version)
          bindLong(3, workspace_manifestAdapter.created_atAdapter.encode(created_at))
      }
    // Shares the identifier of the execute call above; without this, open selectManifest queries
    // would keep showing the old row.
    notifyQueries(330726365) { emit ->
      emit("workspace_manifest")
    }
    return result
  }
}
