/*
 * Gives typed reads and one insert on the workspace table through a SQLDelight driver, converting
 * created_at between Instant and a stored long with the adapter's created_atAdapter in both
 * directions. Each select takes a mapper that turns the four columns into any type, and has a
 * shortcut overload that builds Workspace. Reads return Query objects that listen on the
 * "workspace" table, and insertWorkspace notifies that table after writing so those queries run
 * again.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

public class WorkspaceQueries(
  driver: SqlDriver,
  private val workspaceAdapter: Workspace.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns at most one row: the earliest PERSONAL workspace by created_at. When two rows share a
   * timestamp, id breaks the tie so the same row is always picked. The !! calls require all four
   * columns to be non-null.
   */
  public fun <T : Any> selectLocalWorkspace(mapper: (
    id: String,
    created_at: Instant,
    type: String,
    display_name: String,
  ) -> T): Query<T> = Query(-1386223488, arrayOf("workspace"), driver, "Workspace.sq",
      "selectLocalWorkspace", """
  |SELECT id, created_at, type, display_name
  |FROM workspace
  |WHERE type = 'PERSONAL'
  |ORDER BY created_at ASC, id ASC
  |LIMIT 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      workspaceAdapter.created_atAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectLocalWorkspace(): Query<Workspace> = selectLocalWorkspace(::Workspace)

  /**
   * The id is held by SelectWorkspaceByIdQuery and bound as the statement's only parameter each
   * time the query executes.
   */
  public fun <T : Any> selectWorkspaceById(id: String, mapper: (
    id: String,
    created_at: Instant,
    type: String,
    display_name: String,
  ) -> T): Query<T> = SelectWorkspaceByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      workspaceAdapter.created_atAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectWorkspaceById(id: String): Query<Workspace> = selectWorkspaceById(id,
      ::Workspace)

  public fun <T : Any> selectWorkspaces(mapper: (
    id: String,
    created_at: Instant,
    type: String,
    display_name: String,
  ) -> T): Query<T> = Query(-1035651948, arrayOf("workspace"), driver, "Workspace.sq",
      "selectWorkspaces", """
  |SELECT id, created_at, type, display_name
  |FROM workspace
  |ORDER BY created_at ASC, id ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      workspaceAdapter.created_atAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectWorkspaces(): Query<Workspace> = selectWorkspaces(::Workspace)

  public fun insertWorkspace(
    id: String,
    created_at: Instant,
    type: String,
    display_name: String,
  ): QueryResult<Long> {
    // Parameters bind in column order at indexes 0 to 3, and created_at is stored as the adapter's
    // encoded long.
    val result = driver.execute(794352290, """
        |INSERT INTO workspace(id, created_at, type, display_name)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindLong(parameterIndex++, workspaceAdapter.created_atAdapter.encode(created_at))
          bindString(parameterIndex++, type)
          bindString(parameterIndex++, display_name)
        }
    // Runs after the insert so listeners registered on "workspace" re-query and see the new row.
    notifyQueries(794352290) { emit ->
      emit("workspace")
    }
    return result
  }

  private inner class SelectWorkspaceByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same table name that insertWorkspace emits, which is how this query
     * learns of inserts.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("workspace", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("workspace", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1936530481, """
    |SELECT id, created_at, type, display_name
    |FROM workspace
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Workspace.sq:selectWorkspaceById"
  }
}
