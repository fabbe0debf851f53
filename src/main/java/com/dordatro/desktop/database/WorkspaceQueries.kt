/*
 * Reads and writes the workspace table through a SqlDriver. Each select returns a Query that maps
 * a cursor row either through a caller-supplied mapper or into Workspace, decoding created_at from
 * its stored Long into an Instant via the adapter. The insert encodes created_at the same way,
 * then notifies listeners registered on "workspace", so any live select re-runs after a write.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import java.time.Instant

public class WorkspaceQueries(
  driver: SqlDriver,
  private val workspaceAdapter: Workspace.Adapter,
) : TransacterImpl(driver) {
  /**
   * The sort is created_at ascending, then id, and LIMIT 1 keeps only the first row. So this
   * returns the oldest workspace, with id breaking ties, or no row when the table is empty.
   */
  public fun <T : Any> selectLocalWorkspace(mapper: (
    id: String,
    created_at: Instant,
    type: String,
    display_name: String,
  ) -> T): Query<T> = Query(-436903953, arrayOf("workspace"), driver, "Workspace.sq",
      "selectLocalWorkspace", """
  |SELECT id, created_at, type, display_name
  |FROM workspace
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
   * This select needs a bound parameter, so it uses its own Query subclass instead of the inline
   * Query form used by the other selects.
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

  public fun selectWorkspaceById(id: String): Query<Workspace> = selectWorkspaceById(id, ::Workspace)

  public fun <T : Any> selectWorkspaces(mapper: (
    id: String,
    created_at: Instant,
    type: String,
    display_name: String,
  ) -> T): Query<T> = Query(493206403, arrayOf("workspace"), driver, "Workspace.sq", "selectWorkspaces",
      """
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
    // The same identifier is passed to notifyQueries below, so the statement and its change notice
    // share one key.
    val result = driver.execute(-1650181677, """
        |INSERT INTO workspace(id, created_at, type, display_name)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          // This encodes the Instant into a Long, the reverse of the decode used by every select.
          bindLong(1, workspaceAdapter.created_atAdapter.encode(created_at))
          bindString(2, type)
          bindString(3, display_name)
        }
    // This runs only after execute returns, so listeners re-query when the new row already exists.
    notifyQueries(-1650181677) { emit ->
      emit("workspace")
    }
    return result
  }

  private inner class SelectWorkspaceByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "workspace" table so that notifications from insertWorkspace reach this
     * query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("workspace", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("workspace", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(27491042, """
    |SELECT id, created_at, type, display_name
    |FROM workspace
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      // Binds id to the single placeholder; an unknown id gives an empty result.
      bindString(0, id)
    }

    override fun toString(): String = "Workspace.sq:selectWorkspaceById"
  }
}
